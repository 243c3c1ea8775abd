package com.jalsaria.model;

import com.jalsaria.constants.ErrorDefine.ErrorEnum;
import com.jalsaria.utils.StringParser;

/**
 * The recorder's login page: Key=[value] fields Result, Model and ChannelNum.
 */
public class DynaLoginInfo {
	private String model = "";
	private int channelNum = 0;

	/**
	 * Returns ERROR_NONE when the recorder let the user in, the refusal it reports otherwise, and
	 * ERROR_PARSING_LOGIN when the page cannot be read.
	 */
	public int parsingLoginHTML(String page) {
		// The refusal values are tested before Success. Any other Result, including one that is
		// missing from the page, is a parsing error.
		String result = StringParser.ParseString(page, "Result");
		if (result.equals("ConnectionFull"))
			return ErrorEnum.ERROR_CONNECTION_FULL.ordinal();
		if (result.equals("AdminOnline"))
			return ErrorEnum.ERROR_ADMIN_ONLINE.ordinal();
		if (result.equals("BrandID"))
			return ErrorEnum.ERROR_BRAND_ID.ordinal();
		if (result.equals("Fail"))
			return ErrorEnum.ERROR_LOGIN.ordinal();
		if (!result.equals("Success"))
			return ErrorEnum.ERROR_PARSING_LOGIN.ordinal();
		try {
			// model and channelNum change only on Success. A ChannelNum that is not a number still
			// leaves model already set.
			model = StringParser.ParseString(page, "Model", true);
			channelNum = Integer.parseInt(StringParser.ParseString(page, "ChannelNum", true));
		} catch (Exception e) {
			return ErrorEnum.ERROR_PARSING_LOGIN.ordinal();
		}
		return ErrorEnum.ERROR_NONE.ordinal();
	}

	public int getChannelNum() { return channelNum; }

	public String getModel() { return model; }
}
