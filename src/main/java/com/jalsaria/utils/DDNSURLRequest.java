package com.jalsaria.utils;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.interfaces.IDDNSLookupCallback;
import com.jalsaria.system.DebugMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class DDNSURLRequest extends Thread 
{
	private String host = "";
	private int port = -1;
	private String GET_POST = "";
	private IDDNSLookupCallback callback;
	private HttpURLConnection conn = null;
	private static final String GETINFO_CMD = "/info.get?DeviceInfo";
	
	public void initVariables (IDDNSLookupCallback cb, String post, String h, int p) {
		callback = cb;
		GET_POST = post;
		host = h;
		port = p;
	}
	
	@Override
	public void run()
	{
		
		URL url;
		int rspcode = -1;
	
		int ddnsErrCode = ErrorDefine.ErrorEnum.ERROR_NONE.ordinal();
		
		try {
			url = new URL("http://" + host + ":" + String.valueOf(port) + GETINFO_CMD);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (compatitle; MSIE 10.0; Windows NT 6.1; Trident/6.0; MAAU)");
			conn.setRequestProperty("Accept", "*/*");
			conn.setReadTimeout(20000);
			conn.setConnectTimeout(20000);
			// GET_POST must name a method HttpURLConnection accepts, e.g. "GET". A name it rejects
			// throws a ProtocolException, which the catch below swallows, and the request stays
			// GET.
			conn.setRequestMethod(GET_POST);
		} 
		catch (Exception e1) {
			e1.printStackTrace();
		}
		try 
		{
			rspcode = conn.getResponseCode();
		} 
		catch (Exception e1) 
		{
			// Any IOException, a refused or timed-out connection too, sets a specific code here;
			// an UnknownHostException its own.
			if (e1 instanceof IOException) {
				ddnsErrCode = ErrorDefine.ErrorEnum.ERROR_HTTP_IO_EXCEPTION.ordinal();
			}
			// UnknownHostException is itself an IOException, so this check must come after the one
			// above to replace the I/O code with the host code.
			if (e1.getClass() == UnknownHostException.class) {
				ddnsErrCode = ErrorDefine.ErrorEnum.ERROR_UNKNOWN_HOST.ordinal();
			}
			e1.printStackTrace();
		}
		
		// A 404 is reported here as a wrong device, before getInputStream is called, since that
		// call throws for an error status.
		if(ddnsErrCode  != ErrorDefine.ErrorEnum.ERROR_NONE.ordinal() || rspcode == HttpURLConnection.HTTP_NOT_FOUND) {
			if(rspcode == HttpURLConnection.HTTP_NOT_FOUND) {
				callback.onFailedFindIP(ErrorDefine.ErrorEnum.ERROR_WRONG_DEVICE.ordinal());
				conn.disconnect();
				return;
			} else {
				callback.onFailedFindIP(ddnsErrCode);
				conn.disconnect();
				return;
			}
		}
		
		try 
		{	
			String strResp = getStringFromInputStream(conn.getInputStream());
			switch (rspcode)
        	{
	        	case HttpURLConnection.HTTP_OK:
	        		// getURL gives the URL after any redirect HttpURLConnection followed. getPort
	        		// returns -1 when that URL names no port, so 80, the http default, is used
	        		// instead.
	        		host = conn.getURL().getHost();
	        		port = conn.getURL().getPort();
	        		if(port == -1) {
	        			port = 80;
	        		}
	        		break;
	        	case HttpURLConnection.HTTP_NOT_FOUND:
	        		ddnsErrCode = ErrorDefine.ErrorEnum.ERROR_WRONG_DEVICE.ordinal();
	        		break;
	        	default:
	        		ddnsErrCode = ErrorDefine.ErrorEnum.ERROR_UNKNOWN.ordinal();
	        		break;
        	}
            
    	    DebugMessage.getInstance().debug(strResp, DebugMessage.DEBUG_HTTP_CMD);
			
		} 
		catch (Exception e) 
		{
			// An error status other than 404 has no input stream to read.
			e.printStackTrace();
			ddnsErrCode = ErrorDefine.ErrorEnum.ERROR_UNKNOWN.ordinal();
		}
		
		if (ddnsErrCode == ErrorDefine.ErrorEnum.ERROR_NONE.ordinal() ) {
			callback.onSuccessFindIP(host, port);
			conn.disconnect();
		} else {
			callback.onFailedFindIP(ddnsErrCode);
			conn.disconnect();
		}
	}
	
	/**
	 * Copies the stream in reads of up to 1024 bytes until read returns -1, e.g. a 2500-byte body
	 * may arrive as 1024, 1024 and 452 bytes, then decodes it with the platform default charset.
	 */
	private static String getStringFromInputStream(InputStream is) throws IOException {

	    int n = 0;
	    byte[] buffer = new byte[1024];
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    
	    while (-1 != (n = is.read(buffer))) out.write(buffer, 0, n);
	    is.close();
	    
	    String ret = out.toString();
	    out.close();
	    
	    return ret;
	}
	
}
