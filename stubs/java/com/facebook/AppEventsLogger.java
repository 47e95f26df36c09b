// Stand-in for the Facebook Android SDK 3.x AppEventsLogger: there is no Facebook here, so an
// app activation is only counted (FacebookStandIn.getAppActivations()).
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
	public static void activateApp(Context context) {
		FacebookStandIn.appActivated();
	}
}
