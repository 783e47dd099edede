/*
 * Only exactly 200 counts as success, so 204 counts as a failure; the network check delegates to
 * Utils.
 */
package com.elnezo.http;

import android.content.Context;

import com.elnezo.util.Utils;

public class NetUtils {

	public static boolean isSuccessResponseCode(int responseCode) {
		return responseCode == 200;
	}

	public static boolean isNetworkAvailable(Context context) {
		return Utils.isNetworkAvailable(context);
	}
}
