/*
 * Gives job tests a logged-in app: startAs starts a recorder, restarts the app and saves a
 * bookmark, filling the three protected fields that every helper reads. The helpers then act as a
 * user would, through the channel list, the arc menu, popups, dialogs and raw touch events. start
 * or startAs must run before any helper. stop tears down the process and the recorder after each
 * test.
 */
package com.jalsaria.hseries.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.jalsaria.standin.RecorderStandIn;
import com.jalsaria.view.ChannelViewWithTitle;

import org.junit.After;

/** A running app with a bookmark for the recorder stand-in, and the steps a user takes on the Live tab. */
public abstract class LiveSession {
	/**
	 * Set together by startAs. Tests may replace main after a process restart. stop calls
	 * recorder.stop without a null check, so it expects a recorder to exist.
	 */
	protected RecorderStandIn recorder;
	protected AppHost host;
	protected MainTabActivity main;

	/**
	 * overrides are handed to startRecorder as extra data entries, for example to make one request
	 * fail.
	 */
	protected void startAs(String dataFile, String user, String password, String... overrides) throws Exception {
		recorder = AppHost.startRecorder(dataFile, overrides);
		host = new AppHost();
		main = Flows.startWithBookmark(host, recorder, user, password);
	}

	/**
	 * The default data file and the admin login used by most tests.
	 */
	protected void start(String... overrides) throws Exception {
		startAs("recorder.properties", "admin", "admin123", overrides);
	}

	@After
	public void stop() {
		AppHost.restartProcess();
		recorder.stop();
	}

	protected String describe(int ch, String stream) {
		return String.format("DESCRIBE rtsp://127.0.0.1:%d/CH%02d%s", recorder.rtspPort(), ch, stream);
	}

	/** Picks a channel of the list for view index, on the main stream when main is true. */
	protected ChannelViewWithTitle watch(int index, int row, boolean main) {
		// this.main is needed because the boolean parameter main hides the field.
		ChannelListActivity channels = Flows.openChannelList(host, this.main, index);
		ListView list = Flows.layout((ListView) channels.findViewById(R.id.channel_list));
		View item = list.getChildAt(row);
		// button_left picks the main stream; without the click the row keeps whatever its selector
		// shows.
		if (main) ((RadioButton) item.findViewById(R.id.button_left)).performClick();
		item.performClick();
		host.settle();
		host.settle();
		ChannelViewWithTitle view = Flows.views(this.main).get(index);
		// Returns only after the view has decoded video, so callers can assert on playback at
		// once.
		AppHost.waitFor(() -> view.getChannelView().hasVideo());
		return view;
	}

	/** Opens the arc menu and taps its item at position. */
	protected void arc(int position) {
		android.view.ViewGroup arc = (android.view.ViewGroup) main.findViewById(R.id.arc_menu);
		// Child 0 opens the menu and child 1 holds the items; position counts within that group.
		arc.getChildAt(0).performClick();
		((android.view.ViewGroup) arc.getChildAt(1)).getChildAt(position).performClick();
		AppHost.idle();
	}

	protected static void okDialog() {
		// Presses the positive button of the latest alert, so it must follow directly the action
		// that raised the dialog.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	protected void popup(String item) {
		// Calls the popup's listener directly with the item whose title matches exactly, then
		// dismisses the popup. Throws if no title matches.
		android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < menu.getMenu().size(); i++)
			if (menu.getMenu().getItem(i).getTitle().toString().equals(item)) {
				org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
				menu.dismiss();
				AppHost.idle();
				return;
			}
		throw new AssertionError("no popup item " + item);
	}

	protected static android.view.MotionEvent touch(int action, float... xy) {
		// xy holds x,y pairs, one pointer per pair; an odd trailing value is dropped by the
		// integer division. For example, 100,100,200,100 gives two pointers with ids 0 and 1.
		int n = xy.length / 2;
		android.view.MotionEvent.PointerProperties[] props = new android.view.MotionEvent.PointerProperties[n];
		android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new android.view.MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new android.view.MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = android.os.SystemClock.uptimeMillis();
		// Down and event time are the same. Meta and button state are 0, x and y precision 1, and
		// device, edge flags, source and flags 0.
		return android.view.MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}


	/** A finger swipe across the view from right to left, as a user turns to the next page. */
	protected static void swipeLeft(View view) {
		// Moves from 90% to 10% of the width at mid-height in ten moves 20 ms apart, lifting at
		// 220 ms. On a 1000-pixel view that is 900 to 100 in 80-pixel steps.
		float y = view.getHeight() / 2f, from = view.getWidth() * 0.9f, to = view.getWidth() * 0.1f;
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE,
					from + (to - from) * i / 10, y, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, to, y, 0));
		AppHost.idleFor(1000);
	}
}
