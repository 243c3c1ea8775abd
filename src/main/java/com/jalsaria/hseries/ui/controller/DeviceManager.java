/*
 * Keeps the app's one registry of bookmarked sites, logged-in devices and live-view layout, and
 * drives HTTP commands and RTSP streams for them. Sites are loaded from BookmarkHelper's database
 * into siteList by RID. A login through DynaHttpCmder reports back through the callback methods
 * here, which record the device under its address in connectDeviceMap before forwarding to a
 * single IDeviceLoginCallback. Live views are keyed by on-screen index and played through six
 * reusable RTSPClient slots picked by index modulo six, with a separate six for playback. Layout,
 * device and account maps are stored as JSON in the activity's SharedPreferences, so a read method
 * must run before any save takes effect.
 */
package com.jalsaria.hseries.ui.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.hseries.ui.fragment.DomeControlFragment;
import com.jalsaria.hseries.ui.model.ChannelInfo;
import com.jalsaria.hseries.ui.model.ViewInfo;
import com.jalsaria.interfaces.IHttpRequestCallback;
import com.jalsaria.model.AccountInfo;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.DynaLoginInfo;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.BookmarkHelper;
import com.jalsaria.utils.DynaHttpCmder;
import com.jalsaria.utils.RTSPClient;
import com.jalsaria.utils.wheel.RTSPConnectionRequest;
import com.jalsaria.view.ChannelViewWithTitle;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager implements DynaHttpCmder.IDynaHttpCmderCallback{
	/**
	 * Bookmarked sites keyed by their database RID; filled by readSiteListFromDB and kept in step
	 * with the database by updateSiteInfo and removeSite.
	 */
	private HashMap<Long, BookmarkData> siteList ;
	/**
	 * Filled only by onLoginSuccess, so presence of an address here is what isConnected and the
	 * HTTP info requests treat as "logged in".
	 */
	private Map<String,DeviceInfo> connectDeviceMap ; //address, device info
	/**
	 * Only one login flow is tracked at a time: each loginDevice call replaces this, and the final
	 * step of the flow or any failure sets it back to null.
	 */
	private IDeviceLoginCallback loginCallback;
	private IPBCmdCallback pbCmdCallback;
	private static DeviceManager instance;
	/**
	 * One commander per purpose: login and camera or stream info, playback and event list, and
	 * dome control, so their callbacks and target bookmarks do not overwrite each other.
	 */
	private DynaHttpCmder dynaHttpCmder, dynaHttpCmder_PB, domeHttpCmder;
	private BookmarkHelper bookmarkHelper;
	/**
	 * Index of the live view that last received a move or zoom command; stop commands are sent
	 * there. Starts at -1, which matches no view.
	 */
	private int lastdomeidx = -1;
	private String curPlaybackSiteAuthKey = "";
	/**
	 * 24 * 60 * 60 = 86400, the number of seconds in a day, used to build a one-day event-list
	 * window.
	 */
	private static final long TIME_FOR_ONE_DAY = 24 * 60 * 60;
	
	/**
	 * Both the number of RTSP slots per kind and the number of views per page; a view index maps
	 * to slot index % 6 and page index / 6.
	 */
	private final static int MAX_RTSP_CONNECTION_NUM = 6;
	
	private RTSPClient[] liveRTSPclients = new RTSPClient[MAX_RTSP_CONNECTION_NUM];
	private RTSPClient[] pbRTSPclients = new RTSPClient[MAX_RTSP_CONNECTION_NUM];
	
	private Thread[] liveRTSPThreads = new Thread[MAX_RTSP_CONNECTION_NUM];
	private Thread[] pbRTSPThreads = new Thread[MAX_RTSP_CONNECTION_NUM];

	/**
	 * Live view descriptions keyed by on-screen view index; entries may hold null after switchView
	 * swaps an empty position.
	 */
	private Map<Integer, ViewInfo> liveViewInfoMap ;
	
	/**
	 * Set by any of the three read methods from the activity's private preferences; the save
	 * methods return silently while it is null.
	 */
	private SharedPreferences sharedPref;
	private static final String VIEW_INFO_MAP = "ViewInfoMap";
	private static final String CONNECT_DEVICE_MAP = "connectDeviceMap";
	private static final String ACCOUNT_INFO_MAP = "AccountInfoMap";
	private Map<String, AccountInfo> BookmarkAccountInfoMap;
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the database helper when the manager is collected.
		super.finalize();
		if(bookmarkHelper != null){
			bookmarkHelper.close();
			bookmarkHelper = null;
		}
	}
	
	private DeviceManager(){
		siteList = new HashMap<Long, BookmarkData>();
		connectDeviceMap = new HashMap<String,DeviceInfo>();
		liveViewInfoMap = new HashMap<Integer,ViewInfo>();
		BookmarkAccountInfoMap = new HashMap<String, AccountInfo>();
	}
	
	public static DeviceManager getInstance(){
		if(instance == null){
			instance = new DeviceManager();
		}
		
		return instance;
	}
	
	/**
	 * Stores the account for a site name, replacing the entry only when Equal reports a
	 * difference. This does not persist; saving happens in PopAccountInfo or an explicit
	 * saveBookmarkAccountInfoToDB call.
	 */
	public void PushAccountInfo(String name, AccountInfo info){
		if(BookmarkAccountInfoMap.containsKey(name))
		{
			if(!info.Equal(BookmarkAccountInfoMap.get(name), info))
			{
				BookmarkAccountInfoMap.remove(name);
				BookmarkAccountInfoMap.put(name, info);
			}
		}
		else
		{
			if(!BookmarkAccountInfoMap.containsKey(name))
			{
				BookmarkAccountInfoMap.put(name, info);			
			}
		}
	}
	
	public AccountInfo GetAccountInfo(String name){
		if(BookmarkAccountInfoMap.containsKey(name))
		{
			return BookmarkAccountInfoMap.get(name);
		}
		else
			return null;
	}
	
	/**
	 * Removes the account for a site name and persists the map right away; an unknown name changes
	 * nothing and saves nothing.
	 */
	public void PopAccountInfo(String name){
		if(BookmarkAccountInfoMap.containsKey(name))
		{
			BookmarkAccountInfoMap.remove(name);
			saveBookmarkAccountInfoToDB();
		}
	}
	
	/**
	 * Each stored value is itself a Gson JSON string inside a JSONObject, so it is read with
	 * get(key).toString() and parsed again. Entries are added to what is already in the map; a
	 * parse error keeps the entries read before it.
	 */
	public void readBookmarkAccountInfoFromDB(Activity activity){
		sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

		String mapString = sharedPref.getString(ACCOUNT_INFO_MAP, "");
		if(!mapString.equals("")){
			try {
				Gson gson = new Gson();
				JSONObject jsonObject = new JSONObject(mapString);
				Iterator<String> keyIterator = jsonObject.keys();
				while(keyIterator.hasNext()){
					String key =  keyIterator.next();
					AccountInfo entry = gson.fromJson(jsonObject.get(key).toString(), AccountInfo.class);
					
					BookmarkAccountInfoMap.put(key, entry);
					
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}
	
	/**
	 * Rewrites the whole account map under one preference key with a synchronous commit. If
	 * building the JSON fails part way, the entries added so far are still written.
	 */
	public void saveBookmarkAccountInfoToDB(){
		if(sharedPref == null)
			return ;
		
		SharedPreferences.Editor editor = sharedPref.edit();
		Gson gson = new Gson();
		JSONObject jsonObject = new JSONObject();;
		
		try{
			for (String key : BookmarkAccountInfoMap.keySet()) {
				String value = gson.toJson(BookmarkAccountInfoMap.get(key), AccountInfo.class);
				jsonObject.put(key, value);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		editor.putString(ACCOUNT_INFO_MAP, jsonObject.toString());
		editor.commit();
	}
	
	/**
	 * Same format as the account map, but keys are view indexes written as strings, so they are
	 * turned back into Integers; a key that is not a number stops the read there.
	 */
	public void readLiveViewInfoFromDB(Activity activity){
		sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

		String mapString = sharedPref.getString(VIEW_INFO_MAP, "");
		if(!mapString.equals("")){
			try {
				Gson gson = new Gson();
				JSONObject jsonObject = new JSONObject(mapString);
				Iterator<String> keyIterator = jsonObject.keys();
				while(keyIterator.hasNext()){
					String key =  keyIterator.next();
					ViewInfo entry = gson.fromJson(jsonObject.get(key).toString(), ViewInfo.class);
					
					liveViewInfoMap.put(Integer.parseInt(key), entry);
					
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}
	
	/**
	 * Called after every layout change, such as connecting, switching, or removing views, so the
	 * stored layout follows the in-memory map.
	 */
	public void saveLiveViewInfoToDB(){
		if(sharedPref == null)
			return ;
		
		SharedPreferences.Editor editor = sharedPref.edit();
		Gson gson = new Gson();
		JSONObject jsonObject = new JSONObject();;
		
		try{
			for (Integer key : liveViewInfoMap.keySet()) {
				String value = gson.toJson(liveViewInfoMap.get(key), ViewInfo.class);
				jsonObject.put(key.toString(), value);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		editor.putString(VIEW_INFO_MAP, jsonObject.toString());
		editor.commit();
	}
	
	/**
	 * Creates the database helper on first use, which updateSiteInfo and removeSite need. Rows are
	 * put by RID, so a second call refreshes existing entries instead of duplicating them.
	 */
	public void readSiteListFromDB(Context appContext){
		if(bookmarkHelper == null){
			bookmarkHelper = new BookmarkHelper(appContext);
		}
		
		Cursor data = bookmarkHelper.getAll();
		if(data.getCount() > 0){
			data.moveToFirst();
			do {
				BookmarkData site = bookmarkHelper.getBookmarkFromCursor(data);
				siteList.put(site.getRID(), site);
				DebugMessage.getInstance().debug("read bookmark : "+ site.getRID());

			} while (data.moveToNext());
		}
		data.close();
	}

	/**
	 * Restores devices logged in during an earlier run; entries are deserialized into DeviceInfo
	 * with Gson from the stored JSON strings.
	 */
	public void readconnectDeviceMapFromDB(Activity activity){
		sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

		String mapString = sharedPref.getString(CONNECT_DEVICE_MAP, "");
		if(!mapString.equals("")){
			try {
				Gson gson = new Gson();
				JSONObject jsonObject = new JSONObject(mapString);
				Iterator<String> keyIterator = jsonObject.keys();
				while(keyIterator.hasNext()){
					String key =  keyIterator.next();
					DeviceInfo entry = gson.fromJson(jsonObject.get(key).toString(), DeviceInfo.class);
					
					connectDeviceMap.put(key, entry);
					
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}
	
	public void saveconnectDeviceMapToDB(){
		if(sharedPref == null)
			return ;
		
		SharedPreferences.Editor editor = sharedPref.edit();
		Gson gson = new Gson();
		JSONObject jsonObject = new JSONObject();;
		
		try{
			for (String key : connectDeviceMap.keySet()) {
				String value = gson.toJson(connectDeviceMap.get(key), DeviceInfo.class);
				jsonObject.put(key, value);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		editor.putString(CONNECT_DEVICE_MAP, jsonObject.toString());
		editor.commit();
	}
	
	public boolean isNoDevice(){
		return (siteList.size() == 0);
	}
	
	public BookmarkData getBookmarkData(long rid){
		return siteList.get(rid);
	}
	
	public Collection<BookmarkData> getAllDevices(){
		return siteList.values();
	}
	
	public void CleaAllDevices(){
		siteList.clear();
	}
	
	/**
	 * Returns the channel count the device reported at login, or -1 when the site's address has no
	 * login entry.
	 */
	public int getChannelNumber(BookmarkData site){
		if(connectDeviceMap.containsKey(site.getAddress())){
			return connectDeviceMap.get(site.getAddress()).channelCnt;
		}else {
			return -1;
		}
	}
	
	/**
	 * Synchronized so concurrent saves cannot interleave insert and map update. A rid of 0 or one
	 * not in siteList is inserted, and the database-assigned rid is written back into the site;
	 * for example updateSiteInfo(0, site) with an insert returning 12 leaves siteList[12] = site.
	 * An insert result of -1 means failure and nothing is cached.
	 */
	public synchronized Boolean updateSiteInfo(long rid, BookmarkData site){
		if (site == null || rid < 0) {
			return false;
		}
		
		if( rid == 0 || !siteList.containsKey(rid)){
			//insert new site to db
			rid = bookmarkHelper.insert(site);
			
			if(rid == -1){
				return false;
			}
			site.setRID(rid);
		}else {
			bookmarkHelper.update(rid, site);
		}
		
		siteList.put(rid, site);
		return true;
	}
	
	/**
	 * Drops the site's stored account by its name before deleting the database row and the cached
	 * entry.
	 */
	public void removeSite(long rid){
		PopAccountInfo(siteList.get(rid).getName());

		bookmarkHelper.delete(rid);
		siteList.remove(rid);
	}
	
	public void loginDevice(long rid, IDeviceLoginCallback loginCallback){
		loginDevice(siteList.get(rid), loginCallback);
	}
	
	/**
	 * Stores the callback even for device type 1, but only other types start an HTTP login;
	 * results arrive asynchronously in onLoginSuccess or onLoginFailed below. The new commander
	 * also becomes the one used by getCameraInfo and getStreamInfo.
	 */
	public boolean loginDevice(BookmarkData bookmark, IDeviceLoginCallback loginCallback){
		if(bookmark == null || bookmark.getAddress() == null){
			return false;
		}
		
		this.loginCallback = loginCallback;
		
		// device type 1 is not logged in over HTTP
		if(bookmark.getDeviceType() != 1){
			dynaHttpCmder = new DynaHttpCmder();
			dynaHttpCmder.setCallback(bookmark, this);
			dynaHttpCmder.startLogin();
		}
		return true;
	}
	
	/**
	 * A site counts as connected when its address has an entry from a successful login, including
	 * one restored from preferences.
	 */
	public boolean isConnected(long rid){
		if(!siteList.containsKey(rid)){
			return false;
		}
		
		String uid = siteList.get(rid).getAddress();
		return connectDeviceMap.containsKey(uid);
	}
	
	/**
	 * The view description is remembered and persisted only when liveStream accepted it and save
	 * is set.
	 */
	public boolean connectStream(ChannelViewWithTitle view, ViewInfo info, boolean save, boolean isFullView){
		if(liveStream(view, info, isFullView) ){
			if(save){
				liveViewInfoMap.put(view.getIndex(), info);
				saveLiveViewInfoToDB();
			}
			return true;
		}
		return false;
	}
	
	public boolean containsChannelInLiveView(ChannelInfo info, Long rid){
		for(Map.Entry<Integer, ViewInfo> view : liveViewInfoMap.entrySet()){
			ViewInfo entry = view.getValue();
			if (entry != null) {
				if((info.getchIdx() == entry.ch) && (rid == entry.id)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns null both for an empty map and for an index without an entry.
	 */
	public ViewInfo getViewInfo(int idx){
		if(liveViewInfoMap.size() == 0)
			return null;
		
		return (liveViewInfoMap.containsKey(idx))? liveViewInfoMap.get(idx) : null;
	}
	
	/**
	 * Returns "" when the index has no view; otherwise the view's site must still be in siteList.
	 */
	public String getSiteName(int idx){
		if(liveViewInfoMap.get(idx) == null){
			return "";
		}
		
		return siteList.get(liveViewInfoMap.get(idx).id).getName();
	}

	/**
	 * Slot is index modulo six, so views 2, 8 and 14 share slot 2 and its client. Fails only when
	 * the site is not in siteList.
	 */
	public boolean liveStream(ChannelViewWithTitle view, ViewInfo info, boolean isFullView){
		int tmp = view.getIndex() % MAX_RTSP_CONNECTION_NUM;
		
		if((tmp >= MAX_RTSP_CONNECTION_NUM) || !siteList.containsKey(info.id))
		{
			DebugMessage.getInstance().debug("idx " + tmp+" error to connect stream!");
			return false;
		}
		
		// get saved rtsp player
		RTSPClient rtspClient = liveRTSPclients[tmp];
		Thread rtspThread = liveRTSPThreads[tmp];
		int streamType = info.type;

		if(rtspClient == null)
		{
			liveRTSPclients[tmp] = new RTSPClient();
			rtspClient = liveRTSPclients[tmp];
		}
		
		// In full view, views on the second page or later (index 6 and up) return true here
		// without reconfiguring the slot's client or starting a thread.
		RTSPConnectionRequest request = new RTSPConnectionRequest(info);
				
		//do not connect to server of view not at first page
		if(isFullView && ((view.getIndex()/MAX_RTSP_CONNECTION_NUM)>=1))
			return true;
		
		// set rtsp player 
		rtspClient.setView(view, null, view.getIndex(), info);
		// The slot's client is reconfigured in place; a thread already running it is left alone,
		// and a new thread is started only when none exists or the last one has ended.
		rtspClient.initWithInfo(request);
		
		if((rtspThread == null) || !rtspThread.isAlive())
		{
			liveRTSPThreads[tmp] = new Thread(rtspClient);
			rtspThread = liveRTSPThreads[tmp];
			rtspThread.setPriority(Thread.MAX_PRIORITY); 
			rtspThread.setName("LiveRTSPThread"+tmp);
			rtspThread.start();	
		}	
		
		return true;
	}
	
	public boolean playbackStream(ChannelViewWithTitle view, BookmarkData bookmark, int type){
		// Playback uses its own six slots, indexed the same way as live. The range check below
		// can never be true after the modulo.
		int tmp = view.getIndex() % MAX_RTSP_CONNECTION_NUM;
		
		if(tmp >= MAX_RTSP_CONNECTION_NUM){
			DebugMessage.getInstance().debug("idx " + tmp+" error to connect pb stream!");
			return false;
		}
		
		// get saved rtsp player
		RTSPClient rtspClient = pbRTSPclients[tmp];
		Thread rtspThread = pbRTSPThreads[tmp];

		if(rtspClient == null){
			pbRTSPclients[tmp] = new RTSPClient();
			rtspClient = pbRTSPclients[tmp];
		}
		
		// set rtsp player 
		RTSPConnectionRequest request = new RTSPConnectionRequest(bookmark, type);
		// Playback views are described by the bookmark's RID, the requested stream type and its
		// RTSP port, and reuse the slot's client as in liveStream.
		rtspClient.setView(view, null, view.getIndex(), new ViewInfo(bookmark.getRID(),type,0,null,null,bookmark.getRtsp_port()));
		rtspClient.initWithInfo(request);
		if((rtspThread == null) || !rtspThread.isAlive()){
			pbRTSPThreads[tmp] = new Thread(rtspClient);
			rtspThread = pbRTSPThreads[tmp];
			rtspThread.setPriority(Thread.MAX_PRIORITY); 
			rtspThread.setName("PBRTSPThread" + tmp);
			rtspThread.start();	
		}	
		
		return true;
		
	}
	
	/**
	 * Acts on live slots only; playback clients are left as they are.
	 */
	public void resumeAllStream(){
		for (RTSPClient liveRTSPclient : liveRTSPclients) {
			if (liveRTSPclient != null) {
				liveRTSPclient.resume();
			}
		}
	}
	
	public void pauseAllStream(){
		for (RTSPClient liveRTSPclient : liveRTSPclients) {
			if (liveRTSPclient != null) {
				liveRTSPclient.pause();
			}
		}
	}
	
	/**
	 * Toggles the view between stream types 0 and 1 (any nonzero type becomes 0), restarting the
	 * slot from scratch. isFullView is passed as false, so the first-page check in liveStream does
	 * not skip the reconnect.
	 */
	public void switchStream(ChannelViewWithTitle view, boolean isFromFullScreen){
		ViewInfo liveView = liveViewInfoMap.get(view.getIndex());
		
		if(liveView == null){
			return;
		}
		
		stopStream(view.getIndex(), true);
		view.reset();
		liveView.type = ((liveView.type == 0) ? 1 : 0);
		
		view.setDisplayIFrameOnly(false);
		liveStream(view, liveView, false);
		saveLiveViewInfoToDB();
	}
	
	/**
	 * Swaps the two view descriptions and the clients and threads of their slots, then persists. A
	 * missing side is stored as null in the map. When both indexes map to the same slot, such as 1
	 * and 7, the slot swap leaves the arrays as they were.
	 */
	public void switchView(int idx1, int idx2){
		if(idx1 == idx2){
			return;
		}
		
		ViewInfo liveView1 = liveViewInfoMap.get(idx1);
		ViewInfo liveView2 = liveViewInfoMap.get(idx2);
		
		int slot1 = idx1 % MAX_RTSP_CONNECTION_NUM;
		int slot2 = idx2 % MAX_RTSP_CONNECTION_NUM;
				
		if((liveView1 == null)&&
				(liveView2 == null) ){
			return;
		}
		
		liveViewInfoMap.put(idx1, liveView2);
		liveViewInfoMap.put(idx2, liveView1);
		
		RTSPClient liveRTSPclient_temp = liveRTSPclients[slot1];
		liveRTSPclients[slot1] = liveRTSPclients[slot2];
		liveRTSPclients[slot2] = liveRTSPclient_temp;
		
		Thread liveRTSPthread_temp = liveRTSPThreads[slot1];
		liveRTSPThreads[slot1] = liveRTSPThreads[slot2];
		liveRTSPThreads[slot2] = liveRTSPthread_temp;
		
		saveLiveViewInfoToDB();
	}
	
	/**
	 * Stops the slot's client and drops both references, so the next liveStream for that slot
	 * builds a new client and thread.
	 */
	public void removeStream(int idx){
		int tmp = idx % MAX_RTSP_CONNECTION_NUM;
		
		RTSPClient rtspClient = liveRTSPclients[tmp];
		
		if(rtspClient != null){
			rtspClient.stop();
		}
		
		liveRTSPclients[tmp] = null;
		liveRTSPThreads[tmp] = null;
		
		liveViewInfoMap.remove(idx);
		saveLiveViewInfoToDB();
	}
	
	/**
	 * Rebuilds the map, keeping every view of other sites and dropping null entries and views of
	 * the removed site. Matching views that exist in the pager are reset and given the default
	 * image; RTSP slots are not touched here.
	 */
	public void removeSiteStream(ViewPagerController vpc, Long id){
		Map<Integer, ViewInfo> old = liveViewInfoMap;
		
		liveViewInfoMap = new HashMap<Integer,ViewInfo>();
		for(Integer x : old.keySet()){
			ViewInfo view = old.get(x);
			
			if(view != null){
				// ViewInfo.id is a long, so the Long id is unboxed and compared by value.
				if(view.id != id){ //not removed site
					liveViewInfoMap.put(x, view);
				}else{	//removed site
					if(x < vpc.viewList.size() && vpc.getViewWithTitleByChannelViewIdx(x, id)!= null){
						vpc.getViewWithTitleByChannelViewIdx(x, id).reset();
						vpc.getViewWithTitleByChannelViewIdx(x, id).setDefaultImage(vpc.getDefaultImage());
					}
				}
			}
		}

		saveLiveViewInfoToDB();
	}
	
	/**
	 * Removes page id and optionally shifts later pages down one page. For id 1, head is 6 and
	 * tail is 12: keys 0-5 stay, 6-11 are dropped, and with isAlign key 14 becomes 8. All six live
	 * slots are stopped and cleared, whatever the page.
	 */
	public void removeStreambyPage(int id, boolean isAlign){
		int head = MAX_RTSP_CONNECTION_NUM * id;
		int tail = head + MAX_RTSP_CONNECTION_NUM;
		
		Map<Integer, ViewInfo> old = liveViewInfoMap;
		
		liveViewInfoMap = new HashMap<Integer,ViewInfo>();
		for(Integer x : old.keySet()){
			ViewInfo liveView = old.get(x);
			if(x < head){
				liveViewInfoMap.put(x, liveView);
			}else if( x >= tail){
				if(isAlign){
					liveViewInfoMap.put((x - MAX_RTSP_CONNECTION_NUM), liveView);
				}else{
					liveViewInfoMap.put(x, liveView);
				}
			}
		}
		
		for (int i = 0; i < MAX_RTSP_CONNECTION_NUM; ++i) {
			RTSPClient rtspClient = liveRTSPclients[i];
			
			if(rtspClient != null){
				rtspClient.stop();
			}
			liveRTSPclients[i] = null;
			liveRTSPThreads[i] = null;
		}
		
		saveLiveViewInfoToDB();
	}
	
	/**
	 * Stops every client of the chosen kind but keeps the references, so later calls reuse the
	 * same clients.
	 */
	public void stopAllStream(boolean isLive){
		RTSPClient[] rtspClients = isLive? liveRTSPclients : pbRTSPclients;
		
		for (int i = 0; i < rtspClients.length; i++) {
			RTSPClient rtspClient = rtspClients[i];
			if (rtspClient != null) {				
				rtspClient.stop();
			}
		}
	}
	
	/**
	 * Uses the same modulo mapping as the stream methods, so stopping index 8 stops slot 2.
	 */
	public void stopStream(int idx, boolean isLive){
		RTSPClient[] rtspClient = isLive? liveRTSPclients: pbRTSPclients;
		
		if(rtspClient[idx%MAX_RTSP_CONNECTION_NUM] != null){
			
			rtspClient[idx%MAX_RTSP_CONNECTION_NUM].stop();
		}
	}
	
	/**
	 * Requests go through the commander built by the last loginDevice call. The reply arrives in
	 * onGetCameraInfo, which chains on to the stream info request.
	 */
	public boolean getCameraInfo(BookmarkData bookmark){
		if(bookmark == null || bookmark.getAddress() == null ||
				!connectDeviceMap.containsKey(bookmark.getAddress())){ //netcam not in connectionDeviceMap
			return false;
		}
		
		if(isVMS(bookmark)){
			dynaHttpCmder.getVMSCameraInfo();
		}else {
			dynaHttpCmder.getCameraInfo();
		}
		
		return true;
	}
	
	private boolean isVMS(BookmarkData bm){
		// Any address that is not a dotted IPv4 literal is resolved, and connectDeviceMap is looked
		// up by the IP address, which login keys it by; the bookmark keeps the name it was given. A
		// name that does not resolve is not in the map.
		String address = bm.getAddress();
		if(!address.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")){
			InetAddress realIp = null;
			try {
				realIp = InetAddress.getByName(address);
			} catch (UnknownHostException e) {
				DebugMessage.getInstance().debug("cannot get real ip", DebugMessage.DEBUG_HTTP_CMD);
			}
			
			if(realIp != null)
				address = realIp.getHostAddress();
		}
		// The address is only a key in connectDeviceMap once a login has succeeded for it.
		return connectDeviceMap.containsKey(address) && connectDeviceMap.get(address).isVMS;
	}
	
	/**
	 * Second step of the info chain; its reply in onGetStreamInfo ends the login flow by clearing
	 * loginCallback.
	 */
	private boolean getStreamInfo(BookmarkData bookmark){
		if(bookmark == null || bookmark.getAddress() == null ||
				!connectDeviceMap.containsKey(bookmark.getAddress())){ //netcam not in connectionDeviceMap
			return false;
		}
		
		if(isVMS(bookmark)){
			dynaHttpCmder.getVMSStreamInfo();
		}else {
			dynaHttpCmder.getStreamInfo();
		}
		
		return true;
	}

	/**
	 * Both branches issue the same request; the reply goes to onGetAccountAuthorityInfo, which
	 * leaves loginCallback set.
	 */
	public boolean getAccountAuthorityInfo(BookmarkData bookmark){
		if(bookmark == null || bookmark.getAddress() == null ||
				!connectDeviceMap.containsKey(bookmark.getAddress())){ //netcam not in connectionDeviceMap
			return false;
		}
		
		if(isVMS(bookmark)){
			dynaHttpCmder.getAccountAuthorityInfo();
		}else {
			dynaHttpCmder.getAccountAuthorityInfo();
		}
		
		return true;
	}
	
	/**
	 * The parameter shadows the field: move and zoom commands record their target index, and the
	 * two stop types use the recorded one instead of the argument. Before any move or zoom, the
	 * recorded index is -1 and no view is found.
	 */
	public void sendDomeCommand(int lastdomeidx, DomeControlFragment.OnDomeBtnClickListener.DOME_TYPE type){
		
		// stop commands go to the view that received the last move/zoom command
		if ((type == DomeControlFragment.OnDomeBtnClickListener.DOME_TYPE.DOME_MOVE_STOP)
				|| (type == DomeControlFragment.OnDomeBtnClickListener.DOME_TYPE.DOME_ZOOM_STOP))
			lastdomeidx = this.lastdomeidx;
		else
			this.lastdomeidx = lastdomeidx;
		
		if(domeHttpCmder == null){
			domeHttpCmder = new DynaHttpCmder();
		}
		
		ViewInfo liveView = liveViewInfoMap.get(lastdomeidx);
		if (liveView == null) return;

		BookmarkData bookmark = getBookmarkData(liveView.id);
		// A null callback means replies to dome commands are not routed to this manager.
		domeHttpCmder.setCallback(bookmark, null);
		
		if(isVMS(bookmark))
		{
			switch(type)
			{
			case DOME_UP:
				// Moves use pan and tilt values of plus or minus 100 on one axis and 0 on the
				// other; a stop sends 0, 0 for the same channel.
				domeHttpCmder.vmsDomeContorlMove(liveView.ch,0, 100);
				break;
			case DOME_LEFT:
				domeHttpCmder.vmsDomeContorlMove(liveView.ch,-100, 0);
				break;
			case DOME_RIGHT:
				domeHttpCmder.vmsDomeContorlMove(liveView.ch,100, 0);
				break;
			case DOME_DOWN:
				domeHttpCmder.vmsDomeContorlMove(liveView.ch,0, -100);
				break;
			case DOME_MOVE_STOP:
				domeHttpCmder.vmsDomeContorlMove(liveView.ch,0, 0);
				break;
			case DOME_ZOOM_IN:
				// Zoom uses plus or minus 40 and 0 to stop; the VMS branch has no autofocus case,
				// so DOME_AUTOFOCUS falls to default and sends nothing.
				domeHttpCmder.vmsDomeContorlZoom(liveView.ch,40);
				break;
			case DOME_ZOOM_OUT:
				domeHttpCmder.vmsDomeContorlZoom(liveView.ch,-40);
				break;
			case DOME_ZOOM_STOP:
				domeHttpCmder.vmsDomeContorlZoom(liveView.ch,0);
				break;
			default:
				break;
			}
		}else
		{
			switch(type)
			{
			case DOME_UP:
				domeHttpCmder.domeContorlMove(liveView.ch,0, 100);
				break;
			case DOME_LEFT:
				domeHttpCmder.domeContorlMove(liveView.ch,-100, 0);
				break;
			case DOME_RIGHT:
				domeHttpCmder.domeContorlMove(liveView.ch,100, 0);
				break;
			case DOME_DOWN:
				domeHttpCmder.domeContorlMove(liveView.ch,0, -100);
				break;
			case DOME_MOVE_STOP:
				domeHttpCmder.domeContorlMove(liveView.ch,0, 0);
				break;
			case DOME_ZOOM_IN:
				domeHttpCmder.domeContorlZoom(liveView.ch,40);
				break;
			case DOME_ZOOM_OUT:
				domeHttpCmder.domeContorlZoom(liveView.ch,-40);
				break;
			case DOME_ZOOM_STOP:
				domeHttpCmder.domeContorlZoom(liveView.ch,0);
				break;
			case DOME_AUTOFOCUS:
				domeHttpCmder.domeControlAutoFocus(liveView.ch);
				break;
			default:
				break;
			}
		}
	}
	
	
	/**
	 * Requires the site to be known and logged in; otherwise nothing is sent and the callback is
	 * never called. The callback field is shared by all playback requests, so the newest caller
	 * receives every later playback result.
	 */
	public void getPBtime(Long rid, IPBCmdCallback pbCmdCallback){
		BookmarkData bookmark = siteList.get(rid);
		
		if(bookmark == null || bookmark.getAddress() == null ||
				!connectDeviceMap.containsKey(bookmark.getAddress())){ //netcam not in connectionDeviceMap
			return ;
		}
		
		getPBCommand();
		this.pbCmdCallback = pbCmdCallback;
		dynaHttpCmder_PB.setCallback(bookmark, this);
		if(isVMS(bookmark))
		{
			dynaHttpCmder_PB.getVMSPbTime();
		}else
			dynaHttpCmder_PB.getPbTime();
	}
	
	/**
	 * Creates the playback commander once and reuses it; callers use the field directly and ignore
	 * the returned value.
	 */
	private IHttpRequestCallback getPBCommand(){
		if(dynaHttpCmder_PB == null){
			dynaHttpCmder_PB = new DynaHttpCmder();
		}
		return dynaHttpCmder_PB;
	}
	
	public void getEventListInfo(BookmarkData bookmark, long startTime, IPBCmdCallback pbCmdCallback){
		if(bookmark == null){
			return ;
		}
		getPBCommand();
		this.pbCmdCallback = pbCmdCallback;
		dynaHttpCmder_PB.setCallback(bookmark, this);
		
		// The window is inclusive of both ends, so it covers exactly one day: a start of 86400
		// gives an end of 172799.
		long endTime = startTime + TIME_FOR_ONE_DAY - 1;
		
		dynaHttpCmder_PB.getEventList(startTime, endTime);
	}
	
	/**
	 * Does nothing until a playback request has created the commander; results arrive through
	 * onCmdSuccess or onCmdFailed with the event-list command.
	 */
	public void getEventListPrePage(){
		if(dynaHttpCmder_PB == null){
			return ;
		}
		
		dynaHttpCmder_PB.getEventListPrePage();
		
	}
	
	public void getEventListNextPage(){
		if(dynaHttpCmder_PB == null){
			return ;
		}
		
		dynaHttpCmder_PB.getEventListNextPage();
	}
	
	/**
	 * Reports whether a playback key has been stored by onGetPBAuthority.
	 */
	public boolean IsGetAuthKey(){
		return (curPlaybackSiteAuthKey.length() != 0)? true : false;
	}
	
	public void registerPlaybackAuthority(BookmarkData bookmark, IPBCmdCallback pbCmdCallback){
		if(bookmark == null){
			return ;
		}
		
		getPBCommand();
		this.pbCmdCallback = pbCmdCallback;
		dynaHttpCmder_PB.setCallback(bookmark, this);
		dynaHttpCmder_PB.registerPlaybackAuthority();
	}
	
	/**
	 * Called from onCmdSuccess for the register reply; the key is stored only when Code is
	 * "Success". A missing Code or KEY field throws JSONException and yields false, leaving the
	 * previous key in place.
	 */
	public boolean onGetPBAuthority(String streamInfo){
		try {
			JSONObject jsonObj = new JSONObject(streamInfo);
			if(jsonObj.getString("Code").equals("Success")){
				curPlaybackSiteAuthKey = jsonObj.getString("KEY");
				DebugMessage.getInstance().debug("Register PB Key obtained", DebugMessage.DEBUG_HTTP_CMD);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Targets the bookmark last set on the playback commander, with the stored key, choosing the
	 * VMS or standard request by that device's login entry.
	 */
	public void startPlayback(long startTime){
		if(dynaHttpCmder_PB == null)
			return;
		
		if(isVMS(dynaHttpCmder_PB.getBookmarkData()))
		{
			dynaHttpCmder_PB.startVMSPlayback(curPlaybackSiteAuthKey, startTime);
		}
		else
			dynaHttpCmder_PB.startPlayback(curPlaybackSiteAuthKey, startTime);
		
	}
	
	/**
	 * Skipped when no key is stored, since the stop request carries the key.
	 */
	public void stopPlayback(){
		if(dynaHttpCmder_PB == null)
			return;
		
		if(curPlaybackSiteAuthKey.length() == 0)
			return;
		
		if(isVMS(dynaHttpCmder_PB.getBookmarkData()))
		{
			dynaHttpCmder_PB.stopVMSPlayback(curPlaybackSiteAuthKey);
		}else
			dynaHttpCmder_PB.stopPlayback(curPlaybackSiteAuthKey);
	}
	
	/**
	 * Like stopPlayback, skipped without a key; the stored key is not cleared here.
	 */
	public void unRegisterPlaybackAuthority(){
		if(dynaHttpCmder_PB == null)
			return;
		
		if(curPlaybackSiteAuthKey.length() == 0)
			return;
		
		dynaHttpCmder_PB.unregisterPlaybackAuthority(curPlaybackSiteAuthKey);
	}

	
	@Override
	public void onLoginSuccess(BookmarkData bookmark, DynaLoginInfo loginInfo) {
		String userid = bookmark.getAddress();
		if(connectDeviceMap.containsKey(userid)){
			connectDeviceMap.get(userid).channelCnt = loginInfo.getChannelNum();
		}else{
			
			DeviceInfo info = new DeviceInfo();
			info.data = bookmark;
			info.channelCnt = loginInfo.getChannelNum();
			
			info.isVMS = (loginInfo.getModel().endsWith("-W") || loginInfo.getModel().toUpperCase().equals("VMS"))? true:false;
			
			connectDeviceMap.put(userid, info);
			saveconnectDeviceMapToDB();
		}
		
		if(loginCallback != null){
			loginCallback.onLoginSuccess(bookmark, loginInfo);
		}
	}
	
	
	@Override
	public void onLoginFailed(int errorCode) {
		if(loginCallback != null){
			loginCallback.onLoginFail(errorCode);
			loginCallback = null;
		}
		
	}
	
	@Override
	public void onLogoutSuccess(BookmarkData bookmark) {
		String userid = bookmark.getAddress();
		if(connectDeviceMap.containsKey(userid)){
			connectDeviceMap.remove(userid);
			saveconnectDeviceMapToDB();
		}
	}
	
	@Override
	public void onLogoutFailed(int errorCode) {
		
	}
	
	@Override
	public void onGetCameraInfo(BookmarkData bookmark, String camInfo) {
		if(loginCallback != null){
			loginCallback.onGetCameraInfo(camInfo);
			if(!getStreamInfo(bookmark)){
				onOperationFailed();
			}
		}
	}
	
	@Override
	public void onGetStreamInfo(String streamInfo) {
		if(loginCallback != null){
			loginCallback.onGetStreamInfo(streamInfo);
			loginCallback = null;
		}
	}
	
	@Override
	public void onGetAccountAuthorityInfo(BookmarkData bookmark,String response) {
		if(loginCallback != null){
			loginCallback.onGetAccountAuthorityInfo(response,bookmark);
			
		}
	}
	
	@Override
	public void onCmdSuccess(int cmd, String response) {
		switch(cmd){
		case 5: // get playback time
			pbCmdCallback.onCmdSuccess(IPBCmdCallback.GET_PB_TIME, response);
			break;
			
		case 6: // register playback authority
			if(onGetPBAuthority(response)){
				pbCmdCallback.onCmdSuccess(IPBCmdCallback.REG_AUTH, curPlaybackSiteAuthKey);
			}else{
				pbCmdCallback.onCmdFail(IPBCmdCallback.REG_AUTH);
			}
			break;
			
		case 7: // unregister playback authority
			pbCmdCallback.onCmdSuccess(IPBCmdCallback.UNREG_AUTH, curPlaybackSiteAuthKey);
			break;
			
		case 8: // start playback
			pbCmdCallback.onCmdSuccess(IPBCmdCallback.START_PB, response);
			break;
			
		case 10: // get event list
			pbCmdCallback.onCmdSuccess(IPBCmdCallback.GET_EVENT_LIST, response);
			break;
		}
	}
	
	@Override
	public void onCmdFailed(int cmd, int errorCode) {
		switch(cmd){
		case 5: // get playback time
			pbCmdCallback.onCmdFail(IPBCmdCallback.GET_PB_TIME);
			break;
			
		case 10: // get event list
			pbCmdCallback.onCmdFail(IPBCmdCallback.GET_EVENT_LIST);
			break;
		}
	}
	
	@Override
	public void onGetCookieStore(CookieStore cookieStore) {
		GlobalSetting.getInstance().setCookieStore(0, cookieStore);
	}
	
	@Override
	public void onOperationFailed() {
		if(loginCallback != null){
			loginCallback.onCmdFail();
			loginCallback = null;
		}
	}
	
	@Override
	public void onOperationFailed(int errorCode) {
		if(loginCallback != null){
			loginCallback.onCmdFail(errorCode);
			loginCallback = null;
		}		
	}
	
	/**
	 * Receives the steps of one login flow in order: login result, camera info, then stream info,
	 * with onCmdFail ending it early.
	 */
	public interface IDeviceLoginCallback{
		void onLoginSuccess(BookmarkData bookmark, DynaLoginInfo loginInfo);
		void onLoginFail(int errorCode);
		void onGetCameraInfo(String camInfo);
		void onGetStreamInfo(String streamInfo);
		void onGetAccountAuthorityInfo(String response,BookmarkData inbookmark);
		void onLoginAccountSuccess(BookmarkData bookmark, DynaLoginInfo loginInfo);
		void onLoginAccountFailed(BookmarkData bookmark, DynaLoginInfo loginInfo);
		void onCmdFail();
		void onCmdFail(int errorCode);
	}
	
	/**
	 * These codes are this interface's own numbering and differ from the command numbers
	 * onCmdSuccess receives; for example command 8 arrives as START_PB = 5.
	 */
	public interface IPBCmdCallback{
		public static final int GET_PB_TIME = 1;
		public static final int GET_EVENT_LIST = 2;
		public static final int REG_AUTH = 3;
		public static final int UNREG_AUTH = 4;
		public static final int START_PB = 5;
		
		void onCmdSuccess(int cmd, String result);
		void onCmdFail(int cmd);
	}
	
	/**
	 * Login record stored in connectDeviceMap and serialized with Gson into preferences; isVMS
	 * chooses between the VMS and standard HTTP requests.
	 */
	private class DeviceInfo{
		BookmarkData data;
		int channelCnt;
		boolean isVMS = false;
	}
}
