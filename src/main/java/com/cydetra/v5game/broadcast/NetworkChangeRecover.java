/*
 * Receiver that, for every broadcast it gets, starts ReportService with a "flag" extra of "push"
 * and then sets the static CustomerHttpClient.cachedProxy field to null.
 */
package com.cydetra.v5game.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cydetra.v5game.net.CustomerHttpClient;
import com.cydetra.v5game.service.ReportService;
import com.cydetra.v5game.utils.Mlog;

/**
 * 网络变化时触发上报并丢弃旧的 HTTP 客户端
 */
public class NetworkChangeRecover extends BroadcastReceiver {

	private static final String TAG = "NetworkChangeRecover";

	@Override
	public void onReceive(Context context, Intent intent) {
		Mlog.d(TAG,"------>onReceive");
		Intent mIntent = new Intent(context, ReportService.class);
		// ReportService gets "flag" here, while the install and removal reports in PackageReceiver
		// send "type" instead.
		mIntent.putExtra("flag", "push");
		context.startService(mIntent);// 应用上报
		// 网络变化后丢弃旧的 HTTP 客户端
		if (CustomerHttpClient.cachedProxy != null) {
			CustomerHttpClient.cachedProxy = null;
		}
	}

}
