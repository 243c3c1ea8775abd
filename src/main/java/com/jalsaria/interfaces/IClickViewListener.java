package com.jalsaria.interfaces;

import android.view.View;

/**
 * Click and long click on a channel view, as recognised by its touch listener.
 */
public interface IClickViewListener {
	/**
	 * v is the channel view the gesture was recognised on.
	 */
	void onClick(View v);

	void onLongClick(View v);
}
