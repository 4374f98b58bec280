package com.facebook;

/**
 * Stand-in for the Facebook SDK's error: what a failed sign-in, request or dialog reports.
 */
public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
