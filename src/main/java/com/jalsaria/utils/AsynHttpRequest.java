/*
 * Turns an Apache HttpGet or HttpPost into the settings of an AsyncHttpURLConnection and runs it
 * inside an AsyncTask. initWithArgs must come first, since it creates the connection that
 * initOnvifCmd, AsyncTaskStart and doInBackground all use. doInBackground calls the connection's
 * execute on the worker thread and returns its Result, which onPostExecute hands to the callback
 * on the UI thread.
 */
package com.jalsaria.utils;

import android.os.AsyncTask;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.interfaces.IHttpRequestCallback;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AsynHttpRequest extends AsyncTask<Void, Void, AsynHttpRequest.Result>
{
	private final boolean UseURLConnection = true;
	
	private Boolean bCheckCookie = true;
	private IHttpRequestCallback callback;
	private int cmdType;
	private DefaultHttpClient client;
	private HttpHost host;
	private HttpRequest sendCmd;
	
	
	private AsyncHttpURLConnection asyncRequest = null;
	
	/**
	 * A non-null msg marks success; the error constructor leaves msg null, and onPostExecute uses
	 * that to choose onCmdFailed.
	 */
	static class Result
	{
		public Result(int cmd, String msg)
		{
			this.cmd = cmd;
			this.msg = msg;
			this.error = ErrorDefine.ErrorEnum.ERROR_NONE.ordinal();
		}
		
		public Result(int cmd, int error)
		{
			this.cmd = cmd;
			this.msg = null;
			this.error = error;
		}
		
		public int cmd;
		public String msg;
		public int error;
	}

	public AsynHttpRequest(IHttpRequestCallback callback)
	{
		this.callback = callback;
	}
	
	public void AsyncTaskStart()
	{
		// Runs the connection as a plain thread, whose run reports straight to its own callback
		// instead of through onPostExecute.
		asyncRequest.start();
	}
	
	public void initWithArgs(HttpHost host, UsernamePasswordCredentials credentials, HttpRequest sendCmd)
	{
		initWithArgs(host, credentials, sendCmd, 0);
	}
	
	public void initWithArgs(HttpHost host, UsernamePasswordCredentials credentials, HttpRequest sendCmd, int cmdType)
	{
		initWithArgs(host, credentials, sendCmd, cmdType, null);
	}
	
	public void initWithArgs(HttpHost host, UsernamePasswordCredentials credentials, HttpRequest sendCmd, int cmdType,
							 CookieStore cookieStore)
	{
		this.asyncRequest = new AsyncHttpURLConnection();
		
		String url;
		String cmdMode;
		String body = "";
		// Only a request whose class is exactly HttpPost is treated as POST; anything else is cast
		// to HttpGet. The POST entity text becomes the connection's body, and if reading it fails
		// the body stays empty.
		if (sendCmd.getClass() == HttpPost.class)
		{
			cmdMode = "POST";
			url = ((HttpPost)sendCmd).getURI().toString();
			try {
				body = EntityUtils.toString(((HttpPost)sendCmd).getEntity());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			cmdMode = "GET";
			url = ((HttpGet)sendCmd).getURI().toString();
		}
		
		// Null credentials become empty strings, and the cookie argument is always empty.
		this.asyncRequest.initVariables(callback,
				cmdMode,
				url,
				cmdType,
				host.getHostName(),
				host.getPort(),
				credentials != null ? credentials.getUserName() : "",
				credentials != null ? credentials.getPassword() : "",
				"",
				body);
	}
	
	public void initOnvifCmd(String onvifCmdStr)
	{
		this.asyncRequest.initOnvifCmd(onvifCmdStr);
	}
	
	public void stopRequest()
	{
		cancelCallback();
		if (this.client != null)
			this.client.getConnectionManager().shutdown();
	}
	
	public void cancelCallback()
	{
		// Clears only this task's reference, so onPostExecute delivers nothing; the connection
		// keeps the callback it got in initWithArgs.
		callback = null;
	}
	
	public void setCheckCookie(Boolean bCheckCookie)
	{
		this.bCheckCookie = bCheckCookie;
	}
	
	@Override
	protected Result doInBackground(Void... params)
	{
		this.asyncRequest.execute();
		return this.asyncRequest.getResult();
	}
	
	@Override
	protected void onPostExecute(Result ret)
	{
		// A null Result means execute met a transport error or had no callback. In the error case
		// the connection has already called onCmdFailed itself.
		if(ret  !=null && callback != null){
			if (ret.msg != null)
			{
				callback.onCmdSuccess(ret.cmd, ret.msg);
			}
			else
			{
				callback.onCmdFailed(ret.cmd, ret.error);
			}
		}
	}

	public boolean UsingHttpURLConnection()
	{
		return UseURLConnection;
	}

	
}
