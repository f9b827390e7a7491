/*
 * Keeps the app's in-memory game lists in step with package installs and removals, and reports
 * each one to ReportService. On an install, the installed package's vo is matched by package name
 * against ManagerCenter's downloaded list. A match is moved to the head of the installed list,
 * reported with type "2" when it has an _id, switched to "install", and its downloaded file is
 * deleted. On a removal, the vo is dropped from the installed list, and a type "3" report is sent
 * for the package whether or not it was found. Installs, and removals whose vo was found, also
 * clear the appState entry and update the appDictionary entry under the key
 * "packageName,versionCode".
 */
package com.cydetra.v5game.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cydetra.v5game.ManagerCenter;
import com.cydetra.v5game.service.ReportService;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.utils.SoftManage;
import com.cydetra.v5game.vo.GameDataVo;

import java.io.File;
import java.util.List;

public class PackageReceiver extends BroadcastReceiver {

	private static final String TAG = "PackageReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// 接受安装广播
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			// The data string has the form "package:<name>", so dropping its first 8 characters
			// leaves the bare package name.
			String packageName = intent.getDataString().substring(8,
					intent.getDataString().length());
			Mlog.e(TAG, "packageName---->" + packageName);
			try {
				// A null result throws at its first use below, and the outer catch then ends the
				// handling before any list or map has changed.
				GameDataVo game = SoftManage.getGameDataVoByPackageName(context,
						packageName);
				List<GameDataVo> list = ManagerCenter.getInstance(context)
						.getManage_apkDownloadedList();
				boolean flag = false;
				for (int i = 0; i < list.size(); i++) {
					GameDataVo gameVo = list.get(i);
					if (game.packageName.equals(gameVo.packageName)) {
						gameVo.downSwitch = "install";
						ManagerCenter.getInstance(context)
								.getManage_apkInstallList().add(0, gameVo);
						String id = gameVo._id;
						Mlog.d(TAG, "汇报安装---->" + id);
						if(!TextUtils.isEmpty(id)){
							Intent mintent = new Intent(context, ReportService.class);
							mintent.putExtra("id", id);
							mintent.putExtra("type", "2");
							mintent.putExtra("packageName", gameVo.packageName);
							mintent.putExtra("versionCode", String.valueOf(gameVo.versionCode));
							context.startService(mintent);// 应用上报
						}
						// The removal during iteration is followed at once by break, so the loop
						// never reads the list after changing it.
						list.remove(gameVo);
						gameVo.notifyChange("install");
						try {
							String filePath = gameVo.downloadVo.fileDirectory;
							if (!TextUtils.isEmpty(filePath)) {
								File file = new File(filePath);
								if (file.exists()) {
									file.delete();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						flag = true;
						break;
					}
				}
				ManagerCenter.getInstance(context).appState.remove(game.packageName+","+game.versionCode);
				GameDataVo game1 = ManagerCenter.getInstance(context).appDictionary.get(game.packageName+","+game.versionCode);
				if(game1!=null){
					game1.downSwitch = "install";
					game1.notifyChange("install");
				}
				// When no downloaded entry matched, the dictionary entry (or, for a package the hall
				// never listed, the installed package's own vo) is put at the head of the installed list.
				if (!flag) {
					game.downSwitch = "install";
					ManagerCenter.getInstance(context)
							.getManage_apkInstallList().add(0, game1 != null ? game1 : game);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (intent.getAction()
				.equals("android.intent.action.PACKAGE_REMOVED")) {
			// 卸载广播
			try {
				String packageName = intent.getDataString().substring(8,
						intent.getDataString().length());
				List<GameDataVo> list = ManagerCenter.getInstance(context).getManage_apkInstallList();
				GameDataVo game = SoftManage.getGameVoFromListByPackageName(list, packageName);
				// Stays empty when the package was not in the installed list, and the removal
				// report is still sent with this empty id.
				String id = "";
				if (game != null) {
					id = game._id;
					list.remove(game);
					game.downSwitch = "remove";
					ManagerCenter.getInstance(context).appState
							.remove(game.packageName+","+game.versionCode);
					GameDataVo game1 = ManagerCenter.getInstance(context).appDictionary
							.get(game.packageName+","+game.versionCode);
					if(game1!=null) {
						game1.downloadVo = null;
						game1.notifyChange("remove");
					}
				}
				Intent mintent = new Intent(context, ReportService.class);
				mintent.putExtra("type", "3");
				mintent.putExtra("id", id);
				mintent.putExtra("packageName", packageName);
				context.startService(mintent);// 应用上报
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
