package com.jalsaria.utils;

import android.view.MotionEvent;

public class MathUtils {
	/**
	 * Distance between the first two pointers of the event.
	 */
	public static float distance(MotionEvent event) {
		// The event must hold at least two pointers; index 1 does not exist otherwise.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
