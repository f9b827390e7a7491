/*
 * Runs the app's main four-tab screen and starts its background work. onCreate builds the tabs,
 * checks the network type on a thread, and registers a package-change receiver and an inner
 * receiver for download, login and push broadcasts. It then starts a version check, the installed
 * and downloaded app scans, a download-count query, a device-info verification post, auto login
 * and a push report service. Threads and receivers pass UI work to mHandler, keyed by msg.what
 * codes 0 to 7. HTTP replies arrive in urlRequestEnd, which shows an update dialog, rebroadcasts
 * push news as a type 4 notice, or ends the process when verification is not confirmed.
 */
package com.cydetra.v5game;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.v5game.broadcast.PackageReceiver;
import com.cydetra.v5game.net.HttpUtil;
import com.cydetra.v5game.net.IUrlRequestCallBack;
import com.cydetra.v5game.service.ReportService;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.utils.SimResolve;
import com.cydetra.v5game.utils.Utils;
import com.cydetra.v5game.view.CustomTabActivity;
import com.cydetra.v5game.view.SettingDialog;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.GameDataVo;
import com.cydetra.v5game.vo.PlatformUpdateVo;
import com.cydetra.v5game.vo.PushVo;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.news.NewsDataVo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/* 
 * 游戏活动类
 * */
public class GameActivity extends CustomTabActivity implements
		IUrlRequestCallBack {

	private static final String TAG = "GameActivity";

	/**
	 * Filled by initTab. Tab indexes 0 to 3 follow the order of pageTag, and onResume and the
	 * launch intent actions switch tabs by these indexes.
	 */
	TabHost tabHost;
	private PackageReceiver receiver;
	/**
	 * Registered in onCreate and unregistered in onDestroy, along with receiver.
	 */
	private NoticationBroadCast noticeReceiver;
	/**
	 * Tab spec tags in the order the tabs are added, so a tag's array position equals the index
	 * that setCurrentTab uses.
	 */
	public String[] pageTag = { "hall", "user", "mm", "manage" };
	/**
	 * Makes onResume skip forwarding the very first resume to the current child activity; every
	 * later resume is forwarded.
	 */
	private boolean isFirstVisit = true;
	/**
	 * Indicator view of the fourth tab; showDownAppCount writes the download badge into it.
	 */
	private View view_count;
	/**
	 * Static reference assigned in onCreate; this class never clears it.
	 */
	public static GameActivity instance;
	/**
	 * Page request that onResume reads; -1 means none. Any caller can set it because it is public.
	 */
	public int index = -1;
	/**
	 * Last network dialog shown by handler code 0 or 1. Code 2 dismisses it, if it is still
	 * showing, before the register dialog opens.
	 */
	private SettingDialog wifiDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate adds any content, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.instance = this;
		super.onCreate(savedInstanceState);
		// Besides adding the tabs, initTab may queue delayed mHandler messages that depend on the
		// launch intent's action.
		initTab();
		postNetworkCheck();
		// 注册广播
		receiver = new PackageReceiver();
		// 注册接收广播
		IntentFilter filter = new IntentFilter();
		// Package broadcasts carry a package: URI, so without the "package" data scheme this
		// filter would match none of them.
		filter.setPriority(100);
		filter.addDataScheme("package");
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		registerReceiver(receiver, filter);

		// 注册通知栏广播(用于软件下载的通知栏提示)
		noticeReceiver = new NoticationBroadCast();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("com.cydetra.v5game.down_notication_broadcast");
		filter1.addAction("com.cydetra.v5game.user_login_broadcast");
		filter1.addAction("com.cydetra.v5game.down_apk_broadcast");
		registerReceiver(noticeReceiver, filter1);

		// 检查版本更新
		boolean isupate = SharedPreferencesUtils.getValueByKey(this,
				"setting", "isUpdate", true);
		if (isupate)
			doVersionCheck();

		// 获取已安装软件信息
		if (ManagerCenter.getInstance(this).installedThread == null) {
			ManagerCenter.getInstance(this).getInstalledAppInfo(this);
			ManagerCenter.getInstance(this).getDownloadedAppInfo(this);
		}

		// 获取下载列表
		initGameDowningList();

		// 提交安装应用信息及需要的验证
		postApkInforAndVerify();

		// 自动登录
		ManagerCenter.getInstance(this).autoLoginThread(this);

		// 上传推送所需要侧信息
		Intent mIntent = new Intent(this, ReportService.class);
		// ReportService receives "push_platform" both as the flag value and as its own extra.
		mIntent.putExtra("flag", "push_platform");
		mIntent.putExtra("push_platform", "push_platform");
		this.startService(mIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On the first resume the child activity is left alone; later resumes are passed on to the
		// current BaseActivity child.
		if (isFirstVisit) {
			isFirstVisit = false;
		} else {
			Activity act = this.getCurrentActivity();
			if (act instanceof BaseActivity) {
				BaseActivity ba = (BaseActivity) act;
				ba.onResume();
			}
		}

		// For the user and hall requests the tab switches once, then index resets to -1. For the
		// mm service and widget requests index is left set, so every later resume switches tabs
		// again.
		if (index == Constants.PAGE_INDEX_USER_1) {
			tabHost.setCurrentTab(1);
			index = -1;
		} else if (index == Constants.PAGE_MM_SERVICE) {// 切换到个人中心
			tabHost.setCurrentTab(2);
		} else if (index == Constants.PAGE_INDEX_GAME_3) {// 切换到大厅
			tabHost.setCurrentTab(0);
			index = -1;
		} else if (index == Constants.PAGE_WIDGET_INDEX) {
			tabHost.setCurrentTab(0);
		}
		Mlog.d(TAG, "--->onResume index: " + index);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses are forwarded to the current child when it is a BaseActivity.
		Activity act = this.getCurrentActivity();
		if (act instanceof BaseActivity) {
			BaseActivity ba = (BaseActivity) act;
			ba.onPause();
		}
		Mlog.d(TAG, "--->onResume");
	}

	/* 初始化tab */
	private void initTab() {
		// Tabs 0 and 1 both host HallActivity; tab 1 differs only by the extra "flag" = true. Tab
		// 2 hosts UserCenterActivity and tab 3 hosts DownManegeActivity.
		tabHost = this.getTabHost();

		tabHost.addTab(tabHost
				.newTabSpec(pageTag[0])
				.setIndicator(
						this.customIndicator(R.drawable.tab_mm_selector,
								this.getString(R.string.tab_hall)))
				.setContent(new Intent(this, HallActivity.class)));

		Intent hallIntent = new Intent(this, HallActivity.class);
		hallIntent.putExtra("flag", true);

		tabHost.addTab(tabHost
				.newTabSpec(pageTag[1])
				.setIndicator(
						this.customIndicator(R.drawable.tab_hall_selector,
								this.getString(R.string.tab_user)))
				.setContent(hallIntent));

		tabHost.addTab(tabHost
				.newTabSpec(pageTag[2])
				.setIndicator(
						this.customIndicator(R.drawable.tab_user_selector,
								this.getString(R.string.tab_mm)))
				.setContent(new Intent(this, UserCenterActivity.class)));

		view_count = this.customIndicator(R.drawable.tab_down_selector,
				this.getString(R.string.tab_down));

		tabHost.addTab(tabHost.newTabSpec(pageTag[3]).setIndicator(view_count)
				.setContent(new Intent(this, DownManegeActivity.class)));

		// The badge starts hidden with a count of 0 until initGameDowningList or a broadcast
		// reports a real count.
		showDownAppCount(view_count, 0);

		// Each recognised launch action sets Constants.isSDK: "user" opens tab 1 at once, "micro"
		// posts code 3 with the gameId, and "mm" posts code 7. Both posted codes are delivered one
		// second later.
		Intent mIntent = this.getIntent();
		if (mIntent != null && mIntent.getAction() != null) {
			String action = mIntent.getAction();
			if ("com.intent.action.v5game.user".equals(action)) {
				Constants.isSDK = true;
				// 跳转到用户中心tab
				tabHost.setCurrentTab(1);
			} else if ("com.intent.action.v5game.micro".equals(action)) {
				Constants.isSDK = true;
				// 跳转到对应的微端详细界面
				String gameId = mIntent.getStringExtra("gameId");
				Mlog.d(TAG, "------->" + gameId);
				Message msg = mHandler.obtainMessage();
				msg.what = 3;
				msg.obj = gameId;
				mHandler.sendMessageDelayed(msg, 1000);
			} else if ("com.intent.action.v5game.mm".equals(action)) {
				Message msg = mHandler.obtainMessage();
				msg.what = 7;
				msg.obj = msg;
				mHandler.sendMessageDelayed(msg, 1000);
				Constants.isSDK = true;
			}
		}
	}

	/**
	 * Any count of zero or less hides the badge and resets its text to "0". A count of 3 shows the
	 * badge with "3".
	 */
	public void showDownAppCount(View view, int count) {
		if (count <= 0) {
			LinearLayout ll = (LinearLayout) view
					.findViewById(R.id.lltaskcount);
			TextView tv = (TextView) view.findViewById(R.id.tvtaskcount);
			tv.setText(String.valueOf(0));
			ll.setVisibility(View.GONE);
		} else {
			LinearLayout ll = (LinearLayout) view
					.findViewById(R.id.lltaskcount);
			TextView tv = (TextView) view.findViewById(R.id.tvtaskcount);
			tv.setText(String.valueOf(count));
			ll.setVisibility(View.VISIBLE);
		}
	}

	public void postNetworkCheck() {
		// The check runs off the UI thread. WI-FI does nothing, "none" posts code 0 and mobile
		// posts code 1. An empty result posts nothing.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String connectType = checkConnectType();
				if (connectType.equals("WI-FI")) {

				} else if (connectType.equals("none")) {
					mHandler.sendEmptyMessage(0);
				} else if (connectType.equals("2G")) {
					mHandler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	/**
	 * Returns "WI-FI", returns "2G" for every mobile connection whatever its generation, returns
	 * "none" when no network is active or connected, and returns "" for any other connected type.
	 */
	public String checkConnectType() {
		String connectType = "";
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		if (activeInfo != null && activeInfo.isConnected()) {
			if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				connectType = "WI-FI";
			} else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				connectType = "2G";
			}
		} else {
			connectType = "none";
		}
		return connectType;
	}

	@Override
	protected void onDestroy() {
		// Both receivers registered in onCreate are released here. cancelAll then removes every
		// notification this app posted, including download and news notices.
		unregisterReceiver(receiver);
		unregisterReceiver(noticeReceiver);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		super.onDestroy();
	}

	/**
	 * 负责处理其它activity的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Mlog.e(TAG, "onActivityResult");
		// 将返回的结果传递到子activity进行处理
		if (this.getCurrentActivity() instanceof BaseActivity) {
			BaseActivity ba = (BaseActivity) this.getCurrentActivity();
			ba.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 负责处理handler消息,提供消息服务
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				// 设置网络(NONE)
				wifiDialog = new SettingDialog(GameActivity.this, 7);
				wifiDialog.show();
			} else if (msg.what == 1) {
				// 设置网络(2G)
				String value = SharedPreferencesUtils.getValueByKey(
						GameActivity.this, "isWifiDialog");
				// The mobile-network dialog (type 6) is shown unless the "isWifiDialog" preference
				// is exactly "1".
				if (TextUtils.isEmpty(value) || !"1".equals(value)) {
					wifiDialog = new SettingDialog(GameActivity.this, 6);
					wifiDialog.show();
				}
			} else if (msg.what == 2) {
				// 显示注册成功对话框
				if (wifiDialog != null && wifiDialog.isShowing()) {
					wifiDialog.dismiss();
				}
				// msg.obj is the login broadcast Intent. Any exception while building the dialog
				// is caught and printed, so no dialog appears.
				try {
					Intent mIntent = (Intent) msg.obj;
					String username = mIntent.getStringExtra("username");
					final String password = mIntent.getStringExtra("password");
					String usercode = mIntent.getStringExtra("usercode");
					// The dialog_register_content format receives username, usercode and password
					// in that order.
					String content = GameActivity.this.getString(
							R.string.dialog_register_content, username,
							usercode, password);
					SettingDialog sd = new SettingDialog(GameActivity.this,
							8, content);
					sd.setmListenner(new SettingDialog.OnClickListenner() {

						@Override
						public void doOk() {
							// OK opens UserPwdActivity inside the container under the id
							// "gamepwd". It passes the registered password with accountState and
							// priorityId set to 0 and empty phone and email.
							Intent intent = new Intent();
							Bundle b = new Bundle();
							b.putInt("accountState", 0);
							b.putInt("priorityId", 0);
							b.putString("password", password);
							b.putString("phone", "");
							b.putString("email", "");
							intent.putExtras(b);
							intent.setClass(GameActivity.this,
									UserPwdActivity.class);
							MainContainerActivityGroup.mContext.startActivity(
									"gamepwd", intent);
						}

						@Override
						public void doCancel() {

						}
					});
					sd.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == 3) {
				// 跳转到微端详细界面
				Intent intent = new Intent(
						MainContainerActivityGroup.mContext,
						MicroDetailActivity.class);
				intent.putExtra("gameId", (String) msg.obj);
				MainContainerActivityGroup.mContext.startActivity(
						MicroDetailActivity.class.getSimpleName(), intent);
			} else if (msg.what == 4) {
				// 更新已安装和已下载的游戏数据
				List<GameDataVo> list = ManagerCenter.getInstance(
						GameActivity.this).getManage_apkInstallList();
				ManagerCenter.getInstance(GameActivity.this).updateGameData(
						GameActivity.this, list, 0);
				list = ManagerCenter.getInstance(GameActivity.this)
						.getManage_apkDownloadedList();
				ManagerCenter.getInstance(GameActivity.this).updateGameData(
						GameActivity.this, list, 1);
			} else if (msg.what == 5) {
				// arg1 holds the count of downloads in progress, set by initGameDowningList.
				showDownAppCount(view_count, msg.arg1);
			} else if (msg.what == 6) {
				// Shows a long toast, then Utils.skipUserLogin opens the login screen.
				Toast.makeText(GameActivity.this, R.string.login_agen,
						Toast.LENGTH_LONG).show();
				// 跳转用户登录界面
				Utils.skipUserLogin();
			} else if (msg.what == 7) {
				// Opens the customer service chat inside the container under the id
				// "customservice".
				Intent _Intent = new Intent(GameActivity.this,
						CustomServiceChatActivity.class);
				MainContainerActivityGroup.mContext.startActivity(
						"customservice", _Intent);
			}
		}
	};

	/**
	 * 检查更新
	 */
	public void doVersionCheck() {
		try {
			// Posts JSON such as {"packageName":"…","versionCode":12} to URL_PLATFORM; the reply
			// reaches urlRequestEnd. If the package lookup fails, the error is printed and no
			// request is sent.
			String url = Constants.URL_PLATFORM;
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			String params = "{\"packageName\":\"" + packInfo.packageName
					+ "\",\"versionCode\":" + packInfo.versionCode + "}";
			HttpUtil.getInstance().doPost(url, params, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set by the URL_VERIFY reply in urlRequestEnd; nothing else in this class reads it.
	 */
	private boolean isVerify = false;// 用于验证是否验证成功

	/**
	 * 接收通知栏广播
	 * 
	 */
	private class NoticationBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Mlog.d(TAG, "------->NoticationBroadCast");
			// An absent "type" extra reads as -1, which matches the first login branch.
			int type = intent.getIntExtra("type", -1);
			if (intent != null
					&& "com.cydetra.v5game.user_login_broadcast".equals(intent
							.getAction())
					&& intent.getBooleanExtra("flag", false) && type == -1) {// 登录成功后刷新游戏数据
				Message msg = mHandler.obtainMessage();
				msg.obj = intent;
				msg.what = 4;
				mHandler.sendMessageDelayed(msg, 4000);
			} else if (intent != null
					&& "com.cydetra.v5game.user_login_broadcast".equals(intent
							.getAction())
					&& intent.getBooleanExtra("flag", false) && type == 2) {// 提示重新登录
				Message msg = mHandler.obtainMessage();
				msg.obj = intent;
				msg.what = 6;
				mHandler.sendMessageDelayed(msg, 3000);
			} else if (intent != null
					&& "com.cydetra.v5game.down_apk_broadcast".equals(intent
							.getAction())) {// 显示软件更新
				// Counts the appState values equal to "update". For example, three "update"
				// entries and one other value give index 3.
				Map<String, String> state = ManagerCenter.getInstance(context).appState;
				int index = 0;
				Iterator<String> it = state.values().iterator();
				while (it.hasNext()) {
					String s = it.next();
					if ("update".equals(s)) {
						index++;
					}
				}
				boolean isUpdate = SharedPreferencesUtils
						.getValueByKey(GameActivity.this,
								"setting",
								"isSoftUpdate", true);
				// The update notice is posted only with at least one update and the isSoftUpdate
				// setting on (default true). It always uses tag 200100 and opens the download page
				// at PAGE_INDEX_DOWN_INSTALL.
				if (index > 0 && isUpdate)
					doNotice(
							context,
							context.getString(R.string.notification_update_title),
							context.getString(R.string.notification_update_detail,
									String.valueOf(index)),
							R.string.notification_content, 0, Constants.PAGE_INDEX_DOWN_INSTALL, 200100);
			} else if (intent != null
					&& "com.cydetra.v5game.user_login_broadcast".equals(intent
							.getAction()) && type == 1) {
				// 显示注册成功对话框
				Message msg = mHandler.obtainMessage();
				msg.obj = intent;
				msg.what = 2;
				mHandler.sendMessage(msg);
			} else if (type == 4) {
				// 新闻推送
				doNotice(context, (NewsDataVo) intent.getSerializableExtra("obj"), Constants.PAGE_INDEX_PUSH, Constants.NOTICATION_PUSH);
			} else {
				// This branch handles down_notication_broadcast intents and any login broadcast
				// not matched above. Type 0 reports progress, 1 a finished download and 2 a
				// removal; any other type only updates the badge.
				String apkname = intent.getStringExtra("apkname");
				int count = intent.getIntExtra("count", 0);
				String title = intent.getStringExtra("title");
				if (type == 0) {
					String ticker = context.getString(
							R.string.notification_down_ticker, apkname);
					doNotice(context, ticker, title,
							R.string.notification_content_down, count, Constants.PAGE_INDEX_DOWN_DOWNING,
							Constants.NOTICATION_DOWN);

				} else if (type == 1) {
					String ticker = context.getString(
							R.string.notification_down_finish, apkname);
					// A count of 0 uses the plain content text; otherwise
					// notification_content_down is formatted with the count.
					if (count == 0) {
						doNotice(context, ticker, ticker,
								R.string.notification_content, count, Constants.PAGE_INDEX_DOWN_APK,
								Constants.NOTICATION_DOWN);
					} else {
						doNotice(context, ticker, ticker,
								R.string.notification_content_down, count,
								Constants.PAGE_INDEX_DOWN_APK, Constants.NOTICATION_DOWN);
					}

				} else if (type == 2) {
					String ticker = context.getString(
							R.string.notification_down_remove, apkname);
					if (count == 0) {
						doNotice(context, ticker, ticker,
								R.string.notification_content, count, Constants.PAGE_INDEX_DOWN_DOWNING,
								Constants.NOTICATION_DOWN);
					} else {
						doNotice(context, ticker, ticker,
								R.string.notification_content_down, count,
								Constants.PAGE_INDEX_DOWN_DOWNING, Constants.NOTICATION_DOWN);
					}
				}
				// 设置正在下载的个数
				showDownAppCount(view_count, count);
			}
		}

		/**
		 * 发送通知
		 * 
		 * @Method: doNotice
		 * @param context
		 * @param tickerText
		 * @param titleText
		 * @param textId
		 * @param count
		 * @param index
		 *            显示指定页面
		 * @param tag
		 */
		public void doNotice(Context context, String tickerText,
				String titleText, int textId, int count, int index, int tag) {
			// Builds a notification with a custom RemoteViews layout showing the title, the textId
			// string formatted with count, and the current time. Tag is the notify id, so a later
			// notice with the same tag replaces the earlier one.
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification notification = new Notification(
					R.drawable.v5_icon_small, tickerText,
					System.currentTimeMillis());

			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.notification);
			contentView.setTextViewText(R.id.tvdownnotice, titleText);
			contentView.setTextViewText(R.id.tventerinto,
					GameActivity.this.getString(textId, count));
			contentView.setTextViewText(R.id.tvtime,
					Utils.getCurrentTimeString2());
			notification.contentView = contentView;
			// The number is set only when count is non-zero, so a zero count leaves the
			// notification number unset.
			if (count != 0)
				notification.number = count;

			Intent mintent = new Intent(context,
					MainContainerActivityGroup.class);
			mintent.putExtra("index", index);
			// Every notice from this method uses request code 2 with FLAG_UPDATE_CURRENT, so they
			// share one PendingIntent. Its "index" extra is overwritten by whichever notice was
			// posted last.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 2,
					mintent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = contentIntent;
			nm.notify(tag, notification);

		}

		/**
		 * Uses icon_push when index is PAGE_INDEX_PUSH. The tap intent carries a one-element
		 * NewsDataVo list and the title. Request code 1 keeps its PendingIntent apart from the
		 * download notices, which use 2.
		 */
		public void doNotice(Context context, NewsDataVo vo, int index, int tag) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification notification;
			if (index == Constants.PAGE_INDEX_PUSH) {
				notification = new Notification(R.drawable.icon_push,
						vo.title, System.currentTimeMillis());
			} else {
				notification = new Notification(R.drawable.v5_icon_small,
						vo.title, System.currentTimeMillis());
			}

			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.notification);
			contentView.setTextViewText(R.id.tvdownnotice, vo.title);
			contentView.setTextViewText(
					R.id.tventerinto,
					context.getString(R.string.notification_push_detail0,
							vo.tips));
			contentView.setTextViewText(R.id.tvtime,
					Utils.getCurrentTimeString2());
			notification.contentView = contentView;

			Intent mintent = new Intent(context,
					MainContainerActivityGroup.class);
			mintent.putExtra("index", index);
			List<NewsDataVo> news = new ArrayList<NewsDataVo>();
			news.add(vo);
			mintent.putExtra("NewsDataVo", (Serializable) news);
			mintent.putExtra("title", vo.title);

			PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
					mintent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = contentIntent;
			nm.notify(tag, notification);

		}
	}

	private void initGameDowningList() {
		// Runs on a background thread: it fetches the list of downloads in progress, queries their
		// data and posts code 5 with the list size after one second. An empty list hides the
		// badge.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<GameDataVo> games = ManagerCenter.getInstance(
						GameActivity.this).getManage_apkDowningList();
				Utils.queryGameData(GameActivity.this, games);
				android.os.Message msg = mHandler.obtainMessage();
				msg.arg1 = games.size();
				msg.what = 5;
				mHandler.sendMessageDelayed(msg, 1000);
			}
		}).start();

	}

	/**
	 * 用于post手机的只硬件信息以及需要的验证
	 */
	public void postApkInforAndVerify() {
		// Runs on the calling thread, which is the UI thread when called from onCreate. It logs
		// how many milliseconds getPlatInfo took and the params, then posts them; the reply
		// reaches urlRequestEnd under URL_VERIFY.
		String url = Constants.URL_VERIFY;
		long start = System.currentTimeMillis();
		String params = SimResolve.getPlatInfo(this);
		long end = System.currentTimeMillis();
		Mlog.e(TAG, "postApkInforAndVerify---->" + (end - start));
		Log.e(TAG, "Verify params---->" + params);
		HttpUtil.getInstance().doPost(url, params, this);
	}

	@Override
	public void urlRequestStart(Object result) {
	}

	@Override
	public void urlRequestEnd(CallBackResult result) {
		// Dispatches on the request URL. A platform reply whose payload is a PlatformUpdateVo
		// opens update dialog type 3.
		if (result.url.equals(Constants.URL_PLATFORM) && result != null
				&& result.obj instanceof ResponseResultVO) {
			ResponseResultVO rrv = (ResponseResultVO) result.obj;
			if (rrv.obj != null && rrv.obj instanceof PlatformUpdateVo) {
				PlatformUpdateVo update = (PlatformUpdateVo) rrv.obj;
				SettingDialog dialog = new SettingDialog(this, 3, update);
				dialog.show();
			}
		} else if (result.url.equals(Constants.URL_PUSH)) {
			// Push news is rebroadcast as type 4, which NoticationBroadCast turns into a news
			// notification.
			if (result.obj != null) {
				ResponseResultVO rrs = (ResponseResultVO) result.obj;
				PushVo push = (PushVo) rrs.obj;
				if (push.news != null) {
					Intent mIntent = new Intent();
					mIntent.setAction("com.cydetra.v5game.down_notication_broadcast");
					mIntent.putExtra("obj", push.news);
					mIntent.putExtra("type", 4);
					this.sendBroadcast(mIntent);
				}
			}
		} else if (result.url.equals(Constants.URL_VERIFY)) {
			// A payload equal to "1" sets isVerify. Any other payload, null included, kills this
			// process and then calls System.exit. A null result.obj changes nothing and the app
			// keeps running.
			if (result.obj != null) {
				ResponseResultVO rrs = (ResponseResultVO) result.obj;
				if (rrs.obj != null && rrs.obj.equals("1")) {
					isVerify = true;
				} else {
					Mlog.e(TAG, "----->验证失败");
					isVerify = false;
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			}
		}
	}

	/**
	 * Failures are ignored with no retry, so a failed version check or verification request leaves
	 * the app running.
	 */
	@Override
	public void urlRequestException(Object result) {
	}
}
