/*
 * Parses the status string of a lottery exchange response.
 */
package com.cydetra.v5game.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class LotteryExChangeVo extends ParseBaseVo{

	private static final String TAG = LotteryExChangeVo.class.getSimpleName();
	
	public static final String STATUS="status";
	
	public static final String JSON_KEY="";
	
	public String status;
	
	@Override
	public void parseJson(JSONObject obj) {
		try {
			// A missing status key is logged and status stays null.
			status=obj.getString(STATUS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
