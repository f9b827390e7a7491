/*
 * Base for the app's screens, which run as children of MainContainerActivityGroup. Opening
 * screens, the back key and the delayed back all go through that group's static mContext, so it
 * must be set before any of them runs. It also hides the title bar, shows toasts and posts HTTP
 * requests with itself as callback. When a subclass sets isHaveMenue, it replaces the options menu
 * with CustomMenuView.
 */
package com.cydetra.v5game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.Window;
import android.widget.Toast;

import com.cydetra.v5game.net.HttpUtil;
import com.cydetra.v5game.net.IUrlRequestCallBack;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.view.CustomMenuView;
import com.cydetra.v5game.vo.CallBackResult;

public class BaseActivity extends Activity implements IUrlRequestCallBack {
	private static final String TAG = "BaseActivity";
	/**
	 * Subclasses set this to true in onCreate to get the custom menu instead of the system one.
	 */
	public boolean isHaveMenue = false;
	protected static final int SHOW_TIME = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before the subclass calls setContentView, which it does after super.onCreate
		// returns.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	public void showMsg(String pMsg) {
		Toast.makeText(this, pMsg, Toast.LENGTH_SHORT).show();
	}

	public void showMsg(int pResID) {
		Toast.makeText(this, pResID, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 打开指定的子Activity
	 * 
	 * @param flag
	 * @param pClass
	 */
	protected void openActivity(String flag, Class<?> pClass) {
		Intent _Intent = new Intent();
		_Intent.setClass(this, pClass);
		MainContainerActivityGroup.mContext.startActivity(flag, _Intent);
	}

	/**
	 * 打开指定的Activity并通过Intent传值
	 * 
	 * @param flag
	 * @param _Intent
	 */
	protected void openActivity(String flag, Intent _Intent) {
		MainContainerActivityGroup.mContext.startActivity(flag, _Intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isHaveMenue) {
			// Adds a placeholder item so the menu is not empty and opening it reaches
			// onMenuOpened.
			menu.add("aa");
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void doBackAction() {
		MainContainerActivityGroup.mContext.doBackAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// MainContainerActivityGroup的Activity进行关闭对话框
		if (isHaveMenue) {
			// Closes the group's message panel before the custom menu appears; the value
			// CustomMenuView.show returns is passed on as the result of opening the menu.
			MainContainerActivityGroup.mContext.msg.setOpen(false,true);
			return CustomMenuView.show(BaseActivity.this);
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void urlRequestStart(Object result) {

	}

	@Override
	public void urlRequestEnd(CallBackResult result) {

	}

	@Override
	public void urlRequestException(Object result) {

	}

	public void urlRequest(String url, String params) {
		// A null or empty URL is dropped here, so no request is posted for it.
		if (!TextUtils.isEmpty(url))
			HttpUtil.getInstance().doPost(url, params, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Mlog.e(TAG, "onActivityResult......");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Does not call super, so the default back handling is skipped and the group handles the
		// key instead.
		MainContainerActivityGroup.mContext.doBackAction();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 999:
				MainContainerActivityGroup.mContext.doBackAction();
				break;
			default:
				break;
			}
		}
	};

	// 延迟500毫秒后返回
	public void finishedAction() {
		mHandler.sendEmptyMessageDelayed(999, Constants.MSG_SLEEP_TIME);
	}

}
