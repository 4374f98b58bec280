package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Kakao SDK and its sign-in and social graph service. The service answers later,
 * on the main thread, from the account a run or a test gives (setAccount: user, app_friends,
 * friends, banner) and from what was done before (tokens issued, messages, stories and payments
 * posted). An answer without a status, or with status 0, completes; any other is an error, -400
 * when not signed in.
 */
public class Kakao {
	public enum LogLevel { Debug, Release }

	public interface KakaoTokenListener {
		void onSetTokens(String accessToken, String refreshToken);
	}

	/** The picture startPostStoryActivity hands to the post-story screen. */
	public static final String EXTRA_IMAGE = "com.kakao.api.image";

	private static final String TAG = "Kakao";
	private static JSONObject account = null;
	private static final Map<String, String> issuedTokens = new HashMap<String, String>();
	private static JSONArray posted = new JSONArray();

	private final Context context;
	private final String clientId;
	private LogLevel logLevel = LogLevel.Debug;
	private KakaoTokenListener tokenListener = null;
	private String accessToken = null;
	private String refreshToken = null;

	private interface Work {
		JSONObject run() throws JSONException;
	}

	/** Sets the account the service answers from, and forgets every token and post. */
	public static synchronized void setAccount(JSONObject _account) {
		account = _account;
		issuedTokens.clear();
		posted = new JSONArray();
	}

	public Kakao(Context _context, String _clientId, String clientSecret, String redirectUrl) {
		context = _context;
		clientId = _clientId;
	}

	public void setLogLevel(LogLevel _logLevel) {	logLevel = _logLevel;	}
	public void setTokenListener(KakaoTokenListener listener) {	tokenListener = listener;	}

	public void setTokens(String _accessToken, String _refreshToken) {
		accessToken = _accessToken;
		refreshToken = _refreshToken;
	}

	public boolean hasTokens() {
		return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken);
	}

	/** Sign-in needs no screen here: the account's user gets new tokens through the token listener. */
	public void login(Activity activity, KakaoResponseHandler handler) {
		request("login", handler, false, () -> {
			JSONObject user = account == null ? null : account.optJSONObject("user");
			if (user == null)	return result(-400, "No account to sign in with.");
			String access = UUID.randomUUID().toString();
			String refresh = UUID.randomUUID().toString();
			issuedTokens.put(access, refresh);
			giveTokens(access, refresh);
			return result(0, "").put("user_id", user.optString("user_id"));
		});
	}

	/** Only a login that a screen answers would come back here, and sign-in has none. */
	public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler handler) {
	}

	public void logout(KakaoResponseHandler handler) {
		request("logout", handler, true, () -> {
			issuedTokens.remove(accessToken);
			giveTokens(null, null);
			return result(0, "");
		});
	}

	/** Unlike logout, every token issued to the user stops working. */
	public void unregister(KakaoResponseHandler handler) {
		request("unregister", handler, true, () -> {
			issuedTokens.clear();
			giveTokens(null, null);
			return result(0, "");
		});
	}

	public void localUser(KakaoResponseHandler handler) {
		request("localUser", handler, true, () -> copy(account.getJSONObject("user")));
	}

	public void friends(KakaoResponseHandler handler) {
		request("friends", handler, true, () -> {
			JSONArray appFriends = list("app_friends");
			JSONArray friends = list("friends");
			return result(0, "").put("friends_count", appFriends.length() + friends.length())
					.put("app_friends_info", appFriends).put("friends_info", friends);
		});
	}

	/** The receiver must be one of the user's friends (of the app friends when appFriendsOnly) who takes messages. */
	public void sendMessage(Context _context, KakaoResponseHandler handler, final String receiverId, final boolean appFriendsOnly, final String message, final ArrayList<Map<String, String>> metaInfo) {
		request("sendMessage", handler, true, () -> {
			JSONObject friend = find(list("app_friends"), receiverId);
			if (friend == null && !appFriendsOnly)	friend = find(list("friends"), receiverId);
			if (friend == null)	return result(-100, "Receiver is not a friend.");
			if (friend.optBoolean("message_blocked"))	return result(-100, "Receiver blocks messages.");
			return post(new JSONObject().put("type", "message").put("receiver_id", receiverId)
					.put("message", message).put("metainfo", new JSONArray(metaInfo)));
		});
	}

	public void sendPaymentInfo(KakaoResponseHandler handler, final String platform, final float price, final String currency) {
		request("sendPaymentInfo", handler, true, () -> post(new JSONObject().put("type", "payment")
				.put("platform", platform).put("price", (double) price).put("currency", currency)));
	}

	/** Opens the post-story screen with the picture; the screen posts through postStory. */
	public void startPostStoryActivity(KakaoResponseHandler handler, final Activity activity, final Class<?> screen, final Bitmap image) {
		request("startPostStoryActivity", handler, true, () -> {
			activity.startActivity(new Intent(activity, screen).putExtra(EXTRA_IMAGE, image));
			return result(0, "");
		});
	}

	public void postStory(KakaoResponseHandler handler, final String content, final Bitmap image) {
		request("postStory", handler, true, () -> {
			if (image == null)	return result(-100, "No image to post.");
			return post(new JSONObject().put("type", "story").put("content", content)
					.put("image", image.getWidth() + "x" + image.getHeight()));
		});
	}

	/** Caches the account's promotion (a new one is not clicked yet); with none the cache is cleared. */
	public void checkBanner(KakaoResponseHandler handler) {
		request("checkBanner", handler, false, () -> {
			PromotionUtil promotion = PromotionUtil.initialize(context);
			JSONObject banner = account == null ? null : account.optJSONObject("banner");
			if (banner == null) {
				promotion.clearCache();
				return new JSONObject().put("result", false);
			}
			JSONObject cached = promotion.getCheckedBannerCache();
			if (cached == null || !cached.toString().equals(banner.toString())) {
				promotion.putCheckedBannerCache(banner);
				promotion.putClickedBannerCache(false);
			}
			return new JSONObject(banner.toString()).put("result", true);
		});
	}

	public boolean clickBanner() {
		PromotionUtil promotion = PromotionUtil.initialize(context);
		if (promotion.getCheckedBannerCache() == null)	return false;
		promotion.putClickedBannerCache(true);
		return true;
	}

	public boolean canGiveItem() {
		PromotionUtil promotion = PromotionUtil.initialize(context);
		return promotion.getClickedBannerCache() && promotion.isInstalledKakaoHome();
	}

	private void request(final String name, final KakaoResponseHandler handler, final boolean needsSignIn, final Work work) {
		handler.post(() -> {
			JSONObject result = null;
			synchronized (Kakao.class) {
				try {
					boolean signedIn = account != null && accessToken != null && issuedTokens.containsKey(accessToken);
					result = (needsSignIn && !signedIn) ? result(-400, "Not signed in.") : work.run();
				} catch (JSONException e) {
					Log.e(TAG, name + " : " + e);
				}
			}
			int status = result == null ? -500 : result.optInt("status", 0);
			if (logLevel == LogLevel.Debug)	Log.d(TAG, clientId + " " + name + " : " + result);
			if (status == 0)	handler.onComplete(200, 0, result);
			else	handler.onError(status == -400 ? 401 : 400, status, result);
		});
	}

	private void giveTokens(String access, String refresh) {
		if (tokenListener != null)	tokenListener.onSetTokens(access, refresh);
		else	setTokens(access, refresh);
	}

	private static JSONObject post(JSONObject item) throws JSONException {
		item.put("id", posted.length() + 1);
		posted.put(item);
		return copy(item);
	}

	private static JSONArray list(String name) {
		JSONArray found = account.optJSONArray(name);
		return found == null ? new JSONArray() : found;
	}

	private static JSONObject find(JSONArray users, String userId) {
		for (int i = 0; i < users.length(); i++)
			if (users.optJSONObject(i).optString("user_id").equals(userId))	return users.optJSONObject(i);
		return null;
	}

	private static JSONObject copy(JSONObject json) throws JSONException {
		return new JSONObject(json.toString()).put("status", 0).put("message", "");
	}

	private static JSONObject result(int status, String message) throws JSONException {
		return new JSONObject().put("status", status).put("message", message);
	}
}
