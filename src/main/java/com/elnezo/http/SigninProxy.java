/*
 * Sends the account sign-in and user-data requests, each as a fresh POST transaction whose result
 * reaches the given HttpCallback on the main thread. Login sends a username and password, the
 * automatic logins send either a saved cookie header or a passid with a token, and the data
 * queries send a login cookie string as the cookie header along with the platform and belong
 * values from PhoneData.
 */
package com.elnezo.http;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * 网络交互的代理类
 * 
 */
public class SigninProxy {

	/**
	 * 登录
	 * 
	 * @param cookies
	 *            HttpCookie
	 * @param username
	 * @param password
	 * @param captchacode
	 *            验证码
	 * @param callBack
	 *            Http请求的回调
	 * @param context
	 * @param clazz
	 * 
	 */
	public void signIn(List<Cookie> cookies, String username, String password,
			String captchacode, HttpCallback callBack, Context context,
			Class<? extends ResponseCluster> clazz) {
		HttpTransactionBuilder builder = new HttpTransactionBuilder(context);
		builder.setURL(Constants.URL_SIGNIN_NEW)
				.putParam("username", username)
				.putParam("password", password).putParam("mid", PhoneData.MID)
				.setCookie(cookies).setParseTo(clazz).setCallback(callBack);
		// captcha_code is added only when a code was entered, so null or an empty string adds no
		// parameter.
		if (!TextUtils.isEmpty(captchacode)) {
			builder.putParam("captcha_code", captchacode);
		}
		HttpTransaction transaction = builder.build();
		transaction.execute();
	}

	/**
	 * 自动登录
	 * 
	 * @param passId
	 * @param token
	 * @param callBack
	 * @param context
	 * @param clazz
	 */
	public void signInAuto(String passId, String token, HttpCallback callBack,
			Context context, Class<? extends ResponseCluster> clazz) {
		HttpTransactionBuilder builder = new HttpTransactionBuilder(context);
		// This overload posts to a fixed helper address rather than a Constants entry, and it
		// sends no mid.
		builder.setURL("https://helper.example/index.php?c=member&d=autoLogin")
				.setParseTo(clazz).putParam("passid", passId)
				.putParam("token", token).setCallback(callBack);
		HttpTransaction transaction = builder.build();
		transaction.execute();
	}
	
	/**
	 * Authenticates with the saved login cookie, sent as the request's cookie header instead of as
	 * parameters.
	 */
	public void signInAuto(String signincookie, HttpCallback callBack,
			Context context, Class<? extends ResponseCluster> clazz) {
		HttpTransactionBuilder builder = new HttpTransactionBuilder(context);
		builder.setURL(Constants.URL_SIGNIN_AUTO)
				.putParam("mid", PhoneData.MID).setParseTo(clazz)
				.setHeader(signincookie).setCallback(callBack);
		HttpTransaction transaction = builder.build();
		transaction.execute();
	}
	
	public void signInAutoWithToken(String passid, String token, HttpCallback callBack,
			Context context, Class<? extends ResponseCluster> clazz) {
		HttpTransactionBuilder builder = new HttpTransactionBuilder(context);
		builder.setURL(Constants.URL_SIGNIN_AUTO_TOKEN).setParseTo(clazz)
				.putParam("passid", passid)
				.putParam("access", token)
				.putParam("mid", PhoneData.MID)
				.setCallback(callBack);
		HttpTransaction transaction = builder.build();
		transaction.execute();
	}

	/**
	 * HttpCallback ignores saveHttpCookie, so cookies from these responses are not kept unless the
	 * callback overrides it.
	 */
	public void getUserInfo(String data, String actionType, String cookie,
			HttpCallback callBack, Context context,
			Class<? extends ResponseCluster> clazz) {
		HttpTransactionBuilder builder = new HttpTransactionBuilder(context);
		builder.setURL(
				"https://helper.example/index.php?c=apiGameSdk&d=getGameUserInfo")
				.putParam("platform", PhoneData.PLATFORM)
				.putParam("belong", PhoneData.BELONG).putParam("data", data)
				.putParam("actionType", actionType).setParseTo(clazz)
				.setHeader(cookie) // 登陆的cookie
				.setCallback(callBack);
		HttpTransaction transaction = builder.build();
		transaction.execute();
	}

	public void getCoinNum(String datas, String cookie, HttpCallback callBack,
			Context context, Class<? extends ResponseCluster> clazz) {
		HttpTransactionBuilder builder = new HttpTransactionBuilder(context);
		// Same shape as getUserInfo without actionType, sent to the coin count endpoint.
		builder.setURL("https://helper.example/index.php?c=apiGameSdk&d=getUserCoinNum")
				.putParam("platform", PhoneData.PLATFORM)
				.putParam("belong", PhoneData.BELONG).putParam("data", datas)
				.setParseTo(clazz).setHeader(cookie).setCallback(callBack);

		HttpTransaction transaction = builder.build();
		transaction.execute();
	}

}
