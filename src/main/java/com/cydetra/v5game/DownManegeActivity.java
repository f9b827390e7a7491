/*
 * Lists games being downloaded, downloaded and installed in one ListView. It takes the three lists
 * from ManagerCenter and rebuilds them whenever the screen resumes or a package or download
 * broadcast arrives. resetView refills the shared datas list in place and gives it once to a
 * DownloadAdapter, so later refreshes only notify that adapter. A Handler runs the same refresh on
 * message 1, and on message 2 swaps in an adapter for the downloaded list alone.
 */
package com.cydetra.v5game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.cydetra.v5game.adapter.DownloadAdapter;
import com.cydetra.v5game.adapter.DownloadedAPKAdapter;
import com.cydetra.v5game.adapter.DownloadingAdapter;
import com.cydetra.v5game.vo.GameDataVo;

import java.util.ArrayList;
import java.util.List;

public class DownManegeActivity extends BaseActivity {
	private static final String TAG = "DownManegeActivity";
	public DownloadAdapter adapter;
	public DownloadedAPKAdapter downedAdapter;
	public DownloadingAdapter downingAdapter;
	/**
	 * One receiver instance is registered under both filters and removed by the single
	 * unregisterReceiver call in onDestroy.
	 */
	private final UpdateInfoBroadcast receiver = new UpdateInfoBroadcast();
	/**
	 * The adapter keeps this same list object, so it must be cleared and refilled, not reassigned.
	 */
	public List<GameDataVo> datas = new ArrayList<GameDataVo>();
	private boolean isFirst = true;
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				resetView();
			}else if (msg.what == 2) {
				resetDownloadedView();
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.down_content);
		isHaveMenue = true;
		IntentFilter filter = new IntentFilter();
		filter.setPriority(100);
		// Package added and removed broadcasts carry a package: data URI, and a filter matches
		// them only if it names that scheme.
		filter.addDataScheme("package");
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		filter.addAction("android.intent.action.PACKAGE_REMOVED");
		// The app's own actions go in a second filter because they carry no data, and a filter
		// with a data scheme would not match them.
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("com.cydetra.v5game.down_apk_broadcast");
		filter1.addAction("com.cydetra.v5game.gamelist_update");
		registerReceiver(receiver, filter);
		registerReceiver(receiver, filter1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isFirst = false;
		MainContainerActivityGroup.mContext.pagaIndex = -1;
			resetView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	
	/**
	 * Builds the order downloading, downloaded, installed: installed items go in first, and each
	 * later list is inserted at index 0. For example, installed [A], downloaded [B] and
	 * downloading [C] give [C, B, A].
	 */
	private void resetView(){
		//重置列表
		datas.clear();
		List<GameDataVo> mGamedata = ManagerCenter.getInstance(this).getManage_apkInstallList();
		if (mGamedata != null&&mGamedata.size()>0) {
			datas.addAll(mGamedata);
		}
		mGamedata = ManagerCenter.getInstance(this).getManage_apkDownloadedList();
		if (mGamedata != null&&mGamedata.size()>0) {
			datas.addAll(0,mGamedata);
		}
		mGamedata = ManagerCenter.getInstance(this).getManage_apkDowningList();
		if (mGamedata != null&&mGamedata.size()>0) {
			datas.addAll(0,mGamedata);
		}
		// The ListView gets its adapter only on the first call; after that the refilled datas is
		// shown by notifying.
		if (adapter == null) {
			ListView mlist = (ListView)findViewById(R.id.mlist);
			adapter = new DownloadAdapter(this, mlist, datas);
			mlist.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	
	public void setEmptyView(int visible){
		findViewById(R.id.empty).setVisibility(visible);
	}
	
	private void resetDownloadedView(){
		if (downedAdapter == null) {
			ListView mlist = (ListView)findViewById(R.id.mlist);
			List<GameDataVo> mGamedata = ManagerCenter.getInstance(this).getManage_apkDownloadedList();
			downedAdapter = new DownloadedAPKAdapter(this, mlist, mGamedata);
			mlist.setAdapter(downedAdapter);
			downedAdapter.notifyDataSetChanged();
		}else{
			downedAdapter.notifyDataSetChanged();
		}
	}
	
	private void resetDownloadingView(){
		if (downingAdapter == null) {
			ListView mlist = (ListView)findViewById(R.id.mlist);
			List<GameDataVo> mGamedata = ManagerCenter.getInstance(this).getManage_apkDowningList();
			downingAdapter = new DownloadingAdapter(this, mlist, mGamedata);
			mlist.setAdapter(downingAdapter);
		}else{
			downingAdapter.notifyDataSetChanged();
		}
	}
	

	/**
	 * 下载及安装状态变化的广播接收器
	 */
	public class UpdateInfoBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.cydetra.v5game.down_apk_broadcast".equals(intent.getAction())
					|| Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
					||"com.cydetra.v5game.gamelist_update".equals(intent.getAction())) {
				//刷新列表
				resetView();
			}
		}
	}

}
