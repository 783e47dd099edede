/*
 * Extends the envelope with eventContent and an optional UserInfo whose fields are copied from
 * data.userInfo one by one. The opt readers turn missing strings into "" and missing numbers into
 * 0.
 */
package com.elnezo.account.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoCallResult extends SimpleRequest2345Result {

	public String eventContent;
	public UserInfo userInfo;

	@Override
	public void fill(String body) throws JSONException {
		super.fill(body);
		// data is null only when the body was empty.
		if (data == null) {
			return;
		}
		eventContent = data.optString("eventContent");
		JSONObject info = data.optJSONObject("userInfo");
		// Without a userInfo object in data, userInfo stays null and callers must check for that.
		if (info != null) {
			userInfo = new UserInfo();
			userInfo.uName = info.optString("uName");
			userInfo.uId = info.optString("uId");
			userInfo.passid = info.optString("passid");
			userInfo.avatarURL = info.optString("avatarURL");
			userInfo.regType = info.optString("regType");
			userInfo.phone = info.optString("phone");
			// optInt also accepts numeric strings such as "1"; a missing or non-numeric value
			// gives 0.
			userInfo.coinNum = info.optInt("coinNum");
			userInfo.isRealName = info.optInt("isRealName");
			userInfo.birthday = info.optString("birthday");
			userInfo.forceRealName = info.optInt("forceRealName");
		}
	}

	public static class UserInfo {
		public String uName;
		public String uId;
		public String passid;
		public String avatarURL;
		public String regType;
		public String phone;
		public int coinNum;
		public int isRealName;
		public String birthday;
		public int forceRealName;
	}
}
