/*
 * Stores the running Application in a static field during onCreate, so other code can reach it
 * through BaseApplication.mApplication after startup.
 */
package com.cydetra.v5game.base;

import android.app.Application;

import com.cydetra.v5game.utils.Mlog;

/** 
 * Application类
 */
public class BaseApplication extends Application {
	
	private static final String TAG = "BaseApplication";
	
	public static BaseApplication mApplication = null;
	
	/**
	 * The channel is a fixed constant.
	 */
	public String getChannel() {
		return "123";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		Mlog.e(TAG, "onCreate");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
