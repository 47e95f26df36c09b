// Stand-in for the Facebook Android SDK 3.x GraphUser: a graph object with a user's fields.
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();

	String getFirstName();

	String getLastName();
}
