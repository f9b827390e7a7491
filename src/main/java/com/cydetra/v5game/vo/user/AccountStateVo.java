/*
 * Reads five integer account figures from one flat object, each -1 when missing or null.
 */
package com.cydetra.v5game.vo.user;

import com.cydetra.v5game.vo.ParseBaseVo;

import org.json.JSONObject;

/** Scores and balances of the logged-in account. */
public class AccountStateVo extends ParseBaseVo{
	public int nicePriority;
	public int badPriority;
	public int badComment;
	public int vSpecie;
	public int lottery;

	@Override
	public void parseJson(JSONObject obj) {
		nicePriority=getInt(obj, "nicePriority");
		badPriority=getInt(obj, "badPriority");
		badComment=getInt(obj, "badComment");
		// vSpecie is read as an int, so a fractional balance is truncated.
		vSpecie=getInt(obj, "vSpecie");
		lottery=getInt(obj, "lottery");
	}
}
