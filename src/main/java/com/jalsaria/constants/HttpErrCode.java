/*
 * Groups plain int error codes: -1 for unknown, 0 for none, 1 to 5 for connection and network
 * failures, 12 and 21 to 28 for device and login problems, and 31 to 63 for failures of single
 * operations.
 */
package com.jalsaria.constants;

public class HttpErrCode {
	public static final int ERROR_UNKNOW = -1;  //unknow error
	public static final int ERROR_NONE = 0;
	public static final int ERROR_CLOSE = 1; //socket close
	public static final int ERROR_CONNNOTFOUND = 2; //host not found
	public static final int ERROR_PORTDEFIED = 3; //ip or port defined
	public static final int ERROR_AUTHSECUIRTY = 4;
	public static final int ERROR_NETWORK = 5;
	/**
	 * Values 6 to 11, 13 to 20 and 29 to 30 are not assigned.
	 */
	public static final int ERROR_WRONGDEVICE = 12;
	public static final int ERROR_AUTHCHG = 21;
	public static final int ERROR_AUTH = 22; //Auth failed
	public static final int ERROR_LOGIN = 23; //Login failed
	public static final int ERROR_PARSINGLOGIN = 24;
	public static final int ERROR_CONNFULL = 25; //Over Connect
	public static final int ERROR_LOGINPAGE = 26;
	public static final int ERROR_ADMINONLINE = 27;//Need get admin status
	public static final int ERROR_BRANDID = 28;

	/**
	 * From here on, each code names one failed get or set request, or a missing permission, for a
	 * single feature such as playback, dome control or menu configuration.
	 */
	public static final int ERROR_GETPBTIME = 31;
	public static final int ERROR_FORCEKICK = 32;
	public static final int ERROR_SETBANDWIDTH = 33;
	public static final int ERROR_DOMECONTROL = 34;
	public static final int ERROR_SETPBCHAN = 35;
	public static final int ERROR_SETPBSTART = 36;
	public static final int ERROR_GETEVENTPB = 37;
	public static final int ERROR_SETEVENTPB = 38;
	public static final int ERROR_SETPCLANGUAGE = 39;
	public static final int ERROR_GETMENUCONFIG = 40;
	public static final int ERROR_SETMENUCONFIG = 41;
	public static final int ERROR_SETMENUCONFIGFAILED = 42;
	public static final int ERROR_NOPERMISSIONFORPTZ = 43;
	public static final int ERROR_PARSINGCONFIG = 44;
	public static final int ERROR_NOEVENTPB = 45;
	public static final int ERROR_SETCHANNEL = 46;
	public static final int ERROR_NOPERMISSION = 47;
	public static final int ERROR_GETCAMERATITLE = 48;
	public static final int ERROR_SETPBSTOP = 49;
	public static final int ERROR_SETPBPAUSE = 50;
	public static final int ERROR_SETPBRESUME = 51;
	public static final int ERROR_SETPBFASTFORWARD = 52;
	public static final int ERROR_SETPBFASTBACKWARD = 53;
	public static final int ERROR_SETMADSEND = 54;
	public static final int ERROR_SETAUDIO = 55;
	public static final int ERROR_SETPBSTEPFORWARD = 56;
	public static final int ERROR_SETPBSTEPBACKWARD = 57;
	public static final int ERROR_SETVSTREAMFAIL = 58;
	public static final int ERROR_SETNSTREAMFAIL = 59;
	public static final int ERROR_GETRELAYOUTSTATUS = 60;

	/**
	 * The last three codes cover relay output and hardware and software version queries.
	 */
	public static final int ERROR_SETREALAYOUT = 61;
	public static final int ERROR_GETHWVER = 62;
	public static final int ERROR_GETSWVER = 63;
	
	
	
}
