/*
 * Sends debug and error text to the Android log through one lazily created shared instance. debug
 * and error map the mode to a tag with decideTagLevel, which leaves the index in the tagLevel
 * field for them to read. They then log only if the current mode mask allows that mode; the static
 * helpers all go through getInstance.
 */
package com.jalsaria.system;

import android.util.Log;

public final class DebugMessage
{

	/**
	 * Every bit is set, so the mask test in debug and error would pass any mode; they check for it
	 * explicitly.
	 */
	public final static int DEBUG_NONE = -1;
	public final static int DEBUG_ALL = 0;
	public final static int DEBUG_HTTP_CMD = 2;
	public final static int DEBUG_IO = 4;
	public final static int DEBUG_ACTIVITY = 8;
	public final static int DEBUG_EXCEPTION = 16;
	public final static int DEBUG_VIEW_RECT = 32;
	public final static int DEBUG_STREMER = 64;
	public final static int DEBUG_PAGER = 128;
	public final static int DEBUG_NOTIFICATION = 256;
	public final static int DEBUG_ONVIF = 1024;
	public final static int DEBUG_NORMAL = 1;
	
	private static DebugMessage instance = null;

	private final String[] tags = {
		"DroidGuard",  //normal
		"DG_NORMAL",   // dg normal
		"DG_HTTP",     // http
		"DG_IO",       // IO
		"DG_ACTIVITY", //activity
		"DG_EXCEPTION",// exception
		"DG_VIEW_RECT", //view rect
		"DG_STREAM",	//video stream
		"DG_PAGER",		//page 
		"DG_NOTIFICATION",
		"DG_ONVIF",
		"RTSP"
	};
	private int currentDebugMode = DEBUG_ALL; 
	private int tagLevel = 0;

	public static DebugMessage getInstance() {
		if (instance == null){
			instance = new DebugMessage();			
		}
		return instance;
	}
	
	private DebugMessage(){
	}
	
	public void debug(String msg, int mode) {
		decideTagLevel(mode);
		if (tagLevel == -1){
			return;
		}
		// A mode passes when all its bits are in the mask or the mask is DEBUG_ALL: with mask 6,
		// mode 2 passes (6 & 2 == 2) and mode 8 does not (6 & 8 == 0).
		if(currentDebugMode != DEBUG_NONE && ((currentDebugMode & mode)==mode || currentDebugMode == DEBUG_ALL))
		{
			Log.d(tags[tagLevel], msg);		
		}
	}
	
	public static void d(String msg){
		DebugMessage.d(msg, DEBUG_NORMAL);
	}
	
	public static void d(String msg,int mode){
		DebugMessage.getInstance().debug(msg,mode);
	}
	public static void rtsp(String msg){
		DebugMessage.getInstance().debug_STREMER(msg);
	}
	public static void http(String msg){
		DebugMessage.getInstance().debug_HTTP(msg);
	}
	public void debug(String msg) {
		debug(msg, DEBUG_NORMAL);
	}
	
	public void debug_HTTP(String msg) {
		debug(msg, DEBUG_HTTP_CMD);	
	}
	
	public void debug_IO(String msg) {
		debug(msg, DEBUG_IO);
	}
	
	public void debug_ACTIVITY(String msg) {
		debug(msg, DEBUG_ACTIVITY);
	}
	
	public void debug_EXCEPTION(String msg) {
		debug(msg, DEBUG_EXCEPTION);
	}
	
	public void debug_VIEW_RECT(String msg) {
		debug(msg, DEBUG_VIEW_RECT);
	}
	
	public void debug_STREMER(String msg) {
		debug(msg, DEBUG_STREMER);
	}
	
	public void debug_PAGER(String msg) {
		debug(msg, DEBUG_PAGER);
	}
	
	public void debug_NOTIFICATION(String msg) {
		debug(msg, DEBUG_NOTIFICATION);
	}
	
	public void debug_ONVIF(String msg) {
		debug(msg, DEBUG_ONVIF);
	}
	
	public void error(String msg, int mode, Throwable throwable) {
		decideTagLevel(mode);
		if (tagLevel == -1){
			return;
		}
		if(currentDebugMode != DEBUG_NONE && ((currentDebugMode & mode)==mode || currentDebugMode == DEBUG_ALL))
		{
			Log.e(tags[tagLevel], msg, throwable);		
		}
	}
	
	/**
	 * Decide which tag to use, -1 if debug mode not found
	 */
	private void decideTagLevel(int mode) {
		// The index is the mode's bit length: mode 128 shifts eight times to tag 8. Zero or
		// negative modes give 0; modes of 2048 and up reach 12, past the last tag, and become -1
		// so nothing is logged.
		int l = mode;
		tagLevel = 0;
		while ((l > 0)){
			l >>= 1;
			tagLevel++;
		}
		if (tagLevel >= tags.length) {
			System.out.println("tag level is " + tagLevel);
			tagLevel = -1;
		}
	}
	
	public void setCurrentDebugMode(int mode){
		
		this.currentDebugMode = mode;
	}
}
