/*
 * Lets the user set or change either the login password or the trade (deal) password. It picks one
 * of four forms from the accountState and priorityId extras of the launching Intent. onCreate
 * shows the first form and the tab background; onClick switches tabs and, for each save button,
 * checks the fields and sends a JSON body with an "act" code (11 login, 12 deal) through
 * updatePwd. The reply comes back in urlRequestEnd, which uses the static pwdState and the
 * isLoginPwd flag to update the shared account data before going back. The saving overlay stays
 * visible from the send until the end or exception callback hides it.
 */
package com.cydetra.v5game;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.user.UserPwdResetVo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理账户密码
 */
public class UserPwdActivity extends BaseActivity implements View.OnClickListener{
	
	private static final String TAG = "UserPwdActivity";
	
	private TextView mUserPwdLoginTab,mUserPwdDealTab;//登陆密码,交易密码切换按钮
	private LinearLayout mUserPwdLoginFristLayout;//第一次设置登陆密码
	private LinearLayout mUserPwdLoginLastLayout;//第二次修改登陆密码
	private LinearLayout mUserPwdDealFristLayout;//第一次设置交易密码
	private LinearLayout mUserPwdDealLastLayout;//第二次设置交易密码
	private LinearLayout mUserPwdTitleLayout;//密码TAB切换按钮背景层
	private LinearLayout mUserPwdSaveingLayout;//保存时提示框
	
	private EditText mFristLoginPwdEdit,mFristLoginConfrimEdit;//第一次登陆输入框
	private EditText mLastLoginOriPwdEdit,mLastLoginPwdEdit,mLastLoginPwdConfrimEdit;//第二次修改登录密码框
	private EditText mFristDealPwdEdit,mFristDealConfrimEdit;//第一次交易输入框
	private EditText mLastDealOriEdit,mLastDealPwdEdit,mLastDealPwdConfrimEdit;//第二次修改交易密码框
	
	private Button mFristLoginSaveBtn,mFristDealSaveBtn;//第一次修改提交按钮
	private Button mLastLoginSaveBtn,mLastDealSaveBtn;//第二次修改提交按钮
	
	/**
	 * Read once in onCreate; getInt returns 0 for a missing key, so a missing value counts as "not
	 * set yet".
	 */
	private Bundle extras;//页面间传递数据
	
	/**
	 * Static, so the value outlives this activity and is shared by all instances; urlRequestEnd
	 * reads it to decide which cached account flag to raise. Only the two first-time save buttons
	 * assign it.
	 */
	public static int pwdState = 0;//0为设置登陆密码，1为设置交易密码

	/**
	 * 0 means no login password yet, which shows the first-time login form and blocks the deal
	 * tab; any other value shows the change forms.
	 */
	private int accountState;
	/**
	 * 0 means no deal password yet, which shows the first-time deal form; any other value shows
	 * the change form that asks for the old deal password.
	 */
	private int priorityId;
	
	private String url;
	
	/**
	 * Set by every save button before the request, so urlRequestEnd knows whether to write the new
	 * login password to the content provider and SD card.
	 */
	private boolean isLoginPwd = false;//是否为修改登陆密码
	
	/**
	 * Wires up the views and chooses the starting form; extras must be present, or the getInt
	 * calls throw.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_pwd);
		
		extras = getIntent().getExtras();
		priorityId = extras.getInt("priorityId");
		accountState = extras.getInt("accountState");
		
		url = Constants.URL_USER_UPDATE_PWD;
		
		//初始化标签按钮
		mUserPwdLoginTab = (TextView)findViewById(R.id.user_pwd_text_login);
		mUserPwdDealTab = (TextView)findViewById(R.id.user_pwd_text_deal);
		
		//初始化Layout
		mUserPwdLoginFristLayout = (LinearLayout)findViewById(R.id.user_pwd_layout_login_frist);
		mUserPwdLoginLastLayout = (LinearLayout)findViewById(R.id.user_pwd_layout_login_last);
		mUserPwdDealFristLayout = (LinearLayout)findViewById(R.id.user_pwd_layout_deal_frist);
		mUserPwdDealLastLayout = (LinearLayout)findViewById(R.id.user_pwd_layout_deal_last);
		mUserPwdTitleLayout = (LinearLayout)findViewById(R.id.user_pwd_layout_title);
		mUserPwdSaveingLayout = (LinearLayout)findViewById(R.id.user_pwd_saveing);
		
		//初始化输入框
		mFristLoginPwdEdit = (EditText)findViewById(R.id.user_pwd_frist_edit_login_pwd);
		mFristLoginConfrimEdit = (EditText)findViewById(R.id.user_pwd_frist_edit_login_confirm_pwd);
		mLastLoginOriPwdEdit = (EditText)findViewById(R.id.user_pwd_last_edit_login_ori_pwd);
		mLastLoginPwdEdit = (EditText)findViewById(R.id.user_pwd_last_edit_login_pwd);
		mLastLoginPwdConfrimEdit = (EditText)findViewById(R.id.user_pwd_last_edit_login_confirm_pwd);
		mFristDealPwdEdit = (EditText)findViewById(R.id.user_pwd_frist_edit_deal_pwd);
		mFristDealConfrimEdit = (EditText)findViewById(R.id.user_pwd_frist_edit_deal_confirm_pwd);
		mLastDealOriEdit = (EditText)findViewById(R.id.user_pwd_last_edit_deal_ori_pwd);
		mLastDealPwdEdit = (EditText)findViewById(R.id.user_pwd_last_edit_deal_pwd);
		mLastDealPwdConfrimEdit = (EditText)findViewById(R.id.user_pwd_last_edit_deal_confirm_pwd);
		
		//初始化按钮
		mFristLoginSaveBtn = (Button)findViewById(R.id.user_pwd_frist_btn_login_save);
		mFristDealSaveBtn = (Button)findViewById(R.id.user_pwd_frist_btn_deal_save);
		mLastLoginSaveBtn = (Button)findViewById(R.id.user_pwd_last_btn_login_save);
		mLastDealSaveBtn = (Button)findViewById(R.id.user_pwd_last_btn_deal_save);
		//判断登陆密码
		if(accountState==0){
			mUserPwdTitleLayout.setBackgroundResource(R.drawable.user_pwd_dott_left);
			mUserPwdLoginFristLayout.setVisibility(View.VISIBLE);
			mUserPwdLoginLastLayout.setVisibility(View.GONE);
		}
		else if(priorityId==0&&accountState==0){
			mUserPwdTitleLayout.setBackgroundResource(R.drawable.user_pwd_dott_left);
			mUserPwdLoginFristLayout.setVisibility(View.GONE);
			mUserPwdLoginLastLayout.setVisibility(View.VISIBLE);
		}
		//判断交易密码
		else if(accountState!=0&&priorityId==0){
			mUserPwdTitleLayout.setBackgroundResource(R.drawable.user_pwd_dott_right);
			mUserPwdDealFristLayout.setVisibility(View.VISIBLE);
			mUserPwdDealLastLayout.setVisibility(View.GONE);
			mUserPwdLoginFristLayout.setVisibility(View.GONE);
			mUserPwdLoginLastLayout.setVisibility(View.GONE);
		}
		else if(accountState!=0&&priorityId!=0){
			mUserPwdTitleLayout.setBackgroundResource(R.drawable.user_pwd_dott_right);
			mUserPwdDealLastLayout.setVisibility(View.VISIBLE);
			mUserPwdDealFristLayout.setVisibility(View.GONE);
			mUserPwdLoginFristLayout.setVisibility(View.GONE);
			mUserPwdLoginLastLayout.setVisibility(View.GONE);
			
		}
		//设置监听
		mFristLoginSaveBtn.setOnClickListener(this);
		mFristDealSaveBtn.setOnClickListener(this);
		mLastLoginSaveBtn.setOnClickListener(this);
		mLastDealSaveBtn.setOnClickListener(this);
		mUserPwdLoginTab.setOnClickListener(this);
		mUserPwdDealTab.setOnClickListener(this);
	}

	/**
	 * 监听按钮
	 */
	public void onClick(View v) {
		// Tab ids only swap which layout is visible. Save ids check their fields top to bottom,
		// stop at the first problem with a message and focus, and send only when every check
		// passes.
		switch (v.getId()) {
		case R.id.user_pwd_text_login://点击“登陆密码”显示LoginLayout
			if(accountState==0){
				mUserPwdLoginFristLayout.setVisibility(View.VISIBLE);
				mUserPwdLoginLastLayout.setVisibility(View.GONE);
			}
			else{
				mUserPwdLoginFristLayout.setVisibility(View.GONE);
				mUserPwdLoginLastLayout.setVisibility(View.VISIBLE);
			}
			mUserPwdDealFristLayout.setVisibility(View.GONE);
			mUserPwdDealLastLayout.setVisibility(View.GONE);
			mUserPwdTitleLayout.setBackgroundResource(R.drawable.user_pwd_dott_left);
			break;

		case R.id.user_pwd_text_deal://点击“交易密码”显示DealLayout
			// With no login password yet, the deal tab only shows a toast and the current form
			// stays visible.
			if(accountState==0){
				Toast.makeText(UserPwdActivity.this, "您还没有设置登陆密码，请先设置登陆密码", Toast.LENGTH_SHORT).show();
			}
			else{
				if(priorityId==0){
					mUserPwdDealFristLayout.setVisibility(View.VISIBLE);
					mUserPwdDealLastLayout.setVisibility(View.GONE);
					mUserPwdLoginFristLayout.setVisibility(View.GONE);
					mUserPwdLoginLastLayout.setVisibility(View.GONE);
				}
				else{
					mUserPwdDealLastLayout.setVisibility(View.VISIBLE);
					mUserPwdDealFristLayout.setVisibility(View.GONE);
					mUserPwdLoginFristLayout.setVisibility(View.GONE);
					mUserPwdLoginLastLayout.setVisibility(View.GONE);
				}
				mUserPwdTitleLayout.setBackgroundResource(R.drawable.user_pwd_dott_right);
			}
			break;
			
		// First-time login save: new password and confirmation only, with no old password sent.
		case R.id.user_pwd_frist_btn_login_save://第一次修改登陆密码的保存按钮
			isLoginPwd = true;
			pwdState = 0;
			String newPassword = mFristLoginPwdEdit.getText().toString();
			String loginPwdConfrim = mFristLoginConfrimEdit.getText().toString();
			if(newPassword.equals("") || newPassword == null){//判断密码是否为空
				showMsg("登陆密码不能为空");
				mFristLoginPwdEdit.requestFocus();
				return;
			}
			// Length is counted in characters, so "abc12" (5) and "abcdefghijklm" (13) are
			// rejected while 6 to 12 pass; the letters-and-digits mix named in the message is not
			// checked here.
			if(newPassword.length() < 6 || newPassword.length() > 12){//判断密码格式是否正确
				showMsg("登陆密码格式不正确，请输入6-12个字母数字组合");
				mFristLoginPwdEdit.requestFocus();
				return;
			}
			if(loginPwdConfrim.equals("") || loginPwdConfrim == null){//判断确认密码是否为空
				showMsg("确认密码不能为空");
				mFristLoginConfrimEdit.requestFocus();
				return;
			}
			if(!loginPwdConfrim.equals(newPassword)){//判断确认密码是否与密码一致
				Toast.makeText(UserPwdActivity.this, this.getString(R.string.user_pwd_confrim_false), Toast.LENGTH_SHORT).show();
				mFristLoginConfrimEdit.requestFocus();
				return;
			}
			// Reused by the later cases in this switch; each of them assigns a fresh JSONObject
			// before filling it.
			JSONObject obj = new JSONObject();
			try {
				obj.put("act", 11);
				obj.put("newPassword", newPassword);
				updatePwd(obj);
				// The overlay is shown after updatePwd has issued the request and is hidden again
				// in urlRequestEnd or urlRequestException.
				mUserPwdSaveingLayout.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// First-time deal save, act 12, sends only newDealPassword and sets pwdState to 1 so a
		// success raises priorityId.
		case R.id.user_pwd_frist_btn_deal_save://第一次修改交易密码的保存按钮
			isLoginPwd = false;
			pwdState = 1;
			String dealPassword = mFristDealPwdEdit.getText().toString();
			String dealConfrimPwd = mFristDealConfrimEdit.getText().toString();
			if(dealPassword.equals("") || dealPassword == null){//判断密码是否为空
				showMsg("交易密码不能为空");
				mFristDealPwdEdit.requestFocus();
				return;
			}
			if(dealPassword.length() < 6 || dealPassword.length() > 12 ){//判断密码格式是否正确
				showMsg("交易密码格式不正确，请输入6-12个字母数字组合");
				mFristDealPwdEdit.requestFocus();
				return;
			}
			if(dealConfrimPwd.equals("") || dealConfrimPwd == null){//判断确认密码是否为空
				showMsg("确认密码不能为空");
				mFristDealConfrimEdit.requestFocus();
				return;
			}
			if(!dealPassword.equals(dealConfrimPwd)){//判断确认密码是否与密码一致
				Toast.makeText(UserPwdActivity.this, this.getString(R.string.user_pwd_confrim_deal_false), Toast.LENGTH_SHORT).show();
				mFristDealConfrimEdit.requestFocus();
				return;
			}
			try {
				obj = new JSONObject();
				obj.put("act", 12);
				obj.put("newDealPassword", dealPassword);
				updatePwd(obj);
				mUserPwdSaveingLayout.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
			
		// Change-login save: the old password must also be 6 to 12 characters and is sent as
		// "password" alongside "newPassword".
		case R.id.user_pwd_last_btn_login_save://第二次修改登陆密码的保存按钮
			isLoginPwd = true;
			String password = mLastLoginOriPwdEdit.getText().toString();
			String lastLoginNewPassword = mLastLoginPwdEdit.getText().toString();
			String confrimPwd = mLastLoginPwdConfrimEdit.getText().toString();
			if(password.equals("")){//判断原始密码是否为空
				showMsg("原始密码不能为空");
				mLastLoginOriPwdEdit.requestFocus();
				return;
			}
			if(password.length() < 6 || password.length() > 12){//判断密码格式是否正确
				showMsg("原始密码格式不正确，请输入6-12个字母数字组合");
				return;
			}
			if(lastLoginNewPassword.equals("")){//判断新密码是否为空
				showMsg("登陆密码不能为空");
				mLastLoginPwdEdit.requestFocus();
				return;
			}
			if(lastLoginNewPassword.length() < 6 || lastLoginNewPassword.length() > 12){//判断新密码是否正确
				showMsg("登陆密码格式不正确，请输入6-12个字母数字组合");
				return;
			}
			if(confrimPwd.equals("")){//判断确认密码是否为空
				showMsg("确认密码不能为空");
				mLastLoginPwdConfrimEdit.requestFocus();
				return;
			}
			if(!confrimPwd.equals(lastLoginNewPassword)){//判断确认密码是否与密码一致
				Toast.makeText(UserPwdActivity.this, this.getString(R.string.user_pwd_confrim_false), Toast.LENGTH_SHORT).show();
				mLastLoginPwdConfrimEdit.requestFocus();
				return;
			}
			try {
				obj = new JSONObject();
				obj.put("act", 11);
				obj.put("password", password);
				obj.put("newPassword", lastLoginNewPassword);
				updatePwd(obj);
				mUserPwdSaveingLayout.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
			
		// Change-deal save: the old deal password goes out as "dealPassword" next to
		// "newDealPassword", under the same 6 to 12 length rule.
		case R.id.user_pwd_last_btn_deal_save://第二次修改交易密码的保存按钮
			isLoginPwd = false;
			String oldDealPassword = mLastDealOriEdit.getText().toString();
			String newDealPassword = mLastDealPwdEdit.getText().toString();
			String lastConfrimPwd = mLastDealPwdConfrimEdit.getText().toString();
			if(oldDealPassword.equals("")){//判断原始密码是否为空
				showMsg("原始密码不能为空");
				mLastDealOriEdit.requestFocus();
				return;
			}
			if(oldDealPassword.length() < 6 || oldDealPassword.length() > 12){//判断密码格式是否正确
				showMsg("原始密码格式不正确，请输入6-12个字母数字组合");
				return;
			}
			if(newDealPassword.equals("")){//判断新密码是否为空
				showMsg("交易密码不能为空");
				mLastDealPwdEdit.requestFocus();
				return;
			}
			if(newDealPassword.length() < 6 || newDealPassword.length() > 12){//判断新密码是否正确
				showMsg("交易密码格式不正确，请输入6-12个字母数字组合");
				return;
			}
			if(lastConfrimPwd.equals("")){//判断确认密码是否为空
				showMsg("确认密码不能为空");
				mLastDealPwdConfrimEdit.requestFocus();
				return;
			}
			if(!newDealPassword.equals(lastConfrimPwd)){//判断确认密码是否与密码一致
				Toast.makeText(UserPwdActivity.this, this.getString(R.string.user_pwd_confrim_deal_false), Toast.LENGTH_SHORT).show();
				mLastDealPwdConfrimEdit.requestFocus();
				return;
			}
			try {
				obj = new JSONObject();
				obj.put("act", 12);
				obj.put("dealPassword", oldDealPassword);
				obj.put("newDealPassword", newDealPassword);
				updatePwd(obj);
				mUserPwdSaveingLayout.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	/**
	 * 修改密码
	 * @param params
	 */
	public void updatePwd(JSONObject params){
		//参数中含有密码，日志只记录操作类型
		Mlog.d(TAG, "pwd update act: " + params.optInt("act"));
		// Sends the JSON text to the update-password URL; the result arrives in urlRequestEnd or
		// urlRequestException below.
		urlRequest(url, params.toString());
	}
	

	/**
	 * 请求开始
	 */
	@Override
	public void urlRequestStart(Object result) {
		super.urlRequestStart(result);
	}

	/**
	 * 请求结束
	 */
	@Override
	public void urlRequestEnd(CallBackResult result) {
		// Hidden before the null check, so the overlay disappears even when no result object
		// arrives.
		mUserPwdSaveingLayout.setVisibility(View.GONE);
		if(result!=null){
			// Expects result.obj to be a ResponseResultVO whose obj is a UserPwdResetVo; any other
			// type throws ClassCastException.
			ResponseResultVO resultVo = (ResponseResultVO)(result.obj);//接收返回值
			UserPwdResetVo pwdVo = (UserPwdResetVo)resultVo.obj;//接收返回用户code值
			if(resultVo.isSuccess){//修改成功
				// Updates the cached account so other screens see the new password state without
				// reloading. With pwdState 0, accountState becomes 1; with pwdState 1, priorityId
				// becomes 1 and dealPwdFlag is set.
				if(Constants.userCenterVo!=null&&Constants.userCenterVo.account!=null){
					if(pwdState==0){
						Constants.userCenterVo.account.accountState  = 1;
					}
					if(pwdState==1){
						Constants.userCenterVo.account.priorityId  = 1;
						Constants.dealPwdFlag = true;
					}
				}
				Toast.makeText(UserPwdActivity.this, this.getString(R.string.user_info_update_success), Toast.LENGTH_SHORT).show();
				// The stored LKEY is replaced only when the reply carries a non-empty one;
				// otherwise the earlier value is kept.
				if(resultVo.LKEY != null && !resultVo.LKEY.equals("")){
					SharedPreferencesUtils.setValueByKey(this, "LKEY", resultVo.LKEY);
				}
				
				// Only login-password changes update the local user record; deal-password changes
				// skip straight to the broadcast.
				if(isLoginPwd){//如果修改的是登陆密码
					//保存密码
					//更新数据库记录
					Uri uri = Uri.parse("content://com.cydetra.v5gameprovider/user/act");
					ContentValues values = new ContentValues();
					//根据返回值更新用户数据库记录
					if(pwdVo.code!=null && !pwdVo.code.equals("")){
						values.put("code", pwdVo.code);
					}
					// Falls back to the first-time field and lets the change form's new-password
					// field override it when non-empty. For example, if the first-time field is
					// empty and the change field holds "newpass12", "newpass12" is stored.
					String pwd = "";
					if(mFristLoginPwdEdit.getText()!=null && !mFristLoginPwdEdit.getText().equals("")){
						pwd = mFristLoginPwdEdit.getText().toString();
					}
					if(mLastLoginPwdEdit.getText()!=null && mLastLoginPwdEdit.getText().length()>0){
						pwd = mLastLoginPwdEdit.getText().toString();
					}
					values.put("password",pwd);
					values.put("state", "1");
					values.put("savepassword", 1);
					// Writes code (when returned), password, state "1" and savepassword 1 through
					// the provider URI; what the provider does with an existing row is decided on
					// its side.
					getContentResolver().insert(uri, values);
					
					//更新SDCard上的信息
					ManagerCenter.getInstance(this).saveUserinfoToSDCard(this);
				}
				
				//发送广播
				Intent intent = new Intent();
				intent.setAction("com.cydetra.v5game.user_update_info");
				sendBroadcast(intent);
				
				//返回
				doBackAction();
			}
			else{
				// Shows the server's own message for a rejected change.
				Toast.makeText(UserPwdActivity.this, resultVo.msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 请求有异常
	 */
	@Override
	public void urlRequestException(Object result) {
		// Network failure: hides the overlay and shows a generic error, leaving pwdState and the
		// cached account untouched.
		super.urlRequestException(result);
		mUserPwdSaveingLayout.setVisibility(View.GONE);
		Toast.makeText(UserPwdActivity.this, this.getString(R.string.user_net_error), Toast.LENGTH_SHORT).show();
	}
	
}
