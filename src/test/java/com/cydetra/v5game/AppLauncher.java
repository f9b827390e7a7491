/*
 * Drives the app interactively inside one Robolectric test. main hands the already installed apps
 * to run through a system property. run registers them, opens the launcher activity and then
 * loops, taking one command per line of standard input from a reader thread. Each pass idles the
 * looper for 300 ms and calls show. show turns pending activity starts into screens through open,
 * runs started services, tears down finished screens, and prints the windows, notifications and
 * widget only when their rendered text has changed. screens, controllers and covered together
 * model the back stack, and find, under and touched turn a textual tap into the view a finger
 * would hit.
 */
package com.cydetra.v5game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.v5game.view.V5Widget;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: runs the app in its host, Robolectric, as a phone would. It starts the stand-ins, launches
 * the manifest's launcher activity, keeps the main looper and real time running, runs the services the app starts,
 * prints what the screen, the status bar's notifications and the home-screen widget show and what other apps are asked
 * to open, and takes the user's input from standard input, one line each: tap TEXT|ID, type ID TEXT, swipe [ID [up]],
 * back, menu, widget, install PKG VERSION LABEL, remove PKG, wait SECONDS, quit. Its arguments, each PKG:VERSION:LABEL,
 * are the apps already on the phone. Not part of the test suite.
 */
public class AppLauncher extends PhoneTest {

	/**
	 * The back stack, bottom first; its last entry is the top screen, and windows() uses it to
	 * drop every window beneath.
	 */
	private final List<Activity> screens = new ArrayList<Activity>();
	/**
	 * Every activity open() has built, never pruned, so that closed() can still recognise the
	 * windows of finished ones.
	 */
	private final List<Activity> launched = new ArrayList<Activity>();
	/** Each screen's controller; the screens another one covers are paused and stopped. */
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();
	/**
	 * Screens that open() stopped when another started over them; they are restarted when they
	 * come back on top, and show() skips pause and stop for them on destroy because they are
	 * already stopped.
	 */
	private final Set<Activity> covered = new HashSet<Activity>();
	/** Every activity created and not destroyed, the groups' children among them. */
	private final List<Activity> live = new ArrayList<Activity>();
	/** The running services, one instance per class. */
	private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
	/**
	 * Incremented before each start command, so the first start gets id 1 and every later start a
	 * new id.
	 */
	private int startId;
	/** The page each WebView has loaded, as far as its client was told. */
	private final Map<WebView, String> pages = new HashMap<WebView, String>();
	/** The status bar: each notification's shown view, to the notification. */
	private final Map<View, Notification> shade = new LinkedHashMap<View, Notification>();
	/**
	 * The app-widget id returned by createWidget; 0 means no widget has been placed, which find
	 * and show check.
	 */
	private int widget;
	/**
	 * The last printed rendering; show prints only when the new text differs from it.
	 */
	private String shown = "";
	/**
	 * The last toast printed, compared by identity, so each new Toast object is printed once even
	 * when its text repeats.
	 */
	private Toast toast;

	public static void main(String[] args) {
		// the test runs in Robolectric's own class loader, which sees the system properties but not this class's statics
		System.setProperty("launcher.apps", String.join("\n", args));
		// The exit status follows the JUnit result, so an exception escaping run exits with 1.
		System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// Ensures something listens on local port 5222 before the app tries to connect.
		startChatServer();
		Application app = RuntimeEnvironment.getApplication();
		// The phone has its SD card in, and its network is the mobile one, with Wi-Fi off (Robolectric keeps Wi-Fi's
		// state per context).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// live records every created activity, including group children that never enter screens.
		// Each activity's own context also gets Wi-Fi turned off, for the per-context reason given
		// above.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity a, Bundle state) {
				live.add(a);
				((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
			}

			@Override
			public void onActivityDestroyed(Activity a) {
				live.remove(a);
			}

			@Override
			public void onActivityStarted(Activity a) {
			}

			@Override
			public void onActivityResumed(Activity a) {
			}

			@Override
			public void onActivityPaused(Activity a) {
			}

			@Override
			public void onActivityStopped(Activity a) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle state) {
			}
		});
		// Standard input is read on a daemon thread so that the main loop can keep advancing the
		// looper between lines; end of input or a read error queues quit.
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
		// Each entry is split into at most three parts, so a label may contain colons:
		// "pkg:3:My:App" gives version 3 and label "My:App".
		for (String installed : System.getProperty("launcher.apps", "").split("\n")) {
			if (!installed.isEmpty()) {
				String[] p = installed.split(":", 3);
				install(p[0], Integer.parseInt(p[1]), p[2]);
			}
		}
		// The app starts as a phone would, from the launcher intent for its own package.
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		while (true) {
			// poll does not block: with no input the loop still advances 300 ms and refreshes, so
			// timers and network replies reach the screen.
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
			// A failing command is printed with a "!" prefix and the loop carries on with the next
			// line.
			try {
				act(line);
			} catch (Exception e) {
				System.out.println("! " + e);
			}
			idle(300);
			show();
		}
	}

	private static void startChatServer() throws Exception {
		try {
			// A successful connect means a server already runs and is left as it is; only a failed
			// connect runs the start script and waits for it to exit.
			new Socket("127.0.0.1", 5222).close();
		} catch (Exception e) {
			new ProcessBuilder("bash", new File("stubs/ejabberd/start.sh").getPath()).inheritIO().start().waitFor();
		}
	}

	private void act(String line) throws Exception {
		// The line splits into at most three words, so the text for type keeps its spaces: "type
		// name John Smith" sets "John Smith".
		String[] w = line.split(" ", 3);
		if (w[0].equals("tap")) {
			// substring(4) drops "tap ", so TEXT may itself contain spaces.
			String what = line.substring(4).trim();
			View v = find(what);
			// A view found among the notifications has the inflated notification view as its root,
			// which shade maps back to the Notification.
			if (shade.containsKey(v.getRootView())) {
				// the status bar sends the tapped notification's intent
				shade.get(v.getRootView()).contentIntent.send();
				return;
			}
			// a tap on a link in a text runs the link, then the text's own click
			ClickableSpan link = link(v, what);
			if (link != null) {
				link.onClick(v);
			}
			// a view that takes no touch leaves it to a view drawn under it there, else to its parent, as for a finger
			int[] at = new int[2];
			v.getLocationOnScreen(at);
			// The tap point is the view's centre: a view at (100, 200) sized 80x40 is tapped at
			// (140, 220).
			int x = at[0] + v.getWidth() / 2, y = at[1] + v.getHeight() / 2;
			View c = v;
			// Climbs until it reaches a clickable view or a direct child of an AdapterView; at
			// each step it prefers a clickable sibling drawn earlier that covers the point, else
			// the parent.
			while (c != null && !c.isClickable() && !(c.getParent() instanceof AdapterView)) {
				View parent = c.getParent() instanceof View ? (View) c.getParent() : null;
				View under = parent == null ? null : under((ViewGroup) parent, ((ViewGroup) parent).indexOfChild(c), x, y);
				c = under != null ? under : parent;
			}
			// A row of a list that is not clickable itself is delivered as an item click with its
			// adapter position and id.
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
			// Without an id, the first shown ViewPager in the top window is swiped.
			View v = w.length > 1 ? find(w[1]) : first(windows().get(windows().size() - 1), ViewPager.class);
			// A pager advances by one page; a list jumps to its last item, or to its first with
			// "up".
			if (v instanceof ViewPager) {
				((ViewPager) v).setCurrentItem(((ViewPager) v).getCurrentItem() + 1);
			} else if (v instanceof AbsListView) {
				((AbsListView) v).setSelection(w.length > 2 && w[2].equals("up") ? 0 : ((AbsListView) v).getCount() - 1);
			}
		} else if (w[0].equals("back") || w[0].equals("menu")) {
			int key = w[0].equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_MENU;
			// Key events go to the root of the top window, so a dialog or menu over a screen gets
			// them first.
			View window = windows().get(windows().size() - 1);
			// The focus is on the content the user looks at: the screen shown innermost in the top window.
			List<Activity> in = shownIn(window);
			View content = in.isEmpty() ? window : in.get(in.size() - 1).getWindow().getDecorView();
			if (content.findFocus() == null) {
				// With nothing focused, a default focus is restored inside the innermost screen so
				// that the key reaches its handlers.
				content.restoreDefaultFocus();
			}
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		} else if (w[0].equals("widget")) {
			// the user places the app's widget on the home screen
			widget = widgets().createWidget(V5Widget.class, R.layout.widget);
		} else if (w[0].equals("install") || w[0].equals("remove")) {
			// the phone installs or uninstalls the package, then tells the apps
			String[] p = line.split(" ", 4);
			// The line is split into four parts here so that the label of install may contain
			// spaces.
			if (w[0].equals("install")) {
				install(p[1], Integer.parseInt(p[2]), p[3]);
			} else {
				shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(p[1]);
			}
			// The broadcast carries a package: URI naming the package, the form the system's
			// package broadcasts use.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(w[0].equals("install") ? Intent.ACTION_PACKAGE_ADDED
					: Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", p[1], null)));
		} else if (w[0].equals("wait")) {
			// SECONDS is turned into milliseconds of looper time: "wait 5" idles 5000 ms.
			idle(Long.parseLong(w[1]) * 1000);
		} else {
			System.out.println("! tap TEXT|ID, type ID TEXT, swipe [ID [up]], back, menu, widget, install PKG VERSION LABEL,"
					+ " remove PKG, wait SECONDS, quit");
		}
	}

	/** The package, as the phone knows it once installed: with a launcher activity, as any app has. */
	private static void install(String name, int versionCode, String label) throws Exception {
		installPackage(name, versionCode, label);
		// A MainActivity with a MAIN/LAUNCHER filter makes the package resolvable as a launchable
		// app, the way getLaunchIntentForPackage finds one.
		ComponentName main = new ComponentName(name, name + ".MainActivity");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(main);
		pm.addIntentFilterForActivity(main, launcher);
	}

	/** What another app is asked to open: its action, app, data, type and text; for a chooser, of the intent it offers. */
	private static String elsewhere(Intent intent) {
		boolean chooser = Intent.ACTION_CHOOSER.equals(intent.getAction());
		Intent i = chooser ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
		StringBuilder s = new StringBuilder(chooser ? "(a chooser opens) " : "(another app opens) ").append(i.getAction());
		// Null parts are skipped, so the line lists only what the intent carries.
		for (Object part : new Object[] {i.getComponent() == null ? null : i.getComponent().getPackageName(), i.getData(),
				i.getType(), i.getCharSequenceExtra(Intent.EXTRA_TEXT)}) {
			if (part != null) {
				s.append(' ').append(part);
			}
		}
		return s.toString();
	}

	private static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
	}

	/** The windows on screen, the topmost last: the top screen hides those under it. */
	private List<View> windows() {
		List<View> shownWindows = new ArrayList<View>();
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			// Reaching the top screen's decor view discards everything collected so far, so only
			// that screen and the windows added after it, such as dialogs and menus, remain;
			// hidden windows and those of finished activities are left out as well.
			if (v == screens.get(screens.size() - 1).getWindow().getDecorView()) {
				shownWindows.clear();
			}
			if (v.isShown() && !closed(v)) {
				shownWindows.add(v);
			}
		}
		return shownWindows;
	}

	/** A window of an activity that has finished: the system would have removed it. */
	private boolean closed(View window) {
		for (Activity a : launched) {
			// Only activities that open() built are checked; a window of any other activity counts
			// as open.
			if (a.getWindow().getDecorView() == window && (a.isFinishing() || a.isDestroyed())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The shown view with this id name or text in the topmost window (a dialog takes the touches while it shows),
	 * else in the status bar's notifications, else on the home screen's widget.
	 */
	private View find(String what) {
		List<View> all = windows();
		List<View> surfaces = new ArrayList<View>(shade.keySet());
		// The top window goes first, ahead of the notification views, and the widget comes last;
		// nothing matching throws IllegalArgumentException, which run's loop prints.
		surfaces.add(0, all.get(all.size() - 1));
		if (widget != 0) {
			surfaces.add(widgets().getViewFor(widget));
		}
		for (View surface : surfaces) {
			View v = find(surface, what);
			if (v != null) {
				return v;
			}
		}
		throw new IllegalArgumentException("nothing on the screen is called " + what);
	}

	private static View find(View v, String what) {
		// Pre-order search in which an invisible view hides its whole subtree; a view matches by
		// resource entry name, by trimmed text or by the exact text of one of its clickable spans.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (what.equals(name(v)) || (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(what))
				|| link(v, what) != null) {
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

	/** The topmost view that takes a touch at this point on the screen among the group's children drawn before the end. */
	private static View under(ViewGroup group, int end, int x, int y) {
		// Children are scanned from end - 1 down to 0, from the last drawn to the first, so the
		// first hit is the one on top.
		for (int i = end - 1; i >= 0; i--) {
			View v = touched(group.getChildAt(i), x, y);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** The view that takes a touch at this point on the screen within v: its topmost child that does, else v if it does. */
	private static View touched(View v, int x, int y) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// Bounds are half-open: a point on the right or bottom edge lies outside the view.
		if (v.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight()) {
			return null;
		}
		if (v instanceof ViewGroup) {
			View found = under((ViewGroup) v, ((ViewGroup) v).getChildCount(), x, y);
			if (found != null) {
				return found;
			}
		}
		// A view counts as touched itself only when it is clickable, so a non-clickable container
		// lets the search continue.
		return v.isClickable() ? v : null;
	}

	/** The link (a clickable span) that the view's text shows under these words, or null. */
	private static ClickableSpan link(View v, String words) {
		if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
			Spanned text = (Spanned) ((TextView) v).getText();
			for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
				// Only the exact text a span covers matches, so a span over "terms" is not found
				// by "the terms".
				if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(words)) {
					return span;
				}
			}
		}
		return null;
	}

	private static View first(View v, Class<?> type) {
		// Pre-order search for the first shown instance of the type, or null when there is none.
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
			// Ids of 0 or below, such as View.NO_ID (-1), have no name, and an id with no resource
			// entry throws Resources.NotFoundException, which gives null.
			return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Starts the activities and services the app asked for, closes finished screens, tells WebViews their pages have
	 * loaded, and prints the screen, the notifications and the widget when they changed, each new toast, and what other
	 * apps are asked to open.
	 */
	private void show() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Drains every activity start recorded since the last pass: the app's own components
		// become screens, anything else is only printed.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				open(next);
			} else {
				System.out.println(elsewhere(next));
			}
		}
		runServices(app);
		// Iterates from the top down, so removing an index does not shift the entries still to be
		// visited.
		for (int i = screens.size() - 1; i >= 0; i--) {
			Activity a = screens.get(i);
			if (a.isFinishing() || a.isDestroyed()) {
				screens.remove(i);
				ActivityController<?> c = controllers.remove(a);
				// An activity that is already destroyed needs no lifecycle calls, and a covered
				// one is already stopped, so only an uncovered one is paused and stopped before
				// destroy.
				if (!a.isDestroyed()) {
					if (!covered.remove(a)) {
						c.pause().stop();
					}
					c.destroy();
				}
			}
		}
		// When the last screen has gone the launcher reports it and exits with status 0, which
		// also ends the reader thread.
		if (screens.isEmpty()) {
			System.out.println("(the app has closed)");
			System.exit(0);
		}
		// the screen under the one that closed comes back
		if (covered.remove(screens.get(screens.size() - 1))) {
			// restart then resume brings the stopped screen back; the idle lets it lay out before
			// it is rendered below.
			controllers.get(screens.get(screens.size() - 1)).restart().resume();
			idle(300);
		}
		StringBuilder out = new StringBuilder();
		for (View w : windows()) {
			// Pending page-finished callbacks are delivered to each window before it is printed
			// under its "---" title line.
			loadPages(w);
			out.append("--- ").append(title(w)).append('\n');
			render(w, out);
		}
		// shade is rebuilt on every pass, so a tap finds only the notifications shown at the last
		// refresh.
		shade.clear();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// Each notification's RemoteViews is inflated into a fresh view used both for printing
			// and for taps.
			View v = n.contentView.apply(app, new FrameLayout(app));
			shade.put(v, n);
			out.append("--- notification\n");
			render(v, out);
		}
		if (widget != 0) {
			out.append("--- widget\n");
			render(widgets().getViewFor(widget), out);
		}
		// Comparing with the last output keeps an unchanged screen from being printed every 300
		// ms.
		if (!out.toString().equals(shown)) {
			shown = out.toString();
			System.out.print("\n" + shown);
		}
		// Only the text of the latest toast is printed, so of several toasts shown within one pass
		// only the last appears.
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
			toast = ShadowToast.getLatestToast();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Starts the activity the intent names, as the system would: over the top screen, which it pauses and stops. An
	 * instance of a singleTask activity that runs takes the intent instead, and the screens above it close.
	 */
	private void open(Intent intent) throws Exception {
		Activity top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		for (int i = 0; i < screens.size(); i++) {
			Activity task = screens.get(i);
			// A running instance matches when its component equals the intent's and the manifest
			// gives that activity the singleTask launch mode.
			if (task.getComponentName().equals(intent.getComponent())
					&& pm.getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
				for (Activity above : screens.subList(i + 1, screens.size())) {
					// Screens above it are only finished here; show() removes and destroys them on
					// its next pass.
					above.finish();
				}
				ActivityController<?> c = controllers.get(task);
				// A covered instance is stopped, so it restarts; an uncovered one is the top
				// screen and is paused before it receives the new intent.
				if (covered.remove(task)) {
					c.restart();
				} else {
					c.pause();
				}
				c.newIntent(intent).resume();
				// as a screen that comes back, it lays out what the intent changed (a tab opened first) before it prints
				idle(300);
				return;
			}
		}
		if (top != null) {
			// The old top is paused before the new activity is created and stopped only after it
			// is set up, the order the system follows when one activity starts another.
			controllers.get(top).pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		screens.add(c.get());
		launched.add(c.get());
		controllers.put(c.get(), c);
		if (top != null) {
			controllers.get(top).stop();
			covered.add(top);
		}
	}

	/**
	 * Runs the services the app starts and stops, as the system does: one instance per service class takes every start
	 * of its class, and it is destroyed when the app stops it or it stops itself.
	 */
	@SuppressWarnings("unchecked")
	private void runServices(Application app) throws Exception {
		// Stops recorded since the last pass are applied first; a stop for a class with no running
		// instance is ignored.
		for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null;) {
			ServiceController<?> c = services.remove(stop.getComponent().getClassName());
			if (c != null) {
				c.destroy();
			}
		}
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null;) {
			// Before each start, services that called stopSelf are destroyed, so a start after a
			// self-stop builds a new instance.
			dropStoppedServices();
			ServiceController<?> c = services.get(start.getComponent().getClassName());
			if (c == null) {
				// Only the first start of a class builds and creates an instance; later starts
				// reuse it.
				c = Robolectric.buildService((Class<Service>) Class.forName(start.getComponent().getClassName()), start).create();
				services.put(start.getComponent().getClassName(), c);
			}
			// Each start passes flags 0 and a new start id to onStartCommand.
			c.withIntent(start).startCommand(0, ++startId);
		}
		// Catches services that stopped themselves during the last start command.
		dropStoppedServices();
	}

	private void dropStoppedServices() {
		// Iterates over a copy of the keys because entries are removed inside the loop.
		for (String name : new ArrayList<String>(services.keySet())) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				services.remove(name).destroy();
			}
		}
	}

	/** A browser tells a WebView's client when the page it was asked for has loaded. */
	private void loadPages(View v) {
		if (v instanceof WebView) {
			String url = shadowOf((WebView) v).getLastLoadedUrl();
			// pages.put returns the previous URL, so onPageFinished fires once for each newly
			// loaded URL, not on every pass.
			if (url != null && !url.equals(pages.put((WebView) v, url)) && shadowOf((WebView) v).getWebViewClient() != null) {
				shadowOf((WebView) v).getWebViewClient().onPageFinished((WebView) v, url);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				loadPages(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** The activities shown in the window, outermost first: the screen and the groups' children shown in it. */
	private List<Activity> shownIn(View window) {
		List<Activity> in = new ArrayList<Activity>();
		for (Activity a : live) {
			// An activity counts when its decor view lies in this window's tree and is shown; a
			// group's child has its decor view inside the parent's window.
			if (a.getWindow().getDecorView().getRootView() == window && a.getWindow().getDecorView().isShown()) {
				in.add(a);
			}
		}
		// Sorting by the number of view ancestors puts the outer activity first: a screen whose
		// decor view is at depth 0 comes before a child whose decor view is at depth 3.
		in.sort(Comparator.comparingInt(a -> depth(a.getWindow().getDecorView())));
		return in;
	}

	private static int depth(View v) {
		return v.getParent() instanceof View ? 1 + depth((View) v.getParent()) : 0;
	}

	/** The window's screen: the activity, with the group's child and the tab shown in it; else a dialog or menu. */
	private String title(View window) {
		List<Activity> in = shownIn(window);
		if (!in.isEmpty()) {
			String title = in.get(0).getClass().getSimpleName();
			for (Activity c : in.subList(1, in.size())) {
				title += " > " + c.getClass().getSimpleName();
			}
			return title;
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.getWindow().getDecorView() == window) {
				return d.getClass().getSimpleName();
			}
		}
		// A window that belongs to no activity and no shown dialog is reported as a menu.
		return "menu";
	}

	private static void render(View v, StringBuilder out) {
		// Invisible views are skipped together with their subtrees, and newlines in text become
		// spaces so each view takes one line. A CompoundButton with a label is a TextView and
		// takes the text branch, so the [x] or [ ] form prints only for an empty label.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = name(v);
		if (v instanceof WebView) {
			out.append("<").append(shadowOf((WebView) v).getLastLoadedUrl()).append(">\n");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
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
