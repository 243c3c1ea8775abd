package com.jalsaria.interfaces;

import android.view.View;

/**
 * Actions of the event list panel.
 */
public interface IListViewOperationCallback {
	/**
	 * itemView is the tapped row and index is its position.
	 */
	void onListItemClick(View itemView, int index);

	void onPreButtonClick(View itemView);

	void onNextButtonClick(View itemView);
}
