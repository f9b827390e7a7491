/*
 * Fills the widget's four texts and its unread count from one flat JSON object.
 */
package com.cydetra.v5game.vo;

import org.json.JSONObject;

/** Content of the home-screen widget. */
public class WidgetMsgVo extends ParseBaseVo{
	public String gameIcons;
	public String gameName;
	public String topNews;
	public String topTopic;
	public int unReadMsg;

	@Override
	public void parseJson(JSONObject obj) {
		gameIcons=getString(obj, "gameIcons");
		gameName=getString(obj, "gameName");
		topNews=getString(obj, "topNews");
		topTopic=getString(obj, "topTopic");
		// A value of -1 marks a missing count, kept apart from a real zero.
		unReadMsg=getInt(obj, "unReadMsg");
	}
}
