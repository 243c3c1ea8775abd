/*
 * Sends one blocking HTTP GET through Apache HttpClient and reduces the result to an
 * ErrorDefine.ErrorEnum ordinal. initWithArgs must run first: it builds a new client, attaches any
 * cookie store and credentials, and stores the host and command. startRequest keeps the body only
 * on a 200 reply, for getResponseString. It then shuts down the client's connection manager, so
 * another request needs initWithArgs again.
 */
package com.jalsaria.utils;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.system.DebugMessage;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SyncHttpRequest {
	
	private HttpHost host;
	private HttpGet getCmd;
	private DefaultHttpClient client;
	/**
	 * Set only on a 200 reply; otherwise it keeps its earlier value, which is null if no request
	 * has succeeded.
	 */
	private String retString;
	
	public void initWithArgs(HttpHost host,UsernamePasswordCredentials creds,HttpGet cmd,CookieStore cookie){
		
		this.client = new DefaultHttpClient();
		if(cookie != null)
			client.setCookieStore(cookie);
		
		this.host = host;
		this.getCmd = cmd;
		if(creds != null){
			// Credentials apply only to this host name and port.
			client.getCredentialsProvider().setCredentials(new AuthScope(host.getHostName(), host.getPort()), creds);
		}
	}
	
	public String getResponseString(){
		return retString;
	}
	public int startRequest(){
		int ret = ErrorDefine.ErrorEnum.ERROR_NONE.ordinal();
		
		HttpResponse rsp = null;
		
		try {
			rsp = client.execute(host, getCmd);
			
		} catch (ClientProtocolException e) {
			DebugMessage.getInstance().debug("Http Command Failed(ClientProtocolException):"+getCmd, DebugMessage.DEBUG_HTTP_CMD);
			e.printStackTrace();
			ret = ErrorDefine.ErrorEnum.ERROR_HTTP_EXCEPTION.ordinal();
		} catch (IOException e) {
			DebugMessage.getInstance().debug("Http Command Failed(IOException):"+getCmd, DebugMessage.DEBUG_HTTP_CMD);
			e.printStackTrace();
			ret = ErrorDefine.ErrorEnum.ERROR_HTTP_IO_EXCEPTION.ordinal();
		}
		// If execute threw, rsp is null, so response handling is skipped.
		if(ret == ErrorDefine.ErrorEnum.ERROR_NONE.ordinal()){
			try {
				int statusCode = rsp.getStatusLine().getStatusCode();
				// 404 maps to ERROR_WRONG_DEVICE and 401 to ERROR_AUTH. Every other status, such
				// as a redirect or a 500, becomes ERROR_UNKNOWN.
				switch(statusCode){
				case HttpURLConnection.HTTP_OK:
					// Reads the whole entity. A failure while reading also ends as ERROR_UNKNOWN.
					retString = EntityUtils.toString(rsp.getEntity());
					DebugMessage.getInstance().debug(retString, DebugMessage.DEBUG_HTTP_CMD);
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					ret = ErrorDefine.ErrorEnum.ERROR_WRONG_DEVICE.ordinal();
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					ret = ErrorDefine.ErrorEnum.ERROR_AUTH.ordinal();
					break;
				default:
					ret = ErrorDefine.ErrorEnum.ERROR_UNKNOWN.ordinal();
				}
				

				
			}  catch (ParseException e) {
				e.printStackTrace();
				ret = ErrorDefine.ErrorEnum.ERROR_UNKNOWN.ordinal();
			}catch (IOException e) {
				e.printStackTrace();
				ret = ErrorDefine.ErrorEnum.ERROR_UNKNOWN.ordinal();
			}			
		}
		
		// Reached after success and after every caught failure, so the connection is closed
		// whatever the outcome.
		client.getConnectionManager().shutdown();
		
		
		return ret;
	}
}
