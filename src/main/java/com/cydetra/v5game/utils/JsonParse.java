/*
 * Turns a server's JSON response text into a ResponseResultVO. parseJesonByUrl copies the common
 * envelope fields (msg, success, totalCnt, LKEY, errCode), then passes the same JSONObject to
 * toObject. toObject compares the request URL against Constants entries to choose what to build
 * for obj. List endpoints give a List<ParseBaseVo> with one VO per array entry, single endpoints
 * give one VO that parses the whole object, and a few give a String. A URL that matches no branch
 * leaves obj null.
 */
package com.cydetra.v5game.utils;

import android.text.TextUtils;

import com.cydetra.v5game.vo.AdvertisementVo;
import com.cydetra.v5game.vo.GameDailVo;
import com.cydetra.v5game.vo.GameDataVo;
import com.cydetra.v5game.vo.NoticationVo;
import com.cydetra.v5game.vo.ParseBaseVo;
import com.cydetra.v5game.vo.PlatformUpdateVo;
import com.cydetra.v5game.vo.PushInfoVo;
import com.cydetra.v5game.vo.PushVo;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.WidgetMsgVo;
import com.cydetra.v5game.vo.micro.SiteDataVo;
import com.cydetra.v5game.vo.news.NewsDataVo;
import com.cydetra.v5game.vo.news.NewsValueVo;
import com.cydetra.v5game.vo.user.ChargeRewardVo;
import com.cydetra.v5game.vo.user.CommoditysVo;
import com.cydetra.v5game.vo.user.UserCenterVo;
import com.cydetra.v5game.vo.user.UserGetBackIDVo;
import com.cydetra.v5game.vo.user.UserInfoResetVo;
import com.cydetra.v5game.vo.user.UserMyDroitVo;
import com.cydetra.v5game.vo.user.UserPayHotGamesVo;
import com.cydetra.v5game.vo.user.UserPwdResetVo;
import com.cydetra.v5game.vo.user.UserRegisterVo;
import com.cydetra.v5game.vo.user.ValidateVo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParse {

	private static final String TAG = "JsonParse";

	/**
	 * 解析通用响应字段，并按url解析具体对象
	 * 
	 * @param json
	 * @param url
	 * @return
	 */
	public static ResponseResultVO parseJesonByUrl(String json, String url) {
		// The result stays null for null or empty input, and the catch below also returns null for
		// malformed text, so callers must null-check before reading any field.
		ResponseResultVO result = null;
		if (TextUtils.isEmpty(json))
			return result;

		result = new ResponseResultVO();
		JSONObject jsonObjects;
		try {
			jsonObjects = new JSONObject(json);
			// isNull is true both for a missing key and for an explicit JSON null, so such fields
			// keep their ResponseResultVO defaults instead of throwing.
			if (!jsonObjects.isNull("msg")) {
				result.msg = jsonObjects.getString("msg");
			}
			if (!jsonObjects.isNull("success")) {
				result.isSuccess = jsonObjects.getBoolean("success");
			}
			if (!jsonObjects.isNull("totalCnt")) {
				result.totalCnt = jsonObjects.getInt("totalCnt");
			}
			if (!jsonObjects.isNull("LKEY")) {
				result.LKEY = jsonObjects.getString("LKEY");
			}
			// Unlike the fields above, errCode is read whenever the key exists, including when its
			// value is JSON null.
			if(jsonObjects.has("errCode")){
				result.errCode = jsonObjects.getString("errCode");
			}
			// toObject catches its own exceptions and returns null, so a body that fails to parse
			// still leaves the envelope fields set, with obj null.
			result.obj = JsonParse.toObject(jsonObjects, url);
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSONException from the constructor or an envelope type mismatch, such as a
			// non-boolean success, discards the partly filled result.
			result = null;
		}
		return result;
	}

	/**
	 * 将json解析为具体的对象
	 * 
	 * @param json
	 * @param url
	 * 
	 */
	public static Object toObject(JSONObject json, String url) {
		Object obj = null;
		Mlog.d(TAG, "jsonparse: "+url);
		try {
			// Each branch tests the URL with equals against a Constants value. If two constants
			// held the same string, the first matching branch would win.
			if (Constants.URL_GAME_RECOMMEND_LIST.equals(url)
					|| Constants.URL_GAME_OTHRER_LIST.equals(url)
					|| Constants.URL_GAME_ROLE_LIST.equals(url)
					|| Constants.URL_GAME_SPORT_LIST.equals(url)
					|| Constants.URL_GAME_STRATEGY_LIST.equals(url)
					|| Constants.URL_HOT_GAME.equals(url)) {

				// A missing or null gameList leaves obj null rather than an empty list. An empty
				// array gives an empty list.
				if (!json.isNull("gameList")) {
					JSONArray array = json.getJSONArray("gameList");
					List<ParseBaseVo> list = new ArrayList<ParseBaseVo>();
					for (int i = 0; i < array.length(); i++) {
						// Each entry gets a fresh GameDataVo, which reads its own fields from that
						// array element.
						ParseBaseVo vo = new GameDataVo();
						JSONObject jsonObject = array.getJSONObject(i);
						vo.parseJson(jsonObject);
						list.add(vo);
					}
					obj = list;
				}
			} else if (Constants.URL_VERIFY.equals(url)) {
				// The boolean is mapped to a string flag: isModified true gives "0" and false
				// gives "1". An absent key leaves obj null.
				if (json.has("isModified")) {
					if (json.getBoolean("isModified")) {
						obj = "0";
					} else {
						obj = "1";
					}
				}
			} else if (Constants.URL_GAME_UPDATE.equals(url)) {
				if (!json.isNull("upgradeList")) {
					JSONArray array = json.getJSONArray("upgradeList");
					List<ParseBaseVo> list = new ArrayList<ParseBaseVo>();
					for (int i = 0; i < array.length(); i++) {
						ParseBaseVo vo = new GameDataVo();
						JSONObject jsonObject = array.getJSONObject(i);
						vo.parseJson(jsonObject);
						list.add(vo);
					}
					obj = list;
				}
			} else if (Constants.URL_GAME_DETAIL.equals(url)) {
				// Single-object branches like this one pass the whole response object, so the VO
				// reads its fields from the same level as msg and success.
				ParseBaseVo vo = new GameDailVo();
				vo.parseJson(json);
				obj = vo;
			} else if (Constants.URL_PUSH.equals(url)) {
				ParseBaseVo vo = new PushVo();
				vo.parseJson(json);
				obj = vo;
			} else if (Constants.URL_GAME_PUSH.equals(url)
					|| Constants.URL_GAME_PUSH_DETAIL.equals(url)) {
				PushInfoVo info = new PushInfoVo();
				info.parseJson(json);
				obj = info;
			} else if (Constants.URL_PLATFORM.equals(url)) {

				// has() is true even for a JSON null value, and then getJSONObject throws. The
				// catch below turns that into a null obj.
				if (json.has("platform")) {
					JSONObject object = json.getJSONObject("platform");
					ParseBaseVo vo = new PlatformUpdateVo();
					vo.parseJson(object);
					obj = vo;
				}

			} else if (Constants.URL_NEWS_NEWS_SITE.equals(url)) {
				SiteDataVo vo = new SiteDataVo();
				vo.parseJson(json);
				obj = vo;
			} else if (Constants.URL_NEWS_LIST.equals(url)
					|| Constants.URL_NEWS_MY_RSS.equals(url)) {

				if (!json.isNull("newsList")) {
					JSONArray array = json.getJSONArray("newsList");
					List<ParseBaseVo> list = new ArrayList<ParseBaseVo>();
					for (int i = 0; i < array.length(); i++) {
						ParseBaseVo vo = new NewsDataVo();
						JSONObject jsonObject = array.getJSONObject(i);
						vo.parseJson(jsonObject);
						list.add(vo);
					}
					obj = list;
				}
			} else if (Constants.URL_NEWS_GET_NEWEST.equals(url)
					|| Constants.URL_MESSGAE_GLOBAL_LIST.equals(url)) {
				// Parsed the same way as the branch above, under the same newsList key, only for
				// different URLs.
				if (!json.isNull("newsList")) {
					JSONArray array = json.getJSONArray("newsList");
					List<ParseBaseVo> list = new ArrayList<ParseBaseVo>();
					for (int i = 0; i < array.length(); i++) {
						ParseBaseVo vo = new NewsDataVo();
						JSONObject jsonObject = array.getJSONObject(i);
						vo.parseJson(jsonObject);
						list.add(vo);
					}
					obj = list;
				}
			} else if (Constants.URL_NEWS_ADD_FLOWER.equals(url)) {
				NewsValueVo vo = new NewsValueVo();
				vo.parseJson(json);
				obj = vo;
			} else if (Constants.URL_NEWS_GET_FLOWER.equals(url)) {
				NewsValueVo vo = new NewsValueVo();
				vo.parseJson(json);
				obj = vo;
			} else if (Constants.URL_USER_MANAGER.equals(url)) {
				UserCenterVo vo = new UserCenterVo();
				vo.parseJson(json);
				obj = vo;
			} else if (Constants.URL_MESSGAE_LIST.equals(url)
					|| Constants.URL_MESSGAE_NEWEST.equals(url)) {
				// Message lists use the plain key "list", with each entry parsed as a
				// NoticationVo.
				if (!json.isNull("list")) {
					JSONArray array = json.getJSONArray("list");
					List<ParseBaseVo> list = new ArrayList<ParseBaseVo>();
					for (int i = 0; i < array.length(); i++) {
						ParseBaseVo vo = new NoticationVo();
						JSONObject jsonObject = array.getJSONObject(i);
						vo.parseJson(jsonObject);
						list.add(vo);
					}
					obj = list;
				}
			} else if (Constants.URL_USER_UPDATE_USER_INFO.equals(url)) {
				UserInfoResetVo vo = new UserInfoResetVo();
				vo.parseJson(json);
				obj = vo;
			} else if (Constants.URL_USER_UPDATE_PWD.equals(url)
					|| Constants.URL_USER_VALIDATE_MAIL.equals(url)) {
				UserPwdResetVo vo = new UserPwdResetVo();
				vo.parseJson(json);
				obj = vo;
			} else if (Constants.URL_USER_MY_DROIT.equals(url)) {
				UserMyDroitVo vo = new UserMyDroitVo();
				vo.parseJson(json);
				obj = vo;
			} else if (Constants.URL_PAY_CENTER_VALIDATE_DEAL_PWD.equals(url)) {
				ValidateVo vo = new ValidateVo();
				vo.parseJson(json);
				obj = vo;
			} else if (Constants.URL_PAY_CENTER_HOT_GAME.equals(url)) {
				UserPayHotGamesVo vo = new UserPayHotGamesVo();
				vo.parseJson(json);
				obj = vo;
			} else if (Constants.URL_PAY_GET_BACK_ID.equals(url)) {
				UserGetBackIDVo vo = new UserGetBackIDVo();
				vo.parseJson(json);
				obj = vo;
			} else if (Constants.URL_USER_GET_CODE.equals(url)) {
				UserGetBackIDVo vo = new UserGetBackIDVo();
				vo.parseJson(json);
				obj = vo;
			} else if (Constants.URL_USER_GET_PASSWORD.equals(url)) {
				UserGetBackIDVo vo = new UserGetBackIDVo();
				vo.parseJson(json);
				obj = vo;
			} else if (Constants.URL_USER_MALL.equals(url)) {
				CommoditysVo commoditysVo = new CommoditysVo();
				commoditysVo.parseJson(json);
				obj = commoditysVo;
			} else if (url.equals(Constants.URL_HOMESCREEN_WIDGET)) {
				WidgetMsgVo widgetMsgVo = new WidgetMsgVo();
				widgetMsgVo.parseJson(json);
				obj = widgetMsgVo;
			} else if (Constants.URL_PAY_CHARGE_REWARD.equals(url)) {
				ChargeRewardVo chargeRewardVo = new ChargeRewardVo();
				chargeRewardVo.parseJson(json);
				obj = chargeRewardVo;
			} else if (Constants.URL_USER_REGISTER.equals(url)
					|| Constants.URL_USER_LOGIN.equals(url)) {
				// Register and login build a VO only when an account key is present. Otherwise obj
				// stays null even if success is true.
				if (json.has("account")) {
					UserRegisterVo registerVo = new UserRegisterVo();
					registerVo.parseJson(json);
					obj = registerVo;
				}
			} else if (Constants.URL_HELP.equals(url)) {
				// The help endpoint yields the raw content String instead of a VO.
				if (json.has("content")) {
					String content = json.getString("content");
					obj = content;
				}
			} else if (Constants.URL_ADV_LIST.equals(url)) {
				// As with platform, an explicit JSON null under advList makes getJSONArray throw,
				// which ends in a null obj.
				if (json.has("advList")) {
					JSONArray array = json.getJSONArray("advList");
					List<ParseBaseVo> list = new ArrayList<ParseBaseVo>();
					for (int i = 0; i < array.length(); i++) {
						ParseBaseVo vo = new AdvertisementVo();
						JSONObject jsonObject = array.getJSONObject(i);
						vo.parseJson(jsonObject);
						list.add(vo);
					}
					obj = list;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}
}
