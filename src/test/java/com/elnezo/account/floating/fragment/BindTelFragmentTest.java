/*
 * Robolectric tests drive the phone-binding fragment against the in-memory AccountServer. Each
 * test adds one user, signs in through Screens, and writes the bound flag and phone into Account.
 * It then hosts the fragment, types numbers and clicks the send-code and next-step buttons, and
 * reads back the SMS code the server kept for that phone. Success is checked four ways: on screen,
 * in the server's user record, in Account, and by a BindPhoneSuccessEvent caught through EventBus.
 * The activity must also be finishing three seconds later.
 */
package com.elnezo.account.floating.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elnezo.R;
import com.elnezo.Screens;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.BindPhoneSuccessEvent;

import de.greenrobot.event.EventBus;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class BindTelFragmentTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private AccountServer server;
	private FragmentActivity activity;
	private BindPhoneSuccessEvent bound;

	@Before
	public void register() throws Exception {
		// start() reuses the one server running in this JVM and empties it, so each test begins
		// with no users, codes or sign-ins.
		server = AccountServer.start();
		EventBus.getDefault().register(this);
	}

	@After
	public void unregister() {
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus delivers here by the onEvent name and parameter type. Registration spans only one
	 * test, so `bound` holds only an event posted during that test.
	 */
	public void onEvent(BindPhoneSuccessEvent event) {
		bound = event;
	}

	private AccountServer.User open(String phone) {
		AccountServer.User user = server.addUser("player1", "secret", phone);
		Screens.signIn(user);
		// Keys 8 and 4 are used as they stand. 8 gets "1" when a phone is given and "0" for "",
		// and 4 gets the phone; assertBoundAndGoesBack later expects "1" and the new phone under
		// them.
		Account.getExistedInstance().setUserInfo(8, phone.isEmpty() ? "0" : "1", context);
		Account.getExistedInstance().setUserInfo(4, phone, context);
		// The hosted activity is kept for view() and type(), so open() must run before either.
		activity = Screens.host(new BindTelFragment());
		return user;
	}

	private TextView view(int id) {
		return activity.findViewById(id);
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Sends a code to the phone and waits for the send button's countdown. */
	private String sendCode(String phone) {
		assertTrue(view(R.id.tv_send_code).isEnabled());
		view(R.id.tv_send_code).performClick();
		// The test relies on the countdown text appearing once the send is answered, and only then
		// asserts that the server kept a code for the phone.
		Screens.until(() -> view(R.id.tv_send_code).getText().toString().equals("重新发送60秒"));
		assertFalse(view(R.id.tv_send_code).isEnabled());
		assertNotNull(server.smsCode(phone));
		return server.smsCode(phone);
	}

	private void nextStep(String code) {
		type(R.id.et_code, code);
		view(R.id.tv_next_step).performClick();
		View success = activity.findViewById(R.id.bind_success_layout);
		// This waits until the next-step button is usable again, which happens on a refusal or
		// after the change flow's first step, or until the success layout shows.
		Screens.until(() -> view(R.id.tv_next_step).isEnabled() || success.getVisibility() == View.VISIBLE);
	}

	private void assertBoundAndGoesBack(AccountServer.User user, String phone, String tip) {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bind_success_layout).getVisibility());
		assertEquals(tip, view(R.id.bind_success_tip).getText().toString());
		assertEquals(phone, user.phone);
		assertEquals("1", Account.getExistedInstance().getUserInfo(8, context));
		assertEquals(phone, Account.getExistedInstance().getUserInfo(4, context));
		assertNotNull(bound);
		// Advancing the main looper by three seconds runs posts delayed up to then; the activity
		// must be finishing afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void phoneIsBound() {
		AccountServer.User user = open("");
		assertEquals("绑定手机", view(R.id.tv_title).getText().toString());
		type(R.id.et_tel, "13700000001");
		nextStep(sendCode("13700000001"));
		assertBoundAndGoesBack(user, "13700000001", "手机绑定成功");
	}

	@Test
	public void boundPhoneIsChanged() {
		// Here a phone is already bound. The fragment shows it masked, keeping the first three and
		// last four digits, and asks for a code sent to that old number first.
		AccountServer.User user = open("13800000001");
		assertEquals("修改绑定手机", view(R.id.tv_title).getText().toString());
		assertEquals("138****0001", view(R.id.tv_bind_tel).getText().toString());
		nextStep(sendCode("13800000001"));
		// After the old phone's code is accepted, the field for the new number appears.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_edit_tel).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		type(R.id.et_tel, "13700000002");
		nextStep(sendCode("13700000002"));
		assertBoundAndGoesBack(user, "13700000002", "手机修改成功");
	}

	@Test
	public void emptyNumberEmptyCodeAndWrongCodeAreRefused() {
		AccountServer.User user = open("");
		// With no number typed, sending is refused with an error hint.
		view(R.id.tv_send_code).performClick();
		assertEquals("手机号错误", view(R.id.tv_error_hint).getText().toString());
		type(R.id.et_tel, "13700000001");
		String code = sendCode("13700000001");
		view(R.id.tv_next_step).performClick();
		assertEquals("请输入验证码", view(R.id.tv_error_hint).getText().toString());
		// This picks a code that cannot match the one sent: 111111 if the server sent 000000,
		// otherwise 000000.
		nextStep(code.equals("000000") ? "111111" : "000000");
		assertEquals("验证码错误", view(R.id.tv_error_hint).getText().toString());
		assertEquals("下一步", view(R.id.tv_next_step).getText().toString());
		// The server's record still has no phone after all three refusals.
		assertEquals("", user.phone);
	}
}
