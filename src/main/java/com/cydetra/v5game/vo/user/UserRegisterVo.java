/*
 * Builds an AccountVo from the response's "account" object when that key is present and not JSON
 * null, and otherwise leaves the field null; JSON errors are printed, not thrown.
 */
package com.cydetra.v5game.vo.user;

import com.cydetra.v5game.vo.ParseBaseVo;

import org.json.JSONException;
import org.json.JSONObject;

/** Answer to register and login: the account. */
public class UserRegisterVo extends ParseBaseVo{
	public AccountVo account;

	@Override
	public void parseJson(JSONObject obj) {
		try {
			// isNull is true both for a missing key and for an explicit null, so either case skips
			// the nested parse.
			if(!obj.isNull("account")){
				account=new AccountVo();
				account.parseJson(obj.getJSONObject("account"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
