package com.elnezo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.elnezo.account.BaseController;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.SigninCallResult;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.ResponseCluster;
import com.elnezo.http.SigninProxy;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;

/** Hosts a screen as a game does, and waits for the server's answers. */
public final class Screens {

	/** Adds the fragment to a plain FragmentActivity, the game's part. */
	public static FragmentActivity host(Fragment fragment) {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity;
	}

	/** Signs in by password through the SDK's proxy and keeps the cookie and uid where the SDK does. */
	public static void signIn(AccountServer.User user) {
		Context context = RuntimeEnvironment.getApplication();
		final SigninCallResult[] signin = new SigninCallResult[1];
		new SigninProxy().signIn(null, user.name, user.password, null, new HttpCallback() {
			@Override
			public void callback(int responseCode, ResponseCluster response) {
				signin[0] = (SigninCallResult) response;
			}
		}, context, SigninCallResult.class);
		until(() -> signin[0] != null);
		new BaseController().saveSigninCookie(signin[0].signinCookie, context);
		Account.getExistedInstance().setUserInfo(2, user.uid, context);
	}

	/** Runs the main looper until a request's callback has come back. */
	public static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("no answer in time", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
