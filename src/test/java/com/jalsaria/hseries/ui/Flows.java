package com.jalsaria.hseries.ui;

import static com.jalsaria.hseries.ui.AppHost.click;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;

import com.jalsaria.hseries.ui.controller.ViewPagerController;
import com.jalsaria.hseries.ui.fragment.Tab_LiveFragment;
import com.jalsaria.standin.RecorderStandIn;
import com.jalsaria.view.ChannelViewWithTitle;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

/** The steps a user takes on the way to a job, shared by the job tests. */
public class Flows {
	/** Starts the app with no bookmark, adds one for the recorder and comes back to the Live tab. */
	public static MainTabActivity startWithBookmark(AppHost host, RecorderStandIn recorder, String user, String password) {
		// The loopback address is the one LiveSession.describe expects in stream requests.
		return startWithBookmark(host, recorder, user, password, "Recorder", "127.0.0.1");
	}

	public static MainTabActivity startWithBookmark(AppHost host, RecorderStandIn recorder, String user, String password, String name,
			String address) {
		// Clears the saved state left by earlier tests, so the app starts with no bookmark.
		AppHost.restartProcess();
		host.launch();
		AppHost.idleFor(2000);
		// The launch opens two activities in turn before the bookmark can be added.
		host.follow();
		host.follow();
		BookmarkJobTest.addBookmark(host, name, address, String.valueOf(recorder.httpPort()), user, password,
				String.valueOf(recorder.rtspPort()));
		// Cancel closes the screen left on top after the bookmark is added, leading back to the
		// main tab.
		click(host.top(), "Cancel");
		return (MainTabActivity) host.settle();
	}

	public static ListView layout(ListView list) {
		// getChildAt only sees rows that are laid out. A 1080 x 4000 list is tall enough for every
		// row these tests read.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		return list;
	}

	public static Tab_LiveFragment live(MainTabActivity main) {
		return (Tab_LiveFragment) main.getSupportFragmentManager().findFragmentByTag(MainTabActivity.TAB_LIVE);
	}

	public static List<ChannelViewWithTitle> views(MainTabActivity main) {
		return views(live(main).getPageController());
	}

	/** The channel views of a live or playback page controller, in page order. */
	@SuppressWarnings("unchecked")
	public static List<ChannelViewWithTitle> views(ViewPagerController controller) {
		try {
			// The field is read by name. If viewList is renamed, this fails only at run time.
			Field f = ViewPagerController.class.getDeclaredField("viewList");
			f.setAccessible(true);
			return (List<ChannelViewWithTitle>) f.get(controller);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Taps live view index (an empty one), picks the first bookmark and waits for the channel list. */
	public static ChannelListActivity openChannelList(AppHost host, MainTabActivity main, int index) {
		// The live views are created asynchronously after start.
		AppHost.waitFor(() -> views(main).size() > index);
		views(main).get(index).performClick();
		AppHost.idle();
		Activity bookmarks = host.follow();
		assertEquals(BookmarkListActivity.class, bookmarks.getClass());
		ListView list = layout((ListView) bookmarks.findViewById(R.id.bookmark_list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		ChannelListActivity channels = (ChannelListActivity) host.follow();
		// Ends once the adapter is set, or once the latest dialog is no longer the progress
		// dialog, such as the alert after a failed login.
		AppHost.waitFor(() -> ((ListView) channels.findViewById(R.id.channel_list)).getAdapter() != null
				|| !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return channels;
	}
}
