package com.qihoo.gamecenter.sdk.buildin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.ActivityCallbackManager;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.plugin.DispatcherImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Qihoo game-center SDK's screens, for the account DispatcherImpl was given: login
 * and switch account (function_code 1, 14) sign it in and answer an authorization code, or null when
 * there is no account to sign in; the user profile (39) answers the user; pay (2) answers unpaid, as
 * error_code and error_msg. The answer goes to the callback of the intent's callback_id, then the
 * screen finishes.
 */
public class ContainerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		IDispatcherCallback callback = ActivityCallbackManager.removeCallback(intent.getLongExtra("callback_id", 0));
		String answer = answer(intent);
		if (callback != null)	callback.onFinished(answer);
		finish();
	}

	private static String answer(Intent intent) {
		JSONObject account = DispatcherImpl.getAccount();
		switch (intent.getIntExtra("function_code", 0)) {
		case 1:
		case 14:
			if (account == null)	return null;
			String refusal = DispatcherImpl.refuse(intent, false);
			return (refusal != null ? refusal : DispatcherImpl.signIn());
		case 39:
			refusal = DispatcherImpl.refuse(intent, true);
			return (refusal != null ? refusal : DispatcherImpl.ok(account.optJSONObject("user")));
		case 2:
			boolean known = (DispatcherImpl.refuse(intent, true) == null && account.optString("private_key").equals(intent.getStringExtra("private_key")));
			try {
				return new JSONObject().put("error_code", known ? -1 : 1)
						.put("error_msg", known ? "unpaid: order " + intent.getStringExtra("app_order_id") : "invalid app_key, private_key or access_token").toString();
			} catch (JSONException e) {
				return null;
			}
		default:
			return null;
		}
	}
}
