/*
 * Exercises the user centre against the platform. Each test first prepares the account through
 * platform() calls, takes the platform's own answer from URL_USER_MANAGER or URL_USER_MY_DROIT as
 * the expected data, then opens the centre and compares its views with that answer. The centre
 * reloads on the download_finished broadcast, which both the card rebuild and the ended-session
 * case rely on. Profile edits go through UserCenterUpdateInformationActivity and are read back
 * both from the centre and from the platform.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cydetra.v5game.adapter.UserMyDroitAdapter;
import com.cydetra.v5game.net.CustomerHttpClient;
import com.cydetra.v5game.stubs.PlatformServer;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.view.MessageView;
import com.cydetra.v5game.vo.user.UserMyDroitVo;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 17-19: the user centre, the VIP privileges and the profile. */
public class UserCenterTest extends AccountPhoneTest {

	@Test
	public void userCentreShowsTheAccountAndAsksToLogInAgainWhenTheSessionEnds() throws Exception {
		hallWithAccount();
		// Sets the login and trade passwords and records game 3 first; the played grid later opens
		// gameId 3.
		platform(Constants.URL_USER_UPDATE_PWD, new JSONObject().put("act", 11).put("newPassword", "secret1"));
		platform(Constants.URL_USER_UPDATE_PWD, new JSONObject().put("act", 12).put("newDealPassword", "trade12"));
		platform(Constants.URL_STATISTICS, new JSONObject().put("statisticsType", 2).put("id", 3));
		JSONObject news = platform(Constants.URL_USER_MANAGER, new JSONObject()).getJSONArray("newses").getJSONObject(0);
		// Adds a flower to the first news item before info is read, so info already includes that
		// change.
		platform(Constants.URL_NEWS_ADD_FLOWER, new JSONObject().put("type", 1).put("newsId", news.getLong("id")));
		JSONObject info = platform(Constants.URL_USER_MANAGER, new JSONObject());

		UserCenterActivity centre = userCentre();
		assertEquals(info.getJSONObject("account").getString("name"), text(centre, R.id.user_manager_text_user_name));
		assertEquals(info.getString("msg"), text(centre, R.id.user_manager_warnings));
		// The level picture and the VIP badge are checked by the drawable resource they were made
		// from: level 1 and vip1 for this account.
		assertEquals(R.drawable.user_manager_lv1, shadowOf(((ImageView) centre.findViewById(R.id.user_manager_iv_angle_level)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.vip1, shadowOf(centre.findViewById(R.id.user_manager_iv_user_vip).getBackground()).getCreatedFromResId());
		GridView played = (GridView) centre.findViewById(R.id.user_manager_grid_lated_game), liked = (GridView) centre.findViewById(R.id.user_manager_grid_liked_game);
		waitFor("the games", 20000, () -> played.getChildCount() == 1 && liked.getChildCount() == 1);
		assertNotNull(findText(played, info.getJSONArray("playGames").getJSONObject(0).getString("name")));
		assertNotNull(findText(liked, info.getJSONArray("enjoyGames").getJSONObject(0).getString("name")));
		View cards = centre.findViewById(R.id.user_manager_list_my_news);
		JSONArray newses = info.getJSONArray("newses");
		for (int i = 0; i < newses.length(); i++) {
			assertNotNull(findText(cards, newses.getJSONObject(i).getString("title")));
		}
		// the cards built again and refilled by a reload show the news as before
		((MessageView) cards).createLayout();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.cydetra.v5game.download_finished"));
		waitFor("the refilled cards", 20000, () -> findText(cards, newses.getJSONObject(0).getString("title")) != null);
		findText(cards, news.getString("tips")).performClick();
		assertEquals(NewsDetailActivity.class, top().getClass());
		top().onBackPressed();
		played.getChildAt(0).performClick();
		assertEquals("3", ((MicroDetailActivity) top()).getIntent().getStringExtra("gameId"));
		top().onBackPressed();

		// the platform forgets the session: the next reload asks to log in again
		PlatformServer.reset();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.cydetra.v5game.download_finished"));
		toast("登录已失效， 请重新登录");
		assertEquals(UserLoginActivity.class, top().getClass());
		// there, a volume key only sets the volume; back asks whether to quit
		View login = top().getWindow().getDecorView();
		// Only key-down events are sent; the volume key must not open the exit dialog, while back
		// must.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertNull(shownDialog(string(R.string.exit_content)));
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNotNull(shownDialog(string(R.string.exit_content)));
	}

	@Test
	public void vipRowListsTheRightsOfTheAccountsLevel() throws Exception {
		hallWithAccount();
		platform(Constants.URL_USER_UPDATE_PWD, new JSONObject().put("act", 12).put("newDealPassword", "trade12"));
		// The expected level name and rights list come from the platform's own answer.
		JSONObject level = platform(Constants.URL_USER_MY_DROIT, new JSONObject()).getJSONObject("accountPriorityVo");
		userCentre().findViewById(R.id.user_manager_layout_user_vip).performClick();
		View vip = shownDialog(string(R.string.user_mydriot_title)).getWindow().getDecorView();
		// Waits until the dialog's list exists and has one row per right.
		waitFor("the rights", 20000, () -> list(vip) != null && list(vip).getChildCount() == level.getJSONArray("droitList").length());
		assertNotNull(findText(vip, string(R.string.user_mydriot_account_priority) + level.getString("name")));
		assertNotNull(findText(list(vip), level.getJSONArray("droitList").getJSONObject(1).getString("context")));
		// a row that showed a right without picture, reused for one with a picture, shows it
		UserMyDroitVo rights = new UserMyDroitVo();
		rights.parseJson(new JSONObject().put("accountPriorityVo", new JSONObject().put("name", "普通用户").put("droitList",
				new JSONArray().put(new JSONObject().put("type", 0).put("context", "免费下载")).put(new JSONObject().put("type", 1).put("context", "专属客服")))));
		UserMyDroitAdapter adapter = new UserMyDroitAdapter(top(), rights);
		// Row 0 is built fresh. Passing it back as the convert view for row 1 checks that reuse
		// sets the picture's visibility again.
		View row = adapter.getView(0, null, list(vip));
		assertEquals(View.GONE, row.findViewById(R.id.user_mydroit_iv_pic).getVisibility());
		assertEquals(View.VISIBLE, adapter.getView(1, row, list(vip)).findViewById(R.id.user_mydroit_iv_pic).getVisibility());
	}

	@Test
	public void editProfileSavesAndShowsIt() throws Exception {
		hallWithAccount();
		UserCenterActivity centre = userCentre();
		centre.findViewById(R.id.user_manager_layout_user_info).performClick();
		UserCenterUpdateInformationActivity edit = (UserCenterUpdateInformationActivity) top();
		type(edit, R.id.user_info_name_edit, "小月");
		edit.findViewById(R.id.user_update_info_iv_woman).performClick();
		edit.findViewById(R.id.user_update_info_layout_age_drop).performClick();
		Dialog ages = shownDialog(string(R.string.user_info_age));
		ListView rows = list(ages.getWindow().getDecorView());
		// The age dialog lists five ranges, and row 1 is user_info_age_limits2.
		waitFor("the ages", 20000, () -> rows.getChildCount() == 5);
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		assertEquals(string(R.string.user_info_age_limits2), text(edit, R.id.user_update_info_text_age));
		// without a network the save fails and the screen leaves its saving state
		CustomerHttpClient.cachedProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1));
		edit.findViewById(R.id.user_info_btn_save).performClick();
		waitFor("the failed save", 20000, () -> edit.findViewById(R.id.user_center_update_info_saveing).getVisibility() == View.GONE);
		// Cleared so that the second save goes out directly and succeeds.
		CustomerHttpClient.cachedProxy = null;
		edit.findViewById(R.id.user_info_btn_save).performClick();
		toast(string(R.string.user_info_update_success));
		waitFor("the new name", 20000, () -> "小月".equals(text(centre, R.id.user_manager_text_user_name)));
		// A successful save closes the edit screen and leaves GameActivity on top.
		assertEquals(GameActivity.class, top().getClass());
		assertEquals(R.drawable.woman_online, shadowOf(((ImageView) centre.findViewById(R.id.user_manager_iv_head_pic)).getDrawable()).getCreatedFromResId());
		// The platform itself now holds the new age.
		assertEquals(string(R.string.user_info_age_limits2), platform(Constants.URL_USER_MANAGER, new JSONObject()).getJSONObject("account").getString("age"));
	}
}
