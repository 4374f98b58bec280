package com.qihoo.gamecenter.sdk.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Qihoo game-center SDK's dispatcher, which Matrix.execute reaches by reflection. It
 * answers each function code for the account that the run or a test gives (setAccount), later on the
 * main thread, as {"errno":0,"data":...} or {"errno":1,"errmsg":...}. Requests must carry the account's
 * app key and access token (SDK info and logout carry none); logout revokes the token until the next
 * sign-in on ContainerActivity. Scores uploaded and messages sent are kept for later requests; lists
 * are paged by the request's start and count when it has them.
 */
public class DispatcherImpl {
	private static JSONObject account = null;
	private static boolean signedOut = false;
	private static JSONArray scores = new JSONArray();
	private static JSONArray messages = new JSONArray();

	/**
	 * The Qihoo account: app_key, private_key, access_token, user (id, name, ...), friends (qid, nick,
	 * in_game), contacts, weibo_bound, weibo_friends, scores (qid, topnid, score) and messages
	 * (message_id, qid, type, content). A new account starts with nothing uploaded or sent.
	 */
	public static void setAccount(JSONObject _account) {
		account = _account;
		signedOut = false;
		scores = copy("scores");
		messages = copy("messages");
	}

	public static JSONObject getAccount() {
		return account;
	}

	/** The error answer for a request the account may not make, or null when it may. */
	public static String refuse(Intent intent, boolean withToken) {
		if (account == null)	return error("no account");
		if (!account.optString("app_key").equals(intent.getStringExtra("app_key")))	return error("invalid app_key");
		if (withToken && (signedOut || !account.optString("access_token").equals(intent.getStringExtra("access_token"))))
			return error("invalid access_token");
		return null;
	}

	/** Signs the account in again: the answer carries a new authorization code. */
	public static String signIn() {
		signedOut = false;
		return ok(object("code", UUID.randomUUID().toString().replace("-", "")));
	}

	public static String ok(Object data) {
		return object("errno", 0, "data", data).toString();
	}

	public static String error(String message) {
		return object("errno", 1, "errmsg", message).toString();
	}

	public void execute(Context context, int version, int functionCode, Intent intent, final IDispatcherCallback callback) {
		final String answer = answer(functionCode, intent);
		new Handler(Looper.getMainLooper()).post(() -> callback.onFinished(answer));
	}

	private static String answer(int functionCode, Intent intent) {
		if (functionCode == 13)	return ok(object("insdk_version", intent.getStringExtra("insdk_version")));
		if (account == null)	return error("no account");
		String self = account.optJSONObject("user").optString("id");
		if (functionCode == 36) {
			signedOut = true;
			return ok(object("qid", self));
		}
		String refusal = refuse(intent, true);
		if (refusal != null)	return refusal;
		JSONArray friends = copy("friends");
		boolean bound = account.optBoolean("weibo_bound");
		switch (functionCode) {
		case 15:	return ok(object("total", friends.length()));
		case 16:
			JSONArray inGame = new JSONArray();
			for (int i = 0; i < friends.length(); i++)
				if (friends.optJSONObject(i).optBoolean("in_game"))	inGame.put(friends.opt(i));
			return ok(page(inGame, intent));
		case 19:	return ok(object("phones", intent.getStringExtra("phones"), "qid", intent.getStringExtra("qid"), "sms", intent.getStringExtra("sms")));
		case 20:
			String topnid = intent.getStringExtra("topnid");
			for (int i = scores.length() - 1; i >= 0; i--)
				if (self.equals(scores.optJSONObject(i).optString("qid")) && topnid.equals(scores.optJSONObject(i).optString("topnid")))	scores.remove(i);
			scores.put(object("qid", self, "topnid", topnid, "score", intent.getStringExtra("score")));
			return ok(object("topnid", topnid, "score", intent.getStringExtra("score")));
		case 21:	return ok(page(rank(intent, friends, self), intent));
		case 22:	return ok(page(rank(intent, null, self), intent));
		case 23:	return ok(page(friends, intent));
		case 25:	return ok(page(copy("contacts"), intent));
		case 26:	return bound ? ok(object("weibo_content", intent.getStringExtra("weibo_content"))) : error("weibo not bound");
		case 27:	return bound ? ok(page(copy("weibo_friends"), intent)) : error("weibo not bound");
		case 28:	return ok(object("status", bound ? "1" : "0"));
		case 32:
			JSONObject message = object("message_id", "s" + (messages.length() + 1), "qid", self, "to", intent.getStringExtra("qid"),
					"type", intent.getStringExtra("type"), "content", intent.getStringExtra("content"), "addfield", intent.getStringExtra("addfield"));
			messages.put(message);
			return ok(message);
		case 33:
			int after = 0;
			for (int i = 0; i < messages.length(); i++)
				if (messages.optJSONObject(i).optString("message_id").equals(intent.getStringExtra("message_id")))	after = i + 1;
			return ok(object("message_id", intent.getStringExtra("message_id"), "count", messages.length() - after));
		case 34:
			for (int i = 0; i < messages.length(); i++)
				if (messages.optJSONObject(i).optString("message_id").equals(intent.getStringExtra("message_id")))	return ok(messages.opt(i));
			return error("no message " + intent.getStringExtra("message_id"));
		case 35:
			JSONArray ofType = new JSONArray();
			for (int i = 0; i < messages.length(); i++)
				if (messages.optJSONObject(i).optString("type").equals(intent.getStringExtra("type")))	ofType.put(messages.opt(i));
			return ok(page(ofType, intent));
		default:	return error("unknown function_code " + functionCode);
		}
	}

	/** The scores for the request's topnid, of the friends and the user when friends is given, best first (orderby "asc": lowest first); at most 100. */
	private static JSONArray rank(Intent intent, JSONArray friends, String self) {
		List<JSONObject> entries = new ArrayList<JSONObject>();
		for (int i = 0; i < scores.length(); i++) {
			JSONObject entry = scores.optJSONObject(i);
			if (entry.optString("topnid").equals(intent.getStringExtra("topnid")) && (friends == null || isFriend(friends, entry.optString("qid"), self)))
				entries.add(entry);
		}
		final int order = "asc".equals(intent.getStringExtra("orderby")) ? 1 : -1;
		Collections.sort(entries, (a, b) -> order * Long.compare(a.optLong("score"), b.optLong("score")));
		return new JSONArray(entries.subList(0, Math.min(100, entries.size())));
	}

	private static boolean isFriend(JSONArray friends, String qid, String self) {
		for (int i = 0; i < friends.length(); i++)
			if (friends.optJSONObject(i).optString("qid").equals(qid))	return true;
		return qid.equals(self);
	}

	private static JSONObject page(JSONArray items, Intent intent) {
		int start = number(intent.getStringExtra("start"), 0);
		int count = number(intent.getStringExtra("count"), items.length());
		JSONArray list = new JSONArray();
		for (int i = start; i < items.length() && list.length() < count; i++)	list.put(items.opt(i));
		return object("total", items.length(), "list", list);
	}

	private static int number(String value, int otherwise) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static JSONArray copy(String name) {
		JSONArray array = (account == null ? null : account.optJSONArray(name));
		try {
			return (array == null ? new JSONArray() : new JSONArray(array.toString()));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private static JSONObject object(Object... namesAndValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < namesAndValues.length; i += 2)	json.put((String) namesAndValues[i], namesAndValues[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return json;
	}
}
