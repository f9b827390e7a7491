/*
 * Drives the user centre's password screens and the account safeguards. It sets and changes the
 * login and trade passwords, binds and changes a phone, binds a phone on a screen no other screen
 * opens, and binds and verifies an e-mail. Each save is checked by its toast, by the return to the
 * previous screen, and then by what the app stored or what platform() reports. passwords and
 * safeguard open the screens from the user centre, and saved pairs the success toast with the
 * return to GameActivity.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.DESUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 20-22: the login and trade passwords, the phone and the e-mail that guard the account. */
public class PasswordTest extends AccountPhoneTest {

	@Test
	public void setAndChangeTheLoginAndTradePasswords() throws Exception {
		hallWithAccount();
		UserCenterActivity centre = userCentre();
		UserPwdActivity pwd = passwords(centre, R.id.user_pwd_layout_login_frist);
		type(pwd, R.id.user_pwd_frist_edit_login_pwd, "secret1");
		// A mismatched confirmation is refused before anything is sent.
		type(pwd, R.id.user_pwd_frist_edit_login_confirm_pwd, "secret2");
		pwd.findViewById(R.id.user_pwd_frist_btn_login_save).performClick();
		toast(string(R.string.user_pwd_confrim_false));
		type(pwd, R.id.user_pwd_frist_edit_login_confirm_pwd, "secret1");
		saved(pwd, R.id.user_pwd_frist_btn_login_save);
		// The new login password is stored locally with the account.
		assertEquals("secret1", storedAccount().getAsString("password"));
		// Once a login password exists, the user centre shows its levels row.
		waitFor("the levels of an account with a password", 20000, () -> centre.findViewById(R.id.user_manager_info_layout_angle).isShown());

		pwd = passwords(centre, R.id.user_pwd_layout_deal_frist);
		type(pwd, R.id.user_pwd_frist_edit_deal_pwd, "trade12");
		type(pwd, R.id.user_pwd_frist_edit_deal_confirm_pwd, "trade12");
		saved(pwd, R.id.user_pwd_frist_btn_deal_save);
		// The VIP badge is checked through the drawable resource its background was created from.
		waitFor("the VIP badge", 20000, () -> shadowOf(centre.findViewById(R.id.user_manager_iv_user_vip).getBackground()).getCreatedFromResId() == R.drawable.vip1);

		pwd = passwords(centre, R.id.user_pwd_layout_deal_last);
		// Choosing the login tab hides the trade-password change part.
		pwd.findViewById(R.id.user_pwd_text_login).performClick();
		assertEquals(View.GONE, pwd.findViewById(R.id.user_pwd_layout_deal_last).getVisibility());
		// A wrong original password is refused with a toast, and the change goes through only with
		// the right one.
		type(pwd, R.id.user_pwd_last_edit_login_ori_pwd, "secret9");
		type(pwd, R.id.user_pwd_last_edit_login_pwd, "secret3");
		type(pwd, R.id.user_pwd_last_edit_login_confirm_pwd, "secret3");
		pwd.findViewById(R.id.user_pwd_last_btn_login_save).performClick();
		toast("登录密码错误");
		type(pwd, R.id.user_pwd_last_edit_login_ori_pwd, "secret1");
		saved(pwd, R.id.user_pwd_last_btn_login_save);
		assertEquals("secret3", storedAccount().getAsString("password"));

		pwd = passwords(centre, R.id.user_pwd_layout_deal_last);
		type(pwd, R.id.user_pwd_last_edit_deal_ori_pwd, "trade12");
		type(pwd, R.id.user_pwd_last_edit_deal_pwd, "trade34");
		type(pwd, R.id.user_pwd_last_edit_deal_confirm_pwd, "trade35");
		pwd.findViewById(R.id.user_pwd_last_btn_deal_save).performClick();
		toast(string(R.string.user_pwd_confrim_deal_false));
		type(pwd, R.id.user_pwd_last_edit_deal_confirm_pwd, "trade34");
		saved(pwd, R.id.user_pwd_last_btn_deal_save);
		// The check uses the form the app sends: DES-encrypted with the key from the ckey string
		// resource, so success means trade34 was saved.
		String trade = new DESUtil(string(R.string.ckey)).encrypt("trade34");
		assertTrue(platform(Constants.URL_PAY_CENTER_VALIDATE_DEAL_PWD, new JSONObject().put("dealPassword", trade)).getBoolean("success"));
	}

	@Test
	public void bindAndChangeThePhone() throws Exception {
		ContentValues account = hallWithAccount();
		UserPwdSafeguardActivity guard = safeguard();
		// An account with no phone shows no_setting.
		assertEquals(string(R.string.no_setting), text(guard, R.id.phone_status_txt));
		guard.findViewById(R.id.phone_rela).performClick();
		UserPhoneSafeguardActivity phone = (UserPhoneSafeguardActivity) top();
		// A first binding asks for no login password; once a phone is bound, changing it does.
		assertEquals(View.GONE, phone.findViewById(R.id.login_pwd_linear).getVisibility());
		// Ten digits are refused by a length check; eleven are accepted.
		type(phone, R.id.user_phone, "1380013800");
		phone.findViewById(R.id.save).performClick();
		toast("手机号码位数不正确，请重新输入");
		type(phone, R.id.user_phone, "13800138000");
		phone.findViewById(R.id.save).performClick();
		// Saving returns to the safeguard screen, which then shows the new number.
		waitFor("the bound phone", 20000, () -> top() == guard && "13800138000".equals(text(guard, R.id.phone_status_txt)));

		guard.findViewById(R.id.phone_rela).performClick();
		phone = (UserPhoneSafeguardActivity) top();
		assertEquals(View.VISIBLE, phone.findViewById(R.id.login_pwd_linear).getVisibility());
		type(phone, R.id.user_login_pwd, "notmine1");
		type(phone, R.id.user_phone, "13900139000");
		phone.findViewById(R.id.save).performClick();
		toast("登录密码错误");
		type(phone, R.id.user_login_pwd, account.getAsString("password"));
		phone.findViewById(R.id.save).performClick();
		waitFor("the changed phone", 20000, () -> top() == guard && "13900139000".equals(text(guard, R.id.phone_status_txt)));
		// The platform holds the changed number.
		assertEquals("13900139000", platform(Constants.URL_USER_MANAGER, new JSONObject()).getJSONObject("account").getString("phone"));
	}

	@Test
	public void bindThePhoneOnThePasswordSecurityScreen() throws Exception {
		hallWithAccount();
		// nothing in the app opens this screen, so it is started as the system would
		UserPwdSecurityActivity security = launch(new Intent(RuntimeEnvironment.getApplication(), UserPwdSecurityActivity.class)
				.putExtra("phone", "").putExtra("email", ""));
		// The mail tab and then the phone tab are tapped, leaving the phone part visible and the
		// e-mail part hidden.
		security.findViewById(R.id.user_security_pwd_text_mail).performClick();
		security.findViewById(R.id.user_security_pwd_text_phone).performClick();
		assertEquals(View.VISIBLE, security.findViewById(R.id.user_pwd_security_phone_frist).getVisibility());
		assertEquals(View.GONE, security.findViewById(R.id.user_pwd_security_email_frist).getVisibility());
		type(security, R.id.user_pwd_security_first_edit_handset_num, "13800138000");
		security.findViewById(R.id.user_pwd_security_first_btn_handset_save).performClick();
		toast(string(R.string.user_info_update_success));
		// Counts user_update_phone broadcasts that carry the new number; exactly one is expected.
		int told = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			told += "com.cydetra.v5game.user_update_phone".equals(i.getAction()) && "13800138000".equals(i.getStringExtra("phone")) ? 1 : 0;
		}
		assertEquals(1, told);
	}

	@Test
	public void bindAnEmailAndAskForItsVerification() throws Exception {
		hallWithAccount();
		UserPwdSafeguardActivity guard = safeguard();
		assertEquals(string(R.string.no_setting), text(guard, R.id.email_status_txt));
		guard.findViewById(R.id.email_rela).performClick();
		UserEmailSafeguardActivity email = (UserEmailSafeguardActivity) top();
		assertEquals(View.GONE, email.findViewById(R.id.login_pwd_linear).getVisibility());
		// An empty address is refused with a toast.
		email.findViewById(R.id.apply_validate).performClick();
		toast("邮箱地址不能为空");
		type(email, R.id.user_email, "player@example.com");
		email.findViewById(R.id.apply_validate).performClick();
		// The address is shown masked: the first and last letters of the local part around four
		// asterisks, so "player" becomes "p****r".
		waitFor("the bound e-mail", 20000, () -> top() == guard && "p****r@example.com".equals(text(guard, R.id.email_status_txt)));
		assertEquals(string(R.string.no_validate), text(guard, R.id.email_validate_txt));

		guard.findViewById(R.id.email_rela).performClick();
		UserEmailSafeguardAgainActivity again = (UserEmailSafeguardAgainActivity) top();
		// The second e-mail screen shows the same masked address.
		assertEquals("p****r@example.com", text(again, R.id.user_email_again));
		again.findViewById(R.id.apply_validate_again).performClick();
		waitFor("the verified e-mail", 20000, () -> top() == guard && string(R.string.valedated).equals(text(guard, R.id.email_validate_txt)));
		JSONObject account = platform(Constants.URL_USER_MANAGER, new JSONObject()).getJSONObject("account");
		assertEquals("player@example.com", account.getString("email"));
		// The platform keeps the full address and reports type 1 after the verification.
		assertEquals(1, account.getInt("type"));
	}

	/** Taps the password row; the screen opens on the given part. */
	private static UserPwdActivity passwords(UserCenterActivity centre, int part) {
		// The same row opens whichever part fits the account's state, and the assertion checks
		// that it is the expected part.
		centre.findViewById(R.id.user_manager_layout_user_pwd).performClick();
		UserPwdActivity pwd = (UserPwdActivity) top();
		assertEquals(View.VISIBLE, pwd.findViewById(part).getVisibility());
		return pwd;
	}

	/** Saves and waits for the toast and the way back to the user centre. */
	private static void saved(UserPwdActivity pwd, int save) {
		pwd.findViewById(save).performClick();
		toast(string(R.string.user_info_update_success));
		// After a save the user returns to GameActivity, which hosts the user centre.
		waitFor("the user centre", 20000, () -> top() instanceof GameActivity);
	}

	private static UserPwdSafeguardActivity safeguard() {
		// The security row of the user centre opens the safeguard screen.
		userCentre().findViewById(R.id.user_manager_layout_user_pwd_security).performClick();
		return (UserPwdSafeguardActivity) top();
	}
}
