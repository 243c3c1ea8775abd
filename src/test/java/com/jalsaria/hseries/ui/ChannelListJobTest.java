/*
 * Drives the app from a fresh start through saving a bookmark and opening the channel list for
 * live view 0. It then checks either the listed channels or the exact alert text for each way the
 * login can fail. Each test starts its own recorder from a data file. Some tests add override
 * entries that refuse the login, fail one request or reorder the authentication challenge. The
 * shared open helper runs the same user flow against that recorder every time.
 */
package com.jalsaria.hseries.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.standin.RecorderStandIn;
import com.jalsaria.utils.SegmentedButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in to a recorder and list its channels, and the ways a login fails. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListJobTest {
	/**
	 * Assigned by each test before open runs. open reads its ports for the bookmark and may stop
	 * it before the login.
	 */
	private RecorderStandIn recorder;

	@After
	public void stopRecorder() {
		// The null check covers an instance whose test never assigned a recorder.
		if (recorder != null) recorder.stop();
	}

	/**
	 * Restarts the app and saves a bookmark with the given credentials. It then taps view 0 and
	 * picks that bookmark, so the login happens inside openChannelList.
	 */
	private ChannelListActivity open(String user, String password, boolean recorderAnswers) {
		AppHost host = new AppHost();
		MainTabActivity main = Flows.startWithBookmark(host, recorder, user, password);
		// Stopping here, after the bookmark is saved but before the tap on view 0, is what makes
		// the login find nothing listening.
		if (!recorderAnswers) recorder.stop();
		return Flows.openChannelList(host, main, 0);
	}

	/**
	 * Reads the TextView with that id in row i. Rows exist only after Flows.layout has measured
	 * the list; before that, getChildAt gives null.
	 */
	private static String row(ListView list, int i, int id) {
		return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
	}

	@Test
	public void loginListsEveryChannelWithStateAndStreamSelector() throws Exception {
		recorder = AppHost.startRecorder("recorder.properties");
		ChannelListActivity channels = open("admin", "admin123", true);
		// Laying the list out 1080 by 4000 pixels gives the adapter room to create the row views
		// that the assertions below read.
		ListView list = Flows.layout((ListView) channels.findViewById(R.id.channel_list));
		// Unset channels are still listed: row 4 is CH5 with Not Set as its address.
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("Front Door", row(list, 0, R.id.ch_name));
		assertEquals("192.0.2.11", row(list, 1, R.id.ch_address));
		assertEquals("CH5", row(list, 4, R.id.ch_name));
		assertEquals("Not Set", row(list, 4, R.id.ch_address));
		SegmentedButton selector = (SegmentedButton) list.getChildAt(0).findViewById(R.id.stream_type);
		assertEquals(View.VISIBLE, selector.getVisibility());
		// The selector's starting segment. LiveSession.watch clicks button_left when it wants the
		// main stream.
		assertEquals(SegmentedButton.RIGHT_ON, selector.getSelection());
		// the offline camera and the empty channels are dimmed and cannot be picked
		assertTrue(list.getChildAt(0).isEnabled());
		assertTrue(!list.getChildAt(3).isEnabled());
		assertTrue(!list.getChildAt(4).isEnabled());
		// Listing channels alone sends none of the commands the other tests look for in this log,
		// such as DESCRIBE or ptz lines.
		assertTrue(recorder.log().isEmpty());
	}

	@Test
	public void wrongPasswordShowsTheAuthenticationError() throws Exception {
		recorder = AppHost.startRecorder("recorder.properties");
		open("admin", "wrong", true);
		// alertMessage reads the latest alert dialog, so each failure case pins the exact text the
		// user sees.
		assertEquals("Authentication failed: wrong user name or password.", AppHost.alertMessage());
	}

	@Test
	public void accountWithoutDeviceRightShowsNoSuchAuthority() throws Exception {
		recorder = AppHost.startRecorder("recorder.properties");
		// The message differs from the wrong-password one, so these credentials get past the
		// password check and fail a later one.
		open("guest", "guest", true);
		assertEquals("This account has no authority for it.", AppHost.alertMessage());
	}

	@Test
	public void recorderRefusalShowsItsMessage() throws Exception {
		// The override makes the recorder answer the login with a ConnectionFull refusal, which
		// the app turns into its own wording.
		recorder = AppHost.startRecorder("recorder.properties", "login.refuse=ConnectionFull");
		open("admin", "admin123", true);
		assertEquals("The recorder has too many connections.", AppHost.alertMessage());
	}

	@Test
	public void recorderThatDoesNotAnswerShowsItsError() throws Exception {
		recorder = AppHost.startRecorder("recorder.properties");
		// false stops the recorder after the bookmark is saved, so the login attempt gets no
		// answer.
		open("admin", "admin123", false);
		assertEquals("The connection to the recorder failed.", AppHost.alertMessage());
	}

	@Test
	public void failedLookupShowsItsError() throws Exception {
		// The fail/ entry makes that request answer with status 500; a failure at this step gives
		// the generic unknown-error text.
		recorder = AppHost.startRecorder("recorder.properties", "fail/info.get=500");
		open("admin", "admin123", true);
		assertEquals("Unknown error: the recorder could not be reached.", AppHost.alertMessage());
	}

	@Test
	public void failedCameraInfoShowsItsError() throws Exception {
		// A 404 on the camera info request is reported as an unsupported recorder rather than as a
		// connection problem.
		recorder = AppHost.startRecorder("recorder.properties", "fail/camera/camera_info_get=404");
		open("admin", "admin123", true);
		assertEquals("This is not a supported recorder.", AppHost.alertMessage());
	}

	@Test
	public void digestChallengeInAnotherOrderLogsIn() throws Exception {
		// The challenge carries the usual digest fields with qop first and opaque and algorithm
		// added. A full eight-row list proves the login still went through.
		recorder = AppHost.startRecorder("recorder.properties",
				"auth.challenge=Digest qop=\"auth\", realm=\"%s\", nonce=\"%s\", opaque=\"%s\", algorithm=MD5");
		ChannelListActivity channels = open("admin", "admin123", true);
		assertEquals(8, ((ListView) channels.findViewById(R.id.channel_list)).getAdapter().getCount());
	}

	@Test
	public void vmsRecorderChannelsComeFromItsConnectionConfig() throws Exception {
		// A second data file describes another kind of recorder. Its list has four rows, and row 3
		// is disabled and carries the disable_ch_img marker.
		recorder = AppHost.startRecorder("vms-recorder.properties");
		ChannelListActivity channels = open("admin", "admin123", true);
		ListView list = Flows.layout((ListView) channels.findViewById(R.id.channel_list));
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Lobby", row(list, 2, R.id.ch_name));
		assertTrue(list.getChildAt(2).isEnabled());
		assertTrue(!list.getChildAt(3).isEnabled());
		assertNotNull(list.getChildAt(3).findViewById(R.id.disable_ch_img));
	}
}
