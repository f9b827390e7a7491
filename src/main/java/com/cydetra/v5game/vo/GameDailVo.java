/*
 * Parses a game detail response: the game itself, snapshot image urls, games of the same kind, and
 * news items. Each section is read only when its key is present and non-null, so absent sections
 * stay null rather than empty.
 */
package com.cydetra.v5game.vo;

import com.cydetra.v5game.vo.news.NewsDataVo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏详情vo
 * 
 */
public class GameDailVo  extends ParseBaseVo {
	public GameDataVo game;// 游戏实体
	public List<String> snapshotList;// 截屏图片集合
	public List<GameDataVo> popularList;// 同类游戏
	public List<NewsDataVo> newsList;//新闻攻略集合

	@Override
	public void parseJson(JSONObject obj) {
			// A null object leaves every field null.
			if(obj!=null){
				// One try covers all sections, so a failure stops the rest; e.g. a bad
				// snapshotList entry leaves popularList and newsList null and snapshotList only
				// partly filled.
				try {
					if(!obj.isNull("game")){
						game=new GameDataVo();
						game.parseJson(obj.getJSONObject("game"));//解析游戏实体
					}
					//解析截屏图片
					if(!obj.isNull("snapshotList")){
						snapshotList=new ArrayList<String>();
						JSONArray arr=obj.getJSONArray("snapshotList");
						for(int i=0;i<arr.length();i++){
							snapshotList.add(arr.getString(i));
						}
					}
					//解析同类游戏
					if(!obj.isNull("popularList")){
						popularList=new ArrayList<GameDataVo>();
						JSONArray arr=obj.getJSONArray("popularList");
						for(int i=0;i<arr.length();i++){
							JSONObject temp=arr.getJSONObject(i);
							GameDataVo vo=new GameDataVo();
							vo.parseJson(temp);
							popularList.add(vo);
						}
					}
					//解析新闻攻略
					if(!obj.isNull("newsList")){
						newsList=new ArrayList<NewsDataVo>();
						JSONArray arr=obj.getJSONArray("newsList");
						for(int i=0;i<arr.length();i++){
							NewsDataVo vo=new NewsDataVo();
							vo.parseJson(arr.getJSONObject(i));
							newsList.add(vo);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}

}
