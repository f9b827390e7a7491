/*
 * Does one of two jobs, chosen by the "flag" extra in onStart. With no flag, it posts a statistics
 * record built from the intent extras, broadcasts download_finished and stops. With a flag, it
 * schedules mhandler to poll the push URL, either now or after a random delay. The reply comes
 * back to this service's IUrlRequestCallBack methods, which may show a notification and store the
 * push id, and the service then stops.
 */
package com.cydetra.v5game.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.cydetra.v5game.GameDetailActivity;
import com.cydetra.v5game.GameNewsActivity;
import com.cydetra.v5game.R;
import com.cydetra.v5game.net.CustomerHttpClient;
import com.cydetra.v5game.net.HttpUtil;
import com.cydetra.v5game.net.IUrlRequestCallBack;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.utils.Utils;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.PushInfoVo;
import com.cydetra.v5game.vo.ResponseResultVO;

import java.util.Random;

import org.json.JSONObject;

/**
 * 统计服务
 * 
 */
public class ReportService extends Service implements IUrlRequestCallBack {
	private static final String TAG = "ReportService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Mlog.e(TAG, "onCreate.......");
	}

	/**
	 * Handler for the push poll. Without an active connection, or with push switched off in the
	 * settings, the service stops instead of requesting.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();

			try {
				if (info != null && info.isConnected() && SharedPreferencesUtils.getValueByKey(
						ReportService.this, Constants.SETTING_FILE_NAME, Constants.SETTING_ISPUSH, true)) {
					String url = Constants.URL_GAME_PUSH;
					JSONObject parms = new JSONObject();
					// The body is {"ps":"1","id":...}, where id is the last stored push id or "-1"
					// if none is stored yet.
					parms.put("ps", "1");
					String pushId = SharedPreferencesUtils.getValueByKey(
							ReportService.this, "id");
					if (TextUtils.isEmpty(pushId)) {
						parms.put("id", "-1");
					} else {
						parms.put("id", pushId);
					}
					// The service is both the callback and the Context, so this uses the Context
					// overload.
					HttpUtil.getInstance().doPost(url, parms.toString(),
							ReportService.this, ReportService.this);
				} else {
					stopSelf();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public void onStart(Intent intent, int startId) {
		try {
			String push = intent.getStringExtra("flag");
			Mlog.e(TAG, "onStart.......");
			if (TextUtils.isEmpty(push)) {
				String appId = intent.getStringExtra("id");
				String type = intent.getStringExtra("type");
				String packageName = intent.getStringExtra("packageName");
				String versionCode = intent.getStringExtra("versionCode");
				if (!TextUtils.isEmpty(appId)) {
					// Built by hand: type and appId go in unquoted, so they must be JSON literals
					// such as numbers, while packageName and versionCode are quoted. For example,
					// type 2, id 15, package "a.b" and version "3" give
					// {"statisticsType":2,"id":15,"packageName":"a.b","versionCode":"3"}.
					String postString = "{" + "\"statisticsType\":" + type
							+ "," + "\"id\":" + appId + "," + "\"packageName\":"
							+ "\"" + packageName + "\"," + "\"versionCode\":"
							+ "\"" + versionCode + "\"}";
					Mlog.d(TAG, "params-->" + postString);
					// This call has no callback and returns before the broadcast and stopSelf
					// below.
					CustomerHttpClient.postByString(Constants.URL_STATISTICS,
							postString);
					sendBroadcast(new Intent(
							"com.cydetra.v5game.download_finished"));
					stopSelf();
				} else {
					stopSelf();
				}

			} else {
				Mlog.e(TAG, "onStart....1111111...");
				// Removes any pending poll so that repeated starts leave at most one message
				// queued.
				mhandler.removeMessages(0);

				String push_platform = intent.getStringExtra("push_platform");
				if (!TextUtils.isEmpty(push_platform)) {
					// wait a random 2-6 minutes before requesting the push
					int nextInt = new Random().nextInt(5);
					// For example, nextInt 3 gives (3+2)*60*1000 = 300000 ms, which is five
					// minutes.
					mhandler.sendEmptyMessageDelayed(0,
							(nextInt + 2) * 60 * 1000);
				} else {
					mhandler.sendEmptyMessage(0);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			stopSelf();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void urlRequestStart(Object obj) {

	}

	private String push_time;

	@Override
	public void urlRequestEnd(CallBackResult result) {
		Mlog.e(TAG, "urlRequestEnd.......");
		// result.obj is the ResponseResultVO set in doInBackground. Whatever it holds, the service
		// stops afterwards.
		if (result.obj != null) {
			ResponseResultVO rr = (ResponseResultVO) result.obj;
			if (rr.obj != null && rr.obj instanceof PushInfoVo) {
				PushInfoVo push = (PushInfoVo) rr.obj;
				// The id is stored only after the push is handled; the next poll sends it back.
				if (!TextUtils.isEmpty(push.id)) {
					doNotice(this, push);
					SharedPreferencesUtils.setValueByKey(this, "id", push.id);
				}
			}
		}

		stopSelf();
	}

	/**
	 * Builds a custom RemoteViews notice from the push title, ad text, app icon and current time.
	 * A null title or ad is shown as an empty string.
	 */
	public void doNotice(Context mContext, PushInfoVo pushinfo) {
		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.icon_push,
				pushinfo.pushTitle != null ? pushinfo.pushTitle : "",
				System.currentTimeMillis());
		n.contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.notification);

		n.contentView
				.setTextViewText(R.id.tvdownnotice,
						pushinfo.pushTitle != null ? pushinfo.pushTitle : "");
		n.contentView.setTextViewText(R.id.tventerinto,
				pushinfo.pushAD != null ? pushinfo.pushAD : "");
		n.contentView.setImageViewResource(R.id.ivnotifyanimal,
				mContext.getApplicationInfo().icon);

		n.contentView.setTextViewText(R.id.tvtime,
				Utils.getCurrentTimeString2());

		Intent mIntent = null;
		// Only types "1" and "2" set a target activity; any other type has no screen to open, so
		// no notice is shown.
		if ("1".equals(pushinfo.type)) {
			mIntent = new Intent(mContext, GameNewsActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.putExtra("pushdata", pushinfo);
		} else if ("2".equals(pushinfo.type)) {
			mIntent = new Intent(mContext, GameDetailActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.putExtra("pushdata", pushinfo);
		}
		if (mIntent == null)
			return;
		// Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras. The fixed id 1000123 makes each new notice replace the previous one.
		n.contentIntent = PendingIntent.getActivity(mContext, 2, mIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		nm.notify(1000123, n);
	}

	@Override
	public void urlRequestException(Object obj) {
		stopSelf();
	}

}
