/*
 * Plays the game side: builds a vertical layout with a status TextView above a frame container and
 * puts one SDK screen into it, chosen by EXTRA_SCREEN. The realname value launches
 * AuthenticationActivity instead of adding a fragment. The activity listens on the default
 * EventBus from onCreate until onDestroy and turns each SignInResultEvent into the status text.
 */
package com.elnezo.example;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnezo.account.AuthenticationActivity;
import com.elnezo.account.SignInByMsgCodeFragment;
import com.elnezo.account.floating.fragment.BindTelFragment;
import com.elnezo.account.floating.fragment.CustomerServiceFragment;
import com.elnezo.account.model.event.SignInResultEvent;

import de.greenrobot.event.EventBus;

/**
 * The game's part: opens one of the SDK's screens, named by the extra "screen" (signin, bind,
 * service or realname), and shows the result that SignInResultEvent brings.
 */
public class GameActivity extends FragmentActivity {

	public static final String EXTRA_SCREEN = "screen";

	private TextView signInResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("游戏");
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		signInResult = new TextView(this);
		signInResult.setText("未登录");
		root.addView(signInResult);
		FrameLayout container = new FrameLayout(this);
		// The fragment transaction needs a container id; generateViewId supplies one that is
		// unique in this process.
		container.setId(View.generateViewId());
		root.addView(container);
		setContentView(root);
		// Registration happens before the realname early return, so both paths are matched by the
		// unregister in onDestroy.
		EventBus.getDefault().register(this);

		String screen = getIntent().getStringExtra(EXTRA_SCREEN);
		if ("realname".equals(screen)) {
			startActivity(new Intent(this, AuthenticationActivity.class));
			return;
		}
		// Any other value, including null when the extra is absent, falls back to the SMS sign-in
		// fragment.
		Fragment fragment = "bind".equals(screen) ? new BindTelFragment()
				: "service".equals(screen) ? new CustomerServiceFragment() : new SignInByMsgCodeFragment();
		getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commit();
	}

	/**
	 * The default EventBus finds this handler by its onEvent name and parameter type, so renaming
	 * it stops delivery.
	 */
	public void onEvent(SignInResultEvent event) {
		signInResult.setText(event.success ? "登录成功" : "登录失败");
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
