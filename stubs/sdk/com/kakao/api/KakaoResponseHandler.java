package com.kakao.api;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Stand-in for the Kakao SDK's response handler: receives a Kakao call's answer on the main
 * thread of the context it was made with.
 */
public abstract class KakaoResponseHandler {
	private final Handler handler;

	public KakaoResponseHandler(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	protected abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

	protected abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);

	/** Runs the call later on the main thread of the handler's context, as an answer from the network. */
	void post(Runnable call) {
		handler.post(call);
	}
}
