package com.jalsaria.hseries.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsaria.hseries.ui.controller.DeviceManager;
import com.jalsaria.standin.RecorderStandIn;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Properties;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for tests and the start command: starts the launcher activity the
 * manifest names, starts each activity the app asks for, and hands results back to the caller
 * when an activity finishes.
 */
public class AppHost {
	/**
	 * Both deques are pushed and popped together, so each activity pairs with the Intent that
	 * started it.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<Intent> startIntents = new ArrayDeque<>();

	public Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		// The manifest's first launcher activity is used; with none, get(0) throws.
		main.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
		return push(main);
	}

	@SuppressWarnings("unchecked")
	private Activity push(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// The covered activity is paused and stopped before the new one is created, in
			// platform order.
			if (!stack.isEmpty()) stack.peek().pause().stop();
			// setup runs create, start and resume and makes the window visible, so views can be
			// found at once.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			stack.push(c);
			startIntents.push(intent);
			idle();
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity top() {
		return stack.peek().get();
	}

	/** Starts the activity the top one asked for, if any; returns the top activity after it. */
	public Activity follow() {
		// Each call consumes one recorded start, so calling it twice never starts the same Intent
		// twice.
		ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
		if (next != null) return push(next.intent);
		return top();
	}

	/** Closes finished activities and hands each one's result to its caller. */
	public Activity settle() {
		// The bottom activity is never popped, even while finishing, so top() always has an
		// activity.
		while (stack.size() > 1 && top().isFinishing()) {
			ActivityController<? extends Activity> done = stack.pop();
			Intent startIntent = startIntents.pop();
			ShadowActivity finished = shadowOf(done.get());
			done.pause().stop().destroy();
			ActivityController<? extends Activity> caller = stack.peek();
			// The result is delivered before the caller resumes, the order the platform uses.
			shadowOf(caller.get()).receiveResult(startIntent, finished.getResultCode(), finished.getResultIntent());
			caller.start().resume();
			idle();
		}
		return top();
	}

	public static void idle() {
		// This runs only work due now; delayed work waits until idleFor moves the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Runs the main looper until the condition holds, for at most 10 s; its clock moves on with the
	 * real one meanwhile, as a device's does (frames, layout and delayed work come due).
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.nanoTime() + 10_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) throw new AssertionError("timed out");
			idle();
			// 20 ms real sleep, then 20 ms on the looper's clock, keeps the two clocks in step.
			// The 10 s limit counts real time.
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
			idleFor(20);
		}
		idle();
	}

	/** Ends the app's process state as a restart would: its streams stop and its singleton goes. */
	public static void restartProcess() {
		try {
			// Depends on the private field name "instance"; renaming it makes this throw
			// IllegalStateException.
			Field f = DeviceManager.class.getDeclaredField("instance");
			f.setAccessible(true);
			DeviceManager old = (DeviceManager) f.get(null);
			if (old != null) {
				// Both stream kinds are stopped before the instance is dropped, so nothing from
				// the old one keeps running.
				old.stopAllStream(true);
				old.stopAllStream(false);
			}
			// Clearing it lets the next getInstance build a fresh manager.
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the recorder stand-in on free ports with a data file from stubs/recorder, changed by key=value overrides. */
	public static RecorderStandIn startRecorder(String dataFile, String... overrides) throws IOException {
		Properties p = new Properties();
		// The path is relative to the working directory the tests run in.
		try (FileInputStream in = new FileInputStream("stubs/recorder/" + dataFile)) {
			p.load(in);
		}
		for (String o : overrides) {
			int eq = o.indexOf('=');
			// The split is at the first '=', so a value may itself contain '='. An override
			// without '=' throws.
			p.setProperty(o.substring(0, eq), o.substring(eq + 1));
		}
		File f = File.createTempFile("recorder", ".properties");
		// The file lives until the JVM exits, long enough for the recorder to read it.
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
		return RecorderStandIn.start(0, 0, f.getPath());
	}

	/** The first visible view showing exactly this text. */
	public static TextView findText(View root, String text) {
		// Skips GONE and INVISIBLE subtrees, so hidden labels never match.
		if (root.getVisibility() != View.VISIBLE) return null;
		// contentEquals compares characters, so styled text matches too. The search is depth first
		// and returns the first hit.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	public static void click(Activity activity, String text) {
		TextView v = findText(activity.getWindow().getDecorView(), text);
		if (v == null) throw new AssertionError("no view shows " + text);
		// idle runs what the click posted, such as a started activity or a dialog.
		v.performClick();
		idle();
	}

	/** What the hardware renderer does when a video view first draws: it gives the view its texture. */
	public static void render(android.view.TextureView view) {
		android.graphics.SurfaceTexture texture = new android.graphics.SurfaceTexture(0);
		view.setSurfaceTexture(texture);
		// The view must already have its SurfaceTextureListener set.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
	}

	/** Waits for an alert other than a loading dialog and returns its message. */
	public static String alertMessage() {
		// ProgressDialog extends AlertDialog, so loading dialogs must be skipped here. Only the
		// latest dialog is looked at.
		waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
