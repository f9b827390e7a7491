/*
 * Tests the hall screens: the recommended list with its advert banner, the category pages, a
 * game's detail page, and an error panel for a game that cannot be loaded. gameListRules tests the
 * parsing and paging rules directly, using JsonParse, HttpUtil's shared dictionary and a page's
 * urlRequestEnd. shownList, row and waitTitle find views by walking up from a matched text and
 * poll until the screens settle. openGame, shownList and waitTitle are package-visible so other
 * tests can reuse them. parse and reply build the inputs those page callbacks take.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydetra.v5game.adapter.GameListAdapter;
import com.cydetra.v5game.base.PagerBaseView;
import com.cydetra.v5game.net.HttpUtil;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.JsonParse;
import com.cydetra.v5game.view.ImageDialog;
import com.cydetra.v5game.view.hall.HallGameView;
import com.cydetra.v5game.view.hall.HallRecommendView;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.GameDataVo;
import com.cydetra.v5game.vo.ResponseResultVO;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3-5: the recommended hall with its banner, the category pages and a game's page; the rules under them. */
public class HallTest extends PhoneTest {

	@Test
	public void recommendedGamesWithBanner() {
		MainContainerActivityGroup group = openHall(null);
		HallActivity hall = (HallActivity) GameActivity.instance.getCurrentActivity();
		ListView list = shownList(hall.findViewById(R.id.listView), "星河要塞");
		// five recommended games fit one page of 20: the "loading more" footer is gone
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(0, list.getFooterViewsCount());
		View row = row(findText(list, "星河要塞"));
		assertEquals("策略", ((TextView) row.findViewById(R.id.tv_type)).getText().toString());
		assertEquals("版本:V1.2", ((TextView) row.findViewById(R.id.tv_version)).getText().toString());
		// the banner holds the three adverts; a tap on it opens the game of the page shown
		waitFor("the adverts", 20000, () -> hall.advPager.getChildCount() > 0 && hall.advPager.getChildAt(0).getTag() != null);
		assertEquals(3, hall.advPager.getAdapter().getCount());
		assertEquals(string(R.string.btn_down_load), ((TextView) hall.findViewById(R.id.adv_down)).getText().toString());
		// Tapping the first advert page opens that game's detail page.
		hall.advPager.getChildAt(0).performClick();
		waitTitle("青木剑侠传");
		top().onBackPressed();
		// Going back leaves one entry in the group, and the group's container again shows
		// GameActivity's window.
		assertEquals(1, group.ids.size());
		assertSame(GameActivity.instance.getWindow().getDecorView(), group.container.getChildAt(0));
	}

	@Test
	public void bannerOpenOfAGameRemovedUnheardStartsOver() {
		// the phone has the banner's first game when the hall starts
		installPackage("com.example.games.swordsman", 12, "青木剑侠传");
		openHall(null);
		HallActivity hall = (HallActivity) GameActivity.instance.getCurrentActivity();
		waitFor("the adverts", 20000, () -> hall.advPager.getChildCount() > 0 && hall.advPager.getChildAt(0).getTag() != null);
		// Waits until the shared dictionary marks the installed game as install, keyed by package
		// name and version code.
		waitFor("the installed game", 20000, () -> "install".equals(ManagerCenter.getInstance(null).appDictionary.get("com.example.games.swordsman,12").downSwitch));
		// it goes without the hall hearing of it; the banner's open button then starts over
		shadowOf(hall.getPackageManager()).removePackage("com.example.games.swordsman");
		hall.advPager.setCurrentItem(0);
		TextView down = (TextView) hall.findViewById(R.id.adv_down);
		down.performClick();
		// Tapping the open button finds no package and resets the label to download.
		assertEquals(string(R.string.btn_down_load), down.getText().toString());
	}

	@Test
	public void gamesByCategory() {
		openHall(null);
		GameActivity.instance.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		HallActivity hall = (HallActivity) GameActivity.instance.getCurrentActivity();
		// The category tab opens HallActivity with the flag extra set to true.
		assertTrue(hall.getIntent().getBooleanExtra("flag", false));
		assertEquals(4, hall.mPager.getAdapter().getCount());
		ListView strategy = shownList(hall.mPager, "星河要塞");
		assertNotNull(findText(strategy, "三城记"));
		// Tapping the sports tab moves the pager to page 2.
		findText(hall.tabPager, string(R.string.nvg_tab_sports)).performClick();
		assertEquals(2, hall.mPager.getCurrentItem());
		ListView sports = shownList(hall.mPager, "街头篮球王");
		assertEquals(2, sports.getAdapter().getCount());
		assertNotNull(findText(sports, "极速赛车手"));
		assertNull(findText(sports, "星河要塞"));
		// category pages don't repeat the category name on each row
		assertEquals(View.GONE, row(findText(sports, "街头篮球王")).findViewById(R.id.tv_type).getVisibility());
		// the screen ends: its two lists stop listening, the recommended tab's list goes on
		assertEquals(3, gameListsListening());
		// Destroys the current tab's activity with finish set to true, which ends this screen
		// only.
		GameActivity.instance.getLocalActivityManager().destroyActivity(GameActivity.instance.getTabHost().getCurrentTabTag(), true);
		assertTrue(hall.isDestroyed());
		assertEquals(1, gameListsListening());
	}

	@Test
	public void gamePage() {
		MicroDetailActivity detail = openGame("星河要塞");
		// The description line begins with the game's category followed by a space.
		assertTrue(text(detail, R.id.tv_desc).startsWith("策略 "));
		assertEquals("【新闻】星河要塞第三章上线", text(detail, R.id.item_lay1_tv));
		assertEquals("【攻略】星河要塞新手布防指南", text(detail, R.id.item_lay2_tv));
		assertEquals("【活动】要塞守卫周末挑战赛", text(detail, R.id.item_lay3_tv));
		// the empty fourth tile does nothing
		assertFalse(detail.findViewById(R.id.item_lay4).performClick());
		// screenshots: only a tap on the selected one opens it large
		Gallery shots = (Gallery) detail.findViewById(R.id.gallery1);
		assertEquals(3, shots.getCount());
		// Of the three shots, the middle one at index 1 starts selected. Tapping index 0 opens no
		// ImageDialog.
		assertEquals(1, shots.getSelectedItemPosition());
		shots.performItemClick(shots.getAdapter().getView(0, null, shots), 0, 0);
		assertFalse(ShadowDialog.getLatestDialog() instanceof ImageDialog);
		shots.performItemClick(shots.getSelectedView(), 1, 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		// intro more / less
		detail.findViewById(R.id.tv_more1).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.layout_detail_info1).getVisibility());
		assertTrue(text(detail, R.id.tv_content2).contains("太空塔防"));
		detail.findViewById(R.id.tv_more2).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_detail_info1).getVisibility());
		// share
		detail.findViewById(R.id.tv_share).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is formatted from the game's name and its download URL.
		assertEquals(string(R.string.game_info_share, "星河要塞", Constants.HOST + "/file/1.apk"), send.getStringExtra(Intent.EXTRA_TEXT));
		// similar games: the same category first, the middle one selected; its tap replaces this screen
		Gallery similar = (Gallery) detail.findViewById(R.id.gallery2);
		assertEquals(4, similar.getCount());
		assertEquals("青木剑侠传", text(detail, R.id.gallery2_tv_desc));
		// Opening a similar game destroys this page and keeps the group's depth unchanged.
		int depth = MainContainerActivityGroup.mContext.ids.size();
		similar.performItemClick(similar.getSelectedView(), similar.getSelectedItemPosition(), 0);
		waitTitle("青木剑侠传");
		assertTrue(detail.isDestroyed());
		assertEquals(depth, MainContainerActivityGroup.mContext.ids.size());
	}

	/** Another app asks for the page of a game the platform no longer has: the error panel offers its refresh. */
	@Test
	public void gamePageThatCannotBeHad() {
		// An outside request for game 99 goes through the group's micro action. The test waits
		// until loading ends, then expects the error panel.
		openHall(new Intent("com.intent.action.v5game.micro").setClass(RuntimeEnvironment.getApplication(), MainContainerActivityGroup.class).putExtra("gameId", "99"));
		waitFor("the page's answer", 20000, () -> top() instanceof MicroDetailActivity && top().findViewById(R.id.lay_loading).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, top().findViewById(R.id.lay_net_err).getVisibility());
	}

	@Test
	public void gameListRules() {
		// entries without a package name or a version stay out of the shared dictionary
		String json = "{\"success\":true,\"totalCnt\":3,\"gameList\":[{\"id\":\"1\",\"packageName\":\"com.a\",\"versionCode\":2},"
				+ "{\"id\":\"2\",\"packageName\":\"\",\"versionCode\":1},{\"id\":\"3\",\"packageName\":\"com.c\"}]}";
		ManagerCenter.getInstance(null).appState.put("com.a,2", "update");
		List<GameDataVo> first = parse(json);
		HttpUtil.getInstance().setGameData(first);
		assertEquals(3, first.size());
		assertEquals(1, ManagerCenter.getInstance(null).appDictionary.size());
		// The preset appState gives the dictionary entry the update state.
		assertEquals("update", first.get(0).downSwitch);
		// a later list gets the same instance for the same package and version, with the new id
		List<GameDataVo> again = parse(json.replace("\"id\":\"1\"", "\"id\":\"9\""));
		HttpUtil.getInstance().setGameData(again);
		// The second parse returns the dictionary's existing object, with its id overwritten to 9.
		assertSame(first.get(0), again.get(0));
		assertEquals("9", again.get(0)._id);
		assertEquals(1, ManagerCenter.getInstance(null).appDictionary.size());

		// paging: a full page below the total keeps the footer
		openHall(null);
		HallActivity hall = (HallActivity) GameActivity.instance.getCurrentActivity();
		HallRecommendView page = new HallRecommendView(hall, R.layout.hall_game);
		ListView list = (ListView) page.getView().findViewById(R.id.listView);
		page.onCreate();
		// A total of 25 is above the 20 games shown, so the footer stays for the next page.
		page.urlRequestEnd(reply(25, 20));
		assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals(1, list.getFooterViewsCount());
		// a reply whose total is below its own size is refused
		page.urlRequestEnd(reply(3, 5));
		assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
		// a row of a rated game, reused for a game without stars, shows none
		View row = list.getAdapter().getView(1, null, list);
		assertNotNull(((ImageView) row.findViewById(R.id.imv_star)).getDrawable());
		assertNull(((ImageView) list.getAdapter().getView(0, row, list).findViewById(R.id.imv_star)).getDrawable());
		// a first page refused so shows the error panel with its refresh, on either kind of page
		for (PagerBaseView blank : new PagerBaseView[] {new HallRecommendView(hall, R.layout.hall_game), new HallGameView(hall, R.layout.hall_game)}) {
			View err = blank.getView().findViewById(R.id.lay_net_err);
			blank.onCreate();
			blank.urlRequestEnd(reply(3, 5));
			assertEquals(View.VISIBLE, err.getVisibility());
		}
	}

	/** How many game lists hear the list-update broadcast. */
	private static int gameListsListening() {
		int n = 0;
		// Counts receivers of the update broadcast whose class is nested inside GameListAdapter.
		for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.cydetra.v5game.gamelist_update"))) {
			if (r.getClass().getEnclosingClass() == GameListAdapter.class) {
				n++;
			}
		}
		return n;
	}

	/** Opens the hall and taps the game's row in the recommended list. */
	static MicroDetailActivity openGame(String name) {
		openHall(null);
		ListView list = shownList(GameActivity.instance.getCurrentActivity().findViewById(R.id.listView), name);
		row(findText(list, name)).performClick();
		waitTitle(name);
		return (MicroDetailActivity) top();
	}

	/** Waits until a list under root shows the text; returns that list. */
	static ListView shownList(View root, String text) {
		waitFor(text + " in a list", 20000, () -> findText(root, text) != null);
		View v = findText(root, text);
		// Walks up the parents from the matched text to the first enclosing ListView.
		while (!(v instanceof ListView)) {
			v = (View) v.getParent();
		}
		return (ListView) v;
	}

	static void waitTitle(String title) {
		// Waits until the top activity is a detail page with the expected title and its loading
		// layer hidden.
		waitFor("the page of " + title, 20000, () -> {
			Activity a = top();
			return a instanceof MicroDetailActivity && title.equals(text(a, R.id.tv_title))
					&& a.findViewById(R.id.lay_loading).getVisibility() == View.GONE;
		});
	}

	private static View row(View v) {
		// Walks up to the row's lay_item root, so that callers can click the whole row.
		while (v.getId() != R.id.lay_item) {
			v = (View) v.getParent();
		}
		return v;
	}

	@SuppressWarnings("unchecked")
	private static List<GameDataVo> parse(String json) {
		// Passing the recommended-list URL makes JsonParse read the game-list format. Its obj
		// holds the parsed list.
		return (List<GameDataVo>) JsonParse.parseJesonByUrl(json, Constants.URL_GAME_RECOMMEND_LIST).obj;
	}

	/**
	 * Builds a successful reply for the recommended-list URL with the given total and size games
	 * named game0 onward. Each game gets i % 6 stars, a value from 0 to 5.
	 */
	private static CallBackResult reply(int total, int size) {
		ResponseResultVO vo = new ResponseResultVO();
		vo.isSuccess = true;
		vo.totalCnt = total;
		List<GameDataVo> games = new ArrayList<GameDataVo>();
		for (int i = 0; i < size; i++) {
			GameDataVo g = new GameDataVo();
			g.name = "game" + i;
			g.stars = i % 6;
			games.add(g);
		}
		vo.obj = games;
		CallBackResult r = new CallBackResult();
		r.url = Constants.URL_GAME_RECOMMEND_LIST;
		r.obj = vo;
		return r;
	}
}
