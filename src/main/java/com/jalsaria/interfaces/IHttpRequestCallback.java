package com.jalsaria.interfaces;

import org.apache.http.client.CookieStore;

/**
 * Result of one HTTP command; cmdType is the command code the request was sent with.
 */
public interface IHttpRequestCallback {
	void onCmdSuccess(int cmdType, String response);

	void onCmdFailed(int cmdType, int errorCode);

	/**
	 * Hands over the session cookies; SyncHttpURLConnection ignores them.
	 */
	void onGetCookieStore(CookieStore cookieStore);
}
