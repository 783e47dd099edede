/*
 * Submits real-name data in a single request. The request carries platform, belong and the already
 * encoded data parameter, and sends the signin cookie as a header. The answer is parsed into
 * SimpleRequest2345Result and mapped to a success flag and text for AuthenCallback, in the same
 * way as BindTelController.
 */
package com.elnezo.account.floating.http;

import android.content.Context;

import com.elnezo.account.BaseController;
import com.elnezo.account.model.SimpleRequest2345Result;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.NetUtils;
import com.elnezo.http.PhoneData;
import com.elnezo.http.ResponseCluster;

/**
 * 实名认证
 */
public class AuthenticationController {

	public static final String URL_AUTHENTICATION = "https://helper.example/index.php?c=apiGameSdk&d=realNameAuth";

	/**
	 * 提交实名信息，datas为DataUtils.strCode编码后的请求，请求头带登录cookie
	 */
	public void authentication(Context context, String datas, final AuthenCallback callback) {
		new HttpTransactionBuilder(context).setURL(URL_AUTHENTICATION)
				.putParam("platform", PhoneData.PLATFORM)
				.putParam("belong", PhoneData.BELONG).putParam("data", datas)
				.setHeader(new BaseController().getSigninCookie(context))
				.setParseTo(SimpleRequest2345Result.class)
				.setCallback(new HttpCallback() {

					@Override
					public void callback(int responseCode, ResponseCluster response) {
						// This failure text is kept whenever the HTTP code is not 200.
						boolean success = false;
						String info = "网络连接失败，请重试";
						if (NetUtils.isSuccessResponseCode(responseCode)) {
							SimpleRequest2345Result result = (SimpleRequest2345Result) response;
							// On HTTP 200 the server's message is passed on whether isOk is true
							// or false, so the screen can show the refusal reason.
							success = result.isOk();
							info = result.msg;
						}
						// A null callback makes the call fire-and-forget.
						if (callback != null) {
							callback.authenCallback(success, info);
						}
					}
				}).build().execute();
	}

	public interface AuthenCallback {
		void authenCallback(boolean success, String info);
	}
}
