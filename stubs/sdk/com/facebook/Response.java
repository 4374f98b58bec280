package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Stand-in for the Facebook SDK's graph response: the answered object, or the error.
 */
public class Response {
	private final GraphObject graphObject;
	private final FacebookException error;

	Response(GraphObject _graphObject, FacebookException _error) {
		graphObject = _graphObject;
		error = _error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookException getError() {
		return error;
	}
}
