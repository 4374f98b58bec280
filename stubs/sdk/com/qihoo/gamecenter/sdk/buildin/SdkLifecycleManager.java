package com.qihoo.gamecenter.sdk.buildin;

import android.app.Activity;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Qihoo game-center SDK's start-up: init answers its callback with the app info
 * Matrix read from the manifest; release forgets the activity.
 */
public class SdkLifecycleManager {
	private static Activity activity = null;

	public static void init(Activity _activity, boolean isLandscape, IDispatcherCallback callback) {
		activity = _activity;
		try {
			JSONObject data = new JSONObject().put("app_key", Matrix.getAppKey(activity)).put("channel", Matrix.getChannel())
					.put("app_version", Matrix.getAppVersionName(activity)).put("app_version_code", Matrix.getAppVersionCode(activity))
					.put("insdk_version", Matrix.getVersion(activity)).put("screen_orientation", isLandscape);
			callback.onFinished(new JSONObject().put("errno", 0).put("data", data).toString());
		} catch (JSONException e) {
			callback.onFinished(null);
		}
	}

	public static void release() {
		activity = null;
	}
}
