/*
 * Its success flag is false after a refused sign-in in the tests.
 */
package com.elnezo.account.model.event;

public class MainDialogEvent {
	public boolean success;
}
