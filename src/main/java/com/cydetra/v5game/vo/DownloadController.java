/*
 * Base for downloadable items that drives each item's download state in downSwitch, keeps the
 * shared downloading list in ManagerCenter in step, sends notification broadcasts and tells
 * registered listeners. At most three items download at once; a start beyond that marks the item
 * as waiting. Pause, finish and remove each free a slot and start the first waiting item in the
 * list. DownloadTask runs CustomerHttpClient.download in the background, and a progress value of
 * 100 calls finishDownload. Most methods cast this to GameDataVo, so subclasses must be GameDataVo
 * for them to work.
 */
package com.cydetra.v5game.vo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.cydetra.v5game.MainContainerActivityGroup;
import com.cydetra.v5game.ManagerCenter;
import com.cydetra.v5game.net.CustomerHttpClient;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.view.SettingDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class DownloadController extends ParseBaseVo implements Serializable{

	private static final String TAG = null;
	// 下载状态
	public static final String STATE_DOWNING = "downing";// 下载中
	public static final String STATE_PAUSE = "pause";// 暂停
	public static final String STATE_WAIT = "wait";// 等待
	public static final String STATE_FINISH = "finish";// 完成
	public static final String STATE_REMOVE = "remove";// 被用户移除
	public static final String STATE_UPDATE = "update";
	public static final String STATE_INSTALL = "install";

	/**
	 * Holds one of the STATE_ constants and is null until the first start; countDownThread and the
	 * waiting-item promotion read it.
	 */
	public String downSwitch;// 下载状态开关
	public DownloadVo downloadVo;// 下载信息
	public String _id;

	public boolean isMemory;// 存储位置
	/**
	 * Once a start passes the flow check, this stays true, so later starts and resumes skip the
	 * check.
	 */
	public boolean isCheckLimit = false;// 是否已通过流量上限检测
	/**
	 * Replaced on every start that gets a slot; pause and remove cancel it.
	 */
	DownloadTask asyTask = null;// 下载线程
	public ArrayList<OnChangeListenner> changeListenners;

	public interface OnChangeListenner {
		public void onChange(DownloadController vo, String state);
	}

	/**
	 * 开始下载
	 */
	public synchronized void startDownload(Context context) {
		// A GameDataVo with an empty url is never queued or started; the user only sees a toast.
		if(this instanceof GameDataVo&&TextUtils.isEmpty(((GameDataVo) this).url)){
			Toast.makeText(context, "精彩游戏 即将面世！", Toast.LENGTH_SHORT).show();
			return;
		}
		// The DownloadVo is created once and reused, so progress fields survive a pause. If
		// isRunning is already true, a second start is ignored.
		if (downloadVo == null) {
			downloadVo = new DownloadVo();
		}else{
			if(downloadVo.isRunning){
				return;
			}
		}
		//流量限制检测
		if(!isCheckLimit){
			// On failure checkFlowLimit has already shown a dialog, and the item is neither queued
			// nor started.
			isCheckLimit = this.checkFlowLimit((GameDataVo) this, context);
			if (!isCheckLimit) {
				return;
			}
		}
		List<GameDataVo> downlist = ManagerCenter.getInstance(context).getManage_apkDowningList();
		// The item joins the shared downloading list only once, so a resume after pause sends no
		// new broadcast.
		if (!downlist.contains(this)) {
			
			String appname = "";
			if (downlist.size() > 0) {
				// The title names the new item plus the previous last item, e.g. list [A] and
				// starting B gives appname ",A" and title "B,A".
				appname = ("," + appname + downlist.get(downlist.size() - 1).name);
			}
			
			downlist.add((GameDataVo) this);
			Intent mintent = new Intent();
			mintent.setAction("com.cydetra.v5game.down_notication_broadcast");
			mintent.putExtra("type", 0);
			mintent.putExtra("title", ((GameDataVo) this).name+appname);
			mintent.putExtra("apkname", ((GameDataVo) this).name);
			// The count is taken after the add, so it includes this item.
			mintent.putExtra("count", downlist.size());
			context.sendBroadcast(mintent);
		}
		// This item is not counted yet, because its downSwitch is set to downing only in the else
		// branch; with three others downing it waits.
		if (countDownThread() >= 3) {
			waitDownload(context);
		} else {
			downSwitch = STATE_DOWNING;
			asyTask = new DownloadTask(context);
			asyTask.execute(this);
			// isRunning is set after execute; the early return at the top relies on this flag to
			// block a double start.
			downloadVo.isRunning = true;
			notifyChange(this.STATE_DOWNING);
		}
	}

	/**
	 * 暂停下载
	 */
	public synchronized void pauseDownload(Context context){
		Mlog.e(TAG, "----->pauseDownload");
		// The state is set before the waiting-item scan, so countDownThread no longer counts this
		// item and the freed slot is really free.
		downSwitch = STATE_PAUSE;
		if (downloadVo != null) {
			downloadVo.isRunning = false;
		}
		if (asyTask != null) {
			asyTask.cancel(true);
		}
		List<GameDataVo> list = ManagerCenter.getInstance(context).getManage_apkDowningList();
		// Only the first waiting item in list order is started, one per freed slot.
		for (DownloadController app : list) {
			if (STATE_WAIT.equals(app.downSwitch)) {
				app.startDownload(context);
				break;
			}
		}
		notifyChange(this.STATE_PAUSE);
	}
	/**
	 * 等待下载
	 */
	public synchronized void waitDownload(Context context){
		Mlog.e(TAG, "----->waitDownload");
		downSwitch = STATE_WAIT;
		// Needs downloadVo to be non-null; startDownload creates it before it calls this method.
		downloadVo.isRunning = false;
		notifyChange(this.STATE_WAIT);
	}
	/**
	 * 完成下载
	 */
	public synchronized void finishDownload(Context context) {
		Mlog.e(TAG, "----->finishDownload");
		// Runs on the UI thread through DownloadTask.onProgressUpdate when progress reaches 100.
		downSwitch = STATE_FINISH;
		downloadVo.isRunning = false;
		List<GameDataVo> list = ManagerCenter.getInstance(context).getManage_apkDowningList();
		if (list.contains(this)) {
			// The item moves from the downloading list to the front of the downloaded list, and
			// the broadcast count is the number still downloading.
			list.remove(this);
			ManagerCenter.getInstance(context).getManage_apkDownloadedList().add(0, (GameDataVo) this);
			Intent mintent = new Intent();
			mintent.setAction("com.cydetra.v5game.down_notication_broadcast");
			mintent.putExtra("type", 1);
			mintent.putExtra("apkname", ((GameDataVo) this).name);
			mintent.putExtra("title", ((GameDataVo) this).name);
			mintent.putExtra("count", list.size());
			context.sendBroadcast(mintent);
		}
		String url = "content://com.cydetra.v5gameprovider/game/down";
		// Deletes this item's record, keyed by _id, from the app's download content provider.
		context.getContentResolver().delete(Uri.parse(url), "_id = ?", new String[] { _id });
		notifyChange(this.STATE_FINISH);
		// Runs after the removal, so the finished item can no longer take the slot.
		for (DownloadController app : list) {
			if (STATE_WAIT.equals(app.downSwitch)) {
				app.startDownload(context);
				break;
			}
		}
		Intent installIntent = new Intent();
		// The flag is needed because the context passed in may not be an Activity. The installer
		// is opened on the file at downloadVo.fileDirectory.
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		File file = new File(downloadVo.fileDirectory);
		Uri uri = Uri.fromFile(file);
		installIntent.setDataAndType(uri, type);
		context.startActivity(installIntent);// 安装新版本
	}

	/**
	 * 删除下载
	 */
	public synchronized void removeDownload(Context context) {
		Mlog.e(TAG, "----->removeDownload");
		downSwitch = STATE_REMOVE;
		if (downloadVo != null) {
			downloadVo.isRunning = false;
			// Progress counters are reset so a later restart begins from zero.
			downloadVo.percent = 0;
			downloadVo.downloadSize = 0;
			downloadVo.fileSize = 0;
		}
		if (asyTask != null) {
			asyTask.cancel(true);
		}
		// Any failure from here on is only logged, so the listeners may not be told about the
		// removal.
		try {
			// 删除文件
			if (downloadVo != null && downloadVo.fileDirectory != null) {
				File file = new File(downloadVo.fileDirectory);
				if (file.exists()) {
					file.delete();
				}
			}
			// 删除数据库
			String url = "content://com.cydetra.v5gameprovider/game/down";
			context.getContentResolver().delete(Uri.parse(url), "_id = ?", new String[] { _id });
			// 如果该游戏已下载完成，则刷新界面
			String key = ((GameDataVo) this).packageName + "," + ((GameDataVo) this).versionCode;
			GameDataVo temp = ManagerCenter.getInstance(context).appDictionary.get(key);
			ManagerCenter.getInstance(context).appState.remove(key);
			// Only a finished entry is switched to removed; for this object itself the
			// notifyChange call at the end covers the listeners.
			if (temp != null&&STATE_FINISH.equals(temp.downSwitch)) {
				temp.downSwitch = STATE_REMOVE;
				// 没必要发送自身
				if (temp != this) {
					temp.notifyChange(this.STATE_REMOVE);
				}
			}
			List<GameDataVo> list = ManagerCenter.getInstance(context).getManage_apkDowningList();
			// The broadcast is sent only if the item was actually in the downloading list.
			if (list.remove(this)) {
				Intent mintent = new Intent();
				mintent.setAction("com.cydetra.v5game.down_notication_broadcast");
				mintent.putExtra("type", 2);
				mintent.putExtra("apkname", ((GameDataVo) this).name);
				mintent.putExtra("count", list.size());
				context.sendBroadcast(mintent);
			}
			for (DownloadController app : list) {
				if (STATE_WAIT.equals(app.downSwitch)) {
					app.startDownload(context);
					break;
				}
			}
			notifyChange(this.STATE_REMOVE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 统计下载线程
	 * 
	 * @return
	 */
	public int countDownThread() {
		int count = 0;
		List<GameDataVo> list = ManagerCenter.getInstance(null).getManage_apkDowningList();
		for (int i = 0; i < list.size(); i++) {
			if (STATE_DOWNING.equals(list.get(i).downSwitch)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 添加监听
	 * 
	 * @param changeListenner
	 */
	public synchronized void addChangeListenner(OnChangeListenner changeListenner) {
		// A listener that is already registered is not added again; the list is created on first
		// use.
		if (changeListenners == null || !changeListenners.contains(changeListenner)) {
			if (changeListenners == null) {
				changeListenners = new ArrayList<DownloadController.OnChangeListenner>();
			}
			changeListenners.add(changeListenner);
		}
	}

	/**
	 * 删除监听
	 * 
	 * @param changeListenner
	 */
	public synchronized void removeChangeListenner(OnChangeListenner changeListenner) {
		if (changeListenners != null && changeListenners.contains(changeListenner)) {
			changeListenners.remove(changeListenner);
		}
	}

	/**
	 * 通知改变
	 * 
	 * @param state
	 */
	public void notifyChange(String state) {
		// Listeners are called on the calling thread, in the order they were registered.
		if (changeListenners != null) {
			for (OnChangeListenner change : changeListenners) {
				change.onChange(this, state);
			}
		}
	}

	/**
	 * 下载任务
	 */
	public class DownloadTask extends AsyncTask<DownloadController, Integer, Object> {

		private Context context;
		private DownloadController app;

		public DownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// 100 marks completion. Because AsyncTask delivers progress on the UI thread,
			// finishDownload and the install intent run there.
			if (values[0] == 100) {
				finishDownload(context);
			} else {
				notifyChange(STATE_DOWNING);
			}
		}

		@Override
		protected Object doInBackground(DownloadController... params) {
			if (params != null) {
				// startDownload always passes the controller itself as the only parameter.
				app = params[0];
			}
			CustomerHttpClient.download(context, app, new DownLoadTaskCallBack() {
				@Override
				public void onProgressUpdate(Integer values) {
					// Turns callbacks from the background download into AsyncTask progress
					// updates, which onProgressUpdate then handles.
					DownloadTask.this.publishProgress(values);
				}
			});
			return null;
		}
	}

	/**
	 * 回调接口
	 */
	public interface DownLoadTaskCallBack {
		public void onProgressUpdate(Integer values);
	}

	private void sendNotification(Context context) {

	}

	private boolean checkFlowLimit(GameDataVo game, Context mContext) {
		boolean state = true;
		// The limit is read in megabytes from the "setting" preferences and defaults to 7. A value
		// of 0 or less turns the check off.
		int flowLimit = SharedPreferencesUtils.getValueByKey(mContext, "setting", "flow_limit", 7);
		// Example: a limit of 7 is 7340032 bytes, so a 10 MB game goes on to the Wi-Fi test while
		// a 5 MB game always passes.
		if (!(game.size <= (flowLimit * 1024 * 1024)) && flowLimit > 0) {
			WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			// The download is blocked only when Wi-Fi is off or has no connected network; a
			// SettingDialog for the game is shown instead.
			if (wifiManager == null
					|| !wifiManager.isWifiEnabled()
					|| wifiManager.getConnectionInfo().getNetworkId() == WifiConfiguration.INVALID_NETWORK_ID) {
				//执行限流
				state = false;
				SettingDialog dialog = new SettingDialog(MainContainerActivityGroup.mContext, game);
				dialog.show();
			}
		}
		return state;
	}

}
