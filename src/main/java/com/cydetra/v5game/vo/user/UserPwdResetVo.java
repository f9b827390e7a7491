/*
 * Reads the response's "code" field into a public field through the base class's getString helper.
 */
package com.cydetra.v5game.vo.user;

import com.cydetra.v5game.vo.ParseBaseVo;

import org.json.JSONObject;

/** Answer to a password change or mail validation. */
public class UserPwdResetVo extends ParseBaseVo{
	public String code;

	@Override
	public void parseJson(JSONObject obj) {
		code=getString(obj, "code");
	}
}
