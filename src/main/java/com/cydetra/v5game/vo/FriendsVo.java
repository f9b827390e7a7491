/*
 * Parses a friend relation: both account ids, the friend type, and optional nested account and
 * game objects. Two FriendsVo objects count as equal when their accounts share the same code, and
 * hashCode uses that same code so hashed collections stay consistent with equals.
 */
package com.cydetra.v5game.vo;

import com.cydetra.v5game.vo.user.AccountVo;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsVo extends ParseBaseVo{
	public static final String PRIMACCOUNTID = "primAccountId";//主动添加者ID
	public static final String FRIENDACCOUNTID = "friendAccountId";//被添加者ID
	public static final String FRIENDTYPE = "friendType";//朋友类型
	
	public String friendAccountId;
	public String friendType;//朋友类型
	public String primAccountId;
	public AccountVo account;
	public GameDataVo game;
	@Override
	public void parseJson(JSONObject obj) {
		friendAccountId=getString(obj, FRIENDACCOUNTID);
		friendType=getString(obj, FRIENDTYPE);
		primAccountId=getString(obj, PRIMACCOUNTID);
		// A key that is present but not an object leaves account as a new, unparsed AccountVo
		// after the logged exception.
		if(obj.has("account")){
			account=new AccountVo();
			try {
				account.parseJson(obj.getJSONObject("account"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(obj.has("game")){
			game=new GameDataVo();
			try {
				game.parseJson(obj.getJSONObject("game"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the account code; with no account the result is 31*1+0 = 31.
		result = prime * result + ((account == null) ? 0 : account.code.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FriendsVo other = (FriendsVo) obj;
		// Two entries with no account are equal; the ids and type are never compared.
		if (account == null) {
			if (other.account != null)
				return false;
		} else if (other.account == null || !account.code.equals(other.account.code))
			return false;
		return true;
	}
	
	
}
