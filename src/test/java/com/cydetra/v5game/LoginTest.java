/*
 * Drives the login screen end to end from the menu. It covers logging in as another account,
 * switching between stored accounts, deleting one, registering, and the two recovery screens.
 * Accounts come from hallWithAccount and the platform calls inherited from AccountPhoneTest, and
 * storedAccount and storedCodes read back what the app kept. openLogin and dropDown wait until
 * their views are filled and laid out before returning, so taps land on views that exist.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 13-16: log in and switch stored accounts, register, find the account name and the password. */
public class LoginTest extends AccountPhoneTest {

	@Test
	public void logInSwitchStoredAccountsAndDeleteOne() throws Exception {
		// a download left paused last time: the downloads tab shows a badge
		ContentValues paused = new ContentValues();
		// The row goes straight into the app's download content provider before the hall opens, so
		// the hall starts with one paused download at 1024 of 5120 bytes, which is 20 percent.
		for (String[] kv : new String[][] {{"_id", "4"}, {"name", "迷雾之塔"}, {"packageName", "com.example.games.mistytower"}, {"versionCode", "2"},
				{"size", "5120"}, {"fileSize", "5120"}, {"downloadSize", "1024"}, {"percent", "20"}}) {
			paused.put(kv[0], kv[1]);
		}
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.cydetra.v5gameprovider/game/down"), paused);
		ContentValues a = hallWithAccount();
		// Tab index 3 holds the downloads badge; the view is kept so the end of the test can show
		// the login left it visible.
		View badge = GameActivity.instance.getTabHost().getTabWidget().getChildTabViewAt(3).findViewById(R.id.lltaskcount);
		waitFor("the downloads badge", 20000, () -> badge.getVisibility() == View.VISIBLE);
		// Registered directly with the platform, so this account is not among the ones stored on
		// this phone.
		JSONObject b = platform(Constants.URL_USER_REGISTER, new JSONObject()).getJSONObject("account");// made on another phone

		UserLoginActivity login = openLogin();
		// The login screen opens with the current account's saved password already filled in.
		assertEquals(a.getAsString("password"), text(login, R.id.user_login_edit_pwd));
		type(login, R.id.edit, b.getString("code"));
		type(login, R.id.user_login_edit_pwd, "wrong");
		login.findViewById(R.id.user_login_btn_login).performClick();
		toast("账号或密码错误");
		// A failed login leaves the stored current account unchanged.
		assertEquals(a.getAsString("code"), storedAccount().getAsString("code"));
		type(login, R.id.user_login_edit_pwd, b.getString("password"));
		((CheckBox) login.findViewById(R.id.remember)).setChecked(true);
		// The session key from before the login, so the check after it can see that the key was
		// replaced.
		String key = SharedPreferencesUtils.getValueByKey(login, "LKEY");
		login.findViewById(R.id.user_login_btn_login).performClick();
		toast(string(R.string.user_login_success));
		waitFor("the hall", 20000, () -> top() instanceof GameActivity);
		// A short idle lets the work started by reaching the hall settle before the stored account
		// is read.
		idle(300);
		assertEquals(b.getString("code"), storedAccount().getAsString("code"));
		assertFalse(key.equals(SharedPreferencesUtils.getValueByKey(login, "LKEY")));
		assertEquals(View.VISIBLE, badge.getVisibility());

		// switch back to the first account: its saved password comes with it
		login = openLogin();
		ListView list = dropDown(login);
		int row = row(list, a.getAsString("code"));
		// The row index found by row() is passed as both the position and the id of the click.
		list.performItemClick(list.getChildAt(row), row, row);
		assertEquals(a.getAsString("code"), text(login, R.id.edit));
		assertEquals(a.getAsString("password"), text(login, R.id.user_login_edit_pwd));
		login.findViewById(R.id.user_login_btn_login).performClick();
		waitFor("the hall", 20000, () -> top() instanceof GameActivity);
		assertEquals(a.getAsString("code"), storedAccount().getAsString("code"));

		// delete the other stored account
		login = openLogin();
		list = dropDown(login);
		// Deletion starts from the row's own delete button, not from a row click, and is confirmed
		// in a dialog.
		list.getChildAt(row(list, b.getString("code"))).findViewById(R.id.delete_btn).performClick();
		Dialog delete = shownDialog(string(R.string.dialog_user_delete));
		delete.findViewById(R.id.ok).performClick();
		// After confirming, the drop-down's adapter and the stored accounts both shrink to the one
		// account left.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, storedCodes().size());
		assertEquals(a.getAsString("code"), storedCodes().get(0));
	}

	@Test
	public void registerFromTheLoginScreen() throws Exception {
		ContentValues a = hallWithAccount();
		UserLoginActivity login = openLogin();
		// An empty password is refused with an input-error toast.
		type(login, R.id.user_login_edit_pwd, "");
		login.findViewById(R.id.user_login_btn_login).performClick();
		toast(string(R.string.user_login_input_err));
		// The second button registers a new account without any typed details, and the new account
		// becomes the stored current one.
		login.findViewById(R.id.user_login_btn_login_new).performClick();
		toast(string(R.string.user_reg_success));
		waitFor("the registered dialog", 20000, () -> shownDialog(string(R.string.dialog_register_title)) != null);
		ContentValues b = storedAccount();
		assertFalse(a.getAsString("code").equals(b.getAsString("code")));
		// The earlier account is kept alongside the new one, so two codes are stored.
		assertEquals(2, storedCodes().size());
		Dialog registered = shownDialog(string(R.string.dialog_register_title));
		// The dialog text is the format string filled with the new account's name, code and
		// password, in that order.
		assertEquals(string(R.string.dialog_register_content, b.getAsString("name"), b.getAsString("code"), b.getAsString("password")),
				((TextView) registered.findViewById(R.id.context_text)).getText().toString());
		registered.findViewById(R.id.ok).performClick();
		// Closing the dialog leaves the screen showing its first-login-password part.
		assertEquals(View.VISIBLE, top().findViewById(R.id.user_pwd_layout_login_frist).getVisibility());
		// both registrations told the app of the new password by broadcasts that stay inside the app
		int withPassword = 0;
		// Only intents with a password extra whose explicit package equals the app's own are
		// counted.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			withPassword += i.hasExtra("password") && RuntimeEnvironment.getApplication().getPackageName().equals(i.getPackage()) ? 1 : 0;
		}
		assertEquals(2, withPassword);
	}

	@Test
	public void findTheAccountNameByEmail() throws Exception {
		hallWithAccount();
		// The e-mail is bound first, so the name lookup below has something to find.
		bindEmail("finder@example.com");
		openLogin().findViewById(R.id.textView2).performClick();
		UserFindNameActivity find = (UserFindNameActivity) top();
		// With the field empty, the screen asks for an e-mail instead of sending.
		find.findViewById(R.id.user_get_back_phone_btn).performClick();
		toast(string(R.string.user_find_name_email_null));
		type(find, R.id.user_get_back_phone_edit, "finder@example.com");
		find.findViewById(R.id.user_get_back_phone_btn).performClick();
		toast(string(R.string.user_find_name_success));
	}

	@Test
	public void findThePasswordOfAStoredAccount() throws Exception {
		ContentValues a = hallWithAccount();
		openLogin().findViewById(R.id.textView4).performClick();
		UserFindPasswordActivity find = (UserFindPasswordActivity) top();
		// The screen fills in the stored account's code asynchronously, so the test waits for it.
		waitFor("the stored account", 20000, () -> a.getAsString("code").equals(text(find, R.id.edit)));
		find.findViewById(R.id.user_get_back_pwd_email_btn).performClick();
		// Until an e-mail is bound the platform refuses; after binding, the same tap succeeds.
		toast("该账号未绑定邮箱");
		bindEmail("keeper@example.com");
		find.findViewById(R.id.user_get_back_pwd_email_btn).performClick();
		toast(string(R.string.user_find_pwd_success));
	}

	/** Opens the login screen from the menu's account entry, once it shows the last account. */
	private static UserLoginActivity openLogin() {
		menu(R.id.mene_item_account);
		UserLoginActivity login = (UserLoginActivity) top();
		// Both conditions are needed: text in the field shows the stored account was loaded, and a
		// nonzero width shows layout has run.
		waitFor("the stored accounts", 20000, () -> text(login, R.id.edit).length() > 0 && login.findViewById(R.id.edit).getWidth() > 0);
		return login;
	}

	/** Drops down the stored accounts. */
	private static ListView dropDown(UserLoginActivity login) {
		login.findViewById(R.id.drop_btn).performClick();
		// The drop-down is a PopupWindow, so its list is reached through the latest popup
		// Robolectric recorded, not through the activity's views.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
		// Waits until every adapter item has a child view, because row() searches only created
		// children.
		waitFor("the drop-down", 20000, () -> list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	private static int row(ListView list, String code) {
		// Returns the index of the first child in which findText finds the code; if none matches
		// it throws an AssertionError that names the code, failing the test.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (findText(list.getChildAt(i), code) != null) {
				return i;
			}
		}
		throw new AssertionError(code + " is not stored");
	}
}
