package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's requests dialog: sends a request from the open session's account
 * (Session.setAccount) to the user in "to". It goes through to a friend of the account and fails for
 * anyone else or without an open session; the listener hears later, on the main thread.
 */
public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session _session, Bundle _parameters) {
			session = _session;
			parameters = _parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener _listener) {
			listener = _listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, parameters, listener);
		}
	}

	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	private WebDialog(Session _session, Bundle _parameters, OnCompleteListener _listener) {
		session = _session;
		parameters = _parameters;
		listener = _listener;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				String to = parameters.getString("to");
				if (session != null && session.isOpened() && isFriend(to)) {
					Bundle values = new Bundle();
					values.putString("to", to);
					listener.onComplete(values, null);
				} else {
					listener.onComplete(null, new FacebookException("Cannot send a request to " + to));
				}
			}
		});
	}

	private static boolean isFriend(String id) {
		JSONArray friends = (Session.getAccount() != null ? Session.getAccount().optJSONArray("friends") : null);
		for (int i = 0; friends != null && i < friends.length(); i++) {
			JSONObject friend = friends.optJSONObject(i);
			if (friend != null && friend.optString("id").equals(id))	return true;
		}
		return false;
	}
}
