/*
 * An empty event type; subscribers match it by class alone.
 */
package com.elnezo.account.model.event;

public class BindPhoneSuccessEvent {
}
