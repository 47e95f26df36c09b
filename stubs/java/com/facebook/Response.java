// Stand-in for the Facebook Android SDK 3.x Response: what a stand-in graph Request answered (the
// graph object, or the error), with a connection that only reports the HTTP status.
package com.facebook;

import com.facebook.model.GraphObject;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;
	private final HttpURLConnection connection;

	Response(GraphObject graphObject, FacebookRequestError error, HttpURLConnection connection) {
		this.graphObject = graphObject;
		this.error = error;
		this.connection = connection;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	/** Null when Facebook could not be reached. */
	public HttpURLConnection getConnection() {
		return connection;
	}

	@Override
	public String toString() {
		String code = "null";
		if (connection != null) {
			code = String.valueOf(((AnsweredConnection) connection).code);
		}
		return "{Response: responseCode: " + code + ", graphObject: " + graphObject
				+ ", error: " + error + "}";
	}

	/** A connection that was already answered: it reports its status and opens nothing. */
	static class AnsweredConnection extends HttpURLConnection {
		private final int code;

		AnsweredConnection(String graphPath, int code) {
			super(url(graphPath));
			this.code = code;
		}

		private static URL url(String graphPath) {
			try {
				return new URL("https://graph.facebook.com/" + graphPath);
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public int getResponseCode() {
			return code;
		}

		@Override
		public void connect() {
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			return false;
		}
	}
}
