/*
 * Lets the user bind or change the phone number on the account. An empty "phone" extra means only
 * a new number is needed and the password row is hidden; otherwise the login password must also be
 * entered. Save validates the inputs and posts a JSON body with act 132 to URL_USER_UPDATE_PWD. On
 * success urlRequestEnd shows a toast, broadcasts an info update, saves the new number in
 * Constants.accountVo and goes back, and the loading view stays visible from request start until
 * the request ends or fails.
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

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.ResponseResultVO;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPhoneSafeguardActivity extends UserSafeguardCommonActivity implements View.OnClickListener {

	private EditText mLoginPwd;
	private EditText mPhone;
	private Button mSave;
	private View mLoadingView;
	private Context mContext;
	private LinearLayout mLoginPwdLinear;
	private String phone;
	private String email;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_phone_safe_guard);
		mContext = this;
		initView();
	}

	private void initView() {
		mLoadingView = findViewById(R.id.user_center_loading);
		// Hidden until a request starts.
		mLoadingView.setVisibility(View.GONE);

		mLoginPwdLinear = (LinearLayout) findViewById(R.id.login_pwd_linear);
		mSave = (Button) findViewById(R.id.save);
		mSave.setOnClickListener(this);
		mLoginPwd = (EditText) findViewById(R.id.user_login_pwd);
		mPhone = (EditText) findViewById(R.id.user_phone);

		phone = getExtraString("phone");
		email = getExtraString("email");
		type = getExtraInt("type");
		// The password row is shown only when a phone number is already bound.
		if (TextUtils.isEmpty(phone)) {
			mLoginPwdLinear.setVisibility(View.GONE);
		} else {
			mLoginPwdLinear.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			JSONObject obj = new JSONObject();
			// The request is sent only after every shown field validates, and the password joins
			// the body only when a number is already bound.
			if (TextUtils.isEmpty(phone)) {
				if (validatePhone(mPhone)) {
					try {
						obj.put("act", 132);
						obj.put("phone", mPhone.getText().toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					urlRequest(Constants.URL_USER_UPDATE_PWD, obj.toString());
				}
			} else {

				if (validatePwd(mLoginPwd)) {
					if (validatePhone(mPhone)) {
						try {
							obj.put("act", 132);
							obj.put("password", mLoginPwd.getText().toString());
							obj.put("phone", mPhone.getText().toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						urlRequest(Constants.URL_USER_UPDATE_PWD, obj.toString());
					}
				}

			}
			break;
		default:
			break;
		}
	}

	@Override
	public void urlRequestStart(Object result) {
		super.urlRequestStart(result);
		mLoadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void urlRequestException(Object result) {
		super.urlRequestException(result);
		mLoadingView.setVisibility(View.GONE);
	}

	@Override
	public void urlRequestEnd(CallBackResult result) {
		if (result != null) {
			ResponseResultVO resultVo = (ResponseResultVO) result.obj;
			if (resultVo.isSuccess) {
				if (result.url.equals(Constants.URL_USER_UPDATE_PWD)) {
					showToast(resultVo.msg, getString(R.string.user_info_update_success));
					Intent intent = new Intent();
					intent.setAction("com.cydetra.v5game.user_update_info");
					sendBroadcast(intent);
					// The new number is saved to the shared account only after the server reports
					// success.
					Constants.accountVo.phone = mPhone.getText().toString();
				}

				// Any successful reply closes the screen, whichever URL it came from.
				doBackAction();
			} else {
				showToast(resultVo.msg, "保存失败");
			}
		}
		// Runs for every outcome, including a null result, so the loading view never stays up.
		mLoadingView.setVisibility(View.GONE);
	}

}
