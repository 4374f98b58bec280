package com.qihoo.gamecenter.sdk.common;

/** Stand-in for the Qihoo game-center SDK's answer callback: each request's answer, a JSON string or null. */
public interface IDispatcherCallback {
	void onFinished(String data);
}
