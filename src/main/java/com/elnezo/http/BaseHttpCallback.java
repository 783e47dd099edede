/*
 * A callback pair: the parsed result with its HTTP code, and the response cookies to save.
 */
package com.elnezo.http;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Http请求的回调，在主线程执行
 */
public interface BaseHttpCallback {

	void callback(int responseCode, ResponseCluster response);

	void saveHttpCookie(List<Cookie> cookies);
}
