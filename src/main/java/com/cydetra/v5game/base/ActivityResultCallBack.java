package com.cydetra.v5game.base;

import android.content.Intent;

/**
 * Activity结果返回接口
 * 
 */
public interface ActivityResultCallBack{
	/**
	 * Activity结果处理
	 * @param resultCode 结果码
	 * @param data 结果Itent
	 */
	public void onActivtyCallBack(int resultCode, Intent data);
}
