package com.cydetra.v5game.net;

import com.cydetra.v5game.vo.CallBackResult;

/**
 * 网络请求转态接口
 * 
 */
public interface IUrlRequestCallBack {
	/**
	 * 网络请求开始方法
	 * 
	 * @param obj
	 */
	public void urlRequestStart(Object obj);

	/**
	 * 网络请求结束方法
	 * 
	 * @param result
	 */
	public void urlRequestEnd(CallBackResult result);

	/**
	 * 网络请求异常方法
	 * 
	 * @param obj
	 */
	public void urlRequestException(Object obj);
}
