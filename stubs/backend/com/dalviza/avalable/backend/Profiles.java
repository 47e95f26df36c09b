/*
 * Local backend replacement: other users' profiles, photos, friends, blocks, follows, reports and verification.
 */
package com.dalviza.avalable.backend;

public class Profiles {

	Profiles(final Backend backend) {
	}
}
