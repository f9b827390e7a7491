/*
 * Builds each optional part with its own VO, and only when its key holds a non-null value.
 */
package com.cydetra.v5game.vo;

import com.cydetra.v5game.vo.news.NewsDataVo;

import org.json.JSONException;
import org.json.JSONObject;

/** Result of the push poll: the newest news and notice, each optional. */
public class PushVo extends ParseBaseVo{
	public NewsDataVo news;
	public NoticationVo notice;

	@Override
	public void parseJson(JSONObject obj) {
		// A non-object under "news" throws and skips notice as well.
		try {
			if(!obj.isNull("news")){
				news=new NewsDataVo();
				news.parseJson(obj.getJSONObject("news"));
			}
			if(!obj.isNull("notice")){
				notice=new NoticationVo();
				notice.parseJson(obj.getJSONObject("notice"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
