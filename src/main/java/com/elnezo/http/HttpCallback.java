/*
 * Gives saveHttpCookie an empty body so subclasses implement only callback, and response cookies
 * are dropped unless overridden.
 */
package com.elnezo.http;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * BaseHttpCallback的简化类
 *
 */
public abstract class HttpCallback implements BaseHttpCallback {

	@Override
	public void saveHttpCookie(List<Cookie> cookies) {
	}

	@Override
	public abstract void callback(final int responseCode,ResponseCluster response);
}
