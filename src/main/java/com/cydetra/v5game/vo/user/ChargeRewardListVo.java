/*
 * Reads one charge option's amounts and icon from a flat object; absent amounts become -1.
 */
package com.cydetra.v5game.vo.user;

import com.cydetra.v5game.vo.ParseBaseVo;

import org.json.JSONObject;

/** One charge option: amount, lottery reward and its range. */
public class ChargeRewardListVo extends ParseBaseVo{
	public int money;
	public int lottery;
	public int requireMin;
	public int requireMax;
	public String showIcon;

	@Override
	public void parseJson(JSONObject obj) {
		money=getInt(obj, "money");
		lottery=getInt(obj, "lottery");
		// A value of -1 marks either end of the range as missing.
		requireMin=getInt(obj, "requireMin");
		requireMax=getInt(obj, "requireMax");
		showIcon=getString(obj, "showIcon");
	}
}
