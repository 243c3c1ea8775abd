/*
 * Drives the app from launch with Robolectric through AppHost, clicking views by their visible
 * text and following each activity the app starts. startApp clears the process singleton, then
 * walks from the launcher to the bookmark list. The first test adds a bookmark, edits it, checks
 * that it survives a simulated restart, and deletes it. The second test checks that an empty user
 * field keeps the editor open with an alert and saves nothing.
 */
package com.jalsaria.hseries.ui;

import static com.jalsaria.hseries.ui.AppHost.click;
import static com.jalsaria.hseries.ui.AppHost.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.jalsaria.hseries.ui.controller.DeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Keep bookmarks, through the bookmark list that opens by itself on the first start. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkJobTest {
	private AppHost host;

	@Before
	public void startApp() {
		// Clears the DeviceManager singleton an earlier test may have left, so each test starts
		// like a fresh process.
		AppHost.restartProcess();
		host = new AppHost();
		host.launch();
		// Moves the looper clock 2000 ms so delayed start-up work runs before follow looks for
		// started activities.
		AppHost.idleFor(2000);
		// The first follow pushes the activity the launcher started. The second pushes the one
		// that activity started in turn, which must be the bookmark list.
		host.follow();
		assertEquals(BookmarkListActivity.class, host.follow().getClass());
	}

	/** Fills the editor the Add button opened and saves; returns the screen shown after it. */
	static Activity addBookmark(AppHost host, String name, String address, String port, String user, String password, String rtsp) {
		click(host.top(), "Add");
		Activity edit = host.follow();
		fill(edit, R.id.site_name_input, name);
		fill(edit, R.id.site_address_input, address);
		fill(edit, R.id.site_port_input, port);
		fill(edit, R.id.site_user_input, user);
		fill(edit, R.id.site_password_input, password);
		fill(edit, R.id.site_rtspport_input, rtsp);
		click(edit, "Save");
		// settle pops the editor only if it finished and delivers its result. An editor that stays
		// open, as with missing fields, remains on top.
		return host.settle();
	}

	static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private ListView list() {
		ListView l = (ListView) host.top().findViewById(R.id.bookmark_list);
		// A ListView makes no child views until it is measured and laid out; without this,
		// getChildAt(0) would be null.
		l.measure(0, 0);
		l.layout(0, 0, 1080, 1920);
		return l;
	}

	@Test
	public void addEditDeleteAndKeepAcrossRestart() {
		// The port 8080 is checked later against the value read back after the restart.
		Activity list = addBookmark(host, "Office", "127.0.0.1", "8080", "admin", "admin123", "8554");
		assertEquals(BookmarkListActivity.class, list.getClass());
		assertEquals("Bookmark saved.", ShadowToast.getTextOfLatestToast());
		assertNotNull(findText(list().getChildAt(0), "Office"));
		assertNotNull(findText(list().getChildAt(0), "127.0.0.1"));

		// edit: a tap opens the editor filled with the bookmark
		list().performItemClick(list().getChildAt(0), 0, 0);
		Activity edit = host.follow();
		assertEquals("8554", ((EditText) edit.findViewById(R.id.site_rtspport_input)).getText().toString());
		fill(edit, R.id.site_name_input, "Head office");
		click(edit, "Save");
		host.settle();
		assertNotNull(findText(list().getChildAt(0), "Head office"));

		// a restart reads it back from HSeries.db, so the list no longer opens by itself
		AppHost.restartProcess();
		AppHost restarted = new AppHost();
		restarted.launch();
		AppHost.idleFor(2000);
		restarted.follow();
		// Now that a saved bookmark exists, the second follow lands on the main tab screen instead
		// of the bookmark list.
		assertEquals(MainTabActivity.class, restarted.follow().getClass());
		assertEquals("Head office", DeviceManager.getInstance().getAllDevices().iterator().next().getName());
		assertEquals(8080, DeviceManager.getInstance().getAllDevices().iterator().next().getPort());

		// delete: the edit button shows the delete icons; the dialog's yes removes it
		click(host.top(), "Edit");
		list().getChildAt(0).findViewById(R.id.default_img).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// The adapter count reaching 0 shows that the bookmark is gone from the list once the
		// dialog is confirmed.
		assertEquals(0, list().getAdapter().getCount());
	}

	@Test
	public void emptyRequiredFieldGivesIncompleteInfoAlert() {
		// Only the user field is empty; every other field holds a valid value.
		addBookmark(host, "Office", "127.0.0.1", "80", "", "admin123", "554");
		// The editor is still on top, so settle found nothing finished to pop.
		assertEquals(BookmarkEditActivity.class, host.top().getClass());
		assertEquals("Please fill in name, address, user and password.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The rejected input left no bookmark in DeviceManager.
		assertTrue(DeviceManager.getInstance().isNoDevice());
	}
}
