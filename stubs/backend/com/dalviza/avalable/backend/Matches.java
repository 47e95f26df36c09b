/*
 * Local backend replacement: matches, nearby people, visitors, the block list and achievements.
 */
package com.dalviza.avalable.backend;

public class Matches {

	Matches(final Backend backend) {
	}
}
