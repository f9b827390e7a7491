/*
 * Stores and reads app settings in private SharedPreferences files, either the default file named
 * by fileName or a file the caller names. Getters open the file on each call and return the stored
 * value or the given default; the two-argument string form defaults to null. Setters write
 * synchronously with commit(). The default-file string setter also copies an LKEY value into
 * ManagerCenter's lkey. setSettingVo and getSettingVo store a SettingVo as four keys.
 */
package com.cydetra.v5game.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cydetra.v5game.ManagerCenter;
import com.cydetra.v5game.vo.SettingVo;

public class SharedPreferencesUtils {
	private static final String TAG = "SharedPreferencesUtils";

	/**
	 * This field is public and not final, so reassigning it redirects every default-file read and
	 * write, including the SettingVo keys.
	 */
	public static String fileName = "sysfile";

	public static String getValueByKey(Context ctx, String Key) {
		SharedPreferences shared = ctx.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		String strIn = shared.getString(Key, null);
		return strIn;
	}
 
	public static String getValueByKey(Context ctx,String filename,String Key) {
		SharedPreferences shared = ctx.getSharedPreferences(filename,
				Context.MODE_PRIVATE);
		String strIn = shared.getString(Key, null);
		return strIn;
	}
	
	public static String getValueByKey(Context ctx,String filename,String Key,String defaults) {
		SharedPreferences shared = ctx.getSharedPreferences(filename,
				Context.MODE_PRIVATE);
		String strIn = shared.getString(Key, defaults);
		return strIn;
	}

	/**
	 * The Boolean default is unboxed for getBoolean, so passing null throws NullPointerException.
	 * A literal true or false selects the primitive overload below instead.
	 */
	public static Boolean getValueByKey(Context ctx,String filename,String Key,Boolean defaults) {
		SharedPreferences shared = ctx.getSharedPreferences(filename,
				Context.MODE_PRIVATE);
		Boolean strIn = shared.getBoolean(Key, defaults);
		return strIn;
	}
	public static boolean getValueByKey(Context ctx,String filename,String Key, boolean defaults) {
		SharedPreferences shared = ctx.getSharedPreferences(filename,
				Context.MODE_PRIVATE);
		boolean strIn = shared.getBoolean(Key, defaults);
		return strIn;
	} 
	public static int getValueByKey(Context ctx,String filename,String Key, int defaults) {
		SharedPreferences shared = ctx.getSharedPreferences(filename,
				Context.MODE_PRIVATE);
		int strIn = shared.getInt(Key, defaults);
		return strIn;
	}
	public static void setValueByKey(Context ctx, String Key, String Volue) {
		// Null or empty values are skipped, so this overload cannot clear a key, and the previous
		// value stays stored.
		if (!TextUtils.isEmpty(Volue)) {
			SharedPreferences shared = ctx.getSharedPreferences(fileName,
					Context.MODE_PRIVATE);
			shared.edit().putString(Key, Volue).commit();
			// Only this default-file overload keeps ManagerCenter's lkey in step. Saving LKEY
			// through the filename overload does not update it.
			if("LKEY".equals(Key)){
				ManagerCenter.getInstance(ctx).lkey = Volue;
			}
		}
	}
	
	public static void setValueByKey(Context ctx,String filename,String Key,String Volue){
		if (!TextUtils.isEmpty(Volue)) {
			SharedPreferences shared = ctx.getSharedPreferences(filename,
					Context.MODE_PRIVATE);
			shared.edit().putString(Key, Volue).commit();
		}
	}
	
	public static void setValueByKey(Context ctx, String filename, String key, int value) {
		SharedPreferences shared = ctx.getSharedPreferences(filename,
				Context.MODE_PRIVATE);
		shared.edit().putInt(key, value).commit();
	}
	
	/**
	 * A null Boolean value is unboxed for putBoolean and throws NullPointerException before
	 * anything is written.
	 */
	public static void setValueByKey(Context ctx, String filename, String key, Boolean value) {
		SharedPreferences shared = ctx.getSharedPreferences(filename,
				Context.MODE_PRIVATE);
		shared.edit().putBoolean(key, value).commit();
	}
	/**
	 * 设置性能对象
	 * @param ctx
	 * @param settingVo
	 */
	public static void setSettingVo(Context ctx,SettingVo settingVo){
		// A null settingVo writes nothing and keeps the stored settings.
		if(settingVo!=null){
			SharedPreferences shared = ctx.getSharedPreferences(fileName,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = shared.edit();
			editor.putBoolean("versionUpate", settingVo.versionUpate);
			editor.putBoolean("softUpate", settingVo.softUpate);
			editor.putBoolean("isPush", settingVo.isPush);
			editor.putInt("downUpperLimit", settingVo.downUpperLimit);
			// One commit writes all four keys together, so a reader never sees only some of them
			// updated.
			editor.commit();
		}
	}
	/**
	 * 获取性能对象
	 * @param ctx
	 * @return
	 */
	public static SettingVo getSettingVo(Context ctx) {
		SettingVo settingVo = new SettingVo();
		SharedPreferences shared = ctx.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		// Absent keys fall back to these defaults, so a fresh install reads true, true, true and a
		// downUpperLimit of 7.
		settingVo.versionUpate = shared.getBoolean("versionUpate", true);
		settingVo.softUpate = shared.getBoolean("softUpate", true);
		settingVo.isPush = shared.getBoolean("isPush", true);
		settingVo.downUpperLimit = shared.getInt("downUpperLimit", 7);
		return settingVo;
	}
	
}
