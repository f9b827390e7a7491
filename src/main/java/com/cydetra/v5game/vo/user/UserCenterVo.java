/*
 * Parses the user centre answer: the message, then nested account and score objects, then three
 * lists, each built item by item by its own VO.
 */
package com.cydetra.v5game.vo.user;

import com.cydetra.v5game.vo.ParseBaseVo;
import com.cydetra.v5game.vo.news.NewsDataVo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** User centre data: account, scores, games and news. */
public class UserCenterVo extends ParseBaseVo{
	public String msg;
	public AccountVo account;
	public AccountStateVo accountStat;
	public List<EnjoyGameVo> enjoyGames;
	public List<FriendVo> friends;
	public List<NewsDataVo> newses;
	public List<PlayGameVo> playGames;

	@Override
	public void parseJson(JSONObject obj) {
		msg=getString(obj, "msg");
		// Parts are read in the order below; the first JSONException, for example a non-object
		// account, ends parsing and leaves every later part null.
		try {
			if(!obj.isNull("account")){
				account=new AccountVo();
				account.parseJson(obj.getJSONObject("account"));
			}
			if(!obj.isNull("accountStat")){
				accountStat=new AccountStateVo();
				accountStat.parseJson(obj.getJSONObject("accountStat"));
			}
			// Each list is created only when its key holds a value, so an absent list stays null
			// rather than empty.
			if(!obj.isNull("enjoyGames")){
				enjoyGames=new ArrayList<EnjoyGameVo>();
				JSONArray arr=obj.getJSONArray("enjoyGames");
				// enjoyGames items use EnjoyGameVo, which parses as PlayGameVo does.
				for(int i=0;i<arr.length();i++){
					EnjoyGameVo vo=new EnjoyGameVo();
					vo.parseJson(arr.getJSONObject(i));
					enjoyGames.add(vo);
				}
			}
			if(!obj.isNull("newses")){
				newses=new ArrayList<NewsDataVo>();
				JSONArray arr=obj.getJSONArray("newses");
				for(int i=0;i<arr.length();i++){
					NewsDataVo vo=new NewsDataVo();
					vo.parseJson(arr.getJSONObject(i));
					newses.add(vo);
				}
			}
			if(!obj.isNull("playGames")){
				playGames=new ArrayList<PlayGameVo>();
				JSONArray arr=obj.getJSONArray("playGames");
				for(int i=0;i<arr.length();i++){
					PlayGameVo vo=new PlayGameVo();
					vo.parseJson(arr.getJSONObject(i));
					playGames.add(vo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
