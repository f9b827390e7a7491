/*
 * One class serves as both the answer and each game in it: the same parse reads id, name and logo,
 * then any gameList.
 */
package com.cydetra.v5game.vo.user;

import com.cydetra.v5game.vo.ParseBaseVo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The pay centre's hot games: the answer holds gameList, each item id, name and logo. */
public class UserPayHotGamesVo extends ParseBaseVo{
	public String id;
	public String name;
	public String logo;
	public List<UserPayHotGamesVo> gameList;

	@Override
	public void parseJson(JSONObject obj) {
		id=getString(obj, "id");
		name=getString(obj, "name");
		logo=getString(obj, "logo");
		try {
			if(!obj.isNull("gameList")){
				gameList=new ArrayList<UserPayHotGamesVo>();
				JSONArray arr=obj.getJSONArray("gameList");
				for(int i=0;i<arr.length();i++){
					// Items are parsed by this same method, so an item's own gameList is read too;
					// at the top level, id, name and logo are null when absent.
					UserPayHotGamesVo vo=new UserPayHotGamesVo();
					vo.parseJson(arr.getJSONObject(i));
					gameList.add(vo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
