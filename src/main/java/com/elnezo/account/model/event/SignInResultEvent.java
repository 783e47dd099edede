/*
 * Its success flag picks GameActivity's status text.
 */
package com.elnezo.account.model.event;

public class SignInResultEvent {
	public boolean success;
}
