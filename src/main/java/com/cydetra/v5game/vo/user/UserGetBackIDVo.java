/*
 * parseJson reads nothing from its input, so the object stays empty.
 */
package com.cydetra.v5game.vo.user;

import com.cydetra.v5game.vo.ParseBaseVo;

import org.json.JSONObject;

/** Answer to an account recovery request; only the header is used. */
public class UserGetBackIDVo extends ParseBaseVo{
	@Override
	public void parseJson(JSONObject obj) {}
}
