/*
 * Lets the user request account recovery by email, or open a dialog from the second button.
 * onClick reads the text field and passes it to sendMessage, which posts a JSON body with an email
 * key to the get-back-ID URL. The inherited request callbacks show the saving panel while the
 * request runs, then report success or the server's message in a toast.
 */
package com.cydetra.v5game;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.view.SettingDialog;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.ResponseResultVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回账号Activity
 * 
 */
public class UserGetBackIDActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText mEmailEdit;
	private TextView mServicePhoneText;
	private Button mEmailBtn;
	private Button mCallBtn;

	private LinearLayout mSaveingLayout;
	private final static int GET_BACK_ID_PHONE = 0; // 找会账号的手机
	private final static int GET_BACK_ID_EMAIL = 1; // 找会账号的邮箱

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All view lookups and listeners are set up in init, so it must run after super.onCreate
		// and before any click can arrive.
		init();
	}

	public void init() {
		setContentView(R.layout.user_getback_id); // 找回账号布局
		mEmailEdit = (EditText) findViewById(R.id.user_getback_id_phone_edit);
		mServicePhoneText = (TextView) findViewById(R.id.user_getback_id_email_edit);
		mSaveingLayout = (LinearLayout) findViewById(R.id.user_center_update_info_saveing);
		mEmailBtn = (Button) findViewById(R.id.user_getback_id_phone_btn);
		mCallBtn = (Button) findViewById(R.id.user_getback_id_email_btn);
		mEmailBtn.setOnClickListener(this);
		mCallBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_getback_id_phone_btn: { // 用手机找账号
			String email = mEmailEdit.getText().toString();
			// sendMessage handles only the email type, so this is the type that produces a
			// request.
			sendMessage(email, GET_BACK_ID_EMAIL);
			break;
		}
		case R.id.user_getback_id_email_btn: {// 找邮箱
			// A new dialog is built on every tap, and nothing is sent to the server from this
			// branch.
			SettingDialog cell = new SettingDialog(this, 5);
			cell.show();
			break;
		}
		}
	}

	/**
	 * 找回账号向服务器端发送信息
	 */
	private void sendMessage(String msg, int type) {
		// No login-key suffix is appended here, unlike the password screen; the body carries only
		// the entered text, under the email key.
		String url = Constants.URL_PAY_GET_BACK_ID;
		JSONObject params = new JSONObject();
		switch (type) {
		case GET_BACK_ID_EMAIL: // 用电子邮箱找账号
			try {
				params.put("email", msg);
				urlRequest(url, params.toString());
			} catch (JSONException e) {
				// A JSON failure is only printed, and no request goes out.
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void urlRequestStart(Object result) {
		super.urlRequestStart(result);
		mSaveingLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void urlRequestEnd(CallBackResult result) {
		// Hidden first, so the panel clears even when no result or payload arrives.
		mSaveingLayout.setVisibility(View.GONE);
		if (result != null) {
			ResponseResultVO resultVo = (ResponseResultVO) result.obj;
			if (resultVo != null) {
				if (resultVo.isSuccess) {
					Toast.makeText(this,
							getString(R.string.user_pay_get_back_id_success),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, resultVo.msg, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	@Override
	public void urlRequestException(Object result) {
		// Cleared before the base class reports the failure.
		mSaveingLayout.setVisibility(View.GONE);
		super.urlRequestException(result);
	}
}
