/*
 * Checks the provider's batch restore of accounts. Three logins of two accounts are stored, saved
 * to the SD card through ManagerCenter, and wiped through the provider's delete URI. A
 * WelcomeActivity start then restores them. The test checks that the list holds both codes, that
 * the active row is the last-logged-in account with its password, and that an observer of the
 * whole authority saw exactly one change. forgetBackup removes the backup file afterwards, because
 * the card's folder outlives each test.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.cydetra.v5game.database.GameContentProvider;
import com.cydetra.v5game.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** A rule the account restore rests on: the provider takes the restored accounts in one batch and keeps the active one. */
public class RulesTest extends PhoneTest {

	private static final Uri ACT = Uri.parse("content://com.cydetra.v5gameprovider/user/act");
	private static final Uri LIST = Uri.parse("content://com.cydetra.v5gameprovider/user/list");

	@Test
	public void accountsComeBackInOneBatchWithTheActiveOne() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);// the phone's SD card, where us.data is kept
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// two accounts logged in on this phone, the first one last: it is the active one
		resolver.insert(ACT, account("800001", "111111"));
		resolver.insert(ACT, account("800002", "222222"));
		// Logging in to 800001 again makes it the latest login. The list still ends up with two
		// codes, so the repeated account is not stored twice.
		resolver.insert(ACT, account("800001", "111111"));
		ManagerCenter.getInstance(RuntimeEnvironment.getApplication()).saveUserinfoToSDCard(RuntimeEnvironment.getApplication());
		// The empty values and null selection mean every stored account is deleted.
		resolver.update(Uri.parse("content://com.cydetra.v5gameprovider/user/delete"), new ContentValues(), null, null);// the app's data is cleared
		assertEquals(0, codes(resolver.query(LIST, null, null, null, null)).size());

		List<Uri> changes = new ArrayList<Uri>();
		// With notifyForDescendants set to true, a change to any path under the authority reaches
		// this observer.
		resolver.registerContentObserver(Uri.parse("content://" + GameContentProvider.AUTHORITY_URI), true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				changes.add(uri);
			}
		});
		Robolectric.buildActivity(WelcomeActivity.class).setup();// the first start after reinstalling restores them
		// The welcome screen's setup runs the restore before this query.
		List<String> codes = codes(resolver.query(LIST, null, null, null, null));
		assertEquals(2, codes.size());
		assertTrue(codes.contains("800002"));
		Cursor active = resolver.query(ACT, null, null, null, null);
		assertEquals("800001", active.getString(active.getColumnIndex("code")));
		assertEquals("111111", active.getString(active.getColumnIndex("password")));
		active.close();
		// A single notification, not one per restored row, is what shows the accounts came back in
		// one batch.
		assertEquals(1, changes.size());
	}

	@After
	public void forgetBackup() {
		new File(Constants.CONFIG_USER_TEMP_PATH + "us.data").delete();// the card's folder is shared by every test
	}

	private static ContentValues account(String code, String password) {
		ContentValues v = new ContentValues();// as a login stores the account
		v.put("code", code);
		v.put("password", password);
		v.put("state", "1");
		v.put("savepassword", 1);
		return v;
	}

	private static List<String> codes(Cursor c) {
		List<String> codes = new ArrayList<String>();
		// A null cursor gives an empty list rather than an exception.
		while (c != null && c.moveToNext()) {
			codes.add(c.getString(c.getColumnIndex("code")));
		}
		if (c != null) {
			c.close();
		}
		return codes;
	}
}
