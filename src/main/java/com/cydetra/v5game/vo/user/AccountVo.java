/*
 * Maps a flat account object to strings, booleans and ints through the base getters, with no
 * nested parts.
 */
package com.cydetra.v5game.vo.user;

import com.cydetra.v5game.vo.ParseBaseVo;

import org.json.JSONObject;

/** A user account: login data and profile. */
public class AccountVo extends ParseBaseVo{
	public String id;
	public String code;
	public String name;
	public String password;
	public boolean state;
	public boolean savepassword;
	public int priorityId;
	public int accountState;
	public int sex;//0 male, 1 female
	public int type;//1 e-mail bound
	public String age;
	public String cityName;
	public String provinceName;
	public String lcd;
	public String address;
	public String realName;
	public String phone;
	public String email;

	@Override
	public void parseJson(JSONObject obj) {
		id=getString(obj, "id");
		code=getString(obj, "code");
		name=getString(obj, "name");
		password=getString(obj, "password");
		// state and savepassword are false when their keys are missing, so absence reads as false.
		state=getBoolean(obj, "state");
		savepassword=getBoolean(obj, "savepassword");
		priorityId=getInt(obj, "priorityId");
		accountState=getInt(obj, "accountState");
		// sex and type are -1 when missing, a value outside their commented codes.
		sex=getInt(obj, "sex");
		type=getInt(obj, "type");
		// age is kept as text, so a numeric age arrives in its string form.
		age=getString(obj, "age");
		cityName=getString(obj, "cityName");
		provinceName=getString(obj, "provinceName");
		lcd=getString(obj, "lcd");
		address=getString(obj, "address");
		realName=getString(obj, "realName");
		phone=getString(obj, "phone");
		email=getString(obj, "email");
	}
}
