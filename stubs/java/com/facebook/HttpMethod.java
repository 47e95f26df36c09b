// Stand-in for the Facebook Android SDK 3.x HttpMethod: how a graph Request is sent.
package com.facebook;

public enum HttpMethod {
	GET, POST
}
