/*
 * An empty event type, matched by class alone; the tests expect it only when closing is forced.
 */
package com.elnezo.account.model.event;

public class CloseEvent {
}
