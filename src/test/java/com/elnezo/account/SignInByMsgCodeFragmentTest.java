/*
 * Tests the SMS sign-in fragment hosted in a plain FragmentActivity against AccountServer,
 * collecting SignInResultEvent and MainDialogEvent from the default EventBus. Setup waits for the
 * first captcha image. signInBySms drives the whole flow: it enters the server's current captcha,
 * waits for the countdown text, reads the server's SMS code, submits it, and waits for
 * MainDialogEvent. The last test uses the server's monitor and manual looper draining to order
 * closing the screen against answers still in flight.
 */
package com.elnezo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnezo.R;
import com.elnezo.Screens;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.MainDialogEvent;
import com.elnezo.account.model.event.SignInResultEvent;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class SignInByMsgCodeFragmentTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private AccountServer server;
	private FragmentActivity activity;
	private SignInResultEvent signInResult;
	private MainDialogEvent mainDialog;

	@Before
	public void openScreen() throws Exception {
		server = AccountServer.start();
		EventBus.getDefault().register(this);
		activity = Screens.host(new SignInByMsgCodeFragment());
		// The captcha arrives asynchronously; waiting here gives every test an image and sets
		// server.lastCaptcha.
		Screens.until(() -> captcha() != null);
	}

	@After
	public void closeScreen() {
		EventBus.getDefault().unregister(this);
	}

	public void onEvent(SignInResultEvent event) {
		signInResult = event;
	}

	public void onEvent(MainDialogEvent event) {
		mainDialog = event;
	}

	private Bitmap captcha() {
		ImageView image = activity.findViewById(R.id.ic_verifycode);
		// A null drawable means no answer yet; the cast expects the image to be set as a
		// BitmapDrawable.
		return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private TextView view(int id) {
		return activity.findViewById(id);
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void fetchSmsCode(String phone, String captcha) {
		type(R.id.et_phonenumber, phone);
		type(R.id.et_verifycode, captcha);
		view(R.id.btn_get_msgcode).performClick();
	}

	private void signInBySms(String phone) {
		fetchSmsCode(phone, server.lastCaptcha());
		// The first countdown text appears only after the server accepted the request and recorded
		// a code.
		Screens.until(() -> view(R.id.btn_get_msgcode).getText().toString().equals("60秒后重新获取"));
		assertNotNull(server.smsCode(phone));
		type(R.id.et_msgcode, server.smsCode(phone));
		view(R.id.tv_signin).performClick();
		// MainDialogEvent arrives on success and on refusal, and tests read its flag.
		Screens.until(() -> mainDialog != null);
	}

	private void closeScreen(FragmentActivity activity) {
		activity.getSupportFragmentManager().beginTransaction()
				.remove(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).commit();
		// executePendingTransactions removes the fragment at once, and idle then runs any
		// main-looper tasks that were already queued.
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, without running it, for the next answer to reach the main looper. */
	private static void waitForAnswer() throws InterruptedException {
		// Polls isIdle up to 1000 times at 10 ms, about ten seconds, and stops as soon as a task
		// is queued, leaving it unrun so the test chooses when it executes.
		for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void newPhoneRegistersAndSignsIn() {
		// The phone is unknown to the server, so this both registers it and signs it in.
		signInBySms("13900000002");
		assertTrue(signInResult.success);
		AccountServer.User user = server.user("13900000002");
		Account account = Account.getExistedInstance();
		// Keys 1, 2 and 4 match the server's user; keys 8 and 9 read "1"; key 15, the cookie, is
		// checked only by its prefix.
		assertEquals(user.name, account.getUserInfo(1, context));
		assertEquals(user.uid, account.getUserInfo(2, context));
		assertEquals("13900000002", account.getUserInfo(4, context));
		assertEquals("1", account.getUserInfo(8, context));
		assertEquals("1", account.getUserInfo(9, context));
		assertTrue(account.getUserInfo(15, context).startsWith("I="));
		// A user not forced to give a real name gets no further activity.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void registeredUserWhoMustGiveRealNameGetsTheRealNameScreen() {
		// The user is created without a password and must give a real name before sign-in.
		server.addUser("player2", null, "13900000003").forceRealName = 1;
		signInBySms("13900000003");
		assertTrue(signInResult.success);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AuthenticationActivity.class.getName(), started.getComponent().getClassName());
		// The real-name screen is started as forced, and the static shown flag is set.
		assertTrue(started.getBooleanExtra(AuthenticationActivity.FORCE_REAL_NAME, false));
		assertTrue(MainDialogFragment.sIsAuthenticationDialogShown);
	}

	@Test
	public void missingPhoneOrCaptchaIsAskedFor() {
		// The empty phone is checked before the captcha, and each message appears at once, without
		// draining the looper.
		fetchSmsCode("", "1234");
		assertEquals("请输入手机号", view(R.id.tv_passworderror).getText().toString());
		fetchSmsCode("13900000004", "");
		assertEquals("请输入验证码", view(R.id.tv_passworderror).getText().toString());
	}

	@Test
	public void wrongCaptchaShowsServersMessageAndLoadsANewImage() {
		// The first bitmap is kept so that the reload can be detected by identity.
		Bitmap first = captcha();
		fetchSmsCode("13900000004", "wrong");
		// The button re-enabling marks the refusal, after which the captcha field is cleared and
		// the button text reset.
		Screens.until(() -> view(R.id.btn_get_msgcode).isEnabled());
		assertEquals("图片验证码错误", view(R.id.tv_passworderror).getText().toString());
		assertEquals("", view(R.id.et_verifycode).getText().toString());
		assertEquals("获取验证码", view(R.id.btn_get_msgcode).getText().toString());
		Screens.until(() -> captcha() != first);
		assertNotSame(first, captcha());
	}

	@Test
	public void wrongSmsCodeIsRefused() {
		fetchSmsCode("13900000005", server.lastCaptcha());
		Screens.until(() -> server.smsCode("13900000005") != null);
		// Picks a code that cannot match: "111111" when the real one is "000000", otherwise
		// "000000".
		type(R.id.et_msgcode, "000000".equals(server.smsCode("13900000005")) ? "111111" : "000000");
		view(R.id.tv_signin).performClick();
		Screens.until(() -> mainDialog != null);
		assertEquals(false, mainDialog.success);
		assertEquals("短信验证码错误", view(R.id.tv_passworderror).getText().toString());
		// Key 9 reads "0", so the account is not marked signed in.
		assertEquals("0", Account.getExistedInstance().getUserInfo(9, context));
	}

	@Test
	public void refusalsThatComeAfterTheScreenIsClosedAreDropped() throws Exception {
		// The screen is closed before the server answers; the refusal still arrives as a false
		// MainDialogEvent, and nothing fails with the fragment gone.
		type(R.id.et_phonenumber, "13900000006");
		type(R.id.et_msgcode, "123456");
		view(R.id.tv_signin).performClick();
		closeScreen(activity);
		Screens.until(() -> mainDialog != null);
		assertEquals(false, mainDialog.success);

		activity = Screens.host(new SignInByMsgCodeFragment());
		Screens.until(() -> captcha() != null);
		// Clicking and draining happen under the server's monitor, so they form one step against
		// any server code that locks the same object.
		synchronized (server) {
			fetchSmsCode("13900000007", server.lastCaptcha());
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitForAnswer();
		synchronized (server) {
			// the phone is free, so its answer makes the screen ask for a sign-up code; the screen is
			// closed, and the phone taken, before the server answers that
			shadowOf(Looper.getMainLooper()).idle();
			// The follow-up request is sent when the looper runs the first answer; the screen is
			// then closed and the phone taken while the lock is still held.
			closeScreen(activity);
			server.addUser("player7", null, "13900000007");
		}
		waitForAnswer();
		// Runs whatever answer arrived after the screen closed.
		shadowOf(Looper.getMainLooper()).idle();
		// No SMS code exists for the phone, so the request that followed the closed screen
		// produced none.
		assertEquals(null, server.smsCode("13900000007"));
	}
}
