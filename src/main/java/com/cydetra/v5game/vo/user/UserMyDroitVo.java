/*
 * Parses one nested priority level, whose own parse then builds its list of rights from DroitVo
 * items.
 */
package com.cydetra.v5game.vo.user;

import com.cydetra.v5game.vo.ParseBaseVo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The rights of the user's priority level. */
public class UserMyDroitVo extends ParseBaseVo{
	public AccountPriorityVo accountPriorityVo;

	@Override
	public void parseJson(JSONObject obj) {
		try {
			// accountPriorityVo stays null when it is absent or not an object.
			if(!obj.isNull("accountPriorityVo")){
				accountPriorityVo=new AccountPriorityVo();
				accountPriorityVo.parseJson(obj.getJSONObject("accountPriorityVo"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** A priority level: its name and rights. */
	public static class AccountPriorityVo extends ParseBaseVo{
		public String name;
		public List<DroitVo> droitList;

		@Override
		public void parseJson(JSONObject obj) {
			name=getString(obj, "name");
			try {
				// droitList stays null when the key is missing; a bad element ends the loop and
				// keeps the rights read before it, while name is already set.
				if(!obj.isNull("droitList")){
					droitList=new ArrayList<DroitVo>();
					JSONArray arr=obj.getJSONArray("droitList");
					for(int i=0;i<arr.length();i++){
						DroitVo vo=new DroitVo();
						vo.parseJson(arr.getJSONObject(i));
						droitList.add(vo);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
