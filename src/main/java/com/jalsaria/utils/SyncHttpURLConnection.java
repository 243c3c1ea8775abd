package com.jalsaria.utils;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.interfaces.IHttpRequestCallback;

import org.apache.http.client.CookieStore;

/**
 * A blocking request with the same digest handshake as AsyncHttpURLConnection, run on the
 * caller's thread.
 */
public class SyncHttpURLConnection extends AsyncHttpURLConnection implements IHttpRequestCallback {
	private String responseString = null;
	private int error = ErrorDefine.ErrorEnum.ERROR_NONE.ordinal();

	public void initCMD(String cmdMode, String CMD) {
		initCMD(cmdMode, CMD, 0);
	}

	/**
	 * Returns ERROR_NONE with the body in getResponseString, or the ErrorDefine ordinal of the
	 * failure.
	 */
	public int startRequest() {
		// Registering itself as callback lets onCmdFailed record the code returned when no result
		// is available.
		initCallback(this);
		execute();
		AsynHttpRequest.Result ret = getResult();
		if (ret == null)
			return error;
		// The result's message replaces anything onCmdSuccess stored.
		responseString = ret.msg;
		return ret.error;
	}

	public String getResponseString() {
		return responseString;
	}

	@Override
	public void onCmdSuccess(int cmdType, String response) {
		responseString = response;
	}

	@Override
	public void onCmdFailed(int cmdType, int errorCode) {
		error = errorCode;
	}

	@Override
	public void onGetCookieStore(CookieStore cookieStore) {
	}
}
