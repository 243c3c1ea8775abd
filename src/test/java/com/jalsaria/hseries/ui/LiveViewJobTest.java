/*
 * Exercises the Live tab end to end against a running recorder: picking channels into views,
 * filling and clearing pages, arc menu and popup actions, drag swapping, stream switching,
 * snapshots and pinch zoom. Each test begins from LiveSession's bookmarked app. Each checks both
 * the on-screen state and the lines the recorder logs, mostly the DESCRIBE requests built by
 * describe. Several tests restart the process and launch a new AppHost to show that views, pages
 * and streams return from saved state without user action.
 */
package com.jalsaria.hseries.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalsaria.standin.RecorderStandIn;
import com.jalsaria.view.ChannelViewWithTitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live view, against the recorder and streamer stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewJobTest extends LiveSession {
	@Test
	public void watchOneChannelAndGetItBackAfterRestart() throws Exception {
		start();
		// Row 1 goes into view 0 on the main stream; that channel's name, Parking, is looked for
		// after the restart.
		ChannelViewWithTitle view = watch(0, 1, true);
		assertTrue(recorder.log().contains(describe(1, "M")));
		// A decoded width of 1280 shows main-stream frames reached the view. The sub stream
		// decodes at 640 in singleViewSwitchesStreamSnapshotsAndZooms.
		assertEquals(1280, view.getChannelView().getDecodedWidth());
		AppHost.waitFor(() -> spinner(view).getVisibility() == View.GONE);
		assertTrue(view.isPlaying());
		assertEquals(View.VISIBLE, view.getChannelView().getVisibility());

		// Only the app is restarted; the recorder keeps running and keeps its log, so the count
		// below includes both requests.
		AppHost.restartProcess();
		AppHost again = new AppHost();
		again.launch();
		AppHost.idleFor(2000);
		MainTabActivity restarted = (MainTabActivity) again.follow();
		AppHost.waitFor(() -> Flows.views(restarted).size() > 0
				&& Flows.views(restarted).get(0).getChannelView().hasVideo());
		// Exactly two: one from watch, one from the restored view asking again after the restart.
		assertEquals(2, recorder.log().stream().filter(describe(1, "M")::equals).count());
		assertTrue(AppHost.findText(Flows.views(restarted).get(0), "Parking") != null);
		// Only the saved view resumes; view 1 never had a channel.
		assertFalse(Flows.views(restarted).get(1).isPlaying());
	}

	/**
	 * Override entries that set camera 3's state to Y and define cameras 4 to 7 with name, ip,
	 * state, model and both streams. Keys take the form cam.<channel>.<field>, and the test using
	 * them expects all eight channels to play after Select all.
	 */
	static String[] eightCameras() {
		java.util.List<String> o = new java.util.ArrayList<>();
		o.add("cam.3.state=Y");
		for (int ch = 4; ch < 8; ch++) {
			o.add("cam." + ch + ".name=Yard " + ch);
			o.add("cam." + ch + ".ip=192.0.2.2" + ch);
			o.add("cam." + ch + ".state=Y");
			o.add("cam." + ch + ".model=Bullet");
			o.add("cam." + ch + ".main=1024,1280,720");
			o.add("cam." + ch + ".sub=256,640,360");
		}
		return o.toArray(new String[0]);
	}

	/**
	 * The label pads current and total pages to three digits, as in 002/002.
	 */
	private String pageLabel() {
		return ((android.widget.TextView) main.findViewById(R.id.PageIdx)).getText().toString();
	}

	@Test
	public void selectAllFillsFreeViewsAddingAPageAndClearAllEmptiesThem() throws Exception {
		start(eightCameras());
		ChannelListActivity channels = Flows.openChannelList(host, main, 0);
		// Select all spreads the eight channels over free views. Two pages give twelve views, with
		// views 0 to 7 filled and view 8 left empty.
		AppHost.click(channels, "Select all");
		host.settle();
		host.settle();
		java.util.List<ChannelViewWithTitle> views = Flows.views(main);
		assertEquals(12, views.size());
		assertEquals("002/002", pageLabel());
		for (int i = 0; i < 8; i++)
			assertTrue("view " + i, views.get(i).isPlaying());
		assertFalse(views.get(8).isPlaying());
		// Channel 7 is requested with the D suffix, not the M that watch asks for when main is
		// set.
		AppHost.waitFor(() -> recorder.log().contains(describe(7, "D")));

		AppHost.idleFor(2300); // the new page takes taps once its delayed start has run
		// View 9 is empty, so a tap opens the channel list again; Clear all there empties the
		// eight playing views.
		channels = Flows.openChannelList(host, main, 9);
		AppHost.click(channels, "Clear all");
		host.settle();
		host.settle();
		for (int i = 0; i < 8; i++)
			assertFalse("view " + i, views.get(i).isPlaying());
	}

	@Test
	public void arcMenuPagesSpinnerAndHelp() throws Exception {
		start();
		arc(0); // add page
		assertEquals("002/002", pageLabel());
		android.widget.Spinner spinner = (android.widget.Spinner) main.findViewById(R.id.PageSpinner);
		// Spinner entries read n / total, unlike the zero-padded page label.
		assertEquals("1 / 2", spinner.getAdapter().getItem(0));
		spinner.setSelection(0);
		AppHost.idle();
		assertEquals("001/002", pageLabel());
		// From page 1 a swipe turns to page 2; selecting entry 0 then returns to page 1.
		swipeLeft(main.findViewById(R.id.ViewPager));
		assertEquals("002/002", pageLabel());
		spinner.setSelection(0);
		AppHost.idle();
		assertEquals("001/002", pageLabel());
		arc(0);
		assertEquals("003/003", pageLabel());
		arc(1); // remove page, after its OK dialog
		okDialog();
		assertEquals("002/002", pageLabel());
		// Back to two pages, the view count is twelve, the same as after Select all.
		assertEquals(12, Flows.views(main).size());

		// the page count and page survive a restart
		AppHost.restartProcess();
		AppHost again = new AppHost();
		again.launch();
		AppHost.idleFor(2000);
		MainTabActivity restarted = (MainTabActivity) again.follow();
		assertEquals("002/002", ((android.widget.TextView) restarted.findViewById(R.id.PageIdx)).getText().toString());
		// arc reads main, so it must point at the relaunched activity.
		main = restarted;
		AppHost.waitFor(() -> Flows.views(restarted).size() == 12);

		arc(3); // help
		android.app.Activity help = again.follow();
		assertEquals(HelpActivity.class, help.getClass());
		// Looks for the help string anywhere under the decor view, not in one particular widget.
		assertTrue(AppHost.findText(help.getWindow().getDecorView(), help.getString(R.string.Text_Help)) != null);
	}

	@Test
	public void swipeThatSpringsBackKeepsTheTaps() throws Exception {
		start();
		arc(0); // add page
		// Waits out the new page's delayed start, then runs three scroll frames so the page turn
		// has ended before the drag begins.
		AppHost.idleFor(2300);
		View pager = main.findViewById(R.id.ViewPager);
		for (int frame = 0; frame < 3; frame++)
			pager.computeScroll(); // the frames that finish the page turn's animation
		// a slow drag a third of the way to the first page springs back: the page still takes taps
		float y = pager.getHeight() / 2f, from = pager.getWidth() * 0.4f, step = pager.getWidth() * 0.03f;
		long t = android.os.SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++)
			pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 100, android.view.MotionEvent.ACTION_MOVE,
					from + step * i, y, 0));
		pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1100, android.view.MotionEvent.ACTION_UP, from + step * 10, y, 0));
		AppHost.idle();
		assertEquals("002/002", pageLabel());
		// watch on view 6 opens the channel list only if the tap reaches that view, which shows
		// taps still work after the spring back.
		watch(6, 0, true);
	}

	@Test
	public void popupSingleViewRemoveDisconnectAndDragSwap() throws Exception {
		start();
		// View 0 gets row 0 on its current stream, view 1 gets row 1 on the main stream.
		ChannelViewWithTitle first = watch(0, 0, false);
		ChannelViewWithTitle second = watch(1, 1, true);
		// long-press and drag view 0 onto view 1 swaps them, streams and titles with them
		first.performLongClick();
		DragEvents.dragOnto(first, second);
		AppHost.idle();
		assertEquals(1, first.getIndex());
		assertEquals(0, second.getIndex());
		// The swap reorders the controller's list as well, and view 0's saved info now names row
		// 1's channel.
		assertEquals(second, Flows.views(main).get(0));
		assertEquals("Parking", com.jalsaria.hseries.ui.controller.DeviceManager.getInstance().getViewInfo(0).name);

		// a tap on a streaming view opens its popup: single view, then multi view
		second.performClick();
		popup("Single view");
		assertTrue(com.jalsaria.hseries.ui.controller.ViewPagerController.isSingleMode());
		// In single view the arc menu holds three items.
		assertEquals(3, ((android.view.ViewGroup) ((android.view.ViewGroup) main.findViewById(R.id.arc_menu)).getChildAt(1)).getChildCount());
		second.performClick();
		popup("Multi view");
		assertFalse(com.jalsaria.hseries.ui.controller.ViewPagerController.isSingleMode());

		// remove: the stream stops and the view empties
		second.performClick();
		popup("Remove");
		assertFalse(second.isPlaying());
		// second now sits at index 0, so removing it clears the saved info for view 0.
		assertEquals(null, com.jalsaria.hseries.ui.controller.DeviceManager.getInstance().getViewInfo(0));

		// disconnect all in page, after its OK dialog
		AppHost.idleFor(2300);
		arc(2);
		okDialog();
		assertFalse(first.isPlaying());
		assertEquals(null, com.jalsaria.hseries.ui.controller.DeviceManager.getInstance().getViewInfo(1));
	}

	@Test
	public void singleViewSwitchesStreamSnapshotsAndZooms() throws Exception {
		start();
		ChannelViewWithTitle view = watch(0, 0, true);
		view.performClick();
		popup("Single view");
		arc(1); // main to sub
		AppHost.waitFor(() -> recorder.log().contains(describe(0, "D")));
		// The saved info records type 1 after the switch, and the request for channel 0 carries
		// the D suffix.
		assertEquals(1, com.jalsaria.hseries.ui.controller.DeviceManager.getInstance().getViewInfo(0).type);
		android.widget.ImageView streamItem = (android.widget.ImageView) ((android.view.ViewGroup) ((android.view.ViewGroup) main
				.findViewById(R.id.arc_menu)).getChildAt(1)).getChildAt(1);
		// The stream item now shows the sub-to-main icon, ready to switch back.
		assertEquals(R.drawable.arc_stream_s2m, org.robolectric.Shadows.shadowOf(streamItem.getDrawable()).getCreatedFromResId());
		// Rendering lets frames of the new stream be decoded; a width of 640 shows the switch
		// reached the screen.
		AppHost.render(view.getChannelView());
		AppHost.waitFor(() -> view.getChannelView().getDecodedWidth() == 640);

		arc(2); // snapshot
		assertEquals("Snapshot saved.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The snapshot lands in the app's files dir, named from the site name and channel, and
		// exactly one must exist.
		java.io.File[] files = main.getFilesDir().listFiles((d, name) -> name.startsWith("Recorder_ch0_") && name.endsWith(".jpg"));
		assertEquals(1, files.length);
		android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
		// inJustDecodeBounds reads only the size. A width of 640 shows the snapshot holds the
		// current sub-stream frame.
		size.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(files[0].getPath(), size);
		assertEquals(640, size.outWidth);

		// pinch: two fingers moving apart zoom the single view in
		com.jalsaria.view.ChannelView video = view.getChannelView();
		// The down has one finger. The first move adds a second finger 100 pixels away, and the
		// next move spreads them to 200. The distance doubles, so the scale is 2.0.
		video.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, 100, 100));
		video.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, 100, 100, 200, 100));
		video.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		video.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, 50, 100));
		assertEquals(2.0f, video.getScale(), 0.01f);

		// a long press leaves no timer thread behind
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		video.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, 100, 100));
		// Holds the finger for 700 ms of wall time before the release.
		Thread.sleep(700);
		video.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, 100, 100));
		AppHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("Timer-")));
	}

	@Test
	public void snapshotThatCannotBeWrittenSaysItFailed() throws Exception {
		recorder = AppHost.startRecorder("recorder.properties");
		host = new AppHost();
		main = Flows.startWithBookmark(host, recorder, "admin", "admin123", "Office/Lobby", "127.0.0.1");
		ChannelViewWithTitle view = watch(0, 0, true);
		view.performClick();
		popup("Single view");
		AppHost.render(view.getChannelView());
		AppHost.waitFor(() -> view.getChannelView().hasVideo());
		arc(2); // snapshot: the site name's slash makes no file name
		assertEquals("Snapshot failed.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedStreamKeepsLoadingAndSnapshotHasNoImage() throws Exception {
		start();
		watch(0, 1, true);
		// the recorder comes back without that camera: it refuses the stream
		int http = recorder.httpPort(), rtsp = recorder.rtspPort();
		recorder.stop();
		java.io.File data = java.io.File.createTempFile("recorder", ".properties");
		// Copies the data file with channels=8 changed to channels=1, so the saved channel 1 no
		// longer exists.
		java.nio.file.Files.write(data.toPath(), java.util.Arrays.asList(
				new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/recorder/recorder.properties")),
						java.nio.charset.StandardCharsets.UTF_8).replace("channels=8", "channels=1")));
		recorder = null;
		// Retries every 100 ms and rethrows the BindException on the 101st failure, after 100
		// sleeps, about ten seconds.
		for (int tries = 0; recorder == null; tries++) {
			try { // the old ports can stay taken a moment while its last connections close
				recorder = RecorderStandIn.start(http, rtsp, data.getPath());
			} catch (java.net.BindException e) {
				if (tries == 100) throw e;
				Thread.sleep(100);
			}
		}
		AppHost.restartProcess();
		AppHost again = new AppHost();
		again.launch();
		AppHost.idleFor(2000);
		main = (MainTabActivity) again.follow();
		// At least two matching lines: the one from watch, then the restored view asking again.
		AppHost.waitFor(() -> recorder.log().stream().filter(describe(1, "M")::equals).count() >= 2);
		ChannelViewWithTitle view = Flows.views(main).get(0);
		// The view still counts as playing while no video arrives, and its spinner stays visible.
		assertTrue(view.isPlaying());
		assertFalse(view.getChannelView().hasVideo());
		assertEquals(View.VISIBLE, spinner(view).getVisibility());
		view.performClick();
		popup("Single view");
		arc(2);
		// With no decoded frame, the snapshot reports this message and writes no file.
		assertEquals("No image to snapshot.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** The loading spinner of a channel view. */
	private static android.widget.ProgressBar spinner(View v) {
		// Depth-first search that returns the first ProgressBar found, counting the view itself.
		// It returns null when there is none.
		if (v instanceof android.widget.ProgressBar) return (android.widget.ProgressBar) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.widget.ProgressBar found = spinner(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}
}
