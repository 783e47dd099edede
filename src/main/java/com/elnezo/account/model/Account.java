/*
 * A lazily created singleton whose methods go to the private preference file on every call, using
 * the given context, so the instance itself holds no account state. Values are stored as strings
 * under "key_" plus the number.
 */
package com.elnezo.account.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 当前账号的信息，按key保存在SharedPreferences中，各实例读写同一份数据。
 * 1 用户名, 2 uid, 4 手机号, 5 passid, 6 头像, 7 注册类型, 8 是否绑定手机, 9 是否已登录,
 * 11 金币, 15 登录cookie, 16 是否实名, 17 生日
 */
public class Account {

	private static final String PREF_NAME = "elnezo_account";
	private static Account sInstance;

	/**
	 * synchronized keeps two threads from each creating an instance on first use.
	 */
	public static synchronized Account getExistedInstance() {
		if (sInstance == null) {
			sInstance = new Account();
		}
		return sInstance;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public String getUserInfo(int key, Context context) {
		// Key 8, for example, is stored under "key_8"; a key never set reads as an empty string.
		return getPreferences(context).getString("key_" + key, "");
	}

	public void setUserInfo(int key, String value, Context context) {
		// commit writes synchronously, so a read straight after sees the new value.
		getPreferences(context).edit().putString("key_" + key, value).commit();
	}

	protected void saveSigninedUsername(String username, Context context) {
		getPreferences(context).edit().putString("signined_username", username).commit();
	}

	public boolean hasPhone(Context context) {
		// Only the exact string "1" counts; an empty or "0" value means no phone.
		return "1".equals(getUserInfo(8, context));
	}
}
