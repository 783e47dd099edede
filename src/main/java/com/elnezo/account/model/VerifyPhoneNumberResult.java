/*
 * True only when data.registered is 1; an empty body gives false.
 */
package com.elnezo.account.model;

public class VerifyPhoneNumberResult extends SimpleRequest2345Result {

	/** 手机号是否已注册 */
	public boolean phoneHasRegister() {
		return data != null && data.optInt("registered") == 1;
	}
}
