/*
 * Parses a news item's id, title, type, child type, content and linked game id.
 */
package com.cydetra.v5game.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInfomationVo extends ParseBaseVo{
	public static final String JSON_KEY="newsListData";
	
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String TYPE = "type";
	public static final String CHILDTYPE = "childType";
	public static final String GAMEID = "gameId";
	public static final String CONTENT = "content";
	
	public String id;//新闻资讯id
	public String title;//标题
	public String type;//类型
	public String childType;//子类型
	public String content;//内容
	public String gameId;//关联游戏id
	
	@Override
	public void parseJson(JSONObject obj) {
		// getString throws when a key is missing, and the single try stops at the first missing
		// key; fields are read in this order, so a missing content key leaves content, gameId, id,
		// title and type null.
		try {
				childType=obj.getString(CHILDTYPE);
				content=obj.getString(CONTENT);
				gameId=obj.getString(GAMEID);
				id=obj.getString(ID);
				title=obj.getString(TITLE);
				type=obj.getString(TYPE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
