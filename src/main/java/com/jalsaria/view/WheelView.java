/*
 * Draws a vertical wheel by throwing away and rebuilding all row views whenever the current item,
 * adapter, row count or cyclic mode changes. Row r shows item currentItem - visibleItems/2 + r, so
 * the current item always lands in the middle row. That middle row is also where dispatchDraw
 * paints the foreground drawable. Touches never reach the rows: onTouchEvent turns each whole row
 * height of vertical drag into a one-step setCurrentItem, which notifies the changing listeners.
 * On release it reports to the scroll callback if any step happened.
 */
package com.jalsaria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.jalsaria.interfaces.IWheelViewCallback;
import com.jalsaria.utils.wheel.OnWheelChangedListener;
import com.jalsaria.utils.wheel.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel: shows setVisibleItems rows from the adapter around the current item, which
 * sits in the middle row under the foreground drawable. A vertical drag moves the current item
 * one row for each row height dragged; when the drag ends the scroll callback gets the current
 * item and its key.
 */
public class WheelView extends LinearLayout {
	private static final int DEF_VISIBLE_ITEMS = 5;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private int visibleItems = DEF_VISIBLE_ITEMS;
	private boolean isCyclic = false;
	private Drawable centerDrawable;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private IWheelViewCallback scrollCallback;
	/**
	 * Passed back unchanged in onScrollFinish, so one callback can tell several wheels apart.
	 */
	private int scrollCallbackKey;

	private float lastTouchY;
	/**
	 * Holds only the part of the drag shorter than one row, once whole rows have been applied.
	 */
	private float dragDistance;
	private boolean scrolled;

	public WheelView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setVisibleItems(int count) {
		// Clamped so the wheel always has at least one row; 0 or a negative count gives 1.
		visibleItems = Math.max(1, count);
		rebuildItems();
	}

	public void setWheelBackground(int resource) {
		setBackgroundResource(resource);
	}

	public void setWheelForeground(int resource) {
		centerDrawable = getContext().getResources().getDrawable(resource);
		invalidate();
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		viewAdapter = adapter;
		// currentItem is kept as it is. Rows whose index falls outside the new adapter get empty
		// items.
		rebuildItems();
	}

	public void setCyclic(boolean cyclic) {
		isCyclic = cyclic;
		rebuildItems();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void setScrollCallback(IWheelViewCallback callback, int key) {
		scrollCallback = callback;
		scrollCallbackKey = key;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * An index outside the items wraps on a cyclic wheel and is ignored otherwise. The change is
	 * shown at once; animated only keeps the callers' form.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = itemsCount();
		if (count == 0)
			return;
		if (index < 0 || index >= count) {
			if (!isCyclic)
				return;
			// Wraps into range on a cyclic wheel: with 10 items, -1 gives ((-1 % 10) + 10) % 10 =
			// 9, and 12 gives 2.
			index = ((index % count) + count) % count;
		}
		// An unchanged index neither rebuilds the rows nor calls the listeners.
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		// Rows are rebuilt before the listeners run, so the listeners already see the new rows.
		rebuildItems();
		for (OnWheelChangedListener listener : changingListeners)
			listener.onChanged(this, old, currentItem);
	}

	private int itemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private void rebuildItems() {
		removeAllViews();
		int count = itemsCount();
		if (count == 0)
			return;
		for (int row = 0; row < visibleItems; row++) {
			// With 5 rows and current item 0, the indices are -2 to 2. On a plain wheel rows 0 and
			// 1 become empty items. On a cyclic wheel of 10 items they show items 8 and 9.
			int index = currentItem - visibleItems / 2 + row;
			View item = null;
			if (isCyclic)
				index = ((index % count) + count) % count;
			if (index >= 0 && index < count)
				item = viewAdapter.getItem(index, null, this);
			else
				item = viewAdapter.getEmptyItem(null, this);
			// The adapter may return null. A blank view still fills the row, which keeps the row
			// count equal to visibleItems and the current item in the middle.
			if (item == null)
				item = new View(getContext());
			// Height 0 with weight 1 makes all rows share the wheel's height equally.
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// When the parent does not fix the height, each row is measured unconstrained and the
		// tallest one sets the wheel height. For example, 40 px rows with 5 visible make the wheel
		// 200 px.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && getChildCount() > 0) {
			int rowHeight = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			}
			super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(rowHeight * visibleItems, MeasureSpec.EXACTLY));
		}
	}

	private int rowHeight() {
		// Returns 1 before layout, while the height is still 0, so the division in onTouchEvent
		// never divides by zero.
		int h = getHeight() / Math.max(1, visibleItems);
		return h > 0 ? h : 1;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (centerDrawable != null && visibleItems > 0) {
			int row = rowHeight();
			// The middle row is row visibleItems/2; with 5 rows that is row 2, whose top edge is 2
			// * rowHeight.
			int top = (visibleItems / 2) * row;
			centerDrawable.setBounds(0, top, getWidth(), top + row);
			centerDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Every touch is taken from the child rows, so all gestures reach onTouchEvent.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events are still consumed, so nothing under a disabled or empty wheel reacts to them.
		if (!isEnabled() || itemsCount() == 0)
			return true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops a scrolling parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			lastTouchY = event.getY();
			dragDistance = 0;
			scrolled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			dragDistance += event.getY() - lastTouchY;
			lastTouchY = event.getY();
			// The cast truncates toward zero. With 40 px rows, a 95 px drag gives 2 rows and keeps
			// 15 px. A -95 px drag gives -2 rows and keeps -15 px.
			int rows = (int) (dragDistance / rowHeight());
			if (rows != 0) {
				// Dragging down brings the earlier items into the middle row.
				dragDistance -= rows * rowHeight();
				// On a plain wheel, a step past either end is ignored by setCurrentItem, but
				// scrolled still becomes true.
				setCurrentItem(currentItem - rows);
				scrolled = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The callback runs only if at least one whole-row step happened since the touch went
			// down.
			if (scrolled && scrollCallback != null)
				scrollCallback.onScrollFinish(currentItem, scrollCallbackKey);
			scrolled = false;
			break;
		}
		return true;
	}
}
