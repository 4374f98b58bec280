package com.facebook;

/**
 * Stand-in for the Facebook SDK's HTTP methods of a graph request.
 */
public enum HttpMethod {
	GET
}
