package com.daldavel.module.qihoo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Asks the game's user-info server (the manifest's meta-data QIHOO_USER_INFO_URL) for the Qihoo user
 * of an access token, off the main thread, and answers the listener on the main thread: the user, or
 * null when the server can't be reached or doesn't answer 200. One request at a time: a new request or
 * doCancel cancels the one before, whose listener then hears nothing.
 */
public class QihooUserInfoTask {
	private static final String TAG = "QihooUserInfoTask";
	private static QihooUserInfoTask current = null;
	private volatile boolean cancelled = false;

	public static void doRequest(Context context, String accessToken, String appKey, final QihooUserInfoListener listener) {
		doCancel();
		final QihooUserInfoTask task = new QihooUserInfoTask();
		current = task;
		final String url = getServerUrl(context) + "?access_token=" + Uri.encode(accessToken) + "&app_key=" + Uri.encode(appKey);
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final QihooUserInfo userInfo = task.cancelled ? null : request(url);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (task.cancelled)	return;
						current = null;
						listener.onGotUserInfo(userInfo);
					}
				});
			}
		}, TAG).start();
	}

	public static void doCancel() {
		if (current != null) {
			current.cancelled = true;
			current = null;
		}
	}

	private static String getServerUrl(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("QIHOO_USER_INFO_URL");
		} catch (Exception e) {
			Log.e(TAG, "no QIHOO_USER_INFO_URL in the manifest", e);
			return null;
		}
	}

	private static QihooUserInfo request(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)	return null;
			return QihooUserInfo.parseJson(IOUtils.toString(connection.getInputStream(), "UTF-8"));
		} catch (IOException e) {
			Log.e(TAG, "user info request failed", e);
			return null;
		} finally {
			if (connection != null)	connection.disconnect();
		}
	}
}
