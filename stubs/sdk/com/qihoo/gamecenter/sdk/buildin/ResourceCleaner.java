package com.qihoo.gamecenter.sdk.buildin;

/** Stand-in for the Qihoo game-center SDK's clean-up on Matrix.destroy: the stand-in holds nothing to free. */
public class ResourceCleaner {
	public static void clean() {
	}
}
