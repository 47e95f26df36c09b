/*
 * Local backend replacement: the public timeline, posts, comments, likes and featured profiles.
 */
package com.dalviza.avalable.backend;

public class Feeds {

	Feeds(final Backend backend) {
	}
}
