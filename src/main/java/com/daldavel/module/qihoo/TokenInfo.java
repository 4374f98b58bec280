package com.daldavel.module.qihoo;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Qihoo access token the game's server got for an authorization code:
 * {"access_token": ..., "refresh_token": ..., "expires_in": seconds}.
 */
public class TokenInfo {
	private String accessToken;
	private String refreshToken;
	private long expiresIn;

	/** Returns null when data is not such a JSON object. */
	public static TokenInfo parseJson(String data) {
		if (TextUtils.isEmpty(data))	return null;
		try {
			JSONObject json = new JSONObject(data);
			return parseJson(json.optString("access_token"), json.optString("refresh_token"), json.optLong("expires_in"));
		} catch (JSONException e) {
			return null;
		}
	}

	public static TokenInfo parseJson(String access, String refresh, long expire) {
		TokenInfo tokenInfo = new TokenInfo();
		tokenInfo.accessToken = access;
		tokenInfo.refreshToken = refresh;
		tokenInfo.expiresIn = expire;
		return tokenInfo;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
