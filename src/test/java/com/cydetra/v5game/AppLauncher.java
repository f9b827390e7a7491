package com.cydetra.v5game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: runs the app in its host, Robolectric, as a phone would. It starts the stand-ins, launches
 * the manifest's launcher activity, keeps the main looper and real time running, prints what the screen shows and
 * takes the user's input from standard input, one line each:
 * tap TEXT|ID, type ID TEXT, swipe [ID], back, menu, wait SECONDS, quit. Not part of the test suite.
 */
public class AppLauncher extends PhoneTest {

	private final List<Activity> screens = new ArrayList<Activity>();
	private final List<Activity> launched = new ArrayList<Activity>();
	private String shown = "";
	private CharSequence toast;

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		startChatServer();
		final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
					for (String line; (line = in.readLine()) != null;) {
						input.put(line.trim());
					}
					input.put("quit");
				} catch (Exception e) {
					input.add("quit");
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
		Intent start = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		screens.add(launch(start));
		launched.addAll(screens);
		while (true) {
			String line = input.poll();
			if (line == null) {
				idle(300);
				show();
				continue;
			}
			if (line.equals("quit")) {
				break;
			}
			System.out.println("> " + line);
			try {
				act(line);
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
			idle(300);
			show();
		}
	}

	private static void startChatServer() throws Exception {
		try {
			new Socket("127.0.0.1", 5222).close();
		} catch (Exception e) {
			new ProcessBuilder("bash", new File("stubs/ejabberd/start.sh").getPath()).inheritIO().start().waitFor();
		}
	}

	private void act(String line) {
		String[] w = line.split(" ", 3);
		if (w[0].equals("tap")) {
			View v = find(line.substring(4).trim());
			View c = v;
			while (c != null && !c.isClickable() && !(c.getParent() instanceof AdapterView)) {
				c = c.getParent() instanceof View ? (View) c.getParent() : null;
			}
			if (c != null && c.getParent() instanceof AdapterView && !c.isClickable()) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int position = list.getPositionForView(c);
				list.performItemClick(c, position, list.getItemIdAtPosition(position));
			} else {
				(c == null ? v : c).performClick();
			}
		} else if (w[0].equals("type")) {
			((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
		} else if (w[0].equals("swipe")) {
			View v = w.length > 1 ? find(w[1]) : first(windows().get(windows().size() - 1), ViewPager.class);
			if (v instanceof ViewPager) {
				((ViewPager) v).setCurrentItem(((ViewPager) v).getCurrentItem() + 1);
			} else if (v instanceof AbsListView) {
				((AbsListView) v).setSelection(((AbsListView) v).getCount() - 1);
			}
		} else if (w[0].equals("back") || w[0].equals("menu")) {
			int key = w[0].equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_MENU;
			View window = windows().get(windows().size() - 1);
			// The focus is on the content the user looks at: the screen shown innermost in the top activity.
			for (Activity a : screens) {
				while (a.getWindow().getDecorView() == window && a instanceof ActivityGroup
						&& ((ActivityGroup) a).getCurrentActivity() != null) {
					a = ((ActivityGroup) a).getCurrentActivity();
					if (a.getCurrentFocus() == null) {
						a.getWindow().getDecorView().restoreDefaultFocus();
					}
				}
			}
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		} else if (w[0].equals("wait")) {
			idle(Long.parseLong(w[1]) * 1000);
		} else {
			System.out.println("! tap TEXT|ID, type ID TEXT, swipe [ID], back, menu, wait SECONDS, quit");
		}
	}

	/** The windows on screen, the topmost last. */
	private List<View> windows() {
		List<View> shownWindows = new ArrayList<View>();
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (v.isShown() && !closed(v)) {
				shownWindows.add(v);
			}
		}
		return shownWindows;
	}

	/** A window of an activity that has finished: the system would have removed it. */
	private boolean closed(View window) {
		for (Activity a : launched) {
			if (a.getWindow().getDecorView() == window && (a.isFinishing() || a.isDestroyed())) {
				return true;
			}
		}
		return false;
	}

	/** The shown view with this id name or text in the topmost window: a dialog takes the touches while it shows. */
	private View find(String what) {
		List<View> all = windows();
		View v = find(all.get(all.size() - 1), what);
		if (v == null) {
			throw new IllegalArgumentException("nothing in the top window is called " + what);
		}
		return v;
	}

	private static View find(View v, String what) {
		if (!v.isShown()) {
			return null;
		}
		if (what.equals(name(v)) || (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(what))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), what);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View first(View v, Class<?> type) {
		if (type.isInstance(v) && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = first(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String name(View v) {
		try {
			return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Starts what the screen on top asked for, drops finished screens, and prints the screen when it changed. */
	private void show() {
		Activity top = screens.get(screens.size() - 1);
		Intent next = shadowOf(top).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			screens.add(launch(next));
			launched.add(screens.get(screens.size() - 1));
		}
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (screens.get(i).isFinishing() || screens.get(i).isDestroyed()) {
				screens.remove(i);
			}
		}
		if (screens.isEmpty()) {
			System.out.println("(the app has closed)");
			System.exit(0);
		}
		StringBuilder out = new StringBuilder();
		for (View w : windows()) {
			out.append("--- ").append(title(w)).append('\n');
			render(w, out);
		}
		if (ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast() != toast) {
			toast = ShadowToast.getTextOfLatestToast();
			out.append("toast: ").append(toast).append('\n');
		}
		if (!out.toString().equals(shown)) {
			shown = out.toString();
			System.out.print("\n" + shown);
		}
	}

	/** The window's screen: the activity, with the group's child and the tab shown in it; else a dialog or menu. */
	private String title(View window) {
		for (Activity a : screens) {
			if (a.getWindow().getDecorView() == window) {
				String title = a.getClass().getSimpleName();
				for (Activity c = a; c instanceof ActivityGroup && ((ActivityGroup) c).getCurrentActivity() != null;) {
					c = ((ActivityGroup) c).getCurrentActivity();
					title += " > " + c.getClass().getSimpleName();
				}
				return title;
			}
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.getWindow().getDecorView() == window) {
				return d.getClass().getSimpleName();
			}
		}
		return "menu";
	}

	private static void render(View v, StringBuilder out) {
		if (!v.isShown()) {
			return;
		}
		String id = name(v);
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String text = ((TextView) v).getText().toString().replace('\n', ' ');
			out.append(v instanceof EditText ? "[" + id + ": " + text + "]" : v.isClickable() ? "(" + text + ")" : text).append('\n');
		} else if (v instanceof CompoundButton) {
			out.append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ").append(id).append('\n');
		} else if (v instanceof EditText) {
			out.append("[").append(id).append(": ]\n");
		} else if (v.isClickable() && id != null) {
			out.append("(").append(id).append(")\n");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				render(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
