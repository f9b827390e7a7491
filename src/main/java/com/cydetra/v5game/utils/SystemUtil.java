/*
 * Launches the wireless settings screen from the caller's context; the intent sets no flags, so
 * the screen opens on the caller's task.
 */
package com.cydetra.v5game.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * System screens the app opens.
 */
public class SystemUtil {

	/** Opens the wireless and network settings; context is an Activity. */
	public static void openNetSetting(Context context) {
		context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}
