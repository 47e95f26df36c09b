/*
 * Sends HTTP requests to a backend and returns each reply as a two-element array of status code
 * text and body text. Public helpers look up a path from an app string resource and may append "/"
 * plus an extra segment. Unless a WithNoToken variant is used, they also add an auth_token read
 * from the application's stored settings. Form and query requests then go to callHTTP, and
 * multipart posts go to callMultiPart. Both senders add the cached locale as locale and
 * user_locale, use a fresh client with a 45-second timeout, and turn socket and connect failures
 * into TimeoutException.
 */
package com.dalviza.avalable.services;

import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.model.MultipartParam;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AvalableAPI {

	/**
	 * Used for both the connect timeout and the socket read timeout, in milliseconds, by the
	 * no-argument getThreadSafeClient.
	 */
	private int TIMEOUT_MS = 45000;

	public final static String METHOD_GET = "get";
	public final static String METHOD_POST = "post";
	public final static String METHOD_DEL = "del";
	public final static String METHOD_PUT = "put";

	AvalableApplication APP;
	/**
	 * Cached copy of the stored "token" value; call only reloads it when it is null or blank, so a
	 * changed stored token is picked up only through resetToken.
	 */
	private String token;

	String locale = "en";

	private static final String TAG = "AvalableAPI-";

	/**
	 * Loads the token and locale right away, so APP must already be able to answer getDBString and
	 * getLocale.
	 */
	public AvalableAPI(AvalableApplication APP) {
		this.APP = APP;
		resetToken();
	}
	
	/**
	 * Refreshes both cached fields; the log line reports only whether a token exists, never its
	 * value.
	 */
	public void resetToken(){
		token = APP.getDBString("token");
		locale = APP.getLocale().getLanguage();
		Log.i(TAG, "resetToken:" + (empty(token) ? "none" : "set"));
	}

	/**
	 * The caller's map is changed in place: auth_token, locale and user_locale are put into it, so
	 * it must be mutable.
	 */
	public String[] get(String apiURL, int apiPORT, int pathResId, Map<String, String> params) throws TimeoutException, Exception {
		return call(apiURL, apiPORT, METHOD_GET, pathResId, null, params);
	}

	public String[] post(String apiURL, int apiPORT, int pathResId, Map<String, String> params) throws TimeoutException, Exception {
		return call(apiURL, apiPORT, METHOD_POST, pathResId, null, params);
	}

	/**
	 * An auth_token entry is appended to the caller's list, so it must be mutable and is left
	 * longer after the call.
	 */
	public String[] multiPart(String apiURL, int apiPORT, int pathResId, List<MultipartParam> params) throws TimeoutException, Exception {
		return multiPart(apiURL, apiPORT, pathResId, null, params);
	}

	public String[] multiPart(String apiURL, int apiPORT, int pathResId, String concatPath, List<MultipartParam> params) throws TimeoutException, Exception {
		String path = APP.getString(pathResId);
		// For example, a resource path "/users" with concatPath "42" becomes "/users/42"; a null
		// or blank concatPath leaves the path as is.
		if (!empty(concatPath)) path = path.concat("/").concat(concatPath);
		// Reloads from storage only when the cached token is empty; if storage is empty too, the
		// empty value is still sent.
		if (empty(token)) token =  APP.getDBString("token");
		params.add(new MultipartParam("auth_token", token));

		return callMultiPart(apiURL, apiPORT, path, params);
	}

	/**
	 * Any method string that is not post, del or put is sent as a GET by callHTTP.
	 */
	public String[] call(String apiURL, int apiPORT, String method, int pathResId, String concatPath, Map<String, String> params) throws TimeoutException, Exception {
		String path = APP.getString(pathResId);
		if (!empty(concatPath)) path = path.concat("/").concat(concatPath);
		if (empty(token)) token =  APP.getDBString("token");
		params.put("auth_token", token);

		return callHTTP(apiURL, apiPORT, path, method, params);
	}

	public String[] getWithNoToken(String apiURL, int apiPORT, int pathResId, Map<String, String> params) throws TimeoutException, Exception {
		return getWithNoToken(apiURL, apiPORT, pathResId, null, params);
	}

	public String[] getWithNoToken(String apiURL, int apiPORT, int pathResId, String concatPath, Map<String, String> params) throws TimeoutException, Exception {
		return callWithNoToken(apiURL, apiPORT, METHOD_GET, pathResId, concatPath, params);
	}

	public String[] postWithNoToken(String apiURL, int apiPORT, int pathResId, Map<String, String> params) throws TimeoutException, Exception {
		return postWithNoToken(apiURL, apiPORT, pathResId, null, params);
	}

	public String[] postWithNoToken(String apiURL, int apiPORT, int pathResId, String concatPath, Map<String, String> params) throws TimeoutException, Exception {
		return callWithNoToken(apiURL, apiPORT, METHOD_POST, pathResId, concatPath, params);
	}

	public String[] deleteWithNoToken(String apiURL, int apiPORT, int pathResId, Map<String, String> params) throws TimeoutException, Exception {
		return deleteWithNoToken(apiURL, apiPORT, pathResId, null, params);
	}

	public String[] deleteWithNoToken(String apiURL, int apiPORT, int pathResId, String concatPath, Map<String, String> params) throws TimeoutException, Exception {
		return callWithNoToken(apiURL, apiPORT, METHOD_DEL, pathResId, concatPath, params);
	}

	public String[] putWithNoToken(String apiURL, int apiPORT, int pathResId, Map<String, String> params) throws TimeoutException, Exception {
		return putWithNoToken(apiURL, apiPORT, pathResId, null, params);
	}

	public String[] putWithNoToken(String apiURL, int apiPORT, int pathResId, String concatPath, Map<String, String> params) throws TimeoutException, Exception {
		return callWithNoToken(apiURL, apiPORT, METHOD_PUT, pathResId, concatPath, params);
	}

	/**
	 * Same path building as call, but no auth_token is added; locale fields are still added by
	 * callHTTP.
	 */
	public String[] callWithNoToken(String apiURL, int apiPORT, String method, int pathResId, String concatPath, Map<String, String> params)
			throws TimeoutException, Exception {
		String path = APP.getString(pathResId);
		if (!empty(concatPath)) path = path.concat("/").concat(concatPath);

		return callHTTP(apiURL, apiPORT, path, method, params);
	}

	public String[] callMultiPart(String apiURL, int apiPORT, String path, List<MultipartParam> params) throws TimeoutException, Exception {
		HttpEntity entity = null;
		try {

			if (Log.DEBUG) {
				Log.i(TAG, "==== callHTTP ==== \n" + "URL=" + apiURL + ":" + apiPORT + path);
				Log.i(TAG, "--------------------------");
				for (MultipartParam p : params) {
					Log.i(TAG + "MultiPart", p.getName() + ":"
							+ (p.getBytes() == null ? p.getTextValue() : " xx stream"));
				}
				Log.i(TAG, "==========================");
			}

			// Locale fields go in first, ahead of the caller's parts.
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE );
			builder.addTextBody("locale", locale);
			builder.addTextBody("user_locale", locale);
			
			
			for (MultipartParam p : params) {
				// A part with bytes is sent as a file whose filename is its field name; a part
				// without bytes and with a null or blank text value is left out entirely.
				if (p.getBytes() != null) {
					builder.addBinaryBody(p.getName(), p.getBytes(), ContentType.create(p.getMimeType()), p.getName());
				} else if (!empty(p.getTextValue())) {
					builder.addTextBody(p.getName(), p.getTextValue(), ContentType.create("text/plain", MIME.UTF8_CHARSET));
				}
			}

			URI uri = createURI(apiURL, apiPORT, path, null);
			HttpPost httpPost = new HttpPost(uri);
			httpPost.setEntity(builder.build());

			// Each request builds a new client, so no connections are shared between calls.
			HttpResponse response = getThreadSafeClient().execute(httpPost);
			String s = uri.toString();
			entity = response.getEntity();
			String resp = entity == null ? "" : EntityUtils.toString(entity);
			if (Log.DEBUG) {

				Log.i(TAG, "path = "+s);
				Log.i(TAG + "MultiPart", "Http Status = " + response.getStatusLine().getStatusCode());
				Log.i(TAG + "MultiPart", "Service Response = " + resp);
				Log.i(TAG, "===================");
			}
			// For example, a 201 reply with body "{}" yields {"201", "{}"}; HTTP error codes are
			// returned here, not thrown.
			return new String[] { String.valueOf(response.getStatusLine().getStatusCode()), resp };
		} catch (SocketException e) {
			throw new TimeoutException();
		} catch (SocketTimeoutException e) {
			throw new TimeoutException();
		} catch (ConnectTimeoutException e) {
			throw new TimeoutException();
		} finally {
			// Reading the rest of the body releases the connection; errors while doing so are
			// ignored so they cannot hide the result or the original exception.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (Exception e) {
				}
			}
		}
	}

	public String[] callHTTP(String apiURL, int apiPORT, String path, String method, Map<String, String> params) throws TimeoutException, Exception {
		HttpEntity entity = null;
		try {
			// These keys overwrite any locale or user_locale the caller put in the map.
			params.put("locale", locale);
			params.put("user_locale", locale);
			if (Log.DEBUG) {
				Log.i(TAG, "==== callHTTP ==== \n" + "URL=" + apiURL + ":" + apiPORT + path);
				Log.i(TAG, "--------------------------");
				for (String key : params.keySet()) {
					Log.i(TAG + method, key + ":" + params.get(key));
				}
				Log.i(TAG, "==========================");
			}

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// Pair order follows the map's key iteration order, which sets the order of fields in
			// the body or query string.
			for (String param : params.keySet()) {
				nameValuePairs.add(new BasicNameValuePair(param, params.get(param)));
			}

			HttpResponse response;
			String s;
			// POST and PUT send the pairs as a UTF-8 form body; DELETE and GET encode them into
			// the query string.
			if (METHOD_POST.equals(method)) {
				URI uri = createURI(apiURL, apiPORT, path, null);
				HttpPost httpPost = new HttpPost(uri);
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				response = getThreadSafeClient().execute(httpPost);
				s = uri.toString();
			} else if (METHOD_DEL.equals(method)) {
				URI uri = createURI(apiURL, apiPORT, path, URLEncodedUtils.format(nameValuePairs, HTTP.UTF_8));
				HttpDelete httpDelete = new HttpDelete(uri);
				HttpClient httpclient = getThreadSafeClient();
				response = httpclient.execute(httpDelete);
				s = uri.toString();
			} else if (METHOD_PUT.equals(method)) {
				// Built with URIUtils rather than createURI, so the port is passed separately and
				// no query string is added.
				URI uri = URIUtils.createURI(null, apiURL, apiPORT, path, null, null);
				HttpPut httpPut = new HttpPut(uri);
				httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				response = getThreadSafeClient().execute(httpPut);
				s = uri.toString();
			} else {
				URI uri = createURI(apiURL, apiPORT, path, URLEncodedUtils.format(nameValuePairs, HTTP.UTF_8));
				Log.d(TAG + method, uri.toString());
				HttpGet httpGet = new HttpGet(uri);
				response = getThreadSafeClient().execute(httpGet);
				s = uri.toString();
			};

			entity = response.getEntity();
			// A reply with no body, such as 204 No Content, gives an empty body with its status.
			String resp = entity == null ? "" : EntityUtils.toString(entity);
			if (Log.DEBUG) {
				Log.i(TAG, "path = "+s);
				Log.i(TAG + method, "Http Status = " + response.getStatusLine().getStatusCode());
				Log.i(TAG + method, "Service Response = " + resp);
				Log.i(TAG, "===================");
			}

			return new String[] { String.valueOf(response.getStatusLine().getStatusCode()), resp };
		} catch (SocketException e) {
			throw new TimeoutException();
		} catch (SocketTimeoutException e) {
			throw new TimeoutException();
		} catch (ConnectTimeoutException e) {
			throw new TimeoutException();
		} finally {
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (Exception e) {
				}
			}
		}
	}

	private URI createURI(String apiURL, int apiPORT, String path, String query) throws URISyntaxException {
		StringBuilder uri = new StringBuilder();
		uri.append(apiURL);
		if (apiPORT > 0) uri.append(":").append(apiPORT);
		if (!Utils.empty(path)) uri.append(path);
		if (!Utils.empty(query)) uri.append("?").append(query);

		return new URI(uri.toString());
	}

	public DefaultHttpClient getThreadSafeClient() {
		return getThreadSafeClient(TIMEOUT_MS);
	}

	/**
	 * Sets both timeouts on the first client's params, then builds a second client on a
	 * ThreadSafeClientConnManager that reuses those params and the first client's scheme registry.
	 */
	public DefaultHttpClient getThreadSafeClient(int timeout) {
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
		return client;
	}

	private String paramToString(List<NameValuePair> nameValuePairs) {
		String s = "{\n";
		for (NameValuePair p : nameValuePairs)
			s += p.getName() + ":" + p.getValue() + "\n";
		return s + "}";
	}

	/**
	 * Treats null and whitespace-only strings as empty.
	 */
	private boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

}
