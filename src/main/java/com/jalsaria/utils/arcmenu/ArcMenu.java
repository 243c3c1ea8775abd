/*
 * Builds a horizontal bar holding a control button followed by a hidden row of item views. The
 * expanded flag and the row's visibility change together, and only through setExpanded. Tapping
 * the control toggles the row. Tapping an item first collapses the row, then runs that item's
 * listener.
 */
package com.jalsaria.utils.arcmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A control button that shows and hides a row of item views. Tapping an item runs its listener
 * and collapses the menu.
 */
public class ArcMenu extends LinearLayout {
	private final LinearLayout itemLayout;
	private final Button controlButton;
	/**
	 * Starts false to match the row, which is built GONE.
	 */
	private boolean expanded = false;

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		controlButton = new Button(context);
		controlButton.setText("Menu");
		controlButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setExpanded(!expanded);
			}
		});
		addView(controlButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		itemLayout = new LinearLayout(context);
		itemLayout.setOrientation(HORIZONTAL);
		itemLayout.setVisibility(GONE);
		addView(itemLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void addItem(View item, final OnClickListener listener) {
		item.setClickable(true);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is collapsed before the listener runs, so it is already hidden when the
				// listener starts. A null listener only collapses the row.
				CollapseAllItem();
				if (listener != null)
					listener.onClick(v);
			}
		});
		itemLayout.addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Only the items go. The control button and the expanded state stay as they are.
	 */
	public void removeAllItem() {
		itemLayout.removeAllViews();
	}

	public void CollapseAllItem() {
		setExpanded(false);
	}

	private void setExpanded(boolean expand) {
		expanded = expand;
		itemLayout.setVisibility(expand ? VISIBLE : GONE);
	}
}
