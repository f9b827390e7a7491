package com.cydetra.v5game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydetra.v5game.stubs.PlatformServer;
import com.cydetra.v5game.utils.Constants;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		System.setProperty("xmpp.host", "127.0.0.1");
		// The app keeps its state in statics, which outlive one test in Robolectric's sandbox.
		clear(ManagerCenter.class, "instance");
		clear(GameActivity.class, "instance");
		MainContainerActivityGroup.mContext = null;
		Constants.isSDK = false;
		Constants.userCount = 0;
	}

	@After
	public void settle() {
		idle(300);
	}

	private static void clear(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper for about ms of real time; the looper's clock runs along with it. */
	protected static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper until the condition holds; fails after the given real time. */
	protected static void waitFor(String what, long ms, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + ms;
		try {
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
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the activity that the given one asked for last. */
	protected static <T extends Activity> T follow(Activity from) {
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
		idle(200);
		return group;
	}

	/** The screen on top of the group's stack. */
	protected static Activity top() {
		return MainContainerActivityGroup.mContext.getCurrentActivity();
	}

	/** Finds the first shown view under root whose text contains the given text. */
	protected static TextView findText(View root, String text) {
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
}
