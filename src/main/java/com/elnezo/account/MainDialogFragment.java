package com.elnezo.account;

/**
 * 主对话框的状态
 */
public class MainDialogFragment {

	/** 实名认证界面是否正在显示 */
	public static boolean sIsAuthenticationDialogShown = false;
}
