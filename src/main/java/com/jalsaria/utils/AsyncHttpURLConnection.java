/*
 * Sends one HTTP GET or POST to a device and answers its Digest challenge. getFirstResponse sends
 * the command without credentials to collect the WWW-Authenticate header and cookies, then resends
 * it with an Authorization header built by getAuthHeader and createAuthorizationHeader. The init
 * methods must set host, port, command and body first. run, used when started as a thread, passes
 * the outcome to the callback, while execute stores it in ret for getResult; both send transport
 * errors to the callback. conn, responseMap and Result_Exception carry state between these steps.
 */
package com.jalsaria.utils;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.interfaces.IHttpRequestCallback;
import com.jalsaria.system.DebugMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsyncHttpURLConnection extends Thread{
    private HttpURLConnection conn;
    private IHttpRequestCallback callback;
    private Boolean bResellerCheck = false;
    private Boolean bCheckCookie = false;
    private final String UserAgent = "Mozilla/5.0 (compatitle; MSIE 10.0; Windows NT 6.1; Trident/6.0; MAAU)";
    private CookieManager msCookieManager = new CookieManager();

	private String Host = "";
	private int port = -1;
	private String Username = "";
	private String Password = "";
	private CMDType cmdType = CMDType.NON;
	private int HTTP_CMD_TYPE = 0;
	private String OnvifCmdString = "";
	private String sCMD = "";
	private String ResponseString = "";
	/**
	 * Milliseconds, used for both the connect and the read timeout on every connection opened
	 * here.
	 */
	static int TIME_OUT_VAL = 20000;	
	Map<String, List<String>> responseMap = null;	
	AsynHttpRequest.Result ret;
	/**
	 * Returned by getFirstResponse when no callback is set; run and execute do nothing for this
	 * status, so ret stays unset.
	 */
	private final int DROIDGUARD_GCM_REGISTER = -5000;
	/**
	 * Holds an ErrorDefine ordinal; run and execute report it in place of the status once it is no
	 * longer ERROR_NONE.
	 */
	private int Result_Exception = ErrorDefine.ErrorEnum.ERROR_NONE.ordinal();
	public enum CMDType{NON, GET, POST};	
	
	public AsyncHttpURLConnection(){
		
	}
	
	/**
	 * The last argument is written as the body of a POST; the sessionCookie argument is not
	 * stored.
	 */
	public void initVariables(IHttpRequestCallback callback,String CMDType,String CMD,int HttpCmdType,
								String hostname, int port, String username, String password, String sessionCookie, String OnvifCmdString){
		initCallback(callback);
		initCMD(CMDType,CMD,HttpCmdType);
		initHostPort(hostname, port);
		initUserPwd(username, password);
		initOnvifCmd(OnvifCmdString);
	}
	
	public void initCallback(IHttpRequestCallback callback){
		this.callback = callback;
	}

	public void initCMD(String cmdMode, String CMD, int HttpCmdType){
		// Any mode other than exactly "GET" becomes POST.
		if(cmdMode.equals("GET")) cmdType = CMDType.GET;
		else cmdType = CMDType.POST;
		sCMD = CMD;
		HTTP_CMD_TYPE = HttpCmdType;
	}	
	
	public void initHostPort(String hostname, int port){
		Host = hostname;
		this.port = port;
	}	
	
	public void initUserPwd(String username, String password){
		Username = username;
		Password =  password;
	}
	
	public URL initURL(){
		URL url = null;
		try{
			if(sCMD.contains("http://"))
				url = new URL(sCMD);
			else
				url = new URL("http://" + Host +":" + String.valueOf(port) + sCMD);
		}catch(Exception e){
			e.printStackTrace();
		}
		return url;	
	}
	
	public URL initURL(String CMD){
		// Always builds from host and port, without the full-URL check of initURL().
		URL url = null;
		try{
			url = new URL("http://" + Host +":" + String.valueOf(port) + CMD);
		}catch(Exception e){
			e.printStackTrace();
		}
		return url;	
	}

	public void initOnvifCmd(String OnvifCmdString)
	{
		this.OnvifCmdString = OnvifCmdString;
	}
	
	public void initCookie(){
	}
	//set setCheckCookie
	public void setCheckCookie(){
		bCheckCookie = true;
	}
	//set Exception Result
	public void setResultException(int Exception_Msg)
	{
		Result_Exception  = Exception_Msg;
	}
	//get Result
	public AsynHttpRequest.Result getResult(){
		return ret;
	}
	
	@Override  
    public void run() {
		
		// When no callback is set this returns DROIDGUARD_GCM_REGISTER, so the switch below makes
		// callback calls only when a callback is present.
		int responseStatus = getFirstResponse();
		if(Result_Exception != ErrorDefine.ErrorEnum.ERROR_NONE.ordinal()) {
			if (callback != null)
				callback.onCmdFailed(HTTP_CMD_TYPE, Result_Exception);
			if (conn != null)
				conn.disconnect();
		}
					
		if (Result_Exception == ErrorDefine.ErrorEnum.ERROR_NONE.ordinal()){
			// 403 and any unlisted status map to ERROR_UNKNOWN, 401 to ERROR_AUTH and 404 to
			// ERROR_WRONG_DEVICE. A -1 from a failed second request never gets here, because
			// Result_Exception is then set.
			switch (responseStatus){
				case DROIDGUARD_GCM_REGISTER:
					break;
				case HttpURLConnection.HTTP_OK:
	                try{
						// If reading fails, ResponseString keeps its earlier value (empty at
						// first) and success is still reported.
						ResponseString = getStringFromInputStream(conn.getInputStream());
					}catch(IOException e) {
						e.printStackTrace();
					}								
					callback.onCmdSuccess(HTTP_CMD_TYPE, ResponseString);
					DebugMessage.getInstance().debug(ResponseString, DebugMessage.DEBUG_HTTP_CMD);
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					callback.onCmdFailed(HTTP_CMD_TYPE, ErrorDefine.ErrorEnum.ERROR_UNKNOWN.ordinal());
					break;
					
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					callback.onCmdFailed(HTTP_CMD_TYPE, ErrorDefine.ErrorEnum.ERROR_AUTH.ordinal());
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					callback.onCmdFailed(HTTP_CMD_TYPE, ErrorDefine.ErrorEnum.ERROR_WRONG_DEVICE.ordinal());
					break;
				default:
					callback.onCmdFailed(HTTP_CMD_TYPE, ErrorDefine.ErrorEnum.ERROR_UNKNOWN.ordinal());
					break;
			}	
			try{
				conn.disconnect();
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}	
	 }
	
	public void execute(){
			
			// Follows the same flow as run, but keeps the outcome in ret for getResult instead of
			// passing it to the callback. Transport errors still go to the callback and leave ret
			// unset.
			int responseStatus = getFirstResponse();
			if(Result_Exception != ErrorDefine.ErrorEnum.ERROR_NONE.ordinal()) {
				if (callback != null)
					callback.onCmdFailed(HTTP_CMD_TYPE, Result_Exception);
				if (conn != null)
					conn.disconnect();
			}
						
			if (Result_Exception == ErrorDefine.ErrorEnum.ERROR_NONE.ordinal()){
				switch (responseStatus){
					case DROIDGUARD_GCM_REGISTER:
						break;
					case HttpURLConnection.HTTP_OK:
		                try{
							ResponseString = getStringFromInputStream(conn.getInputStream());
						}catch(IOException e) {
							e.printStackTrace();
						}								
						
						ret = new AsynHttpRequest.Result(HTTP_CMD_TYPE, ResponseString);
						DebugMessage.getInstance().debug(ResponseString, DebugMessage.DEBUG_HTTP_CMD);
						break;
					case HttpURLConnection.HTTP_FORBIDDEN:
						ret = new AsynHttpRequest.Result(HTTP_CMD_TYPE, ErrorDefine.ErrorEnum.ERROR_UNKNOWN.ordinal());
						break;
						
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						ret = new AsynHttpRequest.Result(HTTP_CMD_TYPE, ErrorDefine.ErrorEnum.ERROR_AUTH.ordinal());

						break;
					case HttpURLConnection.HTTP_NOT_FOUND:
						ret = new AsynHttpRequest.Result(HTTP_CMD_TYPE, ErrorDefine.ErrorEnum.ERROR_WRONG_DEVICE.ordinal());
						break;
					default:
						ret = new AsynHttpRequest.Result(HTTP_CMD_TYPE, ErrorDefine.ErrorEnum.ERROR_UNKNOWN.ordinal());
	
						break;
				}	
				try{
					conn.disconnect();
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}	
	}
										
	private int getFirstResponse(){

		// Sends the request twice. The first, unauthenticated send only gathers the response
		// headers into responseMap, above all the WWW-Authenticate challenge, and stores any
		// cookies. The second carries the Digest header built from them, and its connection
		// replaces conn so callers read and disconnect the authorized answer. Returns the second
		// status, or -1 when that fails or the first send times out.
		URL url = initURL();
	    try {
	      	conn = (HttpURLConnection)url.openConnection();
	      	conn.setRequestProperty("User-Agent", UserAgent);
	      	conn.setRequestProperty("Accept", "*/*");
	   	    conn.setReadTimeout(TIME_OUT_VAL);
	   	    conn.setConnectTimeout(TIME_OUT_VAL);
	   	    conn.setRequestMethod((cmdType == CMDType.GET)? "GET" : "POST");
	   	    if(cmdType == CMDType.POST){
	   	    	conn.setDoOutput(true);
	   	    	conn.setDoInput(true);
	    	    if(!OnvifCmdString.isEmpty())
	    	    	conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
	   	    	OutputStream os = conn.getOutputStream();
	   	    	os.write(OnvifCmdString.getBytes("UTF-8"));
	   	    	os.flush();
	   	    	os.close();
	   	    }
	    }catch(Exception e){
	    	e.printStackTrace();
	    }	      
		try{
			// getResponseCode is what actually sends the request and waits for the answer; the
			// status itself is not used, only the headers.
			conn.getResponseCode();
			responseMap= conn.getHeaderFields();
		}catch(SocketTimeoutException e){
			setResultException(ErrorDefine.ErrorEnum.ERROR_TIMEOUT.ordinal());
			return -1;
		}catch(Exception e){
			if(e instanceof IOException)
				setResultException(ErrorDefine.ErrorEnum.ERROR_HTTP_IO_EXCEPTION.ordinal());
			else
				setResultException(ErrorDefine.ErrorEnum.ERROR_HTTP_EXCEPTION.ordinal());
			e.printStackTrace();
		}	
  	    if(callback == null) return DROIDGUARD_GCM_REGISTER; 
		SettingCookie(conn);
		// The command is sent once with the Authorization header; its answer is read from conn.
		int status = -1;
		HttpURLConnection connection = null;
		try{
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("User-Agent", UserAgent);
			connection.setRequestProperty("Accept", "*/*");
			connection.setReadTimeout(TIME_OUT_VAL);
			connection.setConnectTimeout(TIME_OUT_VAL);
			// When the first answer had no WWW-Authenticate header, getAuthHeader throws here. The
			// exception is only printed, and the request goes out with just the properties set
			// before this call.
			connection.setRequestProperty ("Authorization", getAuthHeader());	   	    
	   	    connection.setRequestMethod(cmdType == CMDType.GET ? "GET" : "POST");
	   	    if(cmdType == CMDType.POST){
	   	    	connection.setDoOutput(true);
	   	    	connection.setDoInput(true);
	    	    if(!OnvifCmdString.isEmpty())
	    	    	connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
	   	    	OutputStream os = connection.getOutputStream();
	   	    	os.write(OnvifCmdString.getBytes("UTF-8"));
	   	    	os.flush();
	   	    	os.close();
	   	    }
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			conn = connection;
			status = connection.getResponseCode();
			responseMap= conn.getHeaderFields();
		}catch(Exception e){
			if(e instanceof IOException)
				setResultException(ErrorDefine.ErrorEnum.ERROR_HTTP_IO_EXCEPTION.ordinal());
			else
				setResultException(ErrorDefine.ErrorEnum.ERROR_HTTP_EXCEPTION.ordinal());
			e.printStackTrace();
		}
		return status;
	}
	

	
	public static String getStringFromInputStream(InputStream is)
			throws IOException{

		// Reads 1024-byte chunks until the end of the stream, closes the stream and decodes the
		// bytes with the platform default charset.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int i = -1;
		byte[] b = new byte[1024];

		while ((i = is.read(b)) != -1){
			baos.write(b, 0, i);
		}

		is.close();

		String ret = baos.toString();

		baos.close();

		return ret;
	}
	
	private void SettingCookie(HttpURLConnection conn){
		// Acts only when setCheckCookie has been called and the answer has Set-Cookie headers. The
		// first cookie parsed from each header is added to msCookieManager's store with no URI,
		// and the callback is then told with a null argument rather than the store.
		Map<String, List<String>> headerFields = conn.getHeaderFields();
		if (headerFields == null) return; 
	    List<String> cookiesHeader = headerFields.get("Set-Cookie");
	    if(cookiesHeader!= null&& bCheckCookie){
		    if(cookiesHeader.size()>0){
		    	for (String cookie : cookiesHeader){
		    		msCookieManager.getCookieStore().add(null,HttpCookie.parse(cookie).get(0));
		    	}
		    	callback.onGetCookieStore(null);
		     }
	    } 
	}
	/***
	 *@Function: Sends a request with the digest Authorization header
	 *@return: HTTP_OK on success, -1 otherwise
	 */
	private int Authorize(){
		// No request method is set, so HttpURLConnection's default GET is used. On a 200 answer
		// the body goes to ResponseString, and read errors are ignored.
		URL url = initURL();
	    int resp_code = -1;
	    HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("User-Agent", UserAgent);
			urlConnection.setRequestProperty("Accept", "*/*");
	    	urlConnection.setRequestProperty ("Authorization", getAuthHeader());
	    	urlConnection.setUseCaches(false);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try{
			resp_code = urlConnection.getResponseCode();
		}catch(Exception e){
			DebugMessage.getInstance().debug("Http getResponseCode Failed:" + url.toString(),DebugMessage.DEBUG_HTTP_CMD);
			e.printStackTrace();
			resp_code = -1;
		}
		if(resp_code == HttpURLConnection.HTTP_OK){
			try {
                ResponseString = getStringFromInputStream(urlConnection.getInputStream());
			} catch (Exception e) {
			}finally{
				urlConnection.disconnect();
			}	
		}else{
			return -1;
		}
		return HttpURLConnection.HTTP_OK;
	}
	
	private String getAuthHeader(){
		List<String> auth_key_buf = new ArrayList<String>();
		List<String> auth_value_buf= new ArrayList<String>();
		// Only an exact "WWW-Authenticate" key matches and the status line's null key is skipped;
		// only the first value of that header is parsed below.
		for(Map.Entry<String, List<String>> entry:responseMap.entrySet()){
			if(entry.getKey()!= null && entry.getKey().equals("WWW-Authenticate"))
				auth_key_buf = entry.getValue();
		}
		// The challenge's fields are taken by name, quoted or not, in the order
		// createAuthorizationHeader reads them; no algorithm means MD5.
		final Pattern pattern = Pattern.compile("(\\w+)=(?:\"(.*?)\"|([^,\\s]+))");
		// Example: Digest realm="cam", qop="auth", nonce="abc" yields realm cam, qop auth, nonce
		// abc and the default algorithm MD5, while the missing domain and opaque become empty
		// strings in the list.
		Matcher m = pattern.matcher(auth_key_buf.get(0));
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("algorithm", "MD5");
		while (m.find()) {
			fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		}
		for (String name : new String[] {"realm", "domain", "qop", "nonce", "opaque", "algorithm"})
			auth_value_buf.add(fields.containsKey(name) ? fields.get(name) : "");
		return createAuthorizationHeader(auth_value_buf);
	}
	public String createAuthorizationHeader(List<String> http_auth_string)
	{
		// The response is MD5 of HA1:nonce:nc:cnonce:qop:HA2, where HA1 is MD5 of
		// user:realm:password and HA2 is MD5 of method:uri. The list is read by position, matching
		// how getAuthHeader fills it; domain is not used.
		String opaque = http_auth_string.get(4);
		String realm = http_auth_string.get(0);
		String qop = http_auth_string.get(2);
		String nonce = http_auth_string.get(3);
		String algorithm = http_auth_string.get(5);
		String cnonce = generateCnonce();
		// getFile keeps the path and query, so the hashed uri is the same one sent in the header.
		String uri = initURL().getFile();
		// With any algorithm other than exactly MD5 the response stays empty.
		String response = "";
		if (algorithm.equals("MD5"))
		{
			// nc is fixed at 00000001 both here and in the header below, and the two must match
			// for the server's check.
			response = MD5(
							MD5(Username + ":" + realm + ":" + Password) 
							+ ":" 
							+ nonce 
							+ ":" 
							+ "00000001" 
							+ ":" 
							+ cnonce 
							+ ":" 
							+ qop 
							+ ":" 
							+ MD5(((cmdType == CMDType.GET)? "GET:" : "POST:") + uri)
			);
		}
				
		String authorization = "Digest " + 
								"username=\"" + Username+ "\", " +
								"realm=\"" + realm + "\", " + 
								"nonce=\"" + nonce + "\", " +
								"uri" + "=\"" + uri + "\", " +
								"qop=" + qop + ", " +
								"nc=" + "00000001" + ", " +
								"cnonce=\"" + cnonce + "\", " +
								"response=\"" + response + "\", " +
								"opaque=\"" + opaque + "\"";
		return authorization;
	}
	
	private String generateCnonce()
	{
		// Returns 32 characters, each drawn uniformly from the 16 lowercase hex digits by
		// SecureRandom.
		String[] HexIdxArray = new String[] {"a", "b", "c", "d", "e", "f", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
		String cnonce = "";
		SecureRandom random = new SecureRandom();
		
		for (int idx = 0; idx < 32; ++idx)
		{
			int HexIdx = random.nextInt(HexIdxArray.length);
			cnonce += HexIdxArray[HexIdx];
		}
		
		return cnonce;
	}
	
	private String MD5(String md5) {
		   try {
		        // Produces the 32-character lowercase hex form of the MD5 digest of the string's
		        // bytes in the platform default charset, or null if MD5 is unavailable.
		        MessageDigest md = MessageDigest.getInstance("MD5");
		        md.reset();
		        md.update(md5.getBytes());
		        byte[] array = md.digest();
		        
		        final int RADIX = 1 << 4;
		        int length = array.length;
		        StringBuilder hex = new StringBuilder(length << 1);
				for (int i = 0; i < length; i++) {
					// Masking before the shift drops the byte's sign extension: 0xff gives 255, so
					// its high nibble is 15 and prints as f.
					hex.append(Character.forDigit((array[i] & 0xf0) >> 4, RADIX));
					hex.append(Character.forDigit((array[i] & 0x0f), RADIX));
				}
				
		        return hex.toString();
		    } catch (NoSuchAlgorithmException e) {
		        e.printStackTrace();
		    }
		    return null;
	}
	
}
