package com.cydetra.v5game.view;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.cydetra.v5game.ManagerCenter;
import com.cydetra.v5game.R;
import com.cydetra.v5game.WelcomeActivity;
import com.cydetra.v5game.net.HttpUtil;
import com.cydetra.v5game.net.IUrlRequestCallBack;
import com.cydetra.v5game.utils.AsyncBitmapLoader;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.WidgetMsgVo;

import org.json.JSONObject;

public class V5Widget extends AppWidgetProvider implements IUrlRequestCallBack {
	private static final String TAG = "V5Widget";
	private Intent serviceIntent;
	private static Context mContext;
	static RemoteViews mViews;
	private static RequestInfoThread requestThread;
	private AsyncBitmapLoader mLoader;
	Handler requestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			requestMsg();
		}
	};

	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Mlog.d(TAG, "widget on update");
		serviceIntent = new Intent(context, UpdateService.class);
		context.startService(serviceIntent);

		Constants.context = context;
		mContext = context;
		Constants.mWidgetmanager = appWidgetManager;
		Constants.mWidgetIds = appWidgetIds;
		Constants.WIDGET_FLAG = true;
		if (requestThread == null || !requestThread.isAlive()) {
			requestThread = new RequestInfoThread();
			requestThread.start();
		}
		mViews = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		Intent newActivityIntent = new Intent(context,
				WelcomeActivity.class);
		newActivityIntent.putExtra("index", Constants.PAGE_INDEX_USER_1);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0,
				newActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mViews.setOnClickPendingIntent(R.id.widget_layout, pIntent);
		appWidgetManager.updateAppWidget(appWidgetIds, mViews);
	}

	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		Mlog.d(TAG, "widget onReceive: " + intent.getAction());
		try {
			requestMsg();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (intent.getAction().equals("com.cydetra.v5game.broadcast_widget_update")) {
			Constants.mWidgetmanager.updateAppWidget(Constants.mWidgetIds,
					mViews);
		}
	}

	public void requestUserInfo() {
		String url = Constants.URL_USER_MANAGER;
		if (TextUtils.isEmpty(ManagerCenter.getInstance(null).lkey)) {
			url += getLkey();
		}
		// 准备post参数
		JSONObject result = new JSONObject();
		Mlog.d(TAG, result.toString());
		HttpUtil.getInstance().doPost(url, result.toString(), this, mContext);
	}

	public static String getLkey() {
		String lkey = "";
		if (mContext == null) {
			return "";
		} else {
			lkey = SharedPreferencesUtils.getValueByKey(mContext, "LKEY");
		}
		lkey = "?LKEY=" + lkey + "&CH=" + Constants.CH;
		return lkey;
	}

	public static void requestMsg() {
		Mlog.d(TAG, "widget request msg");
		try {
			String url = Constants.URL_HOMESCREEN_WIDGET;
			if (TextUtils.isEmpty(ManagerCenter.getInstance(null).lkey)
					&& mContext != null) {
				ManagerCenter.getInstance(null).lkey = SharedPreferencesUtils
						.getValueByKey(mContext, "LKEY");
			}
			JSONObject params = new JSONObject();

			if (!TextUtils.isEmpty(url)) {

				HttpUtil.getInstance().doPost(url, params.toString(),
						V5Widget.class.newInstance(),
						mContext);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void urlRequestStart(Object result) {
	}

	@Override
	public void urlRequestEnd(CallBackResult result)
			throws IllegalArgumentException {
		if (result != null) {
			ResponseResultVO resultVo = (ResponseResultVO) result.obj;
			if (resultVo.isSuccess) {
				String widgetUrl = Constants.URL_HOMESCREEN_WIDGET;
				if (result.url.equals(widgetUrl)) {
					WidgetMsgVo vo = (WidgetMsgVo) resultVo.obj;
					if (vo != null) {
						String url = vo.gameIcons;
						if (Constants.context != null) {
							mViews = new RemoteViews(Constants.context
									.getPackageName(), R.layout.widget);
							if (url != null) {
								mLoader = new AsyncBitmapLoader(
										Constants.context);
								View widgetView = LayoutInflater.from(
										Constants.context).inflate(
										R.layout.widget, null);
								ImageView head = (ImageView) widgetView
										.findViewById(R.id.widget_game_head);
								try {
									Bitmap bmp = mLoader.loadImageFromUrl(
											Constants.context, url,
											Constants.CONFIG_ICONPATH);
									if (bmp == null) {
										Mlog.d(TAG, "widget on set bmp faild");
										head.setImageResource(R.drawable.icon_no);
										mViews.setImageViewResource(
												R.id.widget_game_head,
												R.drawable.icon_no);
									} else {
										Mlog.d(TAG, "widget on set bmp");
										head.setImageBitmap(bmp);
										mViews.setImageViewBitmap(
												R.id.widget_game_head, bmp);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (vo.gameName.equals("")) {
								mViews.setTextViewText(R.id.widget_game_name,
										Constants.context
												.getString(R.string.widget_game_name_default));
							} else {
								mViews.setTextViewText(R.id.widget_game_name,
										vo.gameName);
							}
							mViews.setTextViewText(R.id.widget_news_msg,
									vo.topNews);
							mViews.setTextViewText(R.id.widget_promo_msg,
									vo.topTopic);
							mViews.setTextViewText(R.id.widget_txt_message,
									vo.unReadMsg + "");
							Intent newActivityIntent = new Intent(
									Constants.context, WelcomeActivity.class);
							newActivityIntent.putExtra("index", Constants.PAGE_INDEX_USER_1);
							PendingIntent pIntent = PendingIntent.getActivity(
									Constants.context, 0, newActivityIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							mViews.setOnClickPendingIntent(R.id.widget_layout,
									pIntent);
							Mlog.d(TAG, "widget widgetIds: " + Constants.mWidgetIds);
							Constants.mWidgetmanager.updateAppWidget(
									Constants.mWidgetIds, mViews);
						}
					}
				}
			}
		}
	}

	@Override
	public void urlRequestException(Object result) {
	}

	public void onEnabled(Context context) {
		Mlog.d(TAG, "widget on enabled");
		super.onEnabled(context);
	}

	public void onDisabled(Context context) {
		if (serviceIntent == null) {
			Mlog.d(TAG, "widget widget onDisabled");
			serviceIntent = new Intent(context, UpdateService.class);
		}
		context.stopService(serviceIntent);
		super.onDisabled(context);
	}

	public void onDeleted(Context context, int[] appWidgetIds) {
		Constants.WIDGET_FLAG = false;
		Mlog.d(TAG, "widget on delete");
		super.onDeleted(context, appWidgetIds);
	}

	public static class UpdateService extends Service {
		private BroadcastReceiver widgetRefreshReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				Mlog.d(TAG,
						"widget service action: " + intent.getAction());
				if (V5Widget.mViews != null) {
					V5Widget.requestMsg();
				}
			}
		};

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onCreate() {
			super.onCreate();

			IntentFilter mFilter = new IntentFilter();
			mFilter.addDataScheme("package");
			mFilter.addAction(Intent.ACTION_PACKAGE_ADDED);

			IntentFilter mFilter1 = new IntentFilter();
			mFilter1.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			mFilter1.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mFilter1.addAction("com.cydetra.v5game.msg_update");

			registerReceiver(widgetRefreshReceiver, mFilter);
			registerReceiver(widgetRefreshReceiver, mFilter1);
		}

		public void onStart(Intent pIntent, int flag) {
			Mlog.d(TAG, "widget service start");
			super.onStart(pIntent, flag);
		}

		public void onDestroy() {
			Mlog.d(TAG, "widget service destroy");
			unregisterReceiver(widgetRefreshReceiver);
			super.onDestroy();
		}

	}

	class RequestInfoThread extends Thread {

		public void run() {
			while (Constants.WIDGET_FLAG) {
				Mlog.d(TAG, "v5game widget on thread run: "
						+ Constants.WIDGET_FLAG);
				try {
					requestHandler.sendEmptyMessage(0);
					sleep(60000);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException();
				}
			}
		}
	}

}
