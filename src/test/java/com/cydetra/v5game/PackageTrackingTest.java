/*
 * Follows one game from download through a system install and removal. It checks the hall row's
 * label, ManagerCenter's installed and downloaded lists, and the reports started for
 * ReportService. system() changes Robolectric's package manager and then broadcasts the package
 * action, and the services the app starts are read off the shadow application in order. One report
 * is run through ReportService to show the user centre gaining a played game. A package the hall
 * never listed is tracked with no install report, and its removal report carries an empty id.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydetra.v5game.service.ReportService;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.vo.GameDataVo;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 12: installs and removals move games between the lists and are reported to the platform. */
@Config(qualifiers = "w360dp-h780dp")
public class PackageTrackingTest extends PhoneTest {

	@Test
	public void installAndRemovalAreTrackedAndReported() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		openHall(null);
		// Waits until start-up registration has set the session key before any screen that needs
		// it is checked.
		waitFor("the start-up registration", 20000, () -> !TextUtils.isEmpty(ManagerCenter.getInstance(null).lkey));
		GameActivity.instance.getTabHost().setCurrentTab(2);// the user centre: nothing played yet
		GridView played = (GridView) GameActivity.instance.getCurrentActivity().findViewById(R.id.user_manager_grid_lated_game);
		waitFor("the user centre", 20000, () -> played.getAdapter() != null);
		assertEquals(0, played.getAdapter().getCount());
		GameActivity.instance.getTabHost().setCurrentTab(0);
		ListView hall = hallList("星河要塞");
		// pg_down starts the download, and the label changes to the install text once the APK is
		// written.
		row(hall, R.id.tv_title, "星河要塞").findViewById(R.id.pg_down).performClick();
		waitFor("the download", 30000, () -> label(hall, "星河要塞").equals(app.getString(R.string.hall_down_install)));
		// The file is named after the package name and version code joined by an underscore,
		// inside CONFIG_DOWNLOADPATH.
		File apk = new File(Constants.CONFIG_DOWNLOADPATH + "com.example.games.starfort_3.apk");
		assertTrue(apk.exists());
		// Drains the services started so far, so the next getNextStartedService returns only what
		// the install triggers.
		while (shadowOf(app).getNextStartedService() != null) {
			// services started so far
		}

		// the system installs the package
		system(Intent.ACTION_PACKAGE_ADDED, "com.example.games.starfort", 3, "星河要塞");
		assertEquals(app.getString(R.string.hall_down_open_0), label(hall, "星河要塞"));
		// Installing deletes the downloaded APK and empties the downloaded list, and the installed
		// entry keeps the hall's id "1".
		assertFalse(apk.exists());
		assertTrue(ManagerCenter.getInstance(null).getManage_apkDownloadedList().isEmpty());
		assertEquals("1", installed("com.example.games.starfort")._id);
		Intent report = shadowOf(app).getNextStartedService();
		// An install report has type "2" and carries the hall id, package and version code as
		// strings; the removal below uses type "3".
		assertEquals("2", report.getStringExtra("type"));
		assertEquals("1", report.getStringExtra("id"));
		assertEquals("com.example.games.starfort", report.getStringExtra("packageName"));
		assertEquals("3", report.getStringExtra("versionCode"));
		// Robolectric records started services without running them, so the report is run here by
		// hand.
		Robolectric.buildService(ReportService.class, report).create().startCommand(0, 1);
		// the platform now counts it as played, and the user centre reloads its played games
		waitFor("the played game", 20000, () -> played.getAdapter().getCount() == 1);
		View game = played.getAdapter().getView(0, null, played);
		assertEquals("星河要塞", ((TextView) game.findViewById(R.id.user_manager_txt_lated_game_item)).getText().toString());

		// a package the hall never listed is listed as itself
		system(Intent.ACTION_PACKAGE_ADDED, "com.example.notes", 2, "随手记");
		assertEquals("随手记", installed("com.example.notes").name);
		assertEquals("install", installed("com.example.notes").downSwitch);
		// No report is started for installing a package the hall never listed.
		assertNull(shadowOf(app).getNextStartedService());

		// removals are reported too; one the hall never listed has no id, so nothing is sent for it
		system(Intent.ACTION_PACKAGE_REMOVED, "com.example.games.starfort", 3, null);
		assertNull(installed("com.example.games.starfort"));
		assertEquals(app.getString(R.string.hall_down_load), label(hall, "星河要塞"));
		report = shadowOf(app).getNextStartedService();
		assertEquals("3", report.getStringExtra("type"));
		assertEquals("1", report.getStringExtra("id"));
		assertEquals("com.example.games.starfort", report.getStringExtra("packageName"));
		system(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes", 2, null);
		report = shadowOf(app).getNextStartedService();
		// The unlisted package's removal report has an empty id; running it sends no broadcast,
		// since the broadcast count is the same before and after.
		assertTrue(TextUtils.isEmpty(report.getStringExtra("id")));
		int sent = shadowOf(app).getBroadcastIntents().size();
		Robolectric.buildService(ReportService.class, report).create().startCommand(0, 1);
		assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
		assertNull(installed("com.example.notes"));
	}

	/** Installs (label given) or removes the package, then broadcasts it as the system does. */
	private static void system(String action, String name, int versionCode, String label) {
		Application app = RuntimeEnvironment.getApplication();
		// A non-null label means install; null means remove.
		if (label != null) {
			installPackage(name, versionCode, label);
		} else {
			shadowOf(app.getPackageManager()).deletePackage(name);
		}
		// The intent's data is a package: URI with the package name as its scheme-specific part;
		// the idle then lets the receivers run.
		app.sendBroadcast(new Intent(action, Uri.fromParts("package", name, null)));
		idle(300);
	}

	private static GameDataVo installed(String packageName) {
		// A linear search of the installed list; returns null when the package is not there.
		for (GameDataVo g : ManagerCenter.getInstance(null).getManage_apkInstallList()) {
			if (packageName.equals(g.packageName)) {
				return g;
			}
		}
		return null;
	}

	private static String label(ListView hall, String name) {
		// Reads the tv_top label of the hall row whose title matches the name.
		return ((TextView) row(hall, R.id.tv_title, name).findViewById(R.id.tv_top)).getText().toString();
	}
}
