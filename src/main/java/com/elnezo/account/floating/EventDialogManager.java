/*
 * Static, process-wide text from the server; nothing in this class clears it.
 */
package com.elnezo.account.floating;

public class EventDialogManager {

	/** 登录后服务器下发的活动内容 */
	public static String eventContent;
}
