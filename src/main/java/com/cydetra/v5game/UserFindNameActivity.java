/*
 * Recovers a username by email. onClick rejects an empty address; otherwise sendMessage posts
 * {"email": ...} to the get-code URL, with the stored LKEY and the channel constant CH appended as
 * query parameters. The loading overlay is shown when the request starts and hidden when it ends
 * or fails. Success shows a fixed toast and failure shows the server message. The second button
 * opens the customer service chat, and back presses finish directly when the "sdk" extra is true.
 */
package com.cydetra.v5game;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.ResponseResultVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮箱找回用户名
 *
 */
public class UserFindNameActivity extends BaseActivity implements View.OnClickListener{
	
	private Button mUserGetBackEmailBtn,mUserFindNameCallBtn;
	private EditText mUserEmailEdit;
	private LinearLayout mLoading;
	/** 0 表示从手机号获取验证码，1 表示从邮箱获取验证码 */
	private static final int USER_GET_CODE_PHONE = 0,USER_GET_CODE_EMAIL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login_getaccount);
		mUserEmailEdit=(EditText)findViewById(R.id.user_get_back_phone_edit);

		mLoading=(LinearLayout)findViewById(R.id.user_find_id_loading);
		mUserGetBackEmailBtn=(Button)findViewById(R.id.user_get_back_phone_btn);
		mUserFindNameCallBtn=(Button)findViewById(R.id.user_get_back_email_btn);
		
		mUserGetBackEmailBtn.setOnClickListener(this);
		mUserFindNameCallBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.user_get_back_phone_btn:
			//通过邮箱找回用户名
			String email=mUserEmailEdit.getText().toString();
			// Only an exactly empty string is rejected here; input made only of whitespace is
			// still sent.
			if(email.equals("")){
				Toast.makeText(this, getString(R.string.user_find_name_email_null), Toast.LENGTH_SHORT).show();
				return;
			}
			sendMessage(email, USER_GET_CODE_EMAIL);
			break;
		case R.id.user_get_back_email_btn:
			//跳转到客服页面
			openActivity("customservice", CustomServiceChatActivity.class);
			break;
		}
		
	}
	
	/**
	 * 获取请求地址后面的LKEY跟CH参数
	 * @return
	 */
	public String getLkey(){
		// The query is built by plain concatenation without encoding. For example, LKEY "abc" and
		// CH "x" give "?LKEY=abc&CH=x".
		String lkey=SharedPreferencesUtils.getValueByKey(this, "LKEY");
		return "?LKEY="+lkey+"&CH="+Constants.CH;
	}
	
	/***
	 * 发送找回用户名的请求
	 * @param msg
	 * @param type
	 */
	public void sendMessage(String msg,int type){
		try {
			String url=Constants.URL_USER_GET_CODE;
			url+=getLkey();

			JSONObject params = new JSONObject();
			// The switch has a single case, so only the email type builds a body and calls
			// urlRequest.
			switch (type) {
			case USER_GET_CODE_EMAIL:
				params.put("email", msg);
				urlRequest(url, params.toString());
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void urlRequestStart(Object result) {
		// The overlay is shown before the base class handles the start.
		mLoading.setVisibility(View.VISIBLE);
		super.urlRequestStart(result);
	}
	
	@Override
	public void urlRequestEnd(CallBackResult result) {
		// The overlay is hidden before any null check, so it also disappears when the result is
		// null.
		mLoading.setVisibility(View.GONE);
		if(result!=null){
			ResponseResultVO resultVo=(ResponseResultVO)result.obj;
			if(resultVo!=null){
				if(resultVo.isSuccess){
					Toast.makeText(UserFindNameActivity.this, getString(R.string.user_find_name_success), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(this, resultVo.msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	@Override
	public void urlRequestException(Object result) {
		mLoading.setVisibility(View.GONE);
		super.urlRequestException(result);
	}
	
	@Override
	public void onBackPressed() {
		// When the caller set "sdk" to true, finish() closes this screen directly instead of using
		// the default back handling.
		boolean flag=getIntent().getBooleanExtra("sdk", false);
		if(flag){
			finish();
		}else{
			super.onBackPressed();
		}
	}
}
