/*
 * Reads the game id from the app's private elnezo_sdk preferences, returning an empty string when
 * none has been stored.
 */
package com.elnezo.account.floating.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

	private static final String PREF_NAME = "elnezo_sdk";
	private SharedPreferences preferences;

	public PreferenceManager(Context context) {
		preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public String getGameId() {
		return preferences.getString("game_id", "");
	}
}
