/*
 * Holds only the callback that hands over a picture captcha as a Bitmap.
 */
package com.elnezo.account;

import android.graphics.Bitmap;

public class SignUpController {

	/**
	 * 图片验证码的回调
	 */
	public interface GetCapCodeCallBack {
		void callback(Bitmap bitmap);
	}
}
