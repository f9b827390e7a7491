/*
 * Reads a flat news JSON object into typed fields: ids as long, type and counter fields as int,
 * and the rest as text.
 */
package com.cydetra.v5game.vo.news;

import com.cydetra.v5game.vo.ParseBaseVo;

import java.io.Serializable;

import org.json.JSONObject;

/** A news item; travels in Intents. */
public class NewsDataVo extends ParseBaseVo implements Serializable{
	public long id;
	public int type;
	public int childType;
	public String typeCn;
	public String childTypeCn;
	public long gameId;
	public String title;
	public String tips;
	/**
	 * imgs and icons are each kept as the single string the server sent.
	 */
	public String imgs;
	public String icons;
	public String contentURL;
	public String createTime;
	public int wrapType;//1 new, 2 hot
	public int flower;
	public int populor;
	public int shoes;

	@Override
	public void parseJson(JSONObject obj) {
		// Every numeric field is -1 when its key is missing or null, so 0 is a real value;
		// createTime stays the server's string, unparsed.
		id=getLong(obj, "id");
		type=getInt(obj, "type");
		childType=getInt(obj, "childType");
		typeCn=getString(obj, "typeCn");
		childTypeCn=getString(obj, "childTypeCn");
		gameId=getLong(obj, "gameId");
		title=getString(obj, "title");
		tips=getString(obj, "tips");
		imgs=getString(obj, "imgs");
		icons=getString(obj, "icons");
		contentURL=getString(obj, "contentURL");
		createTime=getString(obj, "createTime");
		wrapType=getInt(obj, "wrapType");
		flower=getInt(obj, "flower");
		populor=getInt(obj, "populor");
		shoes=getInt(obj, "shoes");
	}
}
