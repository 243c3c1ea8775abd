package com.jalsaria.hseries.ui;

import static com.jalsaria.hseries.ui.PlaybackJobTest.text;
import static com.jalsaria.hseries.ui.PlaybackJobTest.turn;
import static com.jalsaria.hseries.ui.PlaybackJobTest.wheel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Search a day's events and play them back. */
@RunWith(RobolectricTestRunner.class)
public class EventJobTest extends LiveSession {
	/** Event segment on the Playback tab, the day wheel turned to a day of December 2026, then Search. */
	private PlaybackViewActivity search(int day) {
		PlaybackJobTest.openPlaybackTab(main);
		AppHost.click(main, "Event");
		// Wheel item 0 is day 1. Going from item 9 to day 5 turns by 5 - 1 - 9 = -5.
		turn(wheel(main, R.id.eventDay), day - 1 - wheel(main, R.id.eventDay).getCurrentItem());
		AppHost.click(main, "Search");
		PlaybackViewActivity events = (PlaybackViewActivity) host.follow();
		// Either a recorder log entry or an alert ends the wait. A day without events ends in an
		// alert.
		AppHost.waitFor(() -> recorder.log().size() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
		return events;
	}

	private ListView list(PlaybackViewActivity events) {
		// The event list and its adapter appear asynchronously after the search.
		AppHost.waitFor(() -> events.findViewById(android.R.id.list) != null
				&& ((ListView) events.findViewById(android.R.id.list)).getAdapter() != null);
		return Flows.layout((ListView) events.findViewById(android.R.id.list));
	}

	private static String row(ListView list, int i) {
		return ((android.widget.TextView) list.getChildAt(i).findViewById(R.id.EventTime)).getText() + " CH"
				+ ((android.widget.TextView) list.getChildAt(i).findViewById(R.id.EventChannel)).getText();
	}

	private void pick(ListView list, int i) {
		list.performItemClick(list.getChildAt(i), i, 0);
		AppHost.idle();
	}

	@Test
	public void pickedEventsPlayFromThirtySecondsBefore() throws Exception {
		start();
		PlaybackJobTest.openPlaybackTab(main);
		// Item 9 is December 10, the last day the wheel offers.
		assertEquals(9, wheel(main, R.id.eventDay).getCurrentItem()); // Dec 10, the end of the span
		PlaybackViewActivity events = search(5);
		ListView list = list(events);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("2026/12/05 08:15:00 CH1", row(list, 0));
		// the first pick registers a key and plays that event's channel from 30 s before it
		pick(list, 0);
		// Both playbacks start 30 s before their event. 1796471970 - 1796458470 = 13500 s = 3 h 45
		// min, the same gap as 08:14:30 to 11:59:30.
		AppHost.waitFor(() -> recorder.log().contains("playback start PBtime=1796458470"));
		AppHost.waitFor(() -> text(events, R.id.PBtime).startsWith("2026-12-05 08:14:3"));
		assertTrue(recorder.log().contains(describe(0, "DPB")));
		// a later pick moves playback there
		shadowOf(events).clickMenuItem(R.id.action_Playback);
		list = list(events);
		pick(list, 2);
		AppHost.waitFor(() -> recorder.log().contains("playback start PBtime=1796471970"));
		AppHost.waitFor(() -> text(events, R.id.PBtime).startsWith("2026-12-05 11:59:3"));
		assertTrue(recorder.log().contains(describe(2, "DPB")));
	}

	@Test
	public void pagesOfTheDayAndADayWithoutEvents() throws Exception {
		start();
		PlaybackViewActivity events = search(5);
		ListView list = list(events);
		AppHost.click(events, "Next");
		// The second page of the day holds a single event.
		AppHost.waitFor(() -> list(events).getAdapter().getCount() == 1);
		assertEquals("2026/12/05 18:45:30 CH1", row(list(events), 0));
		AppHost.click(events, "Next");
		assertEquals("The recorder did not accept the command.", AppHost.alertMessage()); // past the last page
		AppHost.click(events, "Previous");
		AppHost.waitFor(() -> list(events).getAdapter().getCount() == 3);

		shadowOf(events).clickMenuItem(android.R.id.home);
		host.settle();
		// Clears the earlier "did not accept" alert so the next read sees the new one.
		ShadowAlertDialog.reset();
		search(10);
		assertEquals("No event in this day.", AppHost.alertMessage());

		// the date wheels stay inside the span, and the day wheel follows the month's length
		shadowOf(host.top()).clickMenuItem(android.R.id.home);
		host.settle();
		// The month wheel is pulled back to item 10, the earliest month in the span. The day wheel
		// resets to its first item and now holds 30 days.
		turn(wheel(main, R.id.eventMonth), 1); // December to January 2026, before the span
		assertEquals(10, wheel(main, R.id.eventMonth).getCurrentItem());
		assertEquals(0, wheel(main, R.id.eventDay).getCurrentItem());
		assertEquals(30, wheel(main, R.id.eventDay).getViewAdapter().getItemsCount());
	}
}
