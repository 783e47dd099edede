/*
 * Sends the phone-number sign-in and registration requests. Each method builds a POST transaction
 * to one account endpoint with the phone, a code and mid, attaches the caller's cookies, parse
 * class and callback, and starts it at once. Results come back only through the callback on the
 * main thread; the methods return nothing and keep no state.
 */
package com.elnezo.http;

import android.content.Context;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class SigninByPhoneProxy {

	/**
	 * 检测手机号码状态
	 * 
	 * @param cookies
	 * @param phoneNumber
	 * @param captchacode
	 * @param callBack
	 * @param context
	 * @param clazz
	 */
	public void checkPhoneNumber(List<Cookie> cookies, String phoneNumber,
			String captchacode, BaseHttpCallback callBack, Context context,
			Class<? extends ResponseCluster> clazz) {
		// A new builder per call means no parameters or cookies carry over between requests; if
		// clazz cannot be instantiated, no callback is ever made.
		HttpTransactionBuilder builder = new HttpTransactionBuilder(context);
		builder.setURL(Constants.URL_CHECK_PHONENUMBER)
				.putParam("phone", phoneNumber)
				.putParam("check_code", captchacode)
				.putParam("mid", PhoneData.MID).setCookie(cookies)
				.setParseTo(clazz).setCallback(callBack);

		HttpTransaction transaction = builder.build();

		// Returns immediately; the response code and the parsed object reach callBack later.
		transaction.execute();
	}

	/**
	 * 请求登录短信验证码
	 * 
	 * @param cookies
	 * @param phoneNumber
	 * @param captchacode
	 * @param callBack
	 * @param context
	 * @param clazz
	 */
	public void fetchLoginCode(List<Cookie> cookies, String phoneNumber,
			String captchacode, BaseHttpCallback callBack, Context context,
			Class<? extends ResponseCluster> clazz) {
		HttpTransactionBuilder builder = new HttpTransactionBuilder(context);
		// Same request shape as checkPhoneNumber, differing only in the endpoint.
		builder.setURL(Constants.URL_FETCH_LOGIN_CODE)
				.putParam("phone", phoneNumber)
				.putParam("check_code", captchacode)
				.putParam("mid", PhoneData.MID).setCookie(cookies)
				.setParseTo(clazz).setCallback(callBack);
		HttpTransaction transaction = builder.build();
		transaction.execute();
	}

	/**
	 * 通过短信验证码登录
	 * 
	 * @param cookies
	 * @param phoneNumber
	 * @param verifyCode
	 * @param callBack
	 * @param context
	 * @param clazz
	 */
	public void loginByMsgcode(List<Cookie> cookies, String phoneNumber,
			String verifyCode, BaseHttpCallback callBack, Context context,
			Class<? extends ResponseCluster> clazz) {
		HttpTransactionBuilder builder = new HttpTransactionBuilder(context);
		// The received SMS code is sent as verify_code, not as check_code like the code-request
		// methods.
		builder.setURL(Constants.URL_LOGIN_BY_CODE)
				.putParam("phone", phoneNumber)
				.putParam("verify_code", verifyCode)
				.putParam("mid", PhoneData.MID).setCookie(cookies)
				.setParseTo(clazz).setCallback(callBack);
		HttpTransaction transaction = builder.build();
		transaction.execute();
	}

	/**
	 * 请求注册短信验证码
	 * 
	 * @param cookies
	 * @param phoneNumber
	 * @param captchacode
	 * @param callBack
	 * @param context
	 * @param clazz
	 */
	public void fetchRegCode(List<Cookie> cookies, String phoneNumber,
			String captchacode, BaseHttpCallback callBack, Context context,
			Class<? extends ResponseCluster> clazz) {
		HttpTransactionBuilder builder = new HttpTransactionBuilder(context);
		// Matches fetchLoginCode except for the registration endpoint.
		builder.setURL(Constants.URL_FETCH_REG_CODE)
				.putParam("phone", phoneNumber)
				.putParam("check_code", captchacode)
				.putParam("mid", PhoneData.MID).setCookie(cookies)
				.setParseTo(clazz).setCallback(callBack);
		HttpTransaction transaction = builder.build();
		transaction.execute();
	}

	/**
	 * 短信验证码注册
	 * 
	 * @param cookies
	 * @param phoneNumber
	 * @param verifyCode
	 * @param callBack
	 * @param context
	 * @param clazz
	 */
	public void regByMsgcode(List<Cookie> cookies, String phoneNumber,
			String verifyCode, BaseHttpCallback callBack, Context context,
			Class<? extends ResponseCluster> clazz) {
		HttpTransactionBuilder builder = new HttpTransactionBuilder(context);
		// Same parameters as loginByMsgcode, sent to the quick registration endpoint; a null
		// cookies list leaves the client's default cookie store in place.
		builder.setURL(Constants.URL_REG_BY_CODE)
				.putParam("phone", phoneNumber)
				.putParam("verify_code", verifyCode)
				.putParam("mid", PhoneData.MID).setCookie(cookies)
				.setParseTo(clazz).setCallback(callBack);
		HttpTransaction transaction = builder.build();
		transaction.execute();
	}
}
