/*
 * Serves an account whose email still awaits validation, showing the current address through
 * formatEmail. It offers two requests that share one response handler. The first changes to a new
 * email, validating password and email and posting act 131 to URL_USER_UPDATE_PWD. The second
 * resends validation to the current address through URL_USER_VALIDATE_MAIL. resultEmail records
 * the address of the most recent request, and urlRequestEnd uses result.url to tell which request
 * finished.
 */
package com.cydetra.v5game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.user.UserPwdResetVo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮箱验证再次获取验证码
 */
public class UserEmailSafeguardAgainActivity extends UserSafeguardCommonActivity implements View.OnClickListener  {
	private static final String TAG = UserEmailSafeguardAgainActivity.class.getSimpleName();
	
	private Button mApplyVal,mApplyValAgain;
	private EditText mEmail,mLoginPwd;
	private TextView mEmailAgain;
	private String email;
	private String phone;
	private Context mContext;
	private View mLoadingView;
	private int type;
	/**
	 * The address of the last request sent. It is written into Constants.accountVo only when the
	 * change request succeeds.
	 */
	private String resultEmail;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.user_email_safe_guard_again);
		initView();
	}
	private void initView(){
		mLoadingView = findViewById(R.id.user_center_loading);
		mLoadingView.setVisibility(View.GONE);
		mEmail = (EditText) findViewById(R.id.user_email);
		mEmailAgain = (TextView) findViewById(R.id.user_email_again);
		mApplyVal = (Button)findViewById(R.id.apply_validate);
		mApplyValAgain = (Button)findViewById(R.id.apply_validate_again);
		mLoginPwd = (EditText)findViewById(R.id.user_login_pwd);
		
		mApplyValAgain.setOnClickListener(this);
		mApplyVal.setOnClickListener(this);
		phone = getExtraString("phone");
		email = getExtraString("email");
		type = getExtraInt("type");
		mEmailAgain.setText(formatEmail(email));
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.apply_validate:
			JSONObject json1 = new JSONObject();
			// Password and email are checked one after the other, stopping at the first failure.
			if(!validatePwd(mLoginPwd)){
				return;
			}
			if(!validateEmail(mEmail)){
				return;
			}
			try{
				json1.put("act", 131);
				json1.put("password", mLoginPwd.getText().toString());
				json1.put("email", mEmail.getText().toString());
			}catch (JSONException e) {
				e.printStackTrace();
			}
			// Captured before sending, so later edits to the field do not change the stored
			// address.
			resultEmail = mEmail.getText().toString();
			mLoadingView.setVisibility(View.VISIBLE);
			urlRequest(Constants.URL_USER_UPDATE_PWD, json1.toString());
			break;
		case R.id.apply_validate_again:
			// Resending uses the email extra as it is, with no input checks and no password.
			JSONObject json = new JSONObject();
			try{
				json.put("act", 131);
				json.put("email", email);
			}catch (JSONException e) {
				e.printStackTrace();
			}
			resultEmail = email;
			mLoadingView.setVisibility(View.VISIBLE);
			urlRequest(Constants.URL_USER_VALIDATE_MAIL, json.toString());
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
		if(result != null){
			ResponseResultVO resultVo = (ResponseResultVO)result.obj;
			UserPwdResetVo pwdVo = (UserPwdResetVo)resultVo.obj;
			if(resultVo.isSuccess){
				// A code of "1" sets the shared account type to 1 and "0" sets it to 0; any other
				// code leaves it unchanged.
				if(pwdVo.code != null){
					if ("1".equals(pwdVo.code)) {
						// 绑定成功
						Constants.accountVo.type = 1;
					}
					else if ("0".equals(pwdVo.code)) {
						// 未绑定
						Constants.accountVo.type = 0;
					}
				}
				showToast(resultVo.msg, getString(R.string.user_email_apply_validate));
				// Only the change request broadcasts and stores resultEmail. For example, a resend
				// finishes with the VALIDATE_MAIL url, skips this block and just goes back.
				if(result.url.equals(Constants.URL_USER_UPDATE_PWD)){
					Intent intent=new Intent();
					intent.setAction("com.cydetra.v5game.user_update_info");
					sendBroadcast(intent);	
				    Constants.accountVo.email = resultEmail;
				}
				doBackAction();
			}else{
				// On failure the server message is shown and the screen stays open.
				showToast(resultVo.msg, "申请验证失败");
			}
		}
	
		
	}
	@Override
	public void urlRequestException(Object result) {
		super.urlRequestException(result);
		mLoadingView.setVisibility(View.GONE);
	}


}
