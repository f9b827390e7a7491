/*
 * Reads the coin price, then builds the option list item by item through ChargeRewardListVo.
 */
package com.cydetra.v5game.vo.user;

import com.cydetra.v5game.vo.ParseBaseVo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Charge options and the price of a V coin. */
public class ChargeRewardVo extends ParseBaseVo{
	public int vSpeciePrice;
	public List<ChargeRewardListVo> chargeRewardList;

	@Override
	public void parseJson(JSONObject obj) {
		vSpeciePrice=getInt(obj, "vSpeciePrice");
		try {
			// The list stays null when the key is missing; a non-array value or a non-object
			// element stops parsing, keeping the items read so far.
			if(!obj.isNull("chargeRewardList")){
				chargeRewardList=new ArrayList<ChargeRewardListVo>();
				JSONArray arr=obj.getJSONArray("chargeRewardList");
				for(int i=0;i<arr.length();i++){
					ChargeRewardListVo vo=new ChargeRewardListVo();
					vo.parseJson(arr.getJSONObject(i));
					chargeRewardList.add(vo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
