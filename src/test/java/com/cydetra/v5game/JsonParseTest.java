/*
 * Pins down how JsonParse.parseJesonByUrl turns each endpoint's JSON answer into a
 * ResponseResultVO. It covers the header fields common to every answer, lists read from a key
 * chosen by the URL, and single objects read only when their key holds one. Each test feeds
 * literal JSON through the private parse helper and checks the typed fields. The list helper casts
 * the untyped obj to whatever element type the caller expects. The upgrade case also reads
 * ManagerCenter's singleton dictionary, so it depends on parsing having stored games there.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.JsonParse;
import com.cydetra.v5game.vo.GameDataVo;
import com.cydetra.v5game.vo.NoticationVo;
import com.cydetra.v5game.vo.PushVo;
import com.cydetra.v5game.vo.ResponseResultVO;

import java.util.List;

import org.junit.Test;

/** The rules by which utils/JsonParse turns each URL's answer into what the screens read (issue 3). */
public class JsonParseTest extends PhoneTest {

	@Test
	public void headerReadsWhatItCanAndDropsAMalformedAnswer() {
		// An empty body, and a success value that is neither true nor false, both yield no result
		// at all rather than a partial one.
		assertNull(JsonParse.parseJesonByUrl("", Constants.URL_HELP));
		assertNull(JsonParse.parseJesonByUrl("{\"success\":\"maybe\",\"msg\":\"ok\"}", Constants.URL_HELP));
		// success and totalCnt arrive as strings here, yet they come out as a boolean and an int;
		// a JSON null msg stays null.
		ResponseResultVO r = parse("{\"success\":\"true\",\"totalCnt\":\"40\",\"msg\":null,\"LKEY\":\"k1\"}", Constants.URL_HELP);
		assertTrue(r.isSuccess);
		assertEquals(40, r.totalCnt);
		assertNull(r.msg);
		assertEquals("k1", r.LKEY);
		assertNull(r.obj);
	}

	@Test
	public void listsComeFromTheirOwnKeyWithNumbersAsTextAndNestedObjects() {
		// A null list under the URL's key leaves obj null, not an empty list.
		assertNull(parse("{\"gameList\":null}", Constants.URL_GAME_STRATEGY_LIST).obj);
		List<GameDataVo> games = list(parse("{\"gameList\":[{\"id\":3,\"versionCode\":\"12\",\"size\":\"9216\",\"packageName\":\"p.a\","
				+ "\"topNews\":{\"id\":\"7\",\"title\":null}},{\"packageName\":\"p.b\",\"versionCode\":null}]}", Constants.URL_GAME_SPORT_LIST));
		// The numeric id 3 is read as the string "3", while the string "12" becomes the int 12 and
		// "9216" the long 9216.
		assertEquals("3", games.get(0)._id);
		assertEquals(12, games.get(0).versionCode);
		assertEquals(9216L, games.get(0).size);
		assertEquals(7L, games.get(0).newsDataVo.id);
		assertNull(games.get(0).newsDataVo.title);
		// A null versionCode falls back to -1.
		assertEquals(-1, games.get(1).versionCode);
		// an upgrade's newer game is the one kept in ManagerCenter's dictionary, marked as an upgrade
		List<GameDataVo> up = list(parse("{\"upgradeList\":[{\"packageName\":\"p.a\",\"versionCode\":1,"
				+ "\"updateGame\":{\"packageName\":\"p.a\",\"versionCode\":2}}]}", Constants.URL_GAME_UPDATE));
		// assertSame, not assertEquals: the parsed updateGame must be the very instance stored
		// under "p.a,2", which is the package name and version code joined by a comma.
		assertSame(ManagerCenter.getInstance(null).appDictionary.get("p.a,2"), up.get(0).updateGame);
		assertTrue(up.get(0).updateGame.needUpgrade);
		// the panel's messages sit under "list", their numeric ids read as text
		List<NoticationVo> msgs = list(parse("{\"totalCnt\":1,\"list\":[{\"id\":5,\"type\":\"1\",\"childType\":102}]}", Constants.URL_MESSGAE_LIST));
		assertEquals("5", msgs.get(0).id);
		assertNull(parse("{\"advList\":null}", Constants.URL_ADV_LIST).obj);
	}

	@Test
	public void objectsOnlyWhenTheirKeyHoldsOne() {
		// the tamper check: true reads "0", false "1", no verdict nothing
		assertEquals("0", parse("{\"isModified\":true}", Constants.URL_VERIFY).obj);
		assertEquals("1", parse("{\"isModified\":false}", Constants.URL_VERIFY).obj);
		// Without an isModified key there is no verdict, so obj stays null even on a successful
		// answer.
		assertNull(parse("{\"success\":true}", Constants.URL_VERIFY).obj);
		assertNull(parse("{\"platform\":null}", Constants.URL_PLATFORM).obj);
		assertNull(parse("{}", Constants.URL_PLATFORM).obj);
		// A null news key leaves that field null while notice is still read; its numeric
		// createTime is kept as text.
		PushVo push = (PushVo) parse("{\"news\":null,\"notice\":{\"text\":\"n\",\"createTime\":20240301080000}}", Constants.URL_PUSH).obj;
		assertNull(push.news);
		assertEquals("20240301080000", push.notice.createTime);
	}

	private static ResponseResultVO parse(String json, String url) {
		return JsonParse.parseJesonByUrl(json, url);
	}

	/**
	 * The cast is unchecked, so a wrong element type fails only where an element is used, not
	 * here.
	 */
	@SuppressWarnings("unchecked")
	private static <T> List<T> list(ResponseResultVO r) {
		return (List<T>) r.obj;
	}
}
