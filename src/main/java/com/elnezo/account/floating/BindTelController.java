/*
 * Sends the phone-binding requests. Each public method names a server action and passes flat
 * name/value pairs to request. request attaches the signin cookie as a header, parses the answer
 * into SimpleRequest2345Result, and reports a success flag and message to the caller's callback.
 * Changing a bound phone takes four of these calls in the order they are declared.
 */
package com.elnezo.account.floating;

import android.content.Context;

import com.elnezo.account.BaseController;
import com.elnezo.account.model.SimpleRequest2345Result;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;

/**
 * 绑定手机和修改绑定手机，请求头带登录cookie
 */
public class BindTelController {

	/**
	 * The action name is appended directly to this prefix as the value of d, for example
	 * bindPhone.
	 */
	public static final String URL_BIND = "https://helper.example/index.php?c=apiGameSdk&d=";

	private Context mContext;

	public BindTelController(Context context) {
		mContext = context;
	}

	/** 向要绑定的手机发送验证码 */
	public void sendBindCode(String tel, BaseController.SigninCallBack callBack) {
		request("sendBindCode", callBack, "phone", tel);
	}

	/** 用验证码绑定手机 */
	public void bindTel(String tel, String code, BaseController.SigninCallBack callBack) {
		request("bindPhone", callBack, "phone", tel, "code", code);
	}

	/** 向已绑定的手机发送验证码 */
	public void sendVerifyCode(BaseController.SigninCallBack callBack) {
		request("sendVerifyCode", callBack);
	}

	/** 校验已绑定手机收到的验证码 */
	public void checkVerifyCode(String code, BaseController.SigninCallBack callBack) {
		request("checkVerifyCode", callBack, "code", code);
	}

	/** 原手机验证通过后，向新手机发送验证码 */
	public void sendEditCode(String newTel, String verifyCode, BaseController.SigninCallBack callBack) {
		request("sendEditCode", callBack, "phone", newTel, "verify_code", verifyCode);
	}

	/** 用新手机收到的验证码修改绑定手机 */
	public void editTel(String newTel, String code, BaseController.SigninCallBack callBack) {
		request("editPhone", callBack, "phone", newTel, "code", code);
	}

	/**
	 * params alternates name and value, for example "phone", tel, "code", code.
	 */
	private void request(String action, final BaseController.SigninCallBack callBack, String... params) {
		HttpTransactionBuilder builder = new HttpTransactionBuilder(mContext);
		builder.setURL(URL_BIND + action)
				.setHeader(new BaseController().getSigninCookie(mContext))
				.setParseTo(SimpleRequest2345Result.class)
				.setCallback(new HttpCallback() {

					@Override
					public void callback(int responseCode, ResponseCluster response) {
						// These defaults are what the callback gets for any HTTP code other than
						// 200.
						boolean success = false;
						String msg = "网络连接失败，请重试";
						if (NetUtils.isSuccessResponseCode(responseCode)) {
							// The cast depends on setParseTo naming this same class. A 200 answer
							// with an empty body leaves code at 0, so isOk is false and msg is
							// null.
							SimpleRequest2345Result result = (SimpleRequest2345Result) response;
							success = result.isOk();
							msg = result.msg;
						}
						// A null callback is allowed; the request still runs.
						if (callBack != null) {
							callBack.callback(success, msg);
						}
					}
				});
		// Stepping by two while i + 1 is in range drops an odd trailing name: ("phone", tel,
		// "code") sends only phone.
		for (int i = 0; i + 1 < params.length; i += 2) {
			builder.putParam(params[i], params[i + 1]);
		}
		builder.build().execute();
	}
}
