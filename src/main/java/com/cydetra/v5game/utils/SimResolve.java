/*
 * Reads the device id and the Wi-Fi MAC into static fields. getPlatInfo reads them again and adds
 * model, OS release, channel, package and version to build a JSON object text.
 */
package com.cydetra.v5game.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Device identity sent with login, registration and the platform check.
 */
public class SimResolve {

	public static String imei = "";
	public static String macAddress = "";

	public static void getDeviceInfo(Context context) {
		// TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission.
		imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		macAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
				.getConnectionInfo().getMacAddress();
	}

	/** The device and app identity as a JSON object text. */
	public static String getPlatInfo(Context context) {
		getDeviceInfo(context);
		Map<String, String> info = new HashMap<String, String>();
		info.put("imei", imei);
		info.put("mac", macAddress);
		info.put("model", Build.MODEL);
		info.put("os", Build.VERSION.RELEASE);
		info.put("CH", Constants.CH);
		info.put("packageName", Constants.V5_PACKAGE);
		info.put("versionCode", Constants.V5_VERSIONCODE);
		// Built from a HashMap, so the order of keys in the text is not fixed.
		return new JSONObject(info).toString();
	}
}
