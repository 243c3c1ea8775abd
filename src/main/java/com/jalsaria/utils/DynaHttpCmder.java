/*
 * Builds device HTTP command URLs from the bookmark's URI, sends them, and turns each reply into a
 * specific IDynaHttpCmderCallback call chosen by a numeric command type. setCallback must be
 * called first, because every command reads bookmarkData, and replies are dropped while
 * CmderCallback is null. Login takes its own path: startLogin clears the shared cookie store and
 * starts a lookup request with this object as its callback. onSuccessFindIP then rewrites the
 * bookmark's address and port and sends a blocking login request, whose reply goes through
 * onCmdSuccess and dealWithLoginResult. Other commands go through sendAsynCmd, whose request
 * reports back to onCmdSuccess, onCmdFailed and onGetCookieStore, and every request uses cookie
 * store slot 0 in GlobalSetting.
 */
package com.jalsaria.utils;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.hseries.ui.controller.DeviceManager;
import com.jalsaria.interfaces.IDDNSLookupCallback;
import com.jalsaria.interfaces.IHttpRequestCallback;
import com.jalsaria.model.AccountInfo;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.DynaLoginInfo;
import com.jalsaria.system.DebugMessage;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Http function and more detail http callback response.
 * 
 */
public class DynaHttpCmder implements IHttpRequestCallback, IDDNSLookupCallback {
	/**
	 * The more detail callback interface
	 */
	public interface IDynaHttpCmderCallback extends IHttpRequestCallback {
		/**
		 * Callback when login success
		 * 
		 * @param mBookmarkData
		 * @param mLoginInfo
		 */
		void onLoginSuccess(BookmarkData mBookmarkData, DynaLoginInfo mLoginInfo);

		/**
		 * Callback when login failed
		 * 
		 * @param mErrorCode
		 */
		void onLoginFailed(int mErrorCode);

		/**
		 * Callback when logout success
		 * 
		 * @param mBookmarkData
		 */
		void onLogoutSuccess(BookmarkData mBookmarkData);

		/**
		 * Callback when logout failed
		 * 
		 * @param mErrorCode
		 */
		void onLogoutFailed(int mErrorCode);

		/**
		 * Callback when operation failed
		 */
		void onOperationFailed();

		/**
		 * Callback when operation failed
		 */
		void onOperationFailed(int mErrorCode);

		/**
		 * Callback when get camera info success
		 * 
		 * @param mBookmarkData
		 * @param mCmdResponse
		 */
		void onGetCameraInfo(BookmarkData mBookmarkData, String mCmdResponse);

		/**
		 * Callback when get account authority success
		 * 
		 * @param mBookmarkData
		 * @param mCmdResponse
		 */
		void onGetAccountAuthorityInfo(BookmarkData mBookmarkData, String mCmdResponse);

		/**
		 * Callback when get stream info success
		 * 
		 * @param mCmdResponse
		 */
		void onGetStreamInfo(String mCmdResponse);
	}

	/**
	 * URL templates for String.format, where the first %s is always the bookmark's URI and any
	 * later %s or %d are query values. Templates with no query placeholders that the VMS methods
	 * pair with form fields are sent as POST bodies instead.
	 */
	private enum DYNA_HTTP_CMD {
		LOGIN("http://%s/auth/login"),
		CAMERA_INFO("http://%s/camera/camera_info_get"),
		STREAM_INFO("http://%s/information/stream_info_get"),
		PB_TIMEZONE("http://%s/datasearch/getpbtime_zone"),
		PB_AUTH_REG("http://%s/datasearch/playback_authority_register"),
		PB_AUTH_UNREG("http://%s/datasearch/playback_authority_unregister?KEY=%s"),
		PB_START("http://%s/datasearch/playback_start_zone?KEY=%s&PBtime=%d"),
		PB_STOP("http://%s/datasearch/playback_stop?KEY=%s"),
		EVENT_LIST_FIRST("http://%s/datasearch/get_first_page_info?StartTime=%d&EndTime=%d"),
		EVENT_LIST_PRE("http://%s/datasearch/get_pre_page_info"),
		EVENT_LIST_NEXT("http://%s/datasearch/get_next_page_info"),
		DOME_MOVE("http://%s/camera/ptz_control_move?CH=%d&XSPEED=%d&YSPEED=%d"),
		DOME_ZOOM("http://%s/camera/ptz_control_zoom?CH=%d&SPEED=%d"),
		ACCOUNT_AUTHORITY("http://%s/config_file/account_config.json"),
		DOME_AUTOFOCUS("http://%s/camera/ptz_control_autofocus?CH=%d"),

		// VMS
		VMS_CAMERA_INFO("http://%s/config_file/connection_config.json"),
		VMS_STREAM_INFO("http://%s/information/live_channel_status_get"),
		VMS_PB_TIMEZONE("http://%s/datasearch/playback_pbtime_get"),
		VMS_PB_START("http://%s/datasearch/playback_start"),
		VMS_PB_STOP("http://%s/datasearch/playback_stop"),
		VMS_EVENT_LIST_FIRST("http://%s/datasearch/get_first_page_info?StartTime=%d&EndTime=%d"),
		VMS_EVENT_LIST_PRE("http://%s/datasearch/get_pre_page_info"),
		VMS_EVENT_LIST_NEXT("http://%s/datasearch/get_next_page_info"),
		VMS_DOME_MOVE("http://%s/camera/ptz_control_move"),
		VMS_DOME_ZOOM("http://%s/camera/ptz_control_zoom");

		private final String sCMD;

		private DYNA_HTTP_CMD(String mCMD) {
			sCMD = mCMD;
		}

		public String getCmdString() {
			return sCMD;
		}
	}

	public BookmarkData getBookmarkData() {
		return bookmarkData;
	}

	/**
	 * Set by setCallback and read by every command for URI, address, port and credentials.
	 * setCallback, startLogin and onSuccessFindIP change it in place, so later requests use the
	 * changed address and port.
	 */
	BookmarkData bookmarkData;

	/**
	 * Null until setCallback runs; onCmdSuccess and onCmdFailed return early while it is null.
	 */
	private IDynaHttpCmderCallback CmderCallback;
	/**
	 * Shared by all instances; a single-thread executor runs submitted tasks one at a time in
	 * submission order, so a slow request delays every later one.
	 */
	private static ExecutorService SINGLE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
	public static Map<String, List<String>> AuthResponseMap;
	/**
	 * Chooses the login path in both startLogin and onSuccessFindIP; it is true as initialised and
	 * is not assigned anywhere else in this class.
	 */
	private boolean UseURLConnection = true;
	/**
	 * Holds only the most recent request from sendAsynCmd, because each call replaces it.
	 */
	AsynHttpRequest request = null;
	AsyncHttpURLConnection asyncURLConnection = null;

	/**
	 * Binds the bookmark and the listener used by every later command and reply.
	 */
	public void setCallback(BookmarkData bookmarkData, IDynaHttpCmderCallback cmderCallback) {

		// Stops the last request sent by sendAsynCmd before the bookmark and callback are
		// replaced; this object keeps no reference to earlier requests.
		if (request != null) {
			request.stopRequest();
		}
		this.bookmarkData = bookmarkData;
		this.CmderCallback = cmderCallback;
		// A negative port is replaced with 80, e.g. -1 becomes 80; since the reference is stored
		// directly, the caller's bookmark object is the one changed.
		if (bookmarkData.getPort() < 0) {
			this.bookmarkData.setPort(80);

		}

	}

	/**
	 * Starts the two-stage login: a lookup first, then onSuccessFindIP sends the actual login
	 * request.
	 */
	public void startLogin() {

		// This formatted URL is only logged; the login request itself uses the fixed path
		// /auth/login in onSuccessFindIP.
		String sLoginCmd = String.format(DYNA_HTTP_CMD.LOGIN.getCmdString(), bookmarkData.getURI());
		DebugMessage.getInstance().debug_HTTP(sLoginCmd);
		// Empties the shared cookie store so the login does not carry cookies from an earlier
		// session.
		CookieStore Store = GlobalSetting.getInstance().getCookieStore(0);

		if (Store != null) {
			Store.clear();
		}

		String address = bookmarkData.getAddress();

		// The address is lowercased with Locale.ENGLISH so the suffix match does not depend on the
		// device locale; for any of these dynamic DNS suffixes the port is forced to 80, whatever
		// the bookmark held.
		if ((address.toLowerCase(Locale.ENGLISH).contains(".ddns.iview-ddns.com")) || (address.toLowerCase(Locale.ENGLISH).contains(".ddns3.jalsaria.com.tw"))
				|| (address.toLowerCase(Locale.ENGLISH).contains(".ddns-tvr.net")) || (address.toLowerCase(Locale.ENGLISH).contains(".dns.devcon-security.com"))
				|| (address.toLowerCase(Locale.ENGLISH).contains(".ddns.specoddns.net")))
			bookmarkData.setPort(80);

		// Both request classes receive this object as their callback, so the result continues in
		// onSuccessFindIP or onFailedFindIP.
		if (UseURLConnection == false) {
			DDNSLookupRequest lookupRequest = new DDNSLookupRequest();
			lookupRequest.init(bookmarkData, this);
			lookupRequest.start();
		}
		else {
			DDNSURLRequest asyncURLConnection = new DDNSURLRequest();
			asyncURLConnection.initVariables(this, "GET", bookmarkData.getAddress(), bookmarkData.getPort());
			asyncURLConnection.start();
		}
	}

	public void getAccountAuthorityInfo() {

		String sCameraInfoCmd = String.format(DYNA_HTTP_CMD.ACCOUNT_AUTHORITY.getCmdString(), bookmarkData.getURI());
		DebugMessage.getInstance().debug_HTTP(sCameraInfoCmd);

		// Type 29 replies reach onGetAccountAuthorityInfo only when they lack "Success"; see
		// onCmdSuccess.
		sendAsynCmd(sCameraInfoCmd, 29);

	}

	public void getCameraInfo() {

		String sCameraInfoCmd = String.format(DYNA_HTTP_CMD.CAMERA_INFO.getCmdString(), bookmarkData.getURI());
		DebugMessage.getInstance().debug_HTTP(sCameraInfoCmd);

		// Looks up the account by bookmark name; with no account on record the request is sent
		// anyway.
		AccountInfo mAccountInfo = DeviceManager.getInstance().GetAccountInfo(bookmarkData.getName());
		if (mAccountInfo != null) {
			if (mAccountInfo.GetDevice()) {
				sendAsynCmd(sCameraInfoCmd, 3);
			}
			else {
				// No request is sent; type 3 routes this through onCmdFailed to onOperationFailed
				// with the authority error code.
				onCmdFailed(3, ErrorDefine.ErrorEnum.ERROR_NO_SUCH_AUTHORITY.ordinal());
			}
		}
		else {
			sendAsynCmd(sCameraInfoCmd, 3);
		}

	}

	public void getVMSCameraInfo() {

		String sCameraInfoCmd = String.format(DYNA_HTTP_CMD.VMS_CAMERA_INFO.getCmdString(), bookmarkData.getURI());
		DebugMessage.http(sCameraInfoCmd);

		// Type 27 skips the "Success" check in onCmdSuccess, so any reply body is handed to
		// onGetCameraInfo.
		sendAsynCmd(sCameraInfoCmd, 27);
	}

	public void getStreamInfo() {

		String sStreamInfoCmd = String.format(DYNA_HTTP_CMD.STREAM_INFO.getCmdString(), bookmarkData.getURI());
		DebugMessage.getInstance().debug_HTTP(sStreamInfoCmd);

		// Type 4 needs "Success" in the reply; otherwise onCmdFailed falls to its default and
		// calls onOperationFailed() without an error code.
		sendAsynCmd(sStreamInfoCmd, 4);

	}

	public void getVMSStreamInfo() {

		String sStreamInfoCmd = String.format(DYNA_HTTP_CMD.VMS_STREAM_INFO.getCmdString(), bookmarkData.getURI());
		DebugMessage.http(sStreamInfoCmd);

		sendAsynCmd(sStreamInfoCmd, 28);

	}

	public void getPbTime() {

		String sPbTimeZoneCmd = String.format(DYNA_HTTP_CMD.PB_TIMEZONE.getCmdString(), bookmarkData.getURI());
		DebugMessage.getInstance().debug_HTTP(sPbTimeZoneCmd);

		sendAsynCmd(sPbTimeZoneCmd, 5);

	}

	public void getVMSPbTime() {

		String sPbTimeZoneCmd = String.format(DYNA_HTTP_CMD.VMS_PB_TIMEZONE.getCmdString(), bookmarkData.getURI());
		DebugMessage.http(sPbTimeZoneCmd);

		// Uses type 5, the same as getPbTime, so listeners cannot tell the two replies apart by
		// type.
		sendAsynCmd(sPbTimeZoneCmd, 5);

	}

	public void registerPlaybackAuthority() {

		String sPlaybackAuthRegisterCmd = String.format(DYNA_HTTP_CMD.PB_AUTH_REG.getCmdString(), bookmarkData.getURI());
		DebugMessage.getInstance().debug_HTTP(sPlaybackAuthRegisterCmd);

		// Types 6 to 10 reach the listener's onCmdSuccess through the default branch when the
		// reply contains "Success", and its onCmdFailed with the error code otherwise.
		sendAsynCmd(sPlaybackAuthRegisterCmd, 6);

	}

	public void unregisterPlaybackAuthority(String sKey) {

		String sPlaybackAuthRegisterCmd = String.format(DYNA_HTTP_CMD.PB_AUTH_UNREG.getCmdString(), bookmarkData.getURI(), sKey);
		DebugMessage.getInstance().debug_HTTP(sPlaybackAuthRegisterCmd);

		sendAsynCmd(sPlaybackAuthRegisterCmd, 7);

	}

	public void startPlayback(String sKey, Long Pbtime) {

		String sPlaybackStartCmd = String.format(DYNA_HTTP_CMD.PB_START.getCmdString(), bookmarkData.getURI(), sKey, Pbtime);
		DebugMessage.getInstance().debug_HTTP(sPlaybackStartCmd);

		sendAsynCmd(sPlaybackStartCmd, 8);

	}

	public void startVMSPlayback(String sKey, Long Pbtime) {

		String sPlaybackVMSStartCmd = String.format(DYNA_HTTP_CMD.VMS_PB_START.getCmdString(), bookmarkData.getURI());

		// Sent as a form POST rather than query parameters; Speed is always 1 and DIR always 0
		// here.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("KEY", sKey));
		nameValuePairs.add(new BasicNameValuePair("PBtime", String.valueOf(Pbtime)));
		nameValuePairs.add(new BasicNameValuePair("Speed", String.valueOf(1)));
		nameValuePairs.add(new BasicNameValuePair("DIR", String.valueOf(0)));

		DebugMessage.http(sPlaybackVMSStartCmd + nameValuePairs);

		// Uses type 8, the same as startPlayback.
		sendAsynCmd(sPlaybackVMSStartCmd, nameValuePairs, 8);

	}

	public void stopPlayback(String sKey) {

		String sPlaybackStopCmd = String.format(DYNA_HTTP_CMD.PB_STOP.getCmdString(), bookmarkData.getURI(), sKey);
		DebugMessage.http(sPlaybackStopCmd);

		sendAsynCmd(sPlaybackStopCmd, 9);

	}

	public void stopVMSPlayback(String sKey) {

		String sPlaybackStopCmd = String.format(DYNA_HTTP_CMD.VMS_PB_STOP.getCmdString(), bookmarkData.getURI());

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("KEY", sKey));

		DebugMessage.http(sPlaybackStopCmd + nameValuePairs);
		sendAsynCmd(sPlaybackStopCmd, nameValuePairs, 9);

	}

	public void getEventList(long StartTime, long EndTime) {

		// Both times fill %d placeholders, so they appear as plain decimal numbers in the query.
		String sEventFirstPageCmd = String.format(DYNA_HTTP_CMD.EVENT_LIST_FIRST.getCmdString(), bookmarkData.getURI(), StartTime, EndTime);
		DebugMessage.getInstance().debug_HTTP(sEventFirstPageCmd);

		sendAsynCmd(sEventFirstPageCmd, 10);

	}

	public void getEventListPrePage() {

		String sEventFirstPageCmd = String.format(DYNA_HTTP_CMD.EVENT_LIST_PRE.getCmdString(), bookmarkData.getURI());
		DebugMessage.getInstance().debug_HTTP(sEventFirstPageCmd);

		// Previous and next page requests carry no parameters, so this class holds no page
		// position.
		sendAsynCmd(sEventFirstPageCmd, 10);

	}

	public void getEventListNextPage() {

		String sEventFirstPageCmd = String.format(DYNA_HTTP_CMD.EVENT_LIST_NEXT.getCmdString(), bookmarkData.getURI());
		DebugMessage.getInstance().debug_HTTP(sEventFirstPageCmd);

		sendAsynCmd(sEventFirstPageCmd, 10);

	}

	public void domeContorlMove(int iChannel, int sXSpeed, int sYSpeed) {

		// Clamps each speed to -100..100, e.g. 150 becomes 100 and -130 becomes -100.
		sXSpeed = boundValue(sXSpeed, -100, 100);
		sYSpeed = boundValue(sYSpeed, -100, 100);

		String sDomeControlMoveCmd = String.format(DYNA_HTTP_CMD.DOME_MOVE.getCmdString(), bookmarkData.getURI(), iChannel, sXSpeed, sYSpeed);
		DebugMessage.getInstance().debug_HTTP(sDomeControlMoveCmd);

		// Type 0 success goes to the listener's onCmdSuccess; failure goes to onOperationFailed()
		// with no code.
		sendAsynCmd(sDomeControlMoveCmd, 0);

	}

	public void vmsDomeContorlMove(int iChannel, int sXSpeed, int sYSpeed) {

		sXSpeed = boundValue(sXSpeed, -100, 100);
		sYSpeed = boundValue(sYSpeed, -100, 100);

		String sDomeVMSControlMoveCmd = String.format(DYNA_HTTP_CMD.VMS_DOME_MOVE.getCmdString(), bookmarkData.getURI());

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("CH", String.valueOf(iChannel)));
		nameValuePairs.add(new BasicNameValuePair("XSPEED", String.valueOf(sXSpeed)));
		nameValuePairs.add(new BasicNameValuePair("YSPEED", String.valueOf(sYSpeed)));

		DebugMessage.http(sDomeVMSControlMoveCmd + nameValuePairs);

		sendAsynCmd(sDomeVMSControlMoveCmd, nameValuePairs, 0);

	}

	public void domeContorlZoom(int iChannel, int sSpeed) {

		// Zoom speed is clamped to -40..40, e.g. -60 becomes -40.
		sSpeed = boundValue(sSpeed, -40, 40);

		String sDomeControlZoomCmd = String.format(DYNA_HTTP_CMD.DOME_ZOOM.getCmdString(), bookmarkData.getURI(), iChannel, sSpeed);
		DebugMessage.getInstance().debug_HTTP(sDomeControlZoomCmd);

		sendAsynCmd(sDomeControlZoomCmd, 0);

	}

	public void domeControlAutoFocus(int iChannel) {

		String sDomeControlZoomCmd = String.format(DYNA_HTTP_CMD.DOME_AUTOFOCUS.getCmdString(), bookmarkData.getURI(), iChannel);
		DebugMessage.getInstance().debug_HTTP(sDomeControlZoomCmd);

		sendAsynCmd(sDomeControlZoomCmd, 0);

	}

	public void vmsDomeContorlZoom(int iChannel, int sSpeed) {

		sSpeed = boundValue(sSpeed, -40, 40);

		String sDomeVMSControlZoomCmd = String.format(DYNA_HTTP_CMD.VMS_DOME_ZOOM.getCmdString(), bookmarkData.getURI());

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("CH", String.valueOf(iChannel)));
		nameValuePairs.add(new BasicNameValuePair("SPEED", String.valueOf(sSpeed)));

		DebugMessage.http(sDomeVMSControlZoomCmd + nameValuePairs);

		sendAsynCmd(sDomeVMSControlZoomCmd, nameValuePairs, 0);
	}

	private void sendAsynCmd(String sCmd, int sCmdType) {
		sendAsynCmd(sCmd, null, sCmdType);
	}

	private void sendAsynCmd(String sCmd, int sCmdType, boolean CheckCookie) {
		sendAsynCmd(sCmd, null, sCmdType, CheckCookie);
	}

	/**
	 * Every shown caller goes through here, so CheckCookie is false for all of them.
	 */
	private void sendAsynCmd(String sCmd, List<NameValuePair> nameValuePairs, int sCmdType) {
		sendAsynCmd(sCmd, nameValuePairs, sCmdType, false);
	}

	/**
	 * Sends a GET request, or a form-encoded POST when parameters are given.
	 */
	private void sendAsynCmd(String sCmd, List<NameValuePair> nameValuePairs, int sCmdType, boolean CheckCookie) {

		// A new request per call, replacing the field that setCallback uses to stop it.
		request = new AsynHttpRequest(this);
		request.setCheckCookie(CheckCookie);
		// The connection target comes from address and port, while the URL text was built from
		// getURI.
		HttpHost mHost = new HttpHost(bookmarkData.getAddress(), bookmarkData.getPort());
		// Credentials are attached to every asynchronous command.
		UsernamePasswordCredentials mCredentials = new UsernamePasswordCredentials(bookmarkData.getUsername(), bookmarkData.getPassword());
		HttpRequest request2;
		try {
			// Null parameters mean a GET; otherwise a POST with the pairs form-encoded as ASCII.
			if (nameValuePairs == null) {
				request2 = new HttpGet(sCmd);
			}
			else {
				request2 = new HttpPost(sCmd);
				((HttpPost) request2).setEntity(new UrlEncodedFormEntity(nameValuePairs, "ASCII"));
			}
			request.initWithArgs(mHost, mCredentials, request2, sCmdType, GlobalSetting.getInstance().getCookieStore(0));
			// Queued on the shared executor behind any earlier requests.
			request.executeOnExecutor(SINGLE_TASK_EXECUTOR);

		}
		catch (UnsupportedEncodingException e) {
			// If the encoding is rejected, nothing is sent and no callback fires.
			e.printStackTrace();
		}

	}

	@Override
	public void onCmdSuccess(int sCmdType, String sResponse) {

		if (CmderCallback == null) {
			return;
		}
		// Type 1 and type 27 bypass the "Success" substring check; type 1 is judged by
		// dealWithLoginResult instead, and all other types need "Success" somewhere in the body.
		if ((sResponse.contains("Success")) || sCmdType == 1 || sCmdType == 27) {
			switch (sCmdType) {
			case 1:
				dealWithLoginResult(sResponse);
				break;
			case 3:
				CmderCallback.onGetCameraInfo(bookmarkData, sResponse);
				break;
			case 27:
				CmderCallback.onGetCameraInfo(bookmarkData, sResponse);
				break;
			case 4:
				CmderCallback.onGetStreamInfo(sResponse);
				break;
			case 28:
				CmderCallback.onGetStreamInfo(sResponse);
				break;
			case 2:
				CmderCallback.onLogoutSuccess(bookmarkData);
				break;
			// Types without a specific case, such as 0 and 5 to 10, are passed through unchanged.
			default:
				CmderCallback.onCmdSuccess(sCmdType, sResponse);
				break;
			}
		}
		else if (sCmdType == 29) {
			// Reached only when a type 29 reply lacks "Success"; a reply containing it goes to the
			// default case and gets only onCmdSuccess.
			CmderCallback.onGetAccountAuthorityInfo(bookmarkData, sResponse);
			CmderCallback.onCmdSuccess(sCmdType, sResponse);
		}
		else {
			// An "Unsupported" reply maps to ERROR_UNSUPPORTED, and any other non-success reply to
			// ERROR_NON_SUCCESS.
			if (sResponse.contains("Unsupported")) {
				onCmdFailed(sCmdType, ErrorDefine.ErrorEnum.ERROR_UNSUPPORTED.ordinal());
			}
			else {
				onCmdFailed(sCmdType, ErrorDefine.ErrorEnum.ERROR_NON_SUCCESS.ordinal());
			}
		}
	}

	@Override
	public void onCmdFailed(int sCmdType, int sErrorCode) {
		if (CmderCallback == null) {
			return;
		}
		// Types 1, 2 and 3 and types 5 to 10 keep their error code; every other type, such as 0,
		// 4, 27, 28 and 29, falls to the default, where the code is dropped.
		switch (sCmdType) {
		case 1:
			CmderCallback.onLoginFailed(sErrorCode);
			break;
		case 2:
			CmderCallback.onLogoutFailed(sErrorCode);
			break;
		case 3:
			CmderCallback.onOperationFailed(sErrorCode);
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			CmderCallback.onCmdFailed(sCmdType, sErrorCode);
			break;
		default:
			CmderCallback.onOperationFailed();
			break;
		}
	}

	/**
	 * Keeps the cookie store returned by the request.
	 */
	@Override
	public void onGetCookieStore(CookieStore cookieStore) {
		// Replaces slot 0, which the next request and the cookie clear in startLogin both use.
		GlobalSetting.getInstance().setCookieStore(0, cookieStore);
	}

	public void dealWithLoginResult(String sResponse) {

		DynaLoginInfo mLoginInfo = new DynaLoginInfo();
		// parsingLoginHTML returns an ErrorEnum ordinal; anything other than ERROR_NONE is
		// reported as a login failure with that code.
		int sRtnValue = mLoginInfo.parsingLoginHTML(sResponse);
		if (sRtnValue != ErrorDefine.ErrorEnum.ERROR_NONE.ordinal()) {
			onCmdFailed(1, sRtnValue);
		}
		else {
			// Only reached from onCmdSuccess, after its null check on CmderCallback.
			CmderCallback.onLoginSuccess(bookmarkData, mLoginInfo);
		}

	}

	/**
	 * Builds a blocking GET request without starting it; the caller runs startRequest. When Credit
	 * is false, the credentials stay null.
	 */
	private SyncHttpRequest sendCmd(String sCmd, boolean Credit) {

		SyncHttpRequest mRequest = new SyncHttpRequest();
		HttpHost mHost = new HttpHost(bookmarkData.getAddress(), bookmarkData.getPort());
		HttpGet mHttpGet = new HttpGet(sCmd);
		UsernamePasswordCredentials mCredentials = null;
		if (Credit) {
			mCredentials = new UsernamePasswordCredentials(bookmarkData.getUsername(), bookmarkData.getPassword());
		}

		mRequest.initWithArgs(mHost, mCredentials, mHttpGet, GlobalSetting.getInstance().getCookieStore(0));

		return mRequest;
	}

	/**
	 * Same as sendCmd, but for the URLConnection-based request; credentials are set only when
	 * Credit is true.
	 */
	private SyncHttpURLConnection sendSyncURLConnectionCmd(String sCmd, boolean Credit) {
		SyncHttpURLConnection mRequest = new SyncHttpURLConnection();
		if (Credit) {
			mRequest.initUserPwd(bookmarkData.getUsername(), bookmarkData.getPassword());
		}
		mRequest.initHostPort(bookmarkData.getAddress(), bookmarkData.getPort());
		mRequest.initCMD("GET", sCmd);
		return mRequest;
	}

	@Override
	public void onSuccessFindIP(String sIpAddr, int sPort) {

		InetAddress address = null;
		try {
			// getByName resolves a host name, while an IP literal is only checked for validity;
			// failure ends the login with ERROR_UNKNOWN_HOST.
			address = InetAddress.getByName(sIpAddr);
		}
		catch (UnknownHostException e1) {
			DebugMessage.getInstance().debug("cannot get real ip", DebugMessage.DEBUG_HTTP_CMD);
			onCmdFailed(1, ErrorDefine.ErrorEnum.ERROR_UNKNOWN_HOST.ordinal());
			return;
		}

		// These writes persist in the bookmark, so every later command targets the resolved IP and
		// port.
		bookmarkData.setAddress(address.getHostAddress());
		bookmarkData.setPort(sPort);

		DebugMessage.getInstance().debug("Real IP  : " + address.getHostAddress(), DebugMessage.DEBUG_HTTP_CMD);
		DebugMessage.getInstance().debug("Real Port: " + sPort, DebugMessage.DEBUG_HTTP_CMD);
		DebugMessage.getInstance().debug("Host  : " + bookmarkData.getAddress(), DebugMessage.DEBUG_HTTP_CMD);

		if (UseURLConnection == false) {
			// Blocks this thread until the login reply arrives, then feeds it to the same handlers
			// as asynchronous replies.
			SyncHttpRequest mSyncHttpRequest = sendCmd("/auth/login", true);
			int RtnValue = mSyncHttpRequest.startRequest();

			String mCmdResponse = mSyncHttpRequest.getResponseString();

			if (RtnValue == ErrorDefine.ErrorEnum.ERROR_NONE.ordinal()) {
				onCmdSuccess(1, mCmdResponse);
			}
			else {
				onCmdFailed(1, RtnValue);
			}
		}
		else {
			SyncHttpURLConnection mSyncHttpURLConnection = sendSyncURLConnectionCmd("/auth/login", true);
			int RtnValue = mSyncHttpURLConnection.startRequest();
			String mCmdResponse = mSyncHttpURLConnection.getResponseString();
			// Success hands the body to onCmdSuccess as type 1, which parses it in
			// dealWithLoginResult; otherwise the request's code becomes a login failure.
			if (RtnValue == ErrorDefine.ErrorEnum.ERROR_NONE.ordinal()) {
				onCmdSuccess(1, mCmdResponse);
			}
			else {
				onCmdFailed(1, RtnValue);
			}
		}

	}

	@Override
	public void onFailedFindIP(int mErrorCode) {
		// A failed lookup is reported as a failed login.
		onCmdFailed(1, mErrorCode);
	}

	/**
	 * Returns the value limited to sMin..sMax, e.g. (120, -100, 100) gives 100 and (-5, -40, 40)
	 * gives -5; the upper bound is checked first.
	 */
	private int boundValue(int sValue, int sMin, int sMax) {
		if (sValue > sMax)
			return sMax;
		if (sValue < sMin)
			return sMin;
		return sValue;
	}

}
