/*
 * Parses a push message: six flat strings first, then an optional nested news item, one game and a
 * game list, each built by its own VO's parseJson.
 */
package com.cydetra.v5game.vo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A pushed game or news item; travels in Intents. */
public class PushInfoVo extends ParseBaseVo implements Serializable{
	public String id;
	public String type;//1 news, 2 game
	public String pushTitle;
	public String pushAD;
	public String gameBannerIcon;
	public String identifyIcon;
	public NewsVo news;
	public GameDataVo game;
	public ArrayList<GameDataVo> gameList;

	@Override
	public void parseJson(JSONObject obj) {
		id=getString(obj, "id");
		type=getString(obj, "type");
		pushTitle=getString(obj, "pushTitle");
		pushAD=getString(obj, "pushAD");
		gameBannerIcon=getString(obj, "gameBannerIcon");
		identifyIcon=getString(obj, "identifyIcon");
		// Nested parts are read in the order news, game, gameList. A JSONException, for example
		// "news" holding a string, ends parsing and leaves the later parts null, while the flat
		// fields stay set.
		try {
			if(!obj.isNull("news")){
				news=new NewsVo();
				news.parseJson(obj.getJSONObject("news"));
			}
			if(!obj.isNull("game")){
				game=new GameDataVo();
				game.parseJson(obj.getJSONObject("game"));
			}
			if(!obj.isNull("gameList")){
				gameList=new ArrayList<GameDataVo>();
				JSONArray arr=obj.getJSONArray("gameList");
				// An element that is not an object stops the loop, keeping the items added before
				// it.
				for(int i=0;i<arr.length();i++){
					GameDataVo vo=new GameDataVo();
					vo.parseJson(arr.getJSONObject(i));
					gameList.add(vo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The pushed news article. */
	public static class NewsVo extends ParseBaseVo implements Serializable{
		public String title;
		public String content;
		public String fm;

		@Override
		public void parseJson(JSONObject obj) {
			title=getString(obj, "title");
			content=getString(obj, "content");
			fm=getString(obj, "fm");
		}
	}
}
