package com.qihoo.gamecenter.sdk.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Qihoo game-center SDK's callback registry: an SDK screen is started with only an
 * id in its intent, and finds the caller's callback again by that id.
 */
public class ActivityCallbackManager {
	private static final Map<Long, IDispatcherCallback> callbacks = new ConcurrentHashMap<Long, IDispatcherCallback>();
	private static final AtomicLong lastId = new AtomicLong();

	public static long addCallback(IDispatcherCallback callback) {
		long id = lastId.incrementAndGet();
		callbacks.put(id, callback);
		return id;
	}

	/** The callback registered under id, now forgotten; null when there is none. */
	public static IDispatcherCallback removeCallback(long id) {
		return callbacks.remove(id);
	}
}
