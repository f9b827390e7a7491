/*
 * Binds a new email or changes the current one, then asks the server to send a validation mail.
 * initView reads the phone, email and type extras. An empty current email means first-time setup,
 * which hides the password row and shows the setting tip; otherwise the modify tip and password
 * row appear. onClick checks the inputs with the UserSafeguardCommonActivity validators and posts
 * an act 131 JSON body. On success, urlRequestEnd updates the shared Constants.accountVo,
 * broadcasts user_update_info and goes back.
 */
package com.cydetra.v5game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.user.UserPwdResetVo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置或修改邮箱并申请验证
 */
public class UserEmailSafeguardActivity extends UserSafeguardCommonActivity implements
		View.OnClickListener {
	private static final String TAG = UserEmailSafeguardActivity.class.getSimpleName();

	/**
	 * The currently bound email from the extras. Whether it is empty picks the mode both in
	 * initView and in onClick.
	 */
	private String email;
	/**
	 * Holds the address captured when the request is sent, so that the stored email matches what
	 * was submitted.
	 */
	private String sentEmail;
	private String phone;
	private Button mApplyVal;
	private LinearLayout mLoginPwdLinear;
	private EditText mEmail;
	private EditText mLoginPwd;
	private Context mContext;
	private TextView mEmailTip;
	private View mLoadingView;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_email_safe_guard);
		mContext = this;
		initView();
	}

	private void initView() {
		mLoadingView = findViewById(R.id.user_center_loading);
		mLoadingView.setVisibility(View.GONE);
		mApplyVal = (Button) findViewById(R.id.apply_validate);
		mApplyVal.setOnClickListener(this);
		mLoginPwd = (EditText) findViewById(R.id.user_login_pwd);
		mEmail = (EditText) findViewById(R.id.user_email);
		mEmailTip = (TextView)findViewById(R.id.email_tip);
		mLoginPwdLinear = (LinearLayout) findViewById(R.id.login_pwd_linear);
		phone = getExtraString("phone");
		email = getExtraString("email");
		type = getExtraInt("type");
		// Setup mode needs only an address; modify mode also needs the login password.
		if(TextUtils.isEmpty(email)){
			mLoginPwdLinear.setVisibility(View.GONE);
			mEmailTip.setText(getResources().getString(R.string.setting_email_tip));
		}else{
			mLoginPwdLinear.setVisibility(View.VISIBLE);
			mEmailTip.setText(getResources().getString(R.string.modify_email_tip));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.apply_validate:// 申请驗證
			JSONObject json = new JSONObject();
			// In setup mode only the email is validated and sent.
			if(TextUtils.isEmpty(email)){
				if(!validateEmail(mEmail)){
					return;
				}
				try {
					json.put("act", 131);
					json.put("email", mEmail.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				// The || short-circuits, so the email is validated only after the password passes.
				if(!validatePwd(mLoginPwd) || !validateEmail(mEmail)){
					return;
				}
				try {
					// Both modes use act 131 at the same URL; they differ only in whether
					// "password" is included.
					json.put("act", 131);
					json.put("password", mLoginPwd.getText().toString());
					json.put("email", mEmail.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mLoadingView.setVisibility(View.VISIBLE);
			sentEmail = mEmail.getText().toString();
			urlRequest(Constants.URL_USER_UPDATE_PWD, json.toString());
			break;
		}
	}
	
	@Override
	public void urlRequestStart(Object result) {
		super.urlRequestStart(result);
		mLoadingView.setVisibility(View.GONE);
	}
	
	@Override
	public void urlRequestEnd(CallBackResult result) {
		if (result != null) {
			ResponseResultVO resultVo = (ResponseResultVO) result.obj;
			UserPwdResetVo pwdVo = (UserPwdResetVo) resultVo.obj;
			// Success is judged by the outer isSuccess flag. A code of "1" sets type 1 (bound) and
			// "0" sets type 0; a null or other code leaves type unchanged.
			if (resultVo.isSuccess) {
				// 申请邮件发送成功
				if (pwdVo.code != null) {
					if ("1".equals(pwdVo.code)) {
						// 绑定成功
						Constants.accountVo.type = 1;
					} else if ("0".equals(pwdVo.code)) {
						// 未绑定
						Constants.accountVo.type = 0;
					}
				}
				showToast(resultVo.msg, getString(R.string.user_email_apply_validate));
				Intent intent = new Intent();
				intent.setAction("com.cydetra.v5game.user_update_info");
				// The broadcast lets listeners reload user info before this screen closes.
				sendBroadcast(intent);
				// This takes the email that was sent, not the field's text when the response arrives.
				Constants.accountVo.email = sentEmail;
				doBackAction();
			} else {
				// On failure the screen stays open so the user can correct the input.
				showToast(resultVo.msg, "申请验证失败");
			}

		}
	}

	@Override
	public void urlRequestException(Object result) {
		super.urlRequestException(result);
		// The loading view is hidden after a request error so the form can be used again.
		mLoadingView.setVisibility(View.GONE);
	}
}
