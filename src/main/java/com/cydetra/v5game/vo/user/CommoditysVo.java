/*
 * parseJson ignores its input, so an instance carries no data.
 */
package com.cydetra.v5game.vo.user;

import com.cydetra.v5game.vo.ParseBaseVo;

import org.json.JSONObject;

/** Answer of the mall; nothing of it is used. */
public class CommoditysVo extends ParseBaseVo{
	@Override
	public void parseJson(JSONObject obj) {}
}
