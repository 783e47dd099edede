/*
 * Holds the endpoint addresses for the sign-in and phone-code requests. The client API paths are
 * appended to BASE_URL, so HttpConfig.DEBUG chooses the plain HTTP or HTTPS host for all of them.
 */
package com.elnezo.http;

public class Constants {
	/**
	 * DEBUG is read when this class initializes, so changing it later alters neither BASE_URL nor
	 * any address built from it.
	 */
	public static final String BASE_URL = HttpConfig.DEBUG ? "http://account.example/" : "https://account.example/";
	public static final String URL_SIGNUP = "https://helper.example/index.php?c=sdkApi&d=reg";
	public static final String URL_SIGNIN = "https://helper.example/index.php?c=sdkApi&d=login";
	public static final String URL_CHECKUSERNAME = "https://helper.example/index.php?c=sdkApi&d=checkName";
	public static final String SMSURL = "https://helper.example/index.php?c=memberApi&d=sendSmsCode";
	public static final String URL_QQ = "https://helper.example/index.php?c=member&d=qqLogin";
	public static final String SIGNUPURL = "https://helper.example/index.php?c=sdkApi&d=reg";
	/**
	 * From here on the addresses follow BASE_URL; the ones above are fixed to the helper host
	 * whatever DEBUG says.
	 */
	public static final String URL_SIGNIN_NEW = BASE_URL+"clientapi/login";
	public static final String URL_SIGNIN_AUTO = BASE_URL+"clientapi/authorize";
	public static final String URL_SIGNIN_AUTO_TOKEN = BASE_URL+"clientapi/authorize/upgrade";
	public static final String URL_CHECK_PHONENUMBER = BASE_URL+"clientapi/check/webPhoneStatus";
	public static final String URL_FETCH_LOGIN_CODE = BASE_URL+"clientapi/phone/webSendLoginCode";
	public static final String URL_LOGIN_BY_CODE = BASE_URL+"clientapi/phone/webLogin";
	public static final String URL_FETCH_REG_CODE = BASE_URL+"clientapi/phone/webSendRegCode";
	public static final String URL_REG_BY_CODE = BASE_URL+"clientapi/phone/quickReg";
}
