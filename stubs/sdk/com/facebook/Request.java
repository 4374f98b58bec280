package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's graph request: answers "me" and "me/friends" from the session's
 * account (Session.setAccount) with the id and the asked fields, the picture as {"data": {"url"}};
 * an error when no session is open or for another path. The answer comes later, on the main thread.
 */
public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	public Request(Session _session, String _graphPath, Bundle _parameters, HttpMethod httpMethod, Callback _callback) {
		session = _session;
		graphPath = _graphPath;
		parameters = _parameters;
		callback = _callback;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(answer());
			}
		});
	}

	private Response answer() {
		JSONObject account = Session.getAccount();
		if (session == null || !session.isOpened() || account == null)
			return new Response(null, new FacebookException("No open session"));
		try {
			String fields = parameters.getString("fields", "");
			if (graphPath.equals("me"))
				return new Response(new GraphObject(select(account, fields)), null);
			if (graphPath.equals("me/friends")) {
				JSONArray friends = account.optJSONArray("friends");
				JSONArray data = new JSONArray();
				for (int i = 0; friends != null && i < friends.length(); i++)
					data.put(select(friends.getJSONObject(i), fields));
				return new Response(new GraphObject(new JSONObject().put("data", data)), null);
			}
		} catch (JSONException e) {
			return new Response(null, new FacebookException(e.getMessage()));
		}
		return new Response(null, new FacebookException("Unknown path " + graphPath));
	}

	private static JSONObject select(JSONObject user, String fields) throws JSONException {
		JSONObject object = new JSONObject().put("id", user.getString("id"));
		for (String field : fields.split(",")) {
			field = field.trim();
			if (!user.has(field))	continue;
			if (field.equals("picture"))
				object.put(field, new JSONObject().put("data", new JSONObject().put("url", user.getString(field))));
			else
				object.put(field, user.get(field));
		}
		return object;
	}
}
