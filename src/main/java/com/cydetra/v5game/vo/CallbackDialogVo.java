package com.cydetra.v5game.vo;

import android.widget.ListView;

import org.json.JSONObject;

/**
 * Holds the data for a callback dialog; parseJson is empty, so these fields are only ever filled
 * in by hand.
 */
public class CallbackDialogVo extends ParseBaseVo{
	public ListView listView;//列表
	public String title;//标题
	public String content;//内容
	public Object obj;//回调对象
	@Override
	public void parseJson(JSONObject obj) {}
}
