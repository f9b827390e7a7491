/*
 * Static helpers. Size formatting turns bytes into megabytes, the time helpers read and write the
 * server's compact timestamp, and skipUserLogin starts the login screen inside the main activity
 * group. queryGameData rebuilds paused downloads from the provider rows that
 * CustomerHttpClient.saveState writes. Restored games are looked up in and stored into
 * ManagerCenter.appDictionary under "packageName,versionCode", so the rest of the app shares one
 * object per game version.
 */
package com.cydetra.v5game.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.cydetra.v5game.MainContainerActivityGroup;
import com.cydetra.v5game.ManagerCenter;
import com.cydetra.v5game.UserLoginActivity;
import com.cydetra.v5game.vo.DownloadController;
import com.cydetra.v5game.vo.DownloadVo;
import com.cydetra.v5game.vo.GameDataVo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Size and time formatting, the login shortcut and the restore of unfinished downloads.
 */
public class Utils {

	/** The server's createTime format. */
	private static final String TIME_FORMAT = "yyyyMMddHHmmss";

	public static String formatSize(long size) {
		return paresAppSize(size);
	}

	/** Bytes to megabytes with two decimals, e.g. 5242880 gives "5.00". */
	public static String paresAppSize(long size) {
		// 1024f makes the division floating point. String.format uses the default locale, so the
		// decimal mark can be a comma.
		return String.format("%1$.2f", size / (1024 * 1024f));
	}

	public static String getCurrentTimeString() {
		// A new SimpleDateFormat is made on each call, since instances are not thread-safe.
		return new SimpleDateFormat(TIME_FORMAT).format(new Date());
	}

	public static String getCurrentTimeString2() {
		return new SimpleDateFormat("HH:mm").format(new Date());
	}

	/** Sign of (a - b) in time; 0 when either can't be read. */
	public static int compareTime(String a, String b) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
			return format.parse(a).compareTo(format.parse(b));
		} catch (Exception e) {
			// Unreadable text, including null, compares as equal instead of throwing.
			return 0;
		}
	}

	/** createTime as "MM-dd HH:mm"; the text as it is when it can't be read. */
	public static String formatDataString1(String createTime) {
		try {
			Date date = new SimpleDateFormat(TIME_FORMAT).parse(createTime);
			return new SimpleDateFormat("MM-dd HH:mm").format(date);
		} catch (Exception e) {
			return createTime;
		}
	}

	public static void skipUserLogin() {
		// Needs MainContainerActivityGroup.mContext to be set; the screen is started in that group
		// under the id "userLogin".
		Intent intent = new Intent(MainContainerActivityGroup.mContext, UserLoginActivity.class);
		intent.putExtra("flag", true);
		MainContainerActivityGroup.mContext.startActivity("userLogin", intent);
	}

	/**
	 * Adds the downloads saved in the provider's game/down rows to games, paused, sharing the
	 * instances of ManagerCenter.appDictionary.
	 */
	public static void queryGameData(Context context, List<GameDataVo> games) {
		Cursor c = context.getContentResolver().query(
				Uri.parse("content://com.cydetra.v5gameprovider/game/down"), null, null, null, null);
		// A null cursor leaves games unchanged.
		if (c == null) {
			return;
		}
		Map<String, GameDataVo> dictionary = ManagerCenter.getInstance(context).appDictionary;
		while (c.moveToNext()) {
			String packageName = c.getString(c.getColumnIndex("packageName"));
			int versionCode = c.getInt(c.getColumnIndex("versionCode"));
			// For example, package com.x at version 12 gives the key "com.x,12".
			String key = packageName + "," + versionCode;
			GameDataVo game = dictionary.get(key);
			// A game is built from the row only when the dictionary has none; an existing instance
			// keeps its own fields.
			if (game == null) {
				game = new GameDataVo();
				game._id = c.getString(c.getColumnIndex("_id"));
				game.name = c.getString(c.getColumnIndex("name"));
				game.logo = c.getString(c.getColumnIndex("logo"));
				game.categoryName = c.getString(c.getColumnIndex("categoryName"));
				game.url = c.getString(c.getColumnIndex("url"));
				game.size = c.getLong(c.getColumnIndex("size"));
				game.versionCode = versionCode;
				game.versionName = c.getString(c.getColumnIndex("versionName"));
				game.packageName = packageName;
				game.stars = c.getInt(c.getColumnIndex("stars"));
				dictionary.put(key, game);
			}
			// Skips a game the list already holds, so it is not added twice and its live download
			// state is not overwritten by the saved one.
			if (games.contains(game)) {
				continue;
			}
			DownloadVo vo = new DownloadVo();
			vo.fileName = c.getString(c.getColumnIndex("fileName"));
			vo.fileSize = c.getLong(c.getColumnIndex("fileSize"));
			vo.downloadSize = c.getLong(c.getColumnIndex("downloadSize"));
			vo.percent = c.getInt(c.getColumnIndex("percent"));
			vo.fileDirectory = c.getString(c.getColumnIndex("fileDirectory"));
			game.downloadVo = vo;
			// Every restored download starts paused, whatever state was saved.
			game.downSwitch = DownloadController.STATE_PAUSE;
			games.add(game);
		}
		c.close();
	}
}
