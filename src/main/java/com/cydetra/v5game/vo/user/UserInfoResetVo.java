/*
 * Reads a success flag and a message; success is false when its key is missing.
 */
package com.cydetra.v5game.vo.user;

import com.cydetra.v5game.vo.ParseBaseVo;

import org.json.JSONObject;

/** Answer to a profile change. */
public class UserInfoResetVo extends ParseBaseVo{
	public boolean success;
	public String msg;

	@Override
	public void parseJson(JSONObject obj) {
		success=getBoolean(obj, "success");
		msg=getString(obj, "msg");
	}
}
