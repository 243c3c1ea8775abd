package com.jalsaria.hseries.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;
import android.view.View;

import com.jalsaria.view.ChannelViewWithTitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Dome control from the single view reaches the recorder. */
@RunWith(RobolectricTestRunner.class)
public class DomeJobTest extends LiveSession {
	/** Watches the first channel in single view and taps the dome item of the arc menu. */
	private View openDome() {
		// The dome control is reached only from single view, so the first channel is watched, put
		// in single view, then arc item 0 is tapped.
		ChannelViewWithTitle view = watch(0, 0, true);
		view.performClick();
		popup("Single view");
		arc(0);
		// Returns null when the dome fragment was never added, which is how an ignored dome item
		// shows.
		return main.getSupportFragmentManager().findFragmentByTag("DOME_CONTROL_FRAGMENT") == null ? null
				: main.findViewById(R.id.dome_up_btn);
	}

	/** Presses and releases a dome button, then waits until the recorder has seen count commands. */
	private List<String> press(int button, int count) {
		View b = main.findViewById(button);
		b.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		b.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
		// Commands reach the recorder asynchronously. The count is a running total over the whole
		// log, not since this press.
		AppHost.waitFor(() -> commands().size() >= count);
		return commands();
	}

	/** The dome commands the recorder carried out, in order. */
	private List<String> commands() {
		List<String> out = new ArrayList<>();
		// Only "ptz" lines count; stream requests in the same log are skipped.
		for (String line : recorder.log())
			if (line.startsWith("ptz"))
				out.add(line);
		return out;
	}

	@Test
	public void pressAndReleaseReachTheRecorderInOrder() throws Exception {
		start();
		assertNotNull(openDome());
		assertEquals(Arrays.asList("ptz move CH=0 XSPEED=0 YSPEED=100", "ptz move CH=0 XSPEED=0 YSPEED=0"),
				press(R.id.dome_up_btn, 2));
		// a zoom ends with the zoom stop, autofocus too
		press(R.id.zoom_in_btn, 4);
		// The up press already logged two commands, so the zoom pair sits at positions 2 and 3.
		assertEquals(Arrays.asList("ptz zoom CH=0 SPEED=40", "ptz zoom CH=0 SPEED=0"), commands().subList(2, 4));
		press(R.id.zoom_autofocus, 6);
		// Autofocus is also ended with a zoom stop at SPEED=0.
		assertEquals(Arrays.asList("ptz autofocus CH=0", "ptz zoom CH=0 SPEED=0"), commands().subList(4, 6));
		// a zoom button pressed and released while a direction is held leaves the move to its own release
		View up = main.findViewById(R.id.dome_up_btn), zoom = main.findViewById(R.id.zoom_in_btn);
		up.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
		up.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
		// 6 earlier commands plus only the held move and its stop make 8: the zoom pressed in
		// between sends nothing.
		AppHost.waitFor(() -> commands().size() >= 8);
		assertEquals(Arrays.asList("ptz move CH=0 XSPEED=0 YSPEED=100", "ptz move CH=0 XSPEED=0 YSPEED=0"),
				commands().subList(6, commands().size()));
	}

	@Test
	public void bookmarkByHostNameKeepsItsName() throws Exception {
		recorder = AppHost.startRecorder("recorder.properties");
		host = new AppHost();
		// The bookmark uses a host name instead of the loopback address.
		main = Flows.startWithBookmark(host, recorder, "admin", "admin123", "Recorder", "localhost");
		assertNotNull(openDome());
		press(R.id.dome_down_btn, 2);
		assertEquals("ptz move CH=0 XSPEED=0 YSPEED=-100", commands().get(0));
		// Every saved bookmark keeps the host name as entered.
		for (com.jalsaria.model.BookmarkData site : com.jalsaria.hseries.ui.controller.DeviceManager.getInstance().getAllDevices())
			assertEquals("localhost", site.getAddress());
	}

	@Test
	public void vmsRecorderGetsTheParametersInAPost() throws Exception {
		startAs("vms-recorder.properties", "admin", "admin123");
		assertNotNull(openDome());
		press(R.id.dome_left_btn, 2);
		press(R.id.zoom_out_btn, 4);
		// The whole log: left is XSPEED=-100, zoom out is SPEED=-40, each followed by its stop.
		assertEquals(Arrays.asList("ptz move CH=0 XSPEED=-100 YSPEED=0", "ptz move CH=0 XSPEED=0 YSPEED=0",
				"ptz zoom CH=0 SPEED=-40", "ptz zoom CH=0 SPEED=0"), commands());
	}

	@Test
	public void viewerRightsIgnoreTheDomeItemAndHideTheCovertChannel() throws Exception {
		startAs("recorder.properties", "viewer", "viewer");
		ChannelViewWithTitle covert = watch(1, 1, true);
		// For the viewer account the covert channel's video view goes GONE.
		AppHost.waitFor(() -> covert.getChannelView().getVisibility() == View.GONE);
		assertNull(openDome());
	}
}
