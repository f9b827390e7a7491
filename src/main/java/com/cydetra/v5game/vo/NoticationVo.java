/*
 * Parses a notification's id, sender, account, state, type, child type, text and creation time.
 */
package com.cydetra.v5game.vo;

import org.json.JSONObject;

public class NoticationVo extends ParseBaseVo{
	public static final String _ID="_id";
	public static final String CHILD_TYPE="childType";
	public static final String CREATETIME="createTime";
	public static final String ACCOUNT_ID="accountId";
	public static final String SEND_ID="sendId";
	public static final String STATE="state";
	public static final String TEXT="text";
	public static final String TYPE="type";
	public String id;
	public String sendId;
	public String state;
	public String childType;
	public String text;
	public String createTime;
	public String accountId;
	public String type;
	public String updateTime;
	@Override
	public void parseJson(JSONObject obj) {
		// The id is read from "id", not from the "_id" key in _ID.
		id=getString(obj, "id");
		childType=getString(obj, CHILD_TYPE);
		createTime=getString(obj, CREATETIME);
		accountId=getString(obj, ACCOUNT_ID);
		sendId=getString(obj, SEND_ID);
		state=getString(obj, STATE);
		text=getString(obj, TEXT);
		// updateTime is not parsed here and stays null after parsing.
		type=getString(obj, TYPE);
	}

}
