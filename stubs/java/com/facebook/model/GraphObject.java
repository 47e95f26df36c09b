// Stand-in for the Facebook Android SDK 3.x GraphObject: a graph answer read as JSON.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();

	/** The raw value of the field (a JSONArray for "data"), or null when absent. */
	Object getProperty(String propertyName);
}
