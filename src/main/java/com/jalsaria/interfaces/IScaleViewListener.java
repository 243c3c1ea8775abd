package com.jalsaria.interfaces;

/**
 * Told when a pinch or pan on a channel view starts and ends.
 */
public interface IScaleViewListener {
	/**
	 * Neither call says which view or what scale; listeners must track that themselves.
	 */
	void onScaleStart();

	void onScaleEnd();
}
