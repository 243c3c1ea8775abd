package com.jalsaria.interfaces;

/**
 * Told when a wheel stops scrolling: its current item and the key given to setScrollCallback.
 */
public interface IWheelViewCallback {
	/**
	 * WheelView sends this only after a drag moved it at least one row.
	 */
	void onScrollFinish(int currentItem, int callbackKey);
}
