/*
 * A ViewPager whose paging can be switched off, and which stops intercepting touches from its
 * pages while scaling so the child view gets the whole gesture. It reports size changes to one
 * registered listener.
 */
package com.jalsaria.hseries.ui.UIComponents;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

	private boolean bAllowPaging = true;
	private boolean bScaling = false;
	private OnSizeChangedListener listener = null;

	public static interface OnSizeChangedListener {
		public void onPagerSizeChanged(int w, int h);
	}

	public void setListener(OnSizeChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) {
			// Reports only when width and height both changed; a change in one dimension alone is
			// not passed on.
			if (w != oldw && h != oldh) {
				listener.onPagerSizeChanged(w, h);
			}
		}
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return bAllowPaging && !bScaling ? super.onInterceptTouchEvent(ev)
				: false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Unlike interception, scaling does not block the pager's own touch handling; only
		// setAllowPaging(false) does.
		return bAllowPaging ? super.onTouchEvent(ev) : false;
	}

	public void setAllowPaging(boolean allow) {
		this.bAllowPaging = allow;
	}

	public void setScaling(boolean flag) {
		this.bScaling = flag;
	}
}
