/*
 * Checks the downloads tab (tab 3) of the hall. The test installs two packages and inserts a
 * paused download row through the content provider. It then opens the tab while holding the
 * package manager shadow's lock, and expects the rows only after that lock is released. It
 * continues the restored download to a finished package, then deletes that file and taps install.
 * The row and text helpers read the tab's list by each row's title view.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydetra.v5game.utils.Constants;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 9: the downloads tab lists downloading, downloaded and installed games; its badge counts the downloads. */
@Config(qualifiers = "w360dp-h780dp")
public class DownManageTest extends PhoneTest {

	@Test
	public void tabListsDownloadingDownloadedAndInstalledGames() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		installPackage("com.example.games.candy", 4, "糖果消消乐");// one of the hall's games
		installPackage("com.example.notes", 2, "随手记");
		ContentValues paused = new ContentValues();// a download left paused last time, of a game the hall doesn't recommend
		for (String[] kv : new String[][] {{"_id", "4"}, {"name", "迷雾之塔"}, {"url", Constants.HOST + "/file/4.apk"}, {"packageName", "com.example.games.mistytower"},
				{"versionCode", "2"}, {"versionName", "1.0.1"}, {"size", "5120"}, {"fileSize", "5120"}, {"downloadSize", "1024"}, {"percent", "20"}}) {
			paused.put(kv[0], kv[1]);
		}
		// Written before the hall opens, so the tab has to rebuild this row from the provider.
		app.getContentResolver().insert(Uri.parse("content://com.cydetra.v5gameprovider/game/down"), paused);

		// the user opens the tab while the phone's package manager is still busy with the start-up scan
		synchronized (ReflectionHelpers.getStaticField(ShadowPackageManager.class, "lock")) {
			openHall(null);
			GameActivity.instance.getTabHost().setCurrentTab(3);
			idle(300);
			assertNull(row("糖果消消乐"));
		}
		// Leaving the block frees the lock, so all three rows can now show up.
		waitFor("the installed games", 20000, () -> row("糖果消消乐") != null && row("随手记") != null && row("迷雾之塔") != null);
		assertEquals(string(R.string.hall_down_open_0), text(row("糖果消消乐"), R.id.d_i_bt_text));
		assertEquals(string(R.string.hall_down_open_1), text(row("随手记"), R.id.down_open_text));
		View restored = row("迷雾之塔");
		assertEquals("20%", text(restored, R.id.mpercent));
		assertEquals(string(R.string.hall_down_continue), text(restored, R.id.d_i_bt_text));
		// Only the paused download counts toward the badge; the two installed games do not.
		assertEquals("1", ((TextView) GameActivity.instance.getTabHost().getTabWidget().getChildTabViewAt(3).findViewById(R.id.tvtaskcount)).getText().toString());
		// asked for a row past the end of a list that has just shrunk, with none to reuse, the list still gets one
		ListView list = (ListView) GameActivity.instance.getCurrentActivity().findViewById(R.id.mlist);
		// Position getCount() is one past the last row, and convertView is null.
		assertNotNull(list.getAdapter().getView(list.getAdapter().getCount(), null, list));

		// continue it here: it becomes a downloaded package, ready to install or share
		restored.findViewById(R.id.down_update).performClick();
		waitFor("the download", 30000, () -> string(R.string.hall_down_install).equals(text(row("迷雾之塔"), R.id.d_i_bt_text)));
		View done = row("迷雾之塔");
		assertEquals(string(R.string.down_bt_share), text(done, R.id.down_open_text));
		assertEquals(string(R.string.down_bt_delete), text(done, R.id.down_manager_text));
		// With no download left, the whole badge container is hidden.
		assertEquals(View.GONE, GameActivity.instance.getTabHost().getTabWidget().getChildTabViewAt(3).findViewById(R.id.lltaskcount).getVisibility());
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the installer that opened by itself
		}

		// installing a package that is no longer there says so
		new File(Constants.CONFIG_DOWNLOADPATH + "com.example.games.mistytower_2.apk").delete();
		done.findViewById(R.id.down_update).performClick();
		assertEquals(string(R.string.file_noexist), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The downloads tab's row of the named game. */
	private static View row(String name) {
		return row((ListView) GameActivity.instance.getCurrentActivity().findViewById(R.id.mlist), R.id.d_i_title, name);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
