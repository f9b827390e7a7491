/*
 * Base class for the app's job tests under Robolectric. Before each test it starts and resets
 * PlatformServer and clears the app's static singletons. After each test it idles briefly and
 * drops the database helper singleton. idle and waitFor pump the main looper in 50 ms steps of its
 * clock, with 10 ms real sleeps between them, so the app's worker threads get real time to answer
 * while its posted messages and timers run. launch, follow, openHall and top start screens and
 * find the one shown inside MainContainerActivityGroup. The remaining helpers search rows, views,
 * dialogs and the app's menu for text. Subclasses use them in a fixed pattern: open a screen, wait
 * for it, then assert.
 */
package com.cydetra.v5game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cydetra.v5game.database.GameDatabaseHelper;
import com.cydetra.v5game.stubs.PlatformServer;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.view.CustomMenuView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the job tests: plays the phone's part. It starts the platform stand-in, starts what the app asks
 * to start, and runs the main looper along with real time so the app's threads and timers meet as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {

	@Before
	public void startStandIns() throws Exception {
		PlatformServer.start();
		PlatformServer.reset();
		// Sets the xmpp.host system property to the loopback address, so any code that reads it
		// connects to this machine.
		System.setProperty("xmpp.host", "127.0.0.1");
		// As the phones of the app's era did for apps targeting SDK 12 or lower, AsyncTasks run side by side.
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The app keeps its state in statics, which outlive one test in Robolectric's sandbox.
		clear(ManagerCenter.class, "instance");
		clear(GameActivity.class, "instance");
		clear(CustomMenuView.class, "instance");
		// mContext is static too, and top() and menu read it; left over from an earlier test, it
		// would point at a destroyed group.
		MainContainerActivityGroup.mContext = null;
		Constants.isSDK = false;
		Constants.userCount = 0;
	}

	@After
	public void settle() throws Exception {
		// Gives work posted near the end of a test time to run before the next test clears the
		// statics.
		idle(300);
		// The next test's provider opens its own, empty database.
		clear(GameDatabaseHelper.class, "sSingleton");
	}

	/**
	 * The field must be static, because Field.set with a null target throws NullPointerException
	 * on an instance field.
	 */
	private static void clear(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper for about ms of real time; the looper's clock runs along with it. */
	protected static void idle(long ms) {
		// The limit is wall-clock time, not looper time.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	private static void step() {
		// Each step advances the looper clock 50 ms for roughly 10 ms of real time. So idle(200)
		// makes at most about 20 steps and moves the looper up to about 1 s ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			// The sleep gives the app's background threads real time to make progress between
			// steps.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper until the condition holds; fails after the given real time. */
	protected static void waitFor(String what, long ms, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + ms;
		try {
			// The condition is checked before any step, so one that already holds returns at once
			// without pumping the looper.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				step();
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) {
		try {
			// The intent must name an explicit component, otherwise getComponent() is null and
			// this throws. setup() then runs the activity through create, start and resume.
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the activity that the given one asked for last. */
	protected static <T extends Activity> T follow(Activity from) {
		// getNextStartedActivity removes the intent it returns, so a second call sees the next
		// start or null.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError(from + " started no activity");
		}
		return launch(next);
	}

	/** Opens the app's main screen (the group with GameActivity's tabs), as the welcome screen does. */
	protected static MainContainerActivityGroup openHall(Intent intent) {
		MainContainerActivityGroup group = launch(intent == null
				? new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainContainerActivityGroup.class) : intent);
		// The short idle lets the group's first tab load before the caller looks at it.
		idle(200);
		return group;
	}

	/** The screen on top of the group's stack. */
	protected static Activity top() {
		MainContainerActivityGroup g = MainContainerActivityGroup.mContext;
		// ids keeps the group's activity ids in order of opening, so the last one is the shown
		// screen; an empty list throws.
		return g.getLocalActivityManager().getActivity(g.ids.get(g.ids.size() - 1));
	}

	/** Waits until the shown tab's game list shows the named game's row; returns the list. */
	protected static ListView hallList(String name) {
		waitFor(name + " in the hall", 20000, () -> {
			// The current activity is read again on each check, because the shown tab's content
			// can change while the test waits.
			ListView list = (ListView) GameActivity.instance.getCurrentActivity().findViewById(R.id.listView);
			return list != null && row(list, R.id.tv_title, name) != null;
		});
		return (ListView) GameActivity.instance.getCurrentActivity().findViewById(R.id.listView);
	}

	/** The shown row of the list whose view with that id shows exactly the text, or null. */
	protected static View row(ListView list, int id, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View t = list.getChildAt(i).findViewById(id);
			// The text must match exactly here, unlike findText, which accepts text that only
			// contains the given string.
			if (t instanceof TextView && text.equals(((TextView) t).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/** Finds the first shown view under root whose text contains the given text. */
	protected static TextView findText(View root, String text) {
		// isShown is false if this view or any ancestor is hidden, so hidden text is never
		// matched. The search goes depth-first in child order.
		if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				TextView t = findText(g.getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Installs a package as the phone's package manager then knows it. */
	protected static void installPackage(String name, int versionCode, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.sourceDir = "/data/app/" + name + "/base.apk";
		// A null label is stored as it is; PushTest installs its packages this way.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The showing dialog that shows the given text, or null. */
	protected static Dialog shownDialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only dialogs still showing count, and each one's decor view is searched, so its
			// title and buttons are included.
			if (d.isShowing() && findText(d.getWindow().getDecorView(), text) != null) {
				return d;
			}
		}
		return null;
	}

	/** Presses MENU on the shown tab and taps the item of the app's menu; a key gives the tab's first focusable view the focus. */
	protected static void menu(int item) {
		GameActivity.instance.getCurrentActivity().getWindow().getDecorView().requestFocus(View.FOCUS_FORWARD);
		View window = MainContainerActivityGroup.mContext.getWindow().getDecorView();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		CustomMenuView shown = CustomMenuView.getInstance(null);
		// Failing here gives a clear message instead of a null lookup of the item.
		if (!shown.isShowing()) {
			throw new AssertionError("the menu did not open");
		}
		shown.getContentView().findViewById(item).performClick();
	}
}
