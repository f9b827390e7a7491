/*
 * Routes a notification request to the static handler for downloads, updates or messages, chosen
 * by a type code.
 */
package com.cydetra.v5game;

import android.content.Context;

/**
 * 通知管理者
 *
 */
public class NotifyManeger {
	/**
	 * Type codes for dispartchNotify; any other value matches no case and nothing is called.
	 */
	public static final int TYPE_DOWNLOAD=0;
	public static final int TYPE_UPDATE=1;
	public static final int TYPE_MESSAGE=2;
	
	/**
	 * 分发通知
	 */
	public static void dispartchNotify(Context context,int type,Object obj)
	{
	    switch (type) {
		case TYPE_DOWNLOAD:
			downloadNotify(context,obj);
			break;
		case TYPE_UPDATE:
			updateNotify(context,obj);
			break;
		case TYPE_MESSAGE:
			messageNotify(context,obj);
			break;
		}
	}
	
	/**
	 * @param obj 下载对象
	 */
	public static void downloadNotify(Context context, Object obj) {
	    
	}
	/**
	 * @param obj 更新对象
	 */
	public static void updateNotify(Context context, Object obj) {
	    
	}
	/**
	 * @param obj 消息对象
	 */
	public static void messageNotify(Context context, Object obj) {
	    
	}
}
