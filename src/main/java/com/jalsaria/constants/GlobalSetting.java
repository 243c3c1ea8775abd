/*
 * Process-wide, lazily created holder for the application object and up to four cookie stores
 * indexed 0 to 3. The cookie array is created on the first set, so any read before that returns
 * null.
 */
package com.jalsaria.constants;

import org.apache.http.client.CookieStore;

public class GlobalSetting {
	private static GlobalSetting	instance 	= null;
	private	MyApp					setting 	= null;
	private CookieStore[]			cookies		= null;
	
	
	private GlobalSetting() {
		
	}
	
	public static GlobalSetting getInstance() {
		if (instance == null) {
			instance = new GlobalSetting();
		}
		return instance;
	}
	
	public void setAppSetting(MyApp ms) {
		setting = ms;
	}
	
	public MyApp getAppSetting() {
		return setting;
	}
	
	public void setCookieStore(int i, CookieStore cs) {
		if (cookies == null) cookies = new CookieStore[4];
		cookies[i] = cs;
	}
	
	public CookieStore getCookieStore(int i) {
		if (cookies == null) return null; 
		else return cookies[i];
	}


}
