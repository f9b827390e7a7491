/*
 * Turns PackageManager data into GameDataVo objects for the app's lists: installed user apps, APKs
 * in the download folders, or a single package. toGame fills the common fields. For files, archive
 * parses the APK and points its source paths at the file, so its label and icon can be loaded from
 * it. getDownloadedFile marks each parsed file as a finished download.
 */
package com.cydetra.v5game.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.cydetra.v5game.vo.DownloadVo;
import com.cydetra.v5game.vo.GameDataVo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Installed packages and downloaded APK files as GameDataVo.
 */
public class SoftManage {

	/** Installed apps that are neither system apps nor this app. */
	public static List<GameDataVo> getInstalledApps(Context context) {
		PackageManager pm = context.getPackageManager();
		List<GameDataVo> list = new ArrayList<GameDataVo>();
		for (PackageInfo info : pm.getInstalledPackages(0)) {
			// Updated system apps also keep FLAG_SYSTEM, so they are excluded too.
			if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
					&& !info.packageName.equals(context.getPackageName())) {
				list.add(toGame(pm, info));
			}
		}
		return list;
	}

	/**
	 * The complete APK files in a download folder: type 1 the SD card folder, type 2 the internal
	 * one. Files that don't parse (unfinished downloads) are left out.
	 */
	public static List<GameDataVo> getDownloadedFile(Context context, int type) {
		// Any type other than 1 reads the internal folder.
		String dir = type == 1 ? Constants.CONFIG_DOWNLOADPATH : Constants.CONFIG_DOWNLOADPATH_TMP;
		List<GameDataVo> list = new ArrayList<GameDataVo>();
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return list;
		}
		PackageManager pm = context.getPackageManager();
		for (File file : files) {
			// Only names ending in .apk are parsed; other files, and APKs that fail to parse, are
			// skipped.
			PackageInfo info = file.getName().endsWith(".apk") ? archive(pm, file.getPath()) : null;
			if (info != null) {
				GameDataVo game = toGame(pm, info);
				game.size = file.length();
				game.downloadVo = new DownloadVo();
				game.downloadVo.fileName = file.getName();
				game.downloadVo.fileDirectory = file.getPath();
				game.downloadVo.fileSize = file.length();
				// downloadSize equal to fileSize, with percent 100, marks the download as
				// finished.
				game.downloadVo.downloadSize = file.length();
				game.downloadVo.percent = 100;
				list.add(game);
			}
		}
		return list;
	}

	public static GameDataVo getGameDataVoByPackageName(Context context, String packageName)
			throws NameNotFoundException {
		PackageManager pm = context.getPackageManager();
		// Throws NameNotFoundException when the package is not installed.
		return toGame(pm, pm.getPackageInfo(packageName, 0));
	}

	/** The first game in list with that package name; null when none, or when list is null. */
	public static GameDataVo getGameVoFromListByPackageName(List<GameDataVo> list, String packageName) {
		if (list != null) {
			for (GameDataVo game : list) {
				// equals is called on the argument, so games whose packageName is null are passed
				// over.
				if (packageName.equals(game.packageName)) {
					return game;
				}
			}
		}
		return null;
	}

	/** Sets game.icon from the APK file; throws when the file doesn't parse. */
	public static void showUninstallAPKIcon(Context context, String apkPath, GameDataVo game) {
		PackageManager pm = context.getPackageManager();
		game.icon = archive(pm, apkPath).applicationInfo.loadIcon(pm);
	}

	/** The APK's package info, with its resources readable; null when the file doesn't parse. */
	private static PackageInfo archive(PackageManager pm, String path) {
		PackageInfo info = pm.getPackageArchiveInfo(path, 0);
		if (info != null) {
			// Pointing both paths at the file lets loadLabel and loadIcon read resources from the
			// APK that is not installed.
			info.applicationInfo.sourceDir = path;
			info.applicationInfo.publicSourceDir = path;
		}
		return info;
	}

	private static GameDataVo toGame(PackageManager pm, PackageInfo info) {
		GameDataVo game = new GameDataVo();
		game.packageName = info.packageName;
		game.versionCode = info.versionCode;
		game.versionName = info.versionName;
		game.name = info.applicationInfo.loadLabel(pm).toString();
		game.icon = info.applicationInfo.loadIcon(pm);
		// For installed apps sourceDir is the installed APK, so size is that file's length in
		// bytes.
		game.size = new File(info.applicationInfo.sourceDir).length();
		return game;
	}
}
