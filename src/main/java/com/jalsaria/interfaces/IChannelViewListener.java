package com.jalsaria.interfaces;

import android.graphics.Bitmap;

/**
 * Told once when a channel view gets its first frame.
 */
public interface IChannelViewListener {
	/**
	 * Only the first frame of the view is passed here, not later ones.
	 */
	void onGetFirstImage(int ch, Bitmap bmp);
}
