/*
 * Robolectric tests check the customer-service page fragment hosted by Screens. They cover which
 * URL constant its WebView loads for each orientation and channel meta-data value, the no-network
 * view and its retry button, and ending the activity through the close button or the page's
 * JavaScript bridge. Shadows set the qualifiers, application meta-data and active network, and
 * read the WebView's last loaded URL and its registered interfaces.
 */
package com.elnezo.account.floating.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import com.elnezo.R;
import com.elnezo.Screens;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceFragmentTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private String pageFor(String orientation, String channel) {
		// The orientation qualifier must be set before the fragment is hosted so its resources and
		// layout follow it.
		RuntimeEnvironment.setQualifiers(orientation);
		Bundle metaData = new Bundle();
		metaData.putString("elnezo_channel", channel);
		// This replaces the app's meta-data in the shadow package info, so "elnezo_channel" reads
		// as the given value; it is set anew on each call.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData = metaData;
		FragmentActivity activity = Screens.host(new CustomerServiceFragment());
		return shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl();
	}

	@Test
	public void pageFollowsOrientationAndChannel() {
		// Landscape expects the H constants, portrait the S ones, and channel "vip" the _VIP
		// variant of each.
		assertEquals(CustomerServiceFragment.HURL, pageFor("land", "normal"));
		assertEquals(CustomerServiceFragment.HURL_VIP, pageFor("land", "vip"));
		assertEquals(CustomerServiceFragment.SURL, pageFor("port", "normal"));
		assertEquals(CustomerServiceFragment.SURL_VIP, pageFor("port", "vip"));
		assertTrue(pageFor("land", "normal").startsWith("https://"));
	}

	@Test
	public void noNetworkShowsNoDataAndRetryLoadsThePageOnceItIsBack() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The original network info is kept so it can be restored before the second retry.
		NetworkInfo network = manager.getActiveNetworkInfo();
		// A null active network makes the device look offline.
		shadowOf(manager).setActiveNetworkInfo(null);
		FragmentActivity activity = Screens.host(new CustomerServiceFragment());
		WebView web = activity.findViewById(R.id.web);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_data).getVisibility());
		assertEquals(View.GONE, web.getVisibility());

		activity.findViewById(R.id.no_data_retry).performClick();
		// Advancing 200 ms lets delayed retry work run; still offline, so nothing is loaded and
		// the no-data view stays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_data).getVisibility());
		assertEquals(null, shadowOf(web).getLastLoadedUrl());

		shadowOf(manager).setActiveNetworkInfo(network);
		activity.findViewById(R.id.no_data_retry).performClick();
		// The progress bar is expected right after the click, before the looper is advanced.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.no_data).getVisibility());
		// After a successful retry the plain URL constant is loaded, not the orientation-specific
		// one.
		assertEquals(CustomerServiceFragment.URL, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void closeButtonAndThePagesReturnGoBack() throws Exception {
		FragmentActivity closed = Screens.host(new CustomerServiceFragment());
		closed.findViewById(R.id.ib_closebutton2).performClick();
		assertTrue(closed.isFinishing());

		FragmentActivity returned = Screens.host(new CustomerServiceFragment());
		// The page's bridge is the JavaScript interface registered under "bindPhone". Calling
		// returnToUserCenter by reflection stands in for the page script, and setAccessible lets
		// the call through when the interface's class is not public.
		Object page = shadowOf((WebView) returned.findViewById(R.id.web)).getJavascriptInterface("bindPhone");
		Method returnToUserCenter = page.getClass().getMethod("returnToUserCenter");
		returnToUserCenter.setAccessible(true);
		returnToUserCenter.invoke(page);
		assertTrue(returned.isFinishing());
	}
}
