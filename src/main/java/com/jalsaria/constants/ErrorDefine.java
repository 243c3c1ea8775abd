/*
 * Lazily created singleton that caches one localized error message for each ErrorEnum constant,
 * indexed by the constant's ordinal. initMsgs must run with an Activity before getErrorMsg can
 * return anything but an empty string.
 */
package com.jalsaria.constants;

import android.app.Activity;

import com.jalsaria.hseries.ui.R;
import com.jalsaria.system.DebugMessage;

public class ErrorDefine {
	private static ErrorDefine instance = null;
	private String [] errMsgs = null;
	public static ErrorDefine getInstance() {
		if (instance == null) {
			instance = new ErrorDefine();
		}
		return instance;
	}
	
	/**
	 * Fills each ErrorEnum's slot from its string resource; a lookup that throws is logged and
	 * stores an empty string. Calling again reuses the same array.
	 */
	public void initMsgs(Activity act) {
		if (errMsgs == null) 
			errMsgs = new String [ErrorEnum.values().length+1];
			
		for (ErrorEnum e : ErrorEnum.values()) {
			try {
				errMsgs[e.ordinal()] = act.getResources().getString(e.getResourceID());
			}
			catch (Exception ex) {
				DebugMessage.getInstance().debug("cannot get resource string for " + e.toString(), DebugMessage.DEBUG_EXCEPTION);
				errMsgs[e.ordinal()] = "";
			}
		}
	}
	
	/**
	 * idx is an ErrorEnum ordinal, so ERROR_AUTH.ordinal() gives 2 and returns the text of
	 * Text_err_msg_2. Before initMsgs this returns an empty string.
	 */
	public String getErrorMsg(int idx) {
		if (errMsgs == null) {
			DebugMessage.getInstance().debug("No initMsgs!!");
			return "";
		}
		else {
			return errMsgs[idx];
		}
	}
	
	public enum  ErrorEnum{
		ERROR_NONE(0),
		ERROR_LOGIN(R.string.Text_err_msg_1),
		ERROR_AUTH(R.string.Text_err_msg_2),
		ERROR_WRONG_DEVICE(R.string.Text_err_msg_3),
		ERROR_PARSING_LOGIN(R.string.Text_err_msg_4),
		ERROR_CONNECTION_FULL(R.string.Text_err_msg_5),
		ERROR_ADMIN_ONLINE(R.string.Text_err_msg_6),
		ERROR_BRAND_ID(R.string.Text_err_msg_7),
		ERROR_HTTP_EXCEPTION(R.string.Text_err_msg_8),
		ERROR_HTTP_IO_EXCEPTION(R.string.Text_err_msg_9),
		ERROR_UNSUPPORTED(R.string.Text_err_msg_10),
		ERROR_NON_SUCCESS(R.string.Text_err_msg_11),
		ERROR_NO_PB_DATA(R.string.Text_err_msg_12),
		ERROR_UNKNOWN(R.string.Text_err_msg_13),
		ERROR_DISCONNECTED(R.string.Text_err_msg_14),
		ERROR_NO_SUCH_AUTHORITY(R.string.Text_err_msg_15),
		ERROR_TIMEOUT(R.string.Texr_err_msg_16),
		ERROR_UNKNOWN_HOST(R.string.Texr_err_msg_17)
		
		;
		
		/**
		 * Android string resource ID that initMsgs loads for this constant.
		 */
		int ID;

		ErrorEnum(int resID) {
			ID = resID;
		}
		
		int getResourceID() {
			return ID;
		}
	}
	
}
