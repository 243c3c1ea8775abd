package com.jalsaria.utils.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel adapter that builds each row from an item layout (or a plain TextView when none is set)
 * and puts getItemText into its text view.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	/**
	 * This is opaque, near-black ARGB.
	 */
	public static final int DEFAULT_TEXT_COLOR = 0xFF101010;
	/**
	 * setTextSize(float) reads this as sp, so it scales with the user's font setting.
	 */
	public static final int DEFAULT_TEXT_SIZE = 24;

	protected Context context;
	protected LayoutInflater inflater;
	/** Layout of a row; 0 makes a plain TextView. */
	protected int itemResourceId;
	/** Id of the text view in the row; 0 when the row itself is the TextView. */
	protected int itemTextResourceId;
	private int textSize = DEFAULT_TEXT_SIZE;
	/**
	 * Observers are only kept here; nothing in this class notifies them.
	 */
	private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	protected AbstractWheelTextAdapter(Context context) {
		this(context, 0, 0);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItemResource(int itemResourceId) {
		this.itemResourceId = itemResourceId;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/**
	 * The text of row index.
	 */
	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// A null return makes WheelView put a blank View in that row.
		if (index < 0 || index >= getItemsCount())
			return null;
		// A reused row keeps its old views. Only its text and text settings are replaced.
		if (convertView == null)
			convertView = getView(itemResourceId, parent);
		TextView textView = getTextView(convertView, itemTextResourceId);
		if (textView != null) {
			CharSequence text = getItemText(index);
			// A null text shows as an empty row rather than throwing.
			textView.setText(text == null ? "" : text);
			// Runs on every row, so a new setTextSize reaches rows built after the call.
			configureTextView(textView);
		}
		return convertView;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = getView(itemResourceId, parent);
		TextView textView = getTextView(convertView, itemTextResourceId);
		if (textView != null) {
			textView.setText("");
			configureTextView(textView);
		}
		return convertView;
	}

	/**
	 * Sets colour, size and alignment of a row's text.
	 */
	protected void configureTextView(TextView view) {
		view.setTextColor(DEFAULT_TEXT_COLOR);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(textSize);
		view.setLines(1);
	}

	private View getView(int resource, ViewGroup parent) {
		if (resource == 0)
			return new TextView(context);
		// Passing the parent gives correct layout params, and false leaves attaching to
		// WheelView's addView. Attaching here would add the row twice.
		return inflater.inflate(resource, parent, false);
	}

	private TextView getTextView(View view, int textResource) {
		if (textResource == 0)
			return view instanceof TextView ? (TextView) view : null;
		// The id must name a TextView, or the cast throws.
		return (TextView) view.findViewById(textResource);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}
}
