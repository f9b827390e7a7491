/*
 * Tests view/SettingDialog's update prompt when the parsed platform answer carries a version and
 * notes but no download address, and checks that saving SettingVo keeps an unrelated stored key.
 * The first test builds the update object through JsonParse, as the answer to the platform request
 * would be parsed, then shows the dialog and taps OK. The second stores a key, saves changed
 * settings, and reads both back.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.JsonParse;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.view.SettingDialog;
import com.cydetra.v5game.vo.PlatformUpdateVo;
import com.cydetra.v5game.vo.SettingVo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** view/SettingDialog's update prompt when the platform's answer names no download (issue 5); the saved settings. */
public class SettingDialogTest extends PhoneTest {

	@Test
	public void updateWithoutAddressSaysSoAndStillReachesTheListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The platform object has only versionName and renewal, with no address.
		PlatformUpdateVo update = (PlatformUpdateVo) JsonParse.parseJesonByUrl("{\"platform\":{\"versionName\":\"2.2\",\"renewal\":\"修复问题\"}}", Constants.URL_PLATFORM).obj;
		SettingDialog dialog = new SettingDialog(activity, 3, update);
		// A one-element array gives the anonymous listener somewhere to record which callback ran.
		String[] heard = new String[1];
		dialog.setmListenner(new SettingDialog.OnClickListenner() {
			public void doOk() {
				heard[0] = "ok";
			}

			public void doCancel() {
				heard[0] = "cancel";
			}
		});
		dialog.show();
		dialog.findViewById(R.id.ok).performClick();
		assertEquals(activity.getString(R.string.version_update_err), ShadowToast.getTextOfLatestToast());
		// No activity is started, because there is nothing to download.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(dialog.isShowing());
		// The listener is still told "ok", even though the update could not start.
		assertEquals("ok", heard[0]);
	}

	@Test
	public void savedSettingsKeepTheLoginKey() {
		Application app = RuntimeEnvironment.getApplication();
		// The key is stored before the settings are saved, so saving them must leave it untouched.
		SharedPreferencesUtils.setValueByKey(app, "LKEY", "k1");
		SettingVo settings = SharedPreferencesUtils.getSettingVo(app);
		settings.isPush = false;
		SharedPreferencesUtils.setSettingVo(app, settings);
		assertFalse(SharedPreferencesUtils.getSettingVo(app).isPush);
		assertEquals("k1", SharedPreferencesUtils.getValueByKey(app, "LKEY"));
	}
}
