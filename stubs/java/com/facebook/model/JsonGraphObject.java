// Part of the Facebook Android SDK 3.x stand-in: the one GraphObject/GraphUser implementation,
// backed by the JSON object the stand-in graph answers with.
package com.facebook.model;

import org.json.JSONObject;

public class JsonGraphObject implements GraphUser {
	private final JSONObject json;

	public JsonGraphObject(JSONObject json) {
		this.json = json;
	}

	@Override
	public JSONObject getInnerJSONObject() {
		return json;
	}

	@Override
	public Object getProperty(String propertyName) {
		return json.opt(propertyName);
	}

	@Override
	public String getId() {
		return json.optString("id", null);
	}

	@Override
	public String getName() {
		return json.optString("name", null);
	}

	@Override
	public String getFirstName() {
		return json.optString("first_name", null);
	}

	@Override
	public String getLastName() {
		return json.optString("last_name", null);
	}

	@Override
	public String toString() {
		return "GraphObject" + json;
	}
}
