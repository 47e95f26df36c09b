/*
 * Local backend replacement: settings, account deletion and the offline-dates banner.
 */
package com.dalviza.avalable.backend;

public class Settings {

	Settings(final Backend backend) {
	}
}
