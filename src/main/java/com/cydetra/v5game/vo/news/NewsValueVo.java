/*
 * Reads a news item's three counters along with the result code and message; missing numbers come
 * back as -1.
 */
package com.cydetra.v5game.vo.news;

import com.cydetra.v5game.vo.ParseBaseVo;

import org.json.JSONObject;

/** Flower, popularity and shoe counts of a news item. */
public class NewsValueVo extends ParseBaseVo{
	public String msg;
	public int result;
	public int flower;
	public int populor;
	public int shoes;

	@Override
	public void parseJson(JSONObject obj) {
		msg=getString(obj, "msg");
		// result is -1 when the key is absent.
		result=getInt(obj, "result");
		flower=getInt(obj, "flower");
		populor=getInt(obj, "populor");
		shoes=getInt(obj, "shoes");
	}
}
