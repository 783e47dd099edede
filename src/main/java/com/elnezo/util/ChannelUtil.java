/*
 * Reads the application's meta-data to decide whether the channel is vip.
 */
package com.elnezo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 渠道：游戏在AndroidManifest.xml的application中用meta-data "elnezo_channel"声明，值为"vip"即VIP渠道
 */
public class ChannelUtil {

	private static final String CHANNEL_KEY = "elnezo_channel";
	private static final String VIP_CHANNEL = "vip";

	public static boolean isVipChannel(Context context) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// A missing meta-data bundle, a missing key, or any value other than exactly "vip"
			// gives false.
			return metaData != null && VIP_CHANNEL.equals(metaData.getString(CHANNEL_KEY));
		} catch (PackageManager.NameNotFoundException e) {
			// Failing to find its own package also gives false rather than throwing.
			return false;
		}
	}
}
