/*
 * Gives the wheel one row for each array element, so the item count is the array length.
 */
package com.jalsaria.utils.wheel;

import android.content.Context;

/**
 * Rows for the items of an array, shown with toString.
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	protected CharSequence getItemText(int index) {
		if (index < 0 || index >= items.length)
			return null;
		T item = items[index];
		// An element that is already a CharSequence keeps its styling. Any other element shows its
		// toString.
		return item instanceof CharSequence ? (CharSequence) item : item.toString();
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
}
