/*
 * Caches the device ID from TelephonyManager and the Wi-Fi MAC address in one lazily created
 * shared instance, beside static fields holding fixed SDK values sent with requests. getInstance
 * rereads both identifiers whenever either is still empty.
 */
package com.elnezo.http;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class PhoneData {
	private  static PhoneData data;
	public static String SDKVERSION = "3.8";
	public static int SDKVERSIONCODE = 38;
	public static String PLATFORM = "YW";
	public static String BELONG = "game_sdk";
	public static String MID = "andsy";
	public String IMEI = "";
	public String MAC = "";
	private transient Context mContext;
	
	private PhoneData(Context context){
		mContext=context;
		initData();
	}
	
	/**
	 * Not synchronized; the context from the first call is kept and reused for every later reread.
	 */
	public  static PhoneData getInstance(Context context) {
		if (data == null) {
			data = new PhoneData(context);
		}
	
		if(!data.isInit()){
			data.initData();
		}
		return data;
	}

	private boolean isInit() {
		return !TextUtils.isEmpty(IMEI)&&!TextUtils.isEmpty(MAC);
	}

	
	private void initData(){
		initIMEI();
		initMAC();	
	}
	
	private void initIMEI(){
		TelephonyManager mTm = (TelephonyManager)
                mContext.getSystemService(Context.TELEPHONY_SERVICE);
		IMEI = mTm.getDeviceId()==null?"":mTm.getDeviceId();
		
	}
	
	private void initMAC(){
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		// The MAC is trimmed and lowercased; a null address becomes an empty string, which keeps
		// isInit false.
		MAC = wifiManager.getConnectionInfo().getMacAddress() == null ? "" : wifiManager.getConnectionInfo().getMacAddress().trim().toLowerCase();
	}
}
