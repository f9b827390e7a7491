/*
 * Exercises the notification panel on the main screen: the welcome notice flashing the icon,
 * paging, reading, deleting, fetching newer rows, and the timed notice poll. Notices are created
 * by posting a phone-binding act through CustomerHttpClient. serverMessage reads the platform's
 * copy back to confirm reads and deletes. poll sends the broadcast behind one polling round and
 * waits until the AsyncTask pool is idle, so the checks after it see the finished round.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydetra.v5game.net.CustomerHttpClient;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.MMContentProviderTool;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 30: the notification panel over the main screen, and the notice poll that flashes its icon. */
public class NotificationPanelTest extends PhoneTest {

	@Test
	public void panelPagesReadsDeletesAndFlashesNewNotices() throws Exception {
		MainContainerActivityGroup group = openHall(null);
		// Start-up registration runs in the background, so the account code is awaited before
		// anything keyed on it.
		waitFor("the registered account", 30000, () -> MMContentProviderTool.queryUser(group.getContentResolver()).code != null);
		String code = MMContentProviderTool.queryUser(group.getContentResolver()).code;
		TextView top = (TextView) group.findViewById(R.id.msg_text);
		View icon = group.findViewById(R.id.msg_icon);
		// the first poll after registration shows the welcome notice
		waitFor("the welcome notice", 20000, () -> top.getText().toString().contains(code));
		assertNotNull(icon.getAnimation());
		// Adds notices for phones 1 to 13, so phone 13's is the newest when the panel opens.
		for (int i = 1; i <= 13; i++) {
			bindPhone(i);
		}

		group.findViewById(R.id.m_handler).performClick();
		ListView list = (ListView) group.findViewById(R.id.mlist);
		// rows() leaves out the footer, so 15 counts the data rows of the first page.
		waitFor("the first page", 20000, () -> rows(list) == 15);
		// Opening the panel stops the icon's animation.
		assertNull(icon.getAnimation());
		assertNotNull(findText(list, group.getString(R.string.notication_user)));
		// Selecting index 14, the last row of the first page, makes the list load the next page.
		list.setSelection(14);
		waitFor("the next page", 20000, () -> rows(list) == 16);

		list.setSelection(0);
		idle(200);
		View first = list.getChildAt(0);
		assertEquals(phoneText(13), ((TextView) first.findViewById(R.id.n_text)).getText().toString());
		list.performItemClick(first, 0, 0);
		// A tapped row expands to 100 lines, and the platform marks its message with state "1".
		assertEquals(100, ((TextView) first.findViewById(R.id.n_text)).getMaxLines());
		waitFor("the row marked read", 20000, () -> "1".equals(serverMessage(phoneText(13)).getString("state")));

		group.findViewById(R.id.n_delete_bt).performClick();
		// Deleting with no row checked is refused with a toast.
		group.findViewById(R.id.delete).performClick();
		assertEquals(group.getString(R.string.notication_select_tip), ShadowToast.getTextOfLatestToast());
		list.getChildAt(0).findViewById(R.id.n_delete).performClick();
		group.findViewById(R.id.delete).performClick();
		shownDialog(group.getString(R.string.dialog_msg_title)).findViewById(R.id.ok).performClick();
		// until the platform answers, the list and its rows agree
		assertEquals(list.getCount(), list.getAdapter().getCount());
		waitFor("the deleted toast", 20000, () -> group.getString(R.string.notification_delete_success).equals(ShadowToast.getTextOfLatestToast()));
		// Deletion takes the 16 rows down to 15, and the platform no longer holds that message.
		assertEquals(15, rows(list));
		assertNull(serverMessage(phoneText(13)));

		// the icon, tapped while open, fetches what is newer than the top row
		bindPhone(14);
		icon.performClick();
		waitFor("the newest row", 20000, () -> phoneText(14).equals(((TextView) list.getChildAt(0).findViewById(R.id.n_text)).getText().toString()));
		String newest = serverMessage(phoneText(14)).getString("createTime");
		// The newest row's createTime is saved as notice_lasttime in shared preferences named
		// after the account code, so it is kept per account.
		assertEquals(newest, group.getSharedPreferences(code, Context.MODE_PRIVATE).getString("notice_lasttime", null));

		// a poll whose notice is no newer than the one seen leaves the icon still; a newer one flashes it
		poll(group);
		// Phone 14's notice was already fetched, so this poll leaves the icon still and the top
		// text showing the welcome notice.
		assertNull(icon.getAnimation());
		assertTrue(top.getText().toString().contains(code));
		bindPhone(15);
		poll(group);
		waitFor("the newer notice", 20000, () -> phoneText(15).equals(top.getText().toString()));
		assertNotNull(icon.getAnimation());

		// a login empties the list, which is told so
		group.sendBroadcast(new Intent("com.cydetra.v5game.user_login_broadcast").putExtra("flag", true));
		idle(300);
		// After the login broadcast, the list's count and its adapter's count still agree.
		assertEquals(list.getCount(), list.getAdapter().getCount());
	}

	/** The user binds a phone elsewhere: the stand-in adds a notice to the user's messages. */
	private static void bindPhone(int i) {
		CustomerHttpClient.postByString(Constants.URL_USER_UPDATE_PWD, "{\"act\":132,\"phone\":\"" + phone(i) + "\"}");
	}

	private static String phone(int i) {
		// Pads i to eight digits after 139; for example 7 gives 13900000007, eleven digits in all.
		return String.format("139%08d", i);
	}

	private static String phoneText(int i) {
		// The exact text of a binding notice, used to match rows both in the list and on the
		// platform.
		return "您的账号已绑定手机 " + phone(i) + "。";
	}

	private static int rows(ListView list) {
		// Footer rows are not counted, and a list with no adapter yet counts as empty.
		return list.getAdapter() == null ? 0 : list.getCount() - list.getFooterViewsCount();
	}

	/** The stand-in's copy of the user's message with that text, or null. */
	private static JSONObject serverMessage(String text) throws Exception {
		// Fetches one page of up to 100 type "1" messages and returns the first whose text matches
		// exactly.
		JSONArray l = new JSONObject(CustomerHttpClient.postByString(Constants.URL_MESSGAE_LIST, "{\"ps\":100,\"type\":\"1\",\"lastTime\":\"-1\"}")).getJSONArray("list");
		for (int i = 0; i < l.length(); i++) {
			if (text.equals(l.getJSONObject(i).getString("text"))) {
				return l.getJSONObject(i);
			}
		}
		return null;
	}

	/** One round of the panel's notice poll (its timer's tick), waited out. */
	private static void poll(MainContainerActivityGroup group) {
		group.sendBroadcast(new Intent("com.cydetra.v5game.updatanotification"));
		// The first idle lets the receiver start its task before the pool is checked; the second
		// lets results posted back to the main thread be applied.
		idle(300);
		waitFor("the poll", 20000, () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		idle(300);
	}
}
