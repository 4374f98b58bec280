package com.daldavel.engine;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the native game engine: its shadows (EngineShadows) receive every call the project
 * makes to a native method, keep it here where tests and the example read it, and print it.
 */
public final class Engine {
	public static final class Call {
		public final String method;
		public final Object[] args;
		public final String thread;

		Call(String _method, Object[] _args) {
			method = _method;
			args = _args;
			thread = Thread.currentThread().getName();
		}

		public String toString() {
			return method + Arrays.deepToString(args) + " on " + thread;
		}
	}

	private static final List<Call> calls = new CopyOnWriteArrayList<Call>();

	static void receive(String method, Object... args) {
		Call call = new Call(method, args);
		calls.add(call);
		System.out.println("engine <- " + call);
	}

	public static void reset() {
		calls.clear();
	}

	public static List<Call> calls(String method) {
		List<Call> found = new ArrayList<Call>();
		for (Call call : calls)
			if (call.method.equals(method))	found.add(call);
		return found;
	}

	/** Runs the main looper until the n-th call (from 1) of the method has arrived, and returns it. */
	public static Call await(final String method, final int n) {
		idleUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {	return calls(method).size() >= n;	}
		});
		return calls(method).get(n - 1);
	}

	/** Runs the main looper, as the device would, until the condition holds; fails after 10 seconds. */
	public static void idleUntil(BooleanSupplier condition) {
		// Counted, not timed: Robolectric's clock, which this package's calls see, stands still.
		for (int tries = 0; ; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())	return;
			if (tries == 1000)	throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
