/*
 * Reports whether a request succeeded, along with its message.
 */
package com.elnezo.account;

public interface Request2345CallBack {
	void callback(boolean success, String msg);
}
