package com.jalsaria.hseries.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalsaria.hseries.ui.controller.ViewPagerController;
import com.jalsaria.view.ChannelViewWithTitle;
import com.jalsaria.view.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** Pick a time on the Playback tab and play it back. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobTest extends LiveSession {
	static final long END = 1796927400L; // 2026-12-10 18:30:00 UTC, the end of the recorded span

	/** Opens the Playback tab and waits until it shows the span, a message, or gives up. */
	static void openPlaybackTab(MainTabActivity main) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainTabActivity.TAB_PLAYBACK);
		// Runs the work queued by the tab switch before polling, so the first check sees the new
		// tab.
		AppHost.idle();
		// Either outcome ends the wait, so the error tests can reuse this. The null check comes
		// first because the tab's views may not exist yet.
		AppHost.waitFor(() -> main.findViewById(R.id.PBTimeRangeStart) != null
				&& (main.findViewById(R.id.PBTimeRangeStart).getVisibility() == View.VISIBLE
				|| main.findViewById(R.id.alertMsg).getVisibility() == View.VISIBLE));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static WheelView wheel(Activity a, int id) {
		return (WheelView) a.findViewById(id);
	}

	/** A vertical drag on the wheel by rows (up brings later items into the middle). */
	static void turn(WheelView w, int rows) {
		// Treats the wheel as five rows tall. The max keeps a step of at least one pixel on a
		// wheel with no height yet. For example, a height of 250 gives 50 per row, so 3 rows drags
		// from y 1000 to y 850.
		int row = Math.max(1, w.getHeight() / 5);
		// Starting at y 1000 leaves room for both directions. A negative row count drags down and
		// brings earlier items into the middle.
		w.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 1000));
		w.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 1000 - rows * row));
		// Lifts at the last move point so the release adds no travel. The idle lets the wheel
		// settle and snap.
		w.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 1000 - rows * row));
		AppHost.idle();
	}

	static ViewPagerController controller(PlaybackViewActivity a) throws Exception {
		// The field is private and found by name, so renaming it in the activity breaks this
		// lookup.
		Field f = PlaybackViewActivity.class.getDeclaredField("pageController");
		f.setAccessible(true);
		return (ViewPagerController) f.get(a);
	}

	private boolean logged(String line) {
		return recorder.log().contains(line);
	}

	@Test
	public void pickATimeInsideTheSpanAndPlayItBack() throws Exception {
		start();
		openPlaybackTab(main);
		assertTrue(text(main, R.id.PBTimeRangeStart).startsWith("Nov 1, 2026"));
		assertTrue(text(main, R.id.PBTimeRangeEnd).startsWith("Dec 10, 2026"));
		// the wheels start at the end of the span: today's row, 06 PM, minute 30
		assertEquals(365, wheel(main, R.id.pbDay).getCurrentItem());
		assertEquals(5, wheel(main, R.id.pbHour).getCurrentItem());
		assertEquals(30, wheel(main, R.id.pbMin).getCurrentItem());
		assertEquals(1, wheel(main, R.id.pbAmPm).getCurrentItem());
		// turned past either end they snap back inside it
		turn(wheel(main, R.id.pbMin), 15);
		// The wheel already shows the end of the span, so turning later snaps it back to minute
		// 30.
		assertEquals(30, wheel(main, R.id.pbMin).getCurrentItem());
		// Sixty rows back would be row 305, which lies before the span. The wheel snaps to row
		// 326, 39 rows before the end row.
		turn(wheel(main, R.id.pbDay), -60);
		assertEquals(326, wheel(main, R.id.pbDay).getCurrentItem());
		// Changing the day clamps the minute wheel as well.
		assertEquals(0, wheel(main, R.id.pbMin).getCurrentItem());
		turn(wheel(main, R.id.pbDay), 39); // Dec 10, 12 AM
		turn(wheel(main, R.id.pbAmPm), 1); // 12 PM
		turn(wheel(main, R.id.pbHour), 6); // 06 PM

		AppHost.click(main, "Play");
		PlaybackViewActivity playback = (PlaybackViewActivity) host.follow();
		// This is 1800 seconds before END, the same day, hour and minute as the wheels now show.
		long chosen = END - 30 * 60; // 2026-12-10 18:00 UTC
		AppHost.waitFor(() -> recorder.log().stream().anyMatch(l -> l.startsWith("playback start")));
		// The key is registered before anything else is logged.
		assertTrue(recorder.log().get(0).startsWith("playback register KEY="));
		assertTrue(logged("playback start PBtime=" + chosen));
		AppHost.waitFor(() -> logged(describe(5, "DPB")) && text(playback, R.id.PBtime).startsWith("2026-12-10 18:00"));
		List<ChannelViewWithTitle> views = Flows.views(controller(playback));
		// Eight views in total, shown as two pages.
		assertEquals(8, views.size());
		assertEquals(7, views.get(7).getIndex());
		assertEquals("001/002", text(playback, R.id.PageIdx));

		// leaving stops playback and unregisters the key; the tab shows the time that was played
		shadowOf(playback).clickMenuItem(android.R.id.home);
		// Lets the return to the tab finish before waiting for the unregister command.
		host.settle();
		AppHost.waitFor(() -> recorder.log().stream().anyMatch(l -> l.startsWith("playback unregister")));
		assertTrue(logged("playback stop"));
	}

	/** Plays from the end of the span and waits until the first page streams. */
	private PlaybackViewActivity play() {
		openPlaybackTab(main);
		AppHost.click(main, "Play");
		PlaybackViewActivity playback = (PlaybackViewActivity) host.follow();
		// Starting from the end of the span, the label shows END's time.
		AppHost.waitFor(() -> logged(describe(0, "DPB")) && text(playback, R.id.PBtime).startsWith("2026-12-10 18:30"));
		return playback;
	}

	@Test
	public void timePanelRestartsPlaybackAndTheTabKeepsTheChosenTime() throws Exception {
		start();
		PlaybackViewActivity playback = play();
		shadowOf(playback).clickMenuItem(R.id.action_Playback);
		AppHost.waitFor(() -> playback.findViewById(R.id.pbTimeSelectorContent) != null
				&& playback.findViewById(R.id.pbTimeSelectorContent).getVisibility() == View.VISIBLE);
		assertTrue(text(playback, R.id.PBTimeRangeEnd).startsWith("Dec 10, 2026"));
		turn(wheel(playback, R.id.pbHour), -1); // 05 PM
		AppHost.click(playback, "Play");
		// One hour, 3600 seconds, before END, because only the hour wheel moved.
		AppHost.waitFor(() -> logged("playback start PBtime=" + (END - 3600)));
		AppHost.waitFor(() -> text(playback, R.id.PBtime).startsWith("2026-12-10 17:30"));

		shadowOf(playback).clickMenuItem(android.R.id.home);
		host.settle();
		// The tab takes over the time that was played: hour row 4 and minute 30.
		assertEquals(4, wheel(main, R.id.pbHour).getCurrentItem());
		assertEquals(30, wheel(main, R.id.pbMin).getCurrentItem());
	}

	@Test
	public void spanAcrossNewYearKeepsEachWheelInItsYear() throws Exception {
		// the span is the last day of last year, up to this year's January 1
		java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneOffset.UTC);
		// The span is the single day of 86400 seconds before January 1, 00:00 UTC.
		long jan1 = today.withDayOfYear(1).atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond();
		start("record.start=" + (jan1 - 86400), "record.end=" + jan1);
		openPlaybackTab(main);
		assertEquals(365, wheel(main, R.id.pbDay).getCurrentItem()); // January 1
		turn(wheel(main, R.id.pbDay), -2); // December 30, before the span: back to its first day
		assertEquals(364, wheel(main, R.id.pbDay).getCurrentItem());
		AppHost.click(main, "Event");
		// Row 1 is this year and row 0 is last year.
		assertEquals(1, wheel(main, R.id.eventYear).getCurrentItem());
		turn(wheel(main, R.id.eventYear), -1); // January 1 of last year: back to December 31
		assertEquals(0, wheel(main, R.id.eventYear).getCurrentItem());
		assertEquals(11, wheel(main, R.id.eventMonth).getCurrentItem());
		assertEquals(30, wheel(main, R.id.eventDay).getCurrentItem());

		// playback from December 31; its time panel counts the days back from today
		AppHost.findText(main.findViewById(R.id.segmented), "Playback").performClick();
		AppHost.click(main, "Play");
		PlaybackViewActivity playback = (PlaybackViewActivity) host.follow();
		AppHost.waitFor(() -> logged("playback start PBtime=" + (jan1 - 86400)));
		shadowOf(playback).clickMenuItem(R.id.action_Playback);
		AppHost.waitFor(() -> playback.findViewById(R.id.pbTimeSelectorContent) != null
				&& playback.findViewById(R.id.pbTimeSelectorContent).getVisibility() == View.VISIBLE);
		// The panel's day wheel ends at today, so January 1 sits this many rows back. On the 40th
		// day of the year it is row 326.
		int jan1Row = 365 - (today.getDayOfYear() - 1);
		assertEquals(jan1Row - 1, wheel(playback, R.id.pbDay).getCurrentItem());
		turn(wheel(playback, R.id.pbDay), 1);
		assertEquals(jan1Row, wheel(playback, R.id.pbDay).getCurrentItem());
		turn(wheel(playback, R.id.pbDay), -2); // December 30: back to December 31
		assertEquals(jan1Row - 1, wheel(playback, R.id.pbDay).getCurrentItem());
	}

	@Test
	public void singleViewOnTheShortLastPageKeepsItsStream() throws Exception {
		start(LiveViewJobTest.eightCameras());
		PlaybackViewActivity playback = play();
		ViewPagerController controller = controller(playback);
		List<ChannelViewWithTitle> views = Flows.views(controller);
		// a swipe to the second page starts its two channels
		com.jalsaria.hseries.ui.UIComponents.CustomViewPager pager =
				(com.jalsaria.hseries.ui.UIComponents.CustomViewPager) playback.findViewById(R.id.viewpager);
		pager.setCurrentItem(1);
		// Lets the page change and the streams for its channels start.
		AppHost.idleFor(2300);
		AppHost.waitFor(() -> logged(describe(7, "DPB")));
		assertEquals("002/002", text(playback, R.id.PageIdx));
		views.get(6).performClick();
		popup("Single view");
		assertEquals("007/008", text(playback, R.id.PageIdx));
		assertTrue(views.get(6).isPlaying());
		// the time label follows the single view's channel
		String shown = text(playback, R.id.PBtime);
		// Waits for any change rather than a fixed value, since the playback position keeps
		// moving.
		AppHost.waitFor(() -> !text(playback, R.id.PBtime).equals(shown));
		// The menu is private and found by name.
		Field menu = PlaybackViewActivity.class.getDeclaredField("optionMenu");
		menu.setAccessible(true);
		assertTrue(((android.view.Menu) menu.get(playback)).findItem(R.id.action_snapshot).isVisible());
		views.get(6).performClick();
		popup("Multi view");
		assertEquals("002/002", text(playback, R.id.PageIdx));
	}

	/** Logs in from the channel list as a user does, then goes back to the Live tab. */
	private void loginFromChannelList() {
		Flows.openChannelList(host, main, 0);
		// A non-progress alert means the login failed. It is dismissed with its positive button;
		// otherwise the login screen itself is cancelled.
		android.app.AlertDialog failed = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (failed != null && !(failed instanceof android.app.ProgressDialog))
			failed.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		else
			AppHost.click(host.top(), "Cancel");
		// The bookmark list can open after the login and is closed too.
		if (host.settle() instanceof BookmarkListActivity) {
			AppHost.click(host.top(), "Cancel");
			host.settle();
		}
	}

	@Test
	public void accountWithoutPlaybackRightShowsNoAuthority() throws Exception {
		startAs("recorder.properties", "guest", "guest");
		loginFromChannelList();
		openPlaybackTab(main);
		assertEquals("This account has no authority for it.", text(main, R.id.alertMsg));
		assertEquals(View.GONE, main.findViewById(R.id.playBtn).getVisibility());
	}

	@Test
	public void emptySpanShowsNoData() throws Exception {
		start("record.end=1793491200");
		openPlaybackTab(main);
		assertEquals("No recorded data.", text(main, R.id.alertMsg));
	}

	@Test
	public void failedRequestShowsTheFailure() throws Exception {
		start();
		loginFromChannelList();
		// The recorder stops only after the login, so the span request is what fails.
		recorder.stop();
		openPlaybackTab(main);
		assertEquals("The recorder did not accept the command.", text(main, R.id.alertMsg));
	}
}
