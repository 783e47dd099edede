/*
 * Runs GameActivity under Robolectric with AccountServer started and dumps the visible view tree
 * to standard output. The screen is chosen by a system property passed through the intent extra.
 * If GameActivity launches another activity, that intent is built as AuthenticationActivity, and
 * that activity is printed instead. The main looper is drained for about a second so that
 * asynchronous answers are drawn before the recursive print walks the decor view.
 */
package com.elnezo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnezo.account.AuthenticationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;

/**
 * Starts the example under Robolectric, with the stand-in server on loopback, on the screen that
 * -Dscreen names (signin, bind, service or realname; signin by default), and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		AccountServer.start();
		String screen = System.getProperty("screen", "signin");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra(GameActivity.EXTRA_SCREEN, screen);
		Activity shown = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		// GameActivity itself starts an activity only on the realname path, and a non-null intent
		// here is always built as AuthenticationActivity whatever its target.
		Intent started = shadowOf(shown).getNextStartedActivity();
		if (started != null) {
			shown = Robolectric.buildActivity(AuthenticationActivity.class, started).setup().get();
		}
		// the server's answers (the captcha image) come back on the main looper
		for (int i = 0; i < 50; i++) {
			// Fifty rounds of idle plus a 20 ms sleep give worker threads about one second; idle
			// runs whatever they queued to the main looper meanwhile.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("== " + screen + ": " + shown.getClass().getSimpleName() + " ==");
		print(shown.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Returning here also skips the whole subtree of a hidden or gone view.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids with a nonzero top byte have a resource entry; ids from View.generateViewId are
		// small and would fail the lookup, so they print as an empty name.
		String id = view.getId() > 0 && (view.getId() >>> 24) != 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text with no hint prints nothing; empty text with a hint prints the hint in
			// parentheses.
			if (text.length() > 0 || text.getHint() != null) {
				System.out.println(id + ": " + (text.length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
			}
		} else if (view instanceof ImageView) {
			System.out.println(id + ": " + (((ImageView) view).getDrawable() == null ? "(no image)" : "[image]"));
		} else if (view instanceof WebView) {
			System.out.println(id + ": page " + shadowOf((WebView) view).getLastLoadedUrl());
		}
		// This check is separate from the branches above, so every visible group is descended
		// into.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
