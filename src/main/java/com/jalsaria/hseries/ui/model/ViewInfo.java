package com.jalsaria.hseries.ui.model;

/**
 * What one live view shows: bookmark id, channel, stream type (0 main, else sub), channel name
 * and the RTSP host and port. Kept with Gson in preferences.
 */
public class ViewInfo {
	/**
	 * Gson uses the field names as JSON keys, so renaming a field leaves values already saved
	 * under the old name unread.
	 */
	public long id;
	public int ch;
	public int type;
	public String name;
	public String RealIP;
	public int rtspPort;

	public ViewInfo(long id, int ch, int type, String name, String RealIP, int rtspPort) {
		this.id = id;
		this.ch = ch;
		this.type = type;
		this.name = name;
		this.RealIP = RealIP;
		this.rtspPort = rtspPort;
	}
}
