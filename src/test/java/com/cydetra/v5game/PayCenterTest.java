/*
 * Drives the pay centre through the user centre and checks what it shows against answers the
 * inherited platform helper gets for the same requests. The first test compares the charge options
 * and the hot-game grid with the platform's charge-reward and hot-game answers. It then checks
 * that a login broadcast leaves the grid the same size, that a charge tap only raises a notice,
 * and that a game tap opens that game's detail screen. The second test asks the platform to set a
 * login and a trade password and binds an email. It then opens the trade-password dialog by
 * reflection, tries a wrong and a right password, and follows the dialog's recovery link. Both
 * tests reach the screen through payCentre, which first closes the "not open" dialog.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.cydetra.v5game.utils.Constants;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 23-24: the pay centre, and checking and recovering the trade password. */
public class PayCenterTest extends AccountPhoneTest {

	@Test
	public void payCentreShowsChargeOptionsAndTopPaidGamesWithPaymentOff() throws Exception {
		hallWithAccount();
		// The expected counts and texts come from the platform's own answers, so the test holds
		// for whatever data PlatformServer serves.
		JSONObject charge = platform(Constants.URL_PAY_CHARGE_REWARD, new JSONObject());
		JSONArray paid = platform(Constants.URL_PAY_CENTER_HOT_GAME, new JSONObject().put("threshold", 5)).getJSONArray("gameList");
		UserPayCenterActivity pay = payCentre();
		ListView options = (ListView) pay.findViewById(R.id.user_pay_center_list_deal_type);
		GridView games = (GridView) pay.findViewById(R.id.user_pay_center_grid_hot_game);
		JSONArray rewards = charge.getJSONArray("chargeRewardList");
		// The option list and the game grid fill later, so the test waits until each shows one
		// child per entry in its answer.
		waitFor("the charge options and games", 20000, () -> options.getChildCount() == rewards.length() && games.getChildCount() == paid.length());
		JSONObject last = rewards.getJSONObject(rewards.length() - 1);
		// The shown amount is 100 * money / vSpeciePrice in integer arithmetic; for example, money
		// 50 with price 10 gives "500".
		assertNotNull(findText(options.getChildAt(rewards.length() - 1), String.valueOf(100 * last.getInt("money") / charge.getInt("vSpeciePrice"))));
		assertNotNull(findText(games, paid.getJSONObject(0).getString("name")));
		// a login while the pay centre shows fetches its games again, in place of the shown ones
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.cydetra.v5game.user_login_broadcast"));
		// Idling lets the broadcast and the refetch run. A count still equal to paid.length shows
		// the new games replaced the old ones rather than being added after them.
		idle(2000);
		assertEquals(paid.length(), games.getAdapter().getCount());
		// With payment off, a charge option raises only the notice and opens no dialog.
		options.performItemClick(options.getChildAt(0), 0, 0);
		toast("支付功能尚未开放");
		// Tapping position 1 needs the hot-game answer to hold at least two games.
		games.performItemClick(games.getChildAt(1), 1, 1);
		// top() now returns the detail screen pushed onto the group's stack, and its gameId extra
		// must be the tapped game's id.
		assertEquals(paid.getJSONObject(1).getString("id"), ((MicroDetailActivity) top()).getIntent().getStringExtra("gameId"));
	}

	@Test
	public void checkTheTradePasswordAndAskForItBack() throws Exception {
		hallWithAccount();
		// These two calls give the account a login password and a trade password; "trade12" is the
		// one the dialog must accept.
		platform(Constants.URL_USER_UPDATE_PWD, new JSONObject().put("act", 11).put("newPassword", "secret1"));
		platform(Constants.URL_USER_UPDATE_PWD, new JSONObject().put("act", 12).put("newDealPassword", "trade12"));
		// This bound email is the address later typed into the recovery screen.
		bindEmail("payer@example.com");
		UserPayCenterActivity pay = payCentre();
		// the dialog a charge option opens once payment is on; payment stays off, so it is opened as that tap would
		Method deal = UserPayCenterActivity.class.getDeclaredMethod("showDealDialog", String.class);
		deal.setAccessible(true);
		deal.invoke(pay, "10");
		// getLatestDialog returns the dialog that the reflective call has just opened.
		Dialog check = ShadowDialog.getLatestDialog();
		((EditText) check.findViewById(R.id.deal_dialog_edit)).setText("trade99");
		check.findViewById(R.id.deal_dialog_btn_confrim).performClick();
		toast("交易密码错误");
		// A wrong password leaves the dialog open for another try.
		assertTrue(check.isShowing());
		((EditText) check.findViewById(R.id.deal_dialog_edit)).setText("trade12");
		check.findViewById(R.id.deal_dialog_btn_confrim).performClick();
		// The dialog closes only after the check answers, so the test waits for it instead of
		// asserting at once.
		waitFor("the accepted trade password", 20000, () -> !check.isShowing());

		deal.invoke(pay, "10");
		// Each use needs a fresh dialog, because the first one closed. Its password link opens
		// UserGetBackIDActivity on top of the group.
		ShadowDialog.getLatestDialog().findViewById(R.id.deal_dialog_text_pwd).performClick();
		UserGetBackIDActivity back = (UserGetBackIDActivity) top();
		type(back, R.id.user_getback_id_phone_edit, "payer@example.com");
		back.findViewById(R.id.user_getback_id_phone_btn).performClick();
		toast(string(R.string.user_pay_get_back_id_success));
		// The second button shows a dialog carrying the help and service-phone texts, and both
		// lookups may find that same dialog.
		back.findViewById(R.id.user_getback_id_email_btn).performClick();
		assertNotNull(shownDialog(string(R.string.help_cell_service)));
		assertNotNull(shownDialog(string(R.string.service_phone)));
	}

	/** Taps the user centre's raffle icon: a notice, the pay centre and its "not open" dialog, which is closed. */
	private static UserPayCenterActivity payCentre() {
		// The raffle icon is the way into the pay centre, and it first raises a notice.
		userCentre().findViewById(R.id.user_manager_iv_raffle).performClick();
		toast("此功能还未开放");
		UserPayCenterActivity pay = (UserPayCenterActivity) top();
		Dialog notOpen = shownDialog(string(R.string.user_pay_center_prompt_content));
		notOpen.findViewById(R.id.user_pay_center_not_open_dialog_btn_cancel).performClick();
		// After this dialog closes, the pay centre is left on top, ready for the caller.
		assertFalse(notOpen.isShowing());
		return pay;
	}
}
