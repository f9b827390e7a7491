/*
 * Parses a platform update's package name, prompt texts, download url, version code and version
 * name.
 */
package com.cydetra.v5game.vo;

import org.json.JSONObject;

public class PlatformUpdateVo extends ParseBaseVo{
	
	public String packageName;	//平台包名
	public String renewal;	//更新提示语句
	public String revised;	//更新提示语句
	public String url;		//平台版本更新下载地址
	public int versionCode;	//版本编号
	public String versionName;	//版本名字
	
	@Override
	public void parseJson(JSONObject obj) {
		packageName=getString(obj, "packageName");// 平台包名
		renewal=getString(obj, "renewal");
		revised=getString(obj, "revised");
		url=getString(obj, "url");// 下载地址
		versionCode=getInt(obj, "versionCode");//版本编号
		versionName=getString(obj, "versionName");//版本名字
	}
}
