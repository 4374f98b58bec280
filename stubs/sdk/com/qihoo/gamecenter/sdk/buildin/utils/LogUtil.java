package com.qihoo.gamecenter.sdk.buildin.utils;

import android.util.Log;

/** Stand-in for the Qihoo game-center SDK's logger: writes to android.util.Log. */
public class LogUtil {
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
