/*
 * Builds the SDK and device JSON sent with requests, and encodes strings for the data parameter.
 */
package com.elnezo.http;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {

	/**
	 * SDK和设备的信息
	 */
	public static JSONObject getSDKInfo(String gameId, Context context) throws JSONException {
		// IMEI and MAC come from the per-context PhoneData instance; every other field is a static
		// constant.
		PhoneData phoneData = PhoneData.getInstance(context);
		JSONObject sdkInfo = new JSONObject();
		sdkInfo.put("gameId", gameId);
		sdkInfo.put("sdkVersion", PhoneData.SDKVERSION);
		sdkInfo.put("sdkVersionCode", PhoneData.SDKVERSIONCODE);
		sdkInfo.put("platform", PhoneData.PLATFORM);
		sdkInfo.put("belong", PhoneData.BELONG);
		sdkInfo.put("mid", PhoneData.MID);
		sdkInfo.put("imei", phoneData.IMEI);
		sdkInfo.put("mac", phoneData.MAC);
		return sdkInfo;
	}

	/**
	 * 请求参数data的编码: UTF-8的Base64
	 */
	public static String strCode(String str) {
		// Encodes as UTF-8 Base64; NO_WRAP keeps the output on one line, so "ab" becomes "YWI=".
		return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
