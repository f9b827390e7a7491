/*
 * Parses an advertisement entry with id, icon and title strings and an optional nested game
 * object.
 */
package com.cydetra.v5game.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementVo extends ParseBaseVo{
	public String id,icon,title;
	public GameDataVo gameData;
	@Override
	public void parseJson(JSONObject obj) {
		id=getString(obj, "id");
		icon=getString(obj, "icon");
		title=getString(obj, "title");
		/*

		{
		  "id":"id" ,
		  "icon":"图标icon" ,
		  "title":"标题" ,
		  "gameData":{ }	
		}
		 */
		try {
			// A missing or JSON-null gameData leaves the field null; if the value is present but
			// not an object, the JSONException is logged and gameData stays a new, unparsed
			// GameDataVo.
			if(!obj.isNull("gameData")){
				gameData=new GameDataVo();
				gameData.parseJson(obj.getJSONObject("gameData"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
