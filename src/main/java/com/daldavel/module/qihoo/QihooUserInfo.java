package com.daldavel.module.qihoo;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Qihoo user as the game's user-info server gives it: a JSON object whose "id" is the user's
 * Qihoo id (name, avatar and the rest are carried as they come).
 */
public class QihooUserInfo {
	private JSONObject json;

	/** Returns null when data is not a JSON object. */
	public static QihooUserInfo parseJson(String data) {
		if (TextUtils.isEmpty(data))	return null;
		try {
			QihooUserInfo userInfo = new QihooUserInfo();
			userInfo.json = new JSONObject(data);
			return userInfo;
		} catch (JSONException e) {
			return null;
		}
	}

	/** A user is valid when it has an id. */
	public boolean isValid() {
		return !TextUtils.isEmpty(json.optString("id"));
	}

	/** The user as JSON. */
	@Override
	public String toString() {
		return json.toString();
	}
}
