/*
 * Gives the wheel one row for each whole number from minValue to maxValue, mapping row index to
 * minValue + index.
 */
package com.jalsaria.utils.wheel;

import android.content.Context;

/**
 * Rows for the whole numbers from minValue to maxValue, formatted with the format string.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	protected CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount())
			return null;
		// With min 1, max 12 and format "%02d", index 0 gives "01" and index 11 gives "12".
		// Without a format, index 0 gives "1".
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	@Override
	public int getItemsCount() {
		// Both ends count, so 1 to 12 gives 12 rows.
		return maxValue - minValue + 1;
	}
}
