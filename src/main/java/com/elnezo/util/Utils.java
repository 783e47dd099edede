/*
 * Resolves resource ids by name at runtime in the app's own package, and reports whether a network
 * is connected.
 */
package com.elnezo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 按名字查找资源id，以及网络状态
 */
public class Utils {

	public static int getLayout(Context context, String name) {
		return getResId(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getResId(context, name, "id");
	}

	public static int getString(Context context, String name) {
		return getResId(context, name, "string");
	}

	public static int getDrawable(Context context, String name) {
		return getResId(context, name, "drawable");
	}

	private static int getResId(Context context, String name, String type) {
		// getLayout(context, "x") looks up layout/x in the context's package; getIdentifier
		// returns 0 when there is no such entry.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated as no network, and the network must be
		// connected, not merely connecting.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
