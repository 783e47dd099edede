/*
 * Tests the real-name screen against AccountServer. Before each test the server is started, a user
 * who must give a real name is added and signed in through Screens, and the activity is set up.
 * The tests cover local input checks, an accepted submission, a refusal from the server, and when
 * closing posts CloseEvent. CloseEvent is caught by registering on the default EventBus, and
 * @After unregisters because that bus is shared across tests.
 */
package com.elnezo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elnezo.R;
import com.elnezo.Screens;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.CloseEvent;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private AccountServer server;
	private AccountServer.User user;
	private AuthenticationActivity activity;
	private CloseEvent closed;

	@Before
	public void signIn() throws Exception {
		server = AccountServer.start();
		user = server.addUser("player1", "secret", "13800000001");
		// forceRealName is set before signing in so that the account is in that state when the
		// activity opens.
		user.forceRealName = 1;
		EventBus.getDefault().register(this);
		Screens.signIn(user);
		// setupActivity runs create, start and resume, so the views exist for submit.
		activity = Robolectric.setupActivity(AuthenticationActivity.class);
	}

	@After
	public void unregister() {
		EventBus.getDefault().unregister(this);
	}

	public void onEvent(CloseEvent event) {
		closed = event;
	}

	/**
	 * The returned button shows whether a request went out: the screen disables it while a
	 * submission is pending.
	 */
	private TextView submit(String name, String idNumber) {
		((EditText) activity.findViewById(R.id.et_realname)).setText(name);
		((EditText) activity.findViewById(R.id.et_identitycard)).setText(idNumber);
		TextView submit = activity.findViewById(R.id.tv_submit);
		submit.performClick();
		return submit;
	}

	private String error() {
		return ((TextView) activity.findViewById(R.id.tv_errormsg)).getText().toString();
	}

	@Test
	public void nameAndNumberAreCheckedWithoutSending() {
		// The button stays enabled after each local check, so nothing was sent. A one-character
		// name and a 14-character number fail the format checks.
		assertTrue(submit("", "110101199003070011").isEnabled());
		assertEquals("请输入姓名", error());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_errormsg).getVisibility());
		submit("张", "110101199003070011");
		assertEquals("姓名格式错误", error());
		submit("张三", "");
		assertEquals("请输入身份证号码", error());
		assertTrue(submit("张三", "11010119900307").isEnabled());
		assertEquals("身份证号码格式错误", error());
		// The server-side flag stays unset after all four local refusals.
		assertFalse(user.realName);
	}

	@Test
	public void acceptedSubmissionMarksTheUserAndCloses() {
		TextView button = submit("张三", "110101199003070011");
		// The button is disabled here because a valid entry sends the request.
		assertFalse(button.isEnabled());
		Screens.until(activity::isFinishing);
		assertTrue(user.realName);
		// Key 16 is also set to "1" locally once the server accepts.
		assertEquals("1", Account.getExistedInstance().getUserInfo(16, context));

		final boolean[] signedIn = new boolean[1];
		// A later auto sign-in succeeds and starts no activity, so the real-name screen is not
		// opened again.
		new BaseController().getUserInfo(BaseController.ACTION_LOGIN_AUTO, (isLogin, msg) -> signedIn[0] = isLogin, context);
		Screens.until(() -> signedIn[0]);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void refusedSubmissionShowsServersMessage() {
		// This number differs only in its last digit and passes the local checks; the button
		// re-enables once the server's refusal arrives.
		TextView button = submit("张三", "110101199003070012");
		Screens.until(button::isEnabled);
		assertEquals("身份证号码无效", error());
		assertFalse(activity.isFinishing());
		assertFalse(user.realName);
	}

	@Test
	public void closingPostsCloseEventOnlyWhenForced() {
		Intent forced = new Intent(context, AuthenticationActivity.class).putExtra(AuthenticationActivity.FORCE_REAL_NAME, true);
		// One round runs without FORCE_REAL_NAME and one with it.
		for (Intent intent : new Intent[] { new Intent(context, AuthenticationActivity.class), forced }) {
			ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup();
			// Back is ignored in both rounds; only the close button finishes the activity.
			controller.get().onBackPressed();
			assertFalse(controller.get().isFinishing());
			controller.get().findViewById(R.id.ib_closebutton).performClick();
			assertTrue(controller.get().isFinishing());
			controller.pause().stop().destroy();
			// closed is still null after the unforced round, so it is set only by the forced one;
			// reversing the array would leave it set for the second check.
			assertEquals(intent == forced, closed != null);
		}
	}
}
