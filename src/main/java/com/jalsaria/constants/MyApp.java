/*
 * Abstract Application base that holds a registration ID set at runtime. It also declares an inner
 * record of notification address, channel, time and message strings, each read through getters.
 */
package com.jalsaria.constants;

import android.app.Application;

public abstract class MyApp extends Application {
	public static final String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
	protected NotificationInfo notificationInfo;
	protected String regId = null;
	
	public void setRegId(String s) {
		regId = s;
	}
	
	public String getRegId() {
		return regId;
	}
	
	/**
	 * Non-static inner class, so creating one needs a MyApp instance; its fields are set only by
	 * the constructor.
	 */
	public class NotificationInfo {
		String address;
		String ch;
		String time;
		String msg;
		public NotificationInfo(String _addr, String _ch,
								String _time, String _msg) {
			address = _addr;
			ch = _ch;
			time = _time;
			msg = _msg;
		}
		
		public String getAddress() {return address;}
		public String getCh() {return ch;}
		public String getTime() {return time;}
		public String getMsg() {return msg;}
		
	}
}
