/*
 * Parses the common JSON envelope; subclasses call super.fill and then read extra fields from
 * data.
 */
package com.elnezo.account.model;

import android.text.TextUtils;

import com.elnezo.http.ResponseCluster;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回的结果: {"code":200,"msg":"...","data":{...}}，code为200表示成功
 */
public class SimpleRequest2345Result extends ResponseCluster {

	protected int code;
	public String msg;
	protected JSONObject data;

	@Override
	public void fill(String body) throws JSONException {
		// A null or empty body leaves code at 0, so isOk is false and msg and data stay null.
		if (TextUtils.isEmpty(body)) {
			return;
		}
		JSONObject root = new JSONObject(body);
		// getInt throws JSONException when code is missing.
		code = root.getInt("code");
		msg = root.optString("msg");
		data = root.optJSONObject("data");
		// A missing data object becomes an empty one, so subclasses need no null check after a
		// non-empty body.
		if (data == null) {
			data = new JSONObject();
		}
	}

	public boolean isOk() {
		return code == 200;
	}
}
