package com.jalsaria.interfaces;

/**
 * Result of the device lookup: the host and port that answered, or an ErrorDefine ordinal.
 */
public interface IDDNSLookupCallback {
	void onSuccessFindIP(String ipAddr, int port);

	/**
	 * errorCode is compared by ordinal, so reordering ErrorEnum changes its meaning.
	 */
	void onFailedFindIP(int errorCode);
}
