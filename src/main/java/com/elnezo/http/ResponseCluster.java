/*
 * Base class for parsed responses: setters record the url, keyword and code, subclasses implement
 * fill, and hasMore reports no further pages by default.
 */
package com.elnezo.http;

/**
 * 一次Http请求的解析结果
 */
public abstract class ResponseCluster {

	protected String url;
	protected String keyWord;
	protected int responseCode;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * 解析返回的内容，内容为空(未连接或未成功)时不做处理，无法解析时抛出异常
	 */
	public abstract void fill(String body) throws Exception;

	public boolean hasMore() {
		return false;
	}
}
