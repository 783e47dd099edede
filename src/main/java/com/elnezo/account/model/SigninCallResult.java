/*
 * Adds the signin cookie, read from data.cookie, to the common result envelope.
 */
package com.elnezo.account.model;

import org.json.JSONException;

public class SigninCallResult extends SimpleRequest2345Result {

	/** 登录cookie，之后的请求放在cookie头中 */
	public String signinCookie;

	@Override
	public void fill(String body) throws JSONException {
		super.fill(body);
		// data is null only after an empty body, in which case the cookie stays null.
		if (data != null) {
			signinCookie = data.optString("cookie");
		}
	}
}
