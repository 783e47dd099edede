/*
 * A single HTTP exchange, plus paging calls for moving through pages and running them.
 */
package com.elnezo.http;

/**
 * 一次Http通信
 */
public interface HttpTransaction {

	void execute();

	void executeNextPage();

	int getCurrentPage();

	boolean isFastConnection();

	void moveToNextPage();

	String getKeyWord();

	void moveToFirstPage();
}
