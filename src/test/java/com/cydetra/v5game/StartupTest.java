/*
 * Checks the work the hall does when MainContainerActivityGroup is built. That work is a network
 * warning chosen by the active connection, registering or logging in the account held in the app's
 * provider, offering a newer platform, and backing the account up to files on external storage.
 * Each scenario sets the network with network(), builds a fresh group with hall(), and reads the
 * results through dialogs, preferences and storedAccount(). The card files us.data and ch.data are
 * deleted after every test, so a backup made in one test cannot be restored in another.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.CheckBox;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.DESUtil;
import com.cydetra.v5game.utils.SharedPreferencesUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 2, 11 and 35: the hall's start-up work, the platform's own update, and the account kept on the SD card. */
public class StartupTest extends AccountPhoneTest {

	/**
	 * Insert target used to put an account row straight into the provider.
	 */
	private static final Uri USER_ACT = Uri.parse("content://com.cydetra.v5gameprovider/user/act");
	private static final File US = new File(Constants.CONFIG_USER_TEMP_PATH, "us.data");
	private static final File CH = new File(Constants.CONFIG_USER_TEMP_PATH, "ch.data");

	@After
	public void removeCardFiles() {
		US.delete();
		CH.delete();
	}

	@Test
	public void startupWarnsOfNetworkRegistersThenLogsIn() {
		// On Wi-Fi the first start registers an account and shows its name, code and password,
		// without any Wi-Fi warning.
		network(ConnectivityManager.TYPE_WIFI);
		ActivityController<MainContainerActivityGroup> hall = hall();
		String registered = string(R.string.dialog_register_title);
		waitFor("the registered dialog", 30000, () -> shownDialog(registered) != null);
		ContentValues a = storedAccount();
		Dialog d = shownDialog(registered);
		assertNotNull(findText(d.getWindow().getDecorView(), string(R.string.dialog_register_content, a.getAsString("name"), a.getAsString("code"),
				a.getAsString("password"))));
		assertNull(shownDialog(string(R.string.network_wifi_title)));
		d.findViewById(R.id.ok).performClick();
		assertTrue(top() instanceof UserPwdActivity);
		// LKEY is kept to detect a later login, which is taken to have happened once the value
		// changes.
		String key = SharedPreferencesUtils.getValueByKey(app(), "LKEY");
		assertNotNull(key);
		// Destroying the group lets the next hall() start again with only the stored account.
		hall.pause().stop().destroy();

		// no network: a warning; the stored account logs in by itself
		network(-1);
		hall = hall();
		String none = string(R.string.network_wifi_content_0);
		waitFor("the no-network dialog", 20000, () -> shownDialog(none) != null);
		waitFor("the automatic login", 20000, () -> !key.equals(SharedPreferencesUtils.getValueByKey(app(), "LKEY")));
		shownDialog(none).findViewById(R.id.ok).performClick();
		// The warning's ok opens the system's wireless settings.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		idle(300);
		// A stored account is not registered again and keeps its code.
		assertNull(shownDialog(registered));
		assertEquals(a.getAsString("code"), storedAccount().getAsString("code"));
		hall.pause().stop().destroy();

		// mobile network: "don't remind again"; a stored password the platform refuses sends the user to log in
		network(ConnectivityManager.TYPE_MOBILE);
		// A row with the stored code, a password the platform refuses and state 1, so the next
		// start tries to log in with it.
		ContentValues wrong = new ContentValues();
		wrong.put("code", a.getAsString("code"));
		wrong.put("password", "wrong");
		wrong.put("state", "1");
		app().getContentResolver().insert(USER_ACT, wrong);
		hall = hall();
		String mobile = string(R.string.network_wifi_content_1);
		waitFor("the mobile-network dialog", 20000, () -> shownDialog(mobile) != null);
		((CheckBox) shownDialog(mobile).findViewById(R.id.remenber_cb)).setChecked(true);
		shownDialog(mobile).findViewById(R.id.cancel).performClick();
		assertEquals("1", SharedPreferencesUtils.getValueByKey(app(), "isWifiDialog"));
		toast(string(R.string.login_agen));
		waitFor("the login screen", 20000, () -> top() instanceof UserLoginActivity);
	}

	@Test
	public void newerPlatformOffersItsDownload() throws Exception {
		hall();
		// The version name and renewal text expected in the dialog come from the platform object
		// of the JSON file.
		JSONObject p = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/platform.json")), StandardCharsets.UTF_8))
				.getJSONObject("platform");
		String version = string(R.string.version_update_content1, p.getString("versionName"));
		waitFor("the update dialog", 20000, () -> shownDialog(version) != null);
		Dialog d = shownDialog(version);
		assertNotNull(findText(d.getWindow().getDecorView(), string(R.string.version_update_content2, p.getString("renewal"))));
		d.findViewById(R.id.ok).performClick();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Accepting opens platform.apk under Constants.HOST with ACTION_VIEW.
		assertEquals(Constants.HOST + "/file/platform.apk", view.getDataString());
	}

	@Test
	public void accountBackedUpToCardAndRestoredOnFirstLaunch() throws Exception {
		// Mounted external storage lets the hall write us.data.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainContainerActivityGroup> hall = hall();
		waitFor("the backup", 30000, () -> US.exists());
		ContentValues a = storedAccount();
		String saved = new String(Files.readAllBytes(US.toPath()), StandardCharsets.UTF_8);
		// us.data holds a JSON array of accounts. The first entry keeps the code as it is and the
		// password encrypted with DESUtil, keyed by the ckey string.
		JSONObject backup = new JSONArray(saved).getJSONObject(0);
		assertEquals(a.getAsString("code"), backup.getString("code"));
		assertFalse(a.getAsString("password").equals(backup.getString("password")));
		assertEquals(a.getAsString("password"), new DESUtil(string(R.string.ckey)).decrypt(backup.getString("password")));
		hall.pause().stop().destroy();

		// reinstalled: the database and settings are gone, the card stays; a damaged backup restores nothing
		Files.write(US.toPath(), "[{".getBytes(StandardCharsets.UTF_8));
		reinstall();
		assertNull(storedAccount().getAsString("code"));
		Files.write(US.toPath(), saved.getBytes(StandardCharsets.UTF_8));
		reinstall();
		assertEquals(a.getAsString("code"), storedAccount().getAsString("code"));
		assertEquals(a.getAsString("password"), storedAccount().getAsString("password"));
		// The restore also writes ch.data, which holds Constants.CH.
		assertEquals(Constants.CH, new String(Files.readAllBytes(CH.toPath()), StandardCharsets.UTF_8).trim());
	}

	/** Clears the app's database and settings, then launches it for the first time. */
	private static void reinstall() {
		// Updating the delete URI empties the stored account, and clearing sysfile drops LKEY and
		// isGuide.
		app().getContentResolver().update(Uri.parse("content://com.cydetra.v5gameprovider/user/delete"), new ContentValues(), null, null);
		app().getSharedPreferences("sysfile", Context.MODE_PRIVATE).edit().clear().commit();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The guide pager appearing confirms that the launch counts as a first one, which is when
		// the card backup is read.
		assertNotNull(welcome.findViewById(R.id.viewpager));
	}

	private static ActivityController<MainContainerActivityGroup> hall() {
		ActivityController<MainContainerActivityGroup> c = Robolectric.buildActivity(MainContainerActivityGroup.class).setup();
		// The idle lets the start-up work queued during setup begin before the caller waits on it.
		idle(200);
		return c;
	}

	/** The phone's active network: a ConnectivityManager type, or -1 for none. */
	private static void network(int type) {
		// Null network info means no connection; otherwise the network is a connected one of the
		// given type.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}
}
