/*
 * Reads a right's type code and text; type is -1 when missing.
 */
package com.cydetra.v5game.vo.user;

import com.cydetra.v5game.vo.ParseBaseVo;

import org.json.JSONObject;

/** One right of a priority level. */
public class DroitVo extends ParseBaseVo{
	public int type;//0 without picture
	public String context;

	@Override
	public void parseJson(JSONObject obj) {
		type=getInt(obj, "type");
		context=getString(obj, "context");
	}
}
