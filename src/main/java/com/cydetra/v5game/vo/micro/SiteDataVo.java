package com.cydetra.v5game.vo.micro;

import com.cydetra.v5game.vo.GameDataVo;
import com.cydetra.v5game.vo.ParseBaseVo;
import com.cydetra.v5game.vo.news.NewsDataVo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A game's micro site: the game, its news, screenshots and similar games. */
public class SiteDataVo extends ParseBaseVo{
	public GameDataVo gameData;
	public List<NewsDataVo> newsList;
	public List<String> snapshotList;
	public List<GameDataVo> popularList;

	@Override
	public void parseJson(JSONObject obj) {
		try {
			if(!obj.isNull("gameData")){
				gameData=new GameDataVo();
				gameData.parseJson(obj.getJSONObject("gameData"));
			}
			if(!obj.isNull("newsList")){
				newsList=new ArrayList<NewsDataVo>();
				JSONArray arr=obj.getJSONArray("newsList");
				for(int i=0;i<arr.length();i++){
					NewsDataVo vo=new NewsDataVo();
					vo.parseJson(arr.getJSONObject(i));
					newsList.add(vo);
				}
			}
			if(!obj.isNull("snapshotList")){
				snapshotList=new ArrayList<String>();
				JSONArray arr=obj.getJSONArray("snapshotList");
				for(int i=0;i<arr.length();i++){
					snapshotList.add(arr.getString(i));
				}
			}
			if(!obj.isNull("popularList")){
				popularList=new ArrayList<GameDataVo>();
				JSONArray arr=obj.getJSONArray("popularList");
				for(int i=0;i<arr.length();i++){
					GameDataVo vo=new GameDataVo();
					vo.parseJson(arr.getJSONObject(i));
					popularList.add(vo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
