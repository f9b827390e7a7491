/*
 * Reads id, name and logo as strings; EnjoyGameVo adds nothing, so both parse alike.
 */
package com.cydetra.v5game.vo.user;

import com.cydetra.v5game.vo.ParseBaseVo;

import org.json.JSONObject;

/** A game the user played lately (and, as EnjoyGameVo, one the user likes). */
public class PlayGameVo extends ParseBaseVo{
	public String id;
	public String name;
	public String logo;

	@Override
	public void parseJson(JSONObject obj) {
		id=getString(obj, "id");
		name=getString(obj, "name");
		logo=getString(obj, "logo");
	}
}
