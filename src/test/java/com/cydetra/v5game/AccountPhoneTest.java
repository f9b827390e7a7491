/*
 * Shared helpers for account tests that run the app in Robolectric. Each test starts with the
 * static user-centre and account state cleared. A test then opens the hall, waits for the
 * registration dialog the app shows on first start and reads the stored account back from the
 * app's content provider. userCentre switches tabs and waits until the user id is shown. toast
 * waits for a text, then clears Robolectric's toast record. bindEmail and platform post JSON
 * through the app's own HTTP client, the same one the app uses.
 */
package com.cydetra.v5game;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cydetra.v5game.net.CustomerHttpClient;
import com.cydetra.v5game.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Base of the account job tests: the hall with the account the app registered for itself, the user centre, toasts. */
public abstract class AccountPhoneTest extends PhoneTest {

	@Before
	public void forgetAccount() {
		// Clears the static account state so that a test does not start with an account left in
		// these fields by an earlier test.
		Constants.userCenterVo = null;
		Constants.accountVo = null;
	}

	/** Opens the hall, waits for the account that the app registers on its first start and closes its dialog. */
	protected static ContentValues hallWithAccount() {
		openHall(null);
		// waitFor polls the condition until it holds or 30000 ms pass; the dialog is looked up
		// again afterwards because the lambda's result is not kept.
		waitFor("the registered dialog", 30000, () -> shownDialog(string(R.string.dialog_register_title)) != null);
		// Dismissing through the cancel view leaves the account stored, so the provider read that
		// follows returns the registered code, name and password.
		shownDialog(string(R.string.dialog_register_title)).findViewById(R.id.cancel).performClick();
		return storedAccount();
	}

	/** Taps tab 2 and waits for the user centre to show the account. */
	protected static UserCenterActivity userCentre() {
		// Tab index 2 is the user centre; after the click the tab host's current activity is that
		// screen, hence the cast.
		GameActivity.instance.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
		UserCenterActivity centre = (UserCenterActivity) GameActivity.instance.getCurrentActivity();
		// A non-empty user-id text is the sign that the centre has loaded and shown the account.
		waitFor("the user centre", 20000, () -> ((TextView) centre.findViewById(R.id.user_manager_text_user_id)).length() > 0);
		return centre;
	}

	/** The first list under the view. */
	protected static ListView list(View root) {
		// Depth-first, pre-order search: the root itself wins, then each child subtree in index
		// order; a tree without a ListView gives null.
		if (root instanceof ListView) {
			return (ListView) root;
		}
		// The instanceof check sits in the loop condition, so a leaf view that is not a list ends
		// the loop at once and falls through to null.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			ListView l = list(((ViewGroup) root).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	/** The provider's active account row: code, name, password. */
	protected static ContentValues storedAccount() {
		ContentValues v = new ContentValues();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.cydetra.v5gameprovider/user/act"), null, null, null, null);
		// A null cursor returns an empty ContentValues rather than throwing.
		if (c != null) {
			for (String k : new String[] {"code", "name", "password"}) {
				v.put(k, c.getString(c.getColumnIndex(k)));
			}
			c.close();
		}
		return v;
	}

	/** The codes of the accounts stored on the phone (provider user/list). */
	protected static List<String> storedCodes() {
		List<String> codes = new ArrayList<String>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.cydetra.v5gameprovider/user/list"), null, null, null, null);
		// Checking c != null in the loop condition lets a null cursor give an empty list.
		while (c != null && c.moveToNext()) {
			codes.add(c.getString(c.getColumnIndex("code")));
		}
		if (c != null) {
			c.close();
		}
		return codes;
	}

	/** Waits for a toast with that text, then forgets the toasts shown so far. */
	protected static void toast(String text) {
		waitFor("toast " + text, 20000, () -> ShadowToast.showedToast(text));
		// Resetting means a later toast call with the same text waits for a new toast instead of
		// matching this one again.
		ShadowToast.reset();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Binds and verifies an e-mail for the logged-in account, as the user could on another phone. */
	protected static void bindEmail(String email) throws Exception {
		// The address is posted to the update-password URL first and only then to the
		// validate-mail URL, so that the binding exists before it is validated.
		platform(Constants.URL_USER_UPDATE_PWD, new JSONObject().put("act", 131).put("email", email));
		platform(Constants.URL_USER_VALIDATE_MAIL, new JSONObject().put("email", email));
	}

	/** A request to the platform as another phone would send it, with this phone's session key if it has one. */
	protected static JSONObject platform(String url, JSONObject body) throws Exception {
		// The reply body must be a JSON object; anything else makes the JSONObject constructor
		// throw JSONException to the test.
		return new JSONObject(CustomerHttpClient.postByString(url, body.toString()));
	}
}
