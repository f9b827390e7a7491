/*
 * Thin wrappers over android.util.Log that emit only when the constant isDebug is true. With it
 * false, as here, every call does nothing.
 */
package com.cydetra.v5game.utils;

import android.util.Log;

public class Mlog {
	
	private static final boolean isDebug = false;

	public static void e(String tag,String log){
		if(isDebug){
			Log.e(tag, log);
		}
	}

	public static void w(String tag, String log) {
		if(isDebug){
			Log.w(tag,log);
		}
	}

	public static void i(String tag, String log) {
		if(isDebug){
			Log.i(tag,log);
		}
	}

	public static void d(String tag, String log) {
		if(isDebug){
			Log.d(tag,log);
		}
	}
	
	
}
