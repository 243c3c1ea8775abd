package com.jalsaria.model;

import java.io.Serializable;

/**
 * One saved recorder: the row of the bookmark table in HSeries.db, passed between screens in
 * Intents.
 */
public class BookmarkData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Names for the device type spinner, indexed by device type.
	 */
	public static final String[] DeviceTypeNames = { "DVR/NVR", "IP Camera" };

	private long RID;
	private String name;
	private int deviceType;
	private String address;
	/**
	 * Without a stored value the HTTP port is 80 and the RTSP port 554.
	 */
	private int port = 80;
	private String username;
	private String password;
	private int rtsp_port = 554;
	/**
	 * Must stay Serializable, since the bookmark travels in Intents with it. It stays null until
	 * CreateAccountInfo is called.
	 */
	private AccountInfo accountInfo;

	public BookmarkData(long rid) {
		RID = rid;
	}

	public long getRID() { return RID; }
	public void setRID(long rid) { RID = rid; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getDeviceType() { return deviceType; }
	public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public int getRtsp_port() { return rtsp_port; }
	public void setRtsp_port(int rtsp_port) { this.rtsp_port = rtsp_port; }

	/**
	 * The HTTP authority of the recorder, address:port, as the command URLs use it.
	 */
	public String getURI() {
		// The port is always appended, even 80. For example, "recorder" and 8080 give
		// "recorder:8080".
		return address + ":" + port;
	}

	/**
	 * The host that RTSP URLs are built on.
	 */
	public String getStreamURI() {
		// No port here; RTSP URLs take rtsp_port separately.
		return address;
	}

	public AccountInfo GetAccountInfo() {
		return accountInfo;
	}

	public void CreateAccountInfo() {
		// Replaces any earlier AccountInfo with an empty one.
		accountInfo = new AccountInfo();
	}
}
