/*
 * Queries a device's info page over HTTP on a background thread to find the host and port it ends
 * up answering on. init must be called before start: it takes the address and port from the
 * bookmark and builds a client with a 20-second connect timeout. run sends GET
 * /info.get?DeviceInfo and turns a failed request, a 404 or any status other than 200 into an
 * error code. It then reports through the callback either the final target host and port or that
 * code. The client's connections are shut down on both paths.
 */
package com.jalsaria.utils;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.interfaces.IDDNSLookupCallback;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class DDNSLookupRequest extends Thread 
{
	private IDDNSLookupCallback callback;
	private HttpHost host;
	private HttpGet getCmd;
	private DefaultHttpClient client;
	private static final String GETINFO_CMD = "/info.get?DeviceInfo";
	
	public void init (BookmarkData bookmark, IDDNSLookupCallback callback)
	{
		this.callback = callback;
		host = new HttpHost(bookmark.getAddress(), bookmark.getPort());
		getCmd = new HttpGet(GETINFO_CMD);
		
		BasicHttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		client = new DefaultHttpClient(httpParameters);
	}
	
	@Override
	public void run()
	{
		// The thread is built with no Runnable, so Thread.run does nothing here.
		super.run();
		
		HttpResponse returnResponse = null;
		HttpContext localContext = new BasicHttpContext();
    	// Error codes are ErrorEnum ordinals: the code starts at ERROR_NONE, each failing step
    	// overwrites it, and only a value still at ERROR_NONE reaches onSuccessFindIP.
    	int ddnsErrCode = ErrorDefine.ErrorEnum.ERROR_NONE.ordinal();

    	try 
        {
		    returnResponse = client.execute(host, getCmd, localContext);
		} 
        catch (ClientProtocolException e) 
        {
			// log error
		    DebugMessage.getInstance().debug("Http Command Failed(ClientProtocolException):" + getCmd, DebugMessage.DEBUG_HTTP_CMD);		    
		    e.printStackTrace();
		    ddnsErrCode = ErrorDefine.ErrorEnum.ERROR_HTTP_EXCEPTION.ordinal();
		}
        catch (IOException e)
        {
			// log error
		    DebugMessage.getInstance().debug("Http Command Failed(IOException):" + getCmd, DebugMessage.DEBUG_HTTP_CMD);
		    e.printStackTrace();
		    ddnsErrCode = ErrorDefine.ErrorEnum.ERROR_HTTP_IO_EXCEPTION.ordinal();
		}
        
        // After either exception returnResponse is still null, so the method reports and returns
        // before touching a response.
        if (ddnsErrCode != ErrorDefine.ErrorEnum.ERROR_NONE.ordinal())		// something wrong occurs
        {
			callback.onFailedFindIP(ddnsErrCode);
			client.getConnectionManager().shutdown();
        	return;
        }
        
        String strResp;

    	try 
        {	
    		// The body is read in full but only logged; reading it consumes the entity.
    		strResp = EntityUtils.toString(returnResponse.getEntity());
    		
    		int respCode = returnResponse.getStatusLine().getStatusCode();
            // record the actual target host the request reached
            switch (respCode)
        	{
	        	case HttpURLConnection.HTTP_OK:
	        		// HttpClient stores here the host the request was last executed against, which
	        		// after a followed redirect is the redirect target rather than the bookmark's
	        		// address.
	        		host = (HttpHost) localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
	        		break;
	        	// A 404 means something answered but had no info page, so it is reported as a
	        	// wrong device.
	        	case HttpURLConnection.HTTP_NOT_FOUND:
	        		ddnsErrCode = ErrorDefine.ErrorEnum.ERROR_WRONG_DEVICE.ordinal();
	        		break;
	        	default:
	        		ddnsErrCode = ErrorDefine.ErrorEnum.ERROR_UNKNOWN.ordinal();
	        		break;
        	}
            
    	    DebugMessage.getInstance().debug(strResp, DebugMessage.DEBUG_HTTP_CMD);
        }
        catch (ParseException e)
        {
			// log error
        	e.printStackTrace();
        	// A ParseException or IOException while reading the body fails the lookup even when
        	// the status was 200.
        	ddnsErrCode = ErrorDefine.ErrorEnum.ERROR_UNKNOWN.ordinal();
        	
		}
        catch (IOException e) 
        {
        	e.printStackTrace();
        	ddnsErrCode = ErrorDefine.ErrorEnum.ERROR_UNKNOWN.ordinal();
        }
        
        if (ddnsErrCode == ErrorDefine.ErrorEnum.ERROR_NONE.ordinal())
        {
	        //save find IP & port						
			callback.onSuccessFindIP(host.getHostName(), host.getPort());
        }
        else
        {	
			callback.onFailedFindIP(ddnsErrCode);
        }
        
        // Releases the client's connections after the callback, as the early return above does.
        client.getConnectionManager().shutdown();
	}

}
