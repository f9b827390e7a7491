/*
 * Parses whether an account is frozen and the freeze type code.
 */
package com.cydetra.v5game.vo;

import org.json.JSONObject;

public class FreezeVo extends ParseBaseVo{
	public boolean freeze;//是否冻结
	public int freezeType;//冻结类型
	
	@Override
	public void parseJson(JSONObject obj) {
		freeze = getBoolean(obj, "freeze");
		freezeType = getInt(obj, "freezeType");
	}
}
