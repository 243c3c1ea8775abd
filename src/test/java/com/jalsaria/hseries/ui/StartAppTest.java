/*
 * Three Robolectric tests drive the app from its launch. The first waits out the splash, checks
 * the tab activity it opens and then the bookmark list, and prints each screen's visible text and
 * images. The second leaves the splash early and checks that nothing is started. The third checks,
 * in landscape, that the tab strip's visibility follows the current tab.
 */
package com.jalsaria.hseries.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher activity; the README's start command runs this class and it
 * prints each screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
	@Test
	public void splashOpensTabsAndTheEmptyBookmarkList() {
		AppHost host = new AppHost();
		Activity splash = host.launch();
		report(splash);
		// Two seconds of idle time let the splash run its delayed step, which the isFinishing
		// check then confirms.
		AppHost.idleFor(2000);
		assertTrue(splash.isFinishing());
		Activity main = host.follow();
		assertEquals(MainTabActivity.class, main.getClass());
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		assertNotNull(shadowOf(tabs).getSpecByTag(MainTabActivity.TAB_LIVE));
		assertNotNull(shadowOf(tabs).getSpecByTag(MainTabActivity.TAB_PLAYBACK));
		assertEquals(MainTabActivity.TAB_LIVE, tabs.getCurrentTabTag());
		report(main);
		// The bookmark list is followed with no click, so the test expects the tab activity to
		// start it by itself.
		Activity list = host.follow();
		assertEquals(BookmarkListActivity.class, list.getClass());
		report(list);
	}

	@Test
	public void leavingTheSplashEarlyOpensNothing() {
		org.robolectric.android.controller.ActivityController<SplashActivity> splash =
				org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup();
		splash.get().onBackPressed();
		// The splash is backed out of and destroyed before the two seconds pass, so the null check
		// below shows its pending start was dropped.
		splash.pause().stop().destroy();
		AppHost.idleFor(2000);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "land")
	public void landscapeHidesTheTabStripOnTheLiveTabOnly() {
		AppHost.restartProcess();
		AppHost host = new AppHost();
		host.launch();
		AppHost.idleFor(2000);
		MainTabActivity main = (MainTabActivity) host.follow();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		View strip = main.findViewById(android.R.id.tabs);
		assertEquals(View.GONE, strip.getVisibility());
		// The tab is switched both ways so that a strip which is only ever hidden, or only ever
		// shown, fails.
		tabs.setCurrentTabByTag(MainTabActivity.TAB_PLAYBACK);
		assertEquals(View.VISIBLE, strip.getVisibility());
		tabs.setCurrentTabByTag(MainTabActivity.TAB_LIVE);
		assertEquals(View.GONE, strip.getVisibility());
	}

	static void report(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		System.out.println("screen: " + activity.getClass().getSimpleName() + " shows" + text);
	}

	private static void collect(View v, StringBuilder out) {
		// Returning here before the recursion skips an invisible view's whole subtree, not just
		// the view.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null)
			out.append(" [image]");
		// Empty text is skipped, so a visible layout holding a "Play" label and an empty label
		// adds only " [Play]".
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
