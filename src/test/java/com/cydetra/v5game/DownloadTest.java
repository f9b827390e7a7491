/*
 * Tests games downloaded from the hall's rows: queueing, pausing, resuming, cancelling from the
 * downloads tab, and the installer launch. It also covers the flow-limit warning off Wi-Fi and an
 * update tap with no downloaded package. holdNetwork uses the network semaphore to freeze download
 * threads after their first saved part until the test calls release. tap, label, downing, badge
 * and notification read the hall's rows, the manager's download list and the tab badge. fetch
 * reads the served file directly so the saved bytes can be compared with it.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydetra.v5game.database.GameContentProvider;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.vo.GameDataVo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 8: downloading games from the hall's rows, and the size warning off Wi-Fi. */
@Config(qualifiers = "w360dp-h780dp")
public class DownloadTest extends AccountPhoneTest {

	private final Semaphore network = new Semaphore(0);

	@Test
	public void queuePauseResumeCancelAndInstall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		hallWithAccount();
		ListView hall = hallList("街头篮球王");
		// Registered before any tap, so the first provider change from each download thread parks
		// it.
		holdNetwork();
		tap(hall, "青木剑侠传");// 9216 bytes: held after its first part
		tap(hall, "星河要塞");
		tap(hall, "三城记");
		tap(hall, "街头篮球王");
		// Three downloads run and show pause, while the fourth waits. The badge counts all four,
		// waiting ones included.
		assertEquals(string(R.string.hall_down_pause), label(hall, "青木剑侠传"));
		assertEquals(string(R.string.hall_down_pause), label(hall, "三城记"));
		assertEquals(string(R.string.hall_down_wait), label(hall, "街头篮球王"));
		assertEquals("4", badge().getText().toString());
		assertEquals(string(R.string.notification_down_ticker, "街头篮球王"), notification().tickerText.toString());

		// Each running download has saved a part, so each is now parked in the observer.
		waitFor("the first parts", 20000, () -> downing("青木剑侠传").downloadVo.downloadSize > 0
				&& downing("星河要塞").downloadVo.downloadSize > 0 && downing("三城记").downloadVo.downloadSize > 0);

		// pausing one lets the waiting one start
		GameDataVo paused = downing("青木剑侠传");
		// Pausing frees a running slot, so the waiting game starts at once.
		tap(hall, "青木剑侠传");
		assertEquals(string(R.string.hall_down_continue), label(hall, "青木剑侠传"));
		assertEquals(string(R.string.hall_down_pause), label(hall, "街头篮球王"));

		// cancel one in the downloads tab
		GameActivity.instance.getTabHost().setCurrentTab(3);
		idle(300);
		ListView tab = (ListView) GameActivity.instance.getCurrentActivity().findViewById(R.id.mlist);
		View row = row(tab, R.id.d_i_title, "三城记");
		row.findViewById(R.id.ll_01).performClick();
		idle(300);
		row = row(tab, R.id.d_i_title, "三城记");
		assertEquals(string(R.string.down_bt_cancel), ((TextView) row.findViewById(R.id.down_open_text)).getText().toString());
		row.findViewById(R.id.down_open).performClick();
		idle(300);
		assertNull(row(tab, R.id.d_i_title, "三城记"));
		assertEquals(string(R.string.notification_down_remove, "三城记"), notification().tickerText.toString());
		// Cancelling takes the badge from 4 to 3.
		assertEquals("3", badge().getText().toString());
		GameActivity.instance.getTabHost().setCurrentTab(0);
		idle(300);

		// One release unblocks all held threads, because each thread passes the permit on.
		network.release();
		waitFor("two downloads", 30000, () -> string(R.string.hall_down_install).equals(label(hall, "星河要塞"))
				&& string(R.string.hall_down_install).equals(label(hall, "街头篮球王")));
		// The paused game stays below its full 9216 bytes.
		assertTrue(paused.downloadVo.downloadSize < 9216);
		tap(hall, "青木剑侠传");// resumes with the rest
		waitFor("the resumed download", 30000, () -> string(R.string.hall_down_install).equals(label(hall, "青木剑侠传")));

		List<String> installers = new ArrayList<String>();
		// Keeps only installer intents: ACTION_VIEW with the package-archive MIME type.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			if (Intent.ACTION_VIEW.equals(i.getAction()) && "application/vnd.android.package-archive".equals(i.getType())) {
				installers.add(i.getData().getPath());
			}
		}
		String apk3 = Constants.CONFIG_DOWNLOADPATH + "com.example.games.swordsman_12.apk";
		File apk5 = new File(Constants.CONFIG_DOWNLOADPATH + "com.example.games.streetball_5.apk");
		assertEquals(3, installers.size());
		assertTrue(installers.contains(apk3));
		// The saved package matches the served file byte for byte.
		assertArrayEquals(fetch(Constants.HOST + "/file/3.apk"), Files.readAllBytes(new File(apk3).toPath()));
		assertTrue(installers.contains(apk5.getPath()));
		assertEquals(3670016, apk5.length());
		assertFalse(new File(Constants.CONFIG_DOWNLOADPATH + "com.example.games.threecities_7.apk").exists());
		assertEquals(3, ManagerCenter.getInstance(null).getManage_apkDownloadedList().size());
		assertTrue(ManagerCenter.getInstance(null).getManage_apkDowningList().isEmpty());
		// The test expects the provider to return null once no download rows remain.
		assertNull(app.getContentResolver().query(Uri.parse("content://com.cydetra.v5gameprovider/game/down"), null, null, null, null));
		assertEquals(string(R.string.notification_down_finish, "青木剑侠传"), notification().tickerText.toString());
		assertEquals(View.GONE, ((View) badge().getParent()).getVisibility());

		// an install tapped after the package was deleted starts over instead
		apk5.delete();
		tap(hall, "街头篮球王");
		assertEquals(string(R.string.hall_down_load), label(hall, "街头篮球王"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void largeGameOffWifiAsksFirst() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The flow limit is set to 3 MB. The streetball package is 3670016 bytes, which is 3.5 ×
		// 1048576, so it exceeds the limit.
		SharedPreferencesUtils.setValueByKey(app, Constants.SETTING_FILE_NAME, Constants.SETTING_FLOW_LIMIT, 3);// 3 MB, as the settings screen stores it
		hallWithAccount();
		ListView hall = hallList("街头篮球王");
		// Wi-Fi off (Robolectric keeps it per manager: the one the hall's screen asks)
		((WifiManager) GameActivity.instance.getCurrentActivity().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		tap(hall, "街头篮球王");// 3.5 MB
		Dialog warning = shownDialog(string(R.string.dialog_flow_limit_title));
		warning.findViewById(R.id.cancel).performClick();
		idle(300);
		assertFalse(warning.isShowing());
		assertEquals(string(R.string.hall_down_load), label(hall, "街头篮球王"));
		assertNull(downing("街头篮球王"));

		tap(hall, "街头篮球王");
		// OK starts the download despite the mobile network.
		shownDialog(string(R.string.dialog_flow_limit_title)).findViewById(R.id.ok).performClick();
		waitFor("the large game", 30000, () -> string(R.string.hall_down_install).equals(label(hall, "街头篮球王")));
		assertEquals(3670016, new File(Constants.CONFIG_DOWNLOADPATH + "com.example.games.streetball_5.apk").length());
	}

	@Test
	public void updateWithNoPackageFoundStartsOver() throws Exception {
		// The appState key is package name and version code joined by a comma. Presetting it marks
		// the game as updatable before the hall builds its rows.
		ManagerCenter.getInstance(null).appState.put("com.example.games.starfort,3", "update");
		hallWithAccount();
		ListView hall = hallList("星河要塞");
		assertEquals(string(R.string.hall_down_update), label(hall, "星河要塞"));
		tap(hall, "星河要塞");// no package downloaded for it
		// With no package saved for the update, the tap falls back to a fresh download.
		assertEquals(string(R.string.hall_down_load), label(hall, "星河要塞"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Holds each download after its first saved part until network.release(), as a slow network would. */
	private void holdNetwork() {
		// A null handler makes onChange run on the thread that notified. Skipping the main looper
		// keeps the UI running while only worker threads wait.
		RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(Uri.parse("content://" + GameContentProvider.AUTHORITY_URI), true,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						if (!Looper.getMainLooper().isCurrentThread()) {
							network.acquireUninterruptibly();
							network.release();
						}
					}
				});
	}

	private static void tap(ListView hall, String name) {
		// pg_down is the row's download button. The idle lets its state change reach the label.
		row(hall, R.id.tv_title, name).findViewById(R.id.pg_down).performClick();
		idle(200);
	}

	private static String label(ListView hall, String name) {
		return ((TextView) row(hall, R.id.tv_title, name).findViewById(R.id.tv_top)).getText().toString();
	}

	/**
	 * Searches the manager's live download list by name, and returns null when the game is not
	 * queued.
	 */
	private static GameDataVo downing(String name) {
		for (GameDataVo g : ManagerCenter.getInstance(null).getManage_apkDowningList()) {
			if (name.equals(g.name)) {
				return g;
			}
		}
		return null;
	}

	private static TextView badge() {
		return (TextView) GameActivity.instance.getTabHost().getTabWidget().getChildTabViewAt(3).findViewById(R.id.tvtaskcount);
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Every ticker this test checks comes from notification id 200000, so each new post
		// replaces the one read before.
		return shadowOf(nm).getNotification(200000);
	}

	/** What the platform serves at url, read directly. */
	private static byte[] fetch(String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			byte[] b = new byte[8192];
			// Reads until read returns -1 at end of stream. The buffer is never empty, so 0 does
			// not occur.
			for (int n; (n = in.read(b)) > 0;) {
				out.write(b, 0, n);
			}
		}
		return out.toByteArray();
	}
}
