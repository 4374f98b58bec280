package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's session: signing in to Facebook as the account that the run or a
 * test gives (setAccount). The app id comes from the manifest's meta-data com.facebook.sdk.ApplicationId;
 * there is no session without one. Opening without a token starts LoginActivity for a result; the result,
 * handed on through onActivityResult, opens the session when the account may log in ("login": true)
 * and fails it otherwise. The token is kept in the app's private storage, so the next start finds it
 * (CREATED_TOKEN_LOADED); closing clears it. Callbacks hear of each state later, on the main thread.
 */
public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private final Activity activity;
		private StatusCallback callback;

		public OpenRequest(Activity _activity) {
			activity = _activity;
		}

		public OpenRequest setCallback(StatusCallback _callback) {
			callback = _callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	private static final int LOGIN_REQUEST_CODE = 64206;
	private static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";
	private static JSONObject account = null;
	private static Session activeSession = null;

	private final SharedPreferences preferences;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private String accessToken;

	public Session(Context context) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData == null || metaData.getString(APPLICATION_ID_PROPERTY) == null)
				throw new IllegalStateException("The manifest holds no " + APPLICATION_ID_PROPERTY);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		preferences = context.getSharedPreferences("com.facebook.session", Context.MODE_PRIVATE);
		accessToken = preferences.getString("accessToken", null);
		state = (accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED);
	}

	/**
	 * The Facebook account: id, name, picture (url), login (whether signing in succeeds) and friends,
	 * each with id, name, picture and installed.
	 */
	public static void setAccount(JSONObject _account) {
		account = _account;
	}

	public static JSONObject getAccount() {
		return account;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI || session.state == SessionState.CREATED_TOKEN_LOADED)
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void openForRead(OpenRequest request) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED)
			throw new UnsupportedOperationException("Session is already opening, open or closed");
		if (request.callback != null)	callbacks.add(request.callback);
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			setState(SessionState.OPENED, null);
		} else {
			setState(SessionState.OPENING, null);
			request.activity.startActivityForResult(new Intent(request.activity, LoginActivity.class), LOGIN_REQUEST_CODE);
		}
	}

	/** Takes the login screen's result; returns whether the result was the session's. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (state != SessionState.OPENING || requestCode != LOGIN_REQUEST_CODE)	return false;
		if (resultCode == Activity.RESULT_OK && account != null && account.optBoolean("login")) {
			accessToken = account.optString("id") + "." + UUID.randomUUID();
			preferences.edit().putString("accessToken", accessToken).commit();
			setState(SessionState.OPENED, null);
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Login failed or was canceled"));
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		preferences.edit().remove("accessToken").commit();
		setState(SessionState.CLOSED, null);
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		for (final StatusCallback callback : callbacks) {
			mainHandler.post(new Runnable() {
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
		}
	}
}
