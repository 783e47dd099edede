/*
 * A compile-time constant, so code that reads it has the value inlined.
 */
package com.elnezo.http;

public class HttpConfig {
	/** true: 账号服务器使用http地址 */
	public static final boolean DEBUG = false;
}
