/*
 * Extends the game detail parse with one nested game object.
 */
package com.cydetra.v5game.vo.micro;

import com.cydetra.v5game.vo.GameDailVo;
import com.cydetra.v5game.vo.GameDataVo;

import org.json.JSONException;
import org.json.JSONObject;

/** A game's micro site: a game's detail (news, screenshots, similar games) whose game comes under "gameData". */
public class SiteDataVo extends GameDailVo{
	public GameDataVo gameData;

	@Override
	public void parseJson(JSONObject obj) {
		// The parent's keys are read first; gameData stays null when it is absent, JSON null or
		// not an object.
		super.parseJson(obj);
		try {
			if(!obj.isNull("gameData")){
				gameData=new GameDataVo();
				gameData.parseJson(obj.getJSONObject("gameData"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
