package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's graph object: the JSON that a graph request answered.
 */
public class GraphObject {
	private final JSONObject json;

	public GraphObject(JSONObject _json) {
		json = _json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
