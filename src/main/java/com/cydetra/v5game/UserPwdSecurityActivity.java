/*
 * Lets the user bind or change the phone number and the email used for account security, each
 * behind its own tab. onCreate reads phone and email from the launching extras and shows either
 * the first-time form or the change form for the phone, and the tab clicks swap between the four
 * form layouts. Each save button checks its fields, builds a JSON request with act 131 for email
 * or 132 for phone, and sends it through updatePwdSecurity. The request includes the login
 * password when an existing value is changed. urlRequestEnd then shows the server's message, or on
 * success broadcasts the update and leaves the screen.
 */
package com.cydetra.v5game;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.ResponseResultVO;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 修改密码安全设置
 */

public class UserPwdSecurityActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The launching intent and its extras are kept so the tab clicks can re-check which values
	 * were passed in.
	 */
	private Intent mIntent;
	private Bundle mBundle;
	private TextView mPwdSecurityHandsetText;// TITLE手机安全
	private TextView mPwdSecurityEmalText;// TITLE邮箱安全
	private LinearLayout mPwdSecurityPhoneFristLayout;// 首次设置手机布局
	private LinearLayout mPwdSecurityEmailFristLayout;// 首次设置邮箱布局
	private LinearLayout mPwdSecurityPhoneLastLayout;// 设置手机成功布局
	private LinearLayout mPwdSecurityEmailLastLayout;// 设置邮箱成功布局
	private LinearLayout mPwdSecurityTitleLayout;// TITLE背景布局
	private EditText mPwdSecurityFristPhoneEdit;// 首次手机号码设置
	private EditText mPwdSecurityFristEmailEdit;// 首次邮箱地址设置
	private EditText mPwdSecurityLastHandsetLoginPwdEdit;// 手机登陆密码设置
	private EditText mPwdSecurityLastHandsetPhoneEdit;// 手机号码设置
	private EditText mPwdSecurityLastEmailLoginPwdEdit;// 邮箱登陆密码设置
	private EditText mPwdSecurityLastEmailAddressEdit;// 邮箱地址设置
	private TextView mPwdSecurityNowPhoneNumText;// 手机号码显示
	private TextView mPwdSecurityNowEmailText;// 邮箱显示
	private Button mPwdSecurityLastPhoneSaveBtn;// 手机保存按钮
	private Button mPwdSecurityLastEmailSaveBtn;// 邮箱保存按钮
	private Button mHandsetFristSaveBtn;
	private Button mEmailFristSaveBtn;
	private String phone;
	private String email;
	/**
	 * This is the endpoint for every save request sent from this screen.
	 */
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_pwd_security);
		mIntent=getIntent();
		mBundle=mIntent.getExtras();
		
		// Phone and email come from the launching extras; a phone save sets phone to the number it
		// sends. The tab clicks below read mBundle again instead of these fields.
		phone=mBundle.getString("phone");
		email=mBundle.getString("email");
		
		url=Constants.URL_USER_UPDATE_PWD;
		mPwdSecurityHandsetText=(TextView) findViewById(R.id.user_security_pwd_text_phone);
		mPwdSecurityEmalText=(TextView) findViewById(R.id.user_security_pwd_text_mail);
		mPwdSecurityPhoneFristLayout=(LinearLayout) findViewById(R.id.user_pwd_security_phone_frist);
		mPwdSecurityEmailFristLayout=(LinearLayout) findViewById(R.id.user_pwd_security_email_frist);
		mPwdSecurityPhoneLastLayout=(LinearLayout) findViewById(R.id.user_pwd_security_phone_last);
		mPwdSecurityEmailLastLayout=(LinearLayout) findViewById(R.id.user_pwd_security_email_last);
		mPwdSecurityTitleLayout=(LinearLayout) findViewById(R.id.user_pwd_layout_title);
		mPwdSecurityFristPhoneEdit=(EditText) findViewById(R.id.user_pwd_security_first_edit_handset_num);
		mPwdSecurityFristEmailEdit=(EditText) findViewById(R.id.user_pwd_security_frist_edit_email);
		mPwdSecurityLastHandsetLoginPwdEdit=(EditText) findViewById(R.id.user_pwd_security_last_edit_handset_login);
		mPwdSecurityLastHandsetPhoneEdit=(EditText) findViewById(R.id.user_pwd_security_last_edit_handset_num);
		mPwdSecurityLastEmailLoginPwdEdit=(EditText) findViewById(R.id.user_pwd_security_last_edit_emial_login);
		mPwdSecurityLastEmailAddressEdit=(EditText) findViewById(R.id.user_pwd_security_last_edit_email);
		mPwdSecurityNowPhoneNumText=(TextView) findViewById(R.id.user_pwd_security_last_text_handset_now);
		mPwdSecurityNowEmailText=(TextView) findViewById(R.id.user_pwd_security_last_text_email_now);
		mPwdSecurityLastPhoneSaveBtn=(Button) findViewById(R.id.user_pwd_security_last_btn_handset_save);
		mPwdSecurityLastEmailSaveBtn=(Button) findViewById(R.id.user_pwd_security_last_btn_emial_save);
		mEmailFristSaveBtn=(Button) findViewById(R.id.user_pwd_security_frist_btn_emial_save);
		mHandsetFristSaveBtn=(Button) findViewById(R.id.user_pwd_security_first_btn_handset_save);
		
		/*****
		 * 检测是否绑定手机号码或邮箱
		 * *******/
		
		// 首次设置手机
		if(phone==null||phone.equals("")){
			// With no phone passed in, the first-time bind form is shown; otherwise the change
			// form is shown with the current number.
			mPwdSecurityPhoneFristLayout.setVisibility(View.VISIBLE);
			mPwdSecurityPhoneLastLayout.setVisibility(View.GONE);
		}else{
			mPwdSecurityNowPhoneNumText.setText(phone);
			mPwdSecurityPhoneFristLayout.setVisibility(View.GONE);
			mPwdSecurityPhoneLastLayout.setVisibility(View.VISIBLE);
		}
		
		//显示当前邮箱
		if(email!=null&&!email.equals("")){
			// The email layouts are not switched here; only the current-address label is filled.
			mPwdSecurityNowEmailText.setText(email);
		}
		
		// All four save buttons and both tab labels go to onClick, which dispatches on the view
		// id.
		mPwdSecurityLastPhoneSaveBtn.setOnClickListener(this);
		mPwdSecurityLastEmailSaveBtn.setOnClickListener(this);
		mHandsetFristSaveBtn.setOnClickListener(this);
		mEmailFristSaveBtn.setOnClickListener(this);
		mPwdSecurityHandsetText.setOnClickListener(this);
		mPwdSecurityEmalText.setOnClickListener(this);
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//手机安全点击
		case R.id.user_security_pwd_text_phone:
			// The phone tab picks the bind or change form from the extras, hides both email forms
			// and moves the tab highlight to the left.
			if(mBundle.getString("phone")==null||mBundle.getString("phone").equals("")){
				mPwdSecurityPhoneFristLayout.setVisibility(View.VISIBLE);
				mPwdSecurityPhoneLastLayout.setVisibility(View.GONE);
			}else{
				mPwdSecurityPhoneFristLayout.setVisibility(View.GONE);
				mPwdSecurityPhoneLastLayout.setVisibility(View.VISIBLE);
			}
			mPwdSecurityEmailFristLayout.setVisibility(View.GONE);
			mPwdSecurityEmailLastLayout.setVisibility(View.GONE);
			mPwdSecurityTitleLayout.setBackgroundResource(R.drawable.user_pwd_dott_left);
			break;
			
		//邮箱安全点击
		case R.id.user_security_pwd_text_mail:
			// The email tab makes the same choice from the email extra, hides both phone forms in
			// either branch and moves the highlight to the right.
			if(mBundle.getString("email")==null||mBundle.getString("email").equals("")){
				mPwdSecurityEmailFristLayout.setVisibility(View.VISIBLE);
				mPwdSecurityEmailLastLayout.setVisibility(View.GONE);
				mPwdSecurityPhoneFristLayout.setVisibility(View.GONE);
				mPwdSecurityPhoneLastLayout.setVisibility(View.GONE);
			}else{
				mPwdSecurityEmailFristLayout.setVisibility(View.GONE);
				mPwdSecurityEmailLastLayout.setVisibility(View.VISIBLE);
				mPwdSecurityPhoneFristLayout.setVisibility(View.GONE);
				mPwdSecurityPhoneLastLayout.setVisibility(View.GONE);
			}
			mPwdSecurityTitleLayout.setBackgroundResource(R.drawable.user_pwd_dott_right);
			break;
		
		//首次输入邮箱保存	
		case R.id.user_pwd_security_frist_btn_emial_save:
			String fristEmailAddress=mPwdSecurityFristEmailEdit.getText().toString();
			// Only emptiness is checked, so a non-empty address is sent as typed.
			if(fristEmailAddress.equals("")){
				showMsg("邮箱地址不能为空");
				mPwdSecurityFristEmailEdit.requestFocus();
			}else{
				//网络请求
				try {
					JSONObject obj=new JSONObject();
					// act 131 marks an email update, and the first-time form sends no password.
					obj.put("act",131);
					obj.put("email", fristEmailAddress);
					
					updatePwdSecurity(obj);
					
				} catch (JSONException e) {
					// On a JSON error nothing is sent and the user sees no message.
					e.printStackTrace();
				}
			}
			break;
			
			//更换邮箱保存
		case R.id.user_pwd_security_last_btn_emial_save:
			String lastEmailLoginPwd=mPwdSecurityLastEmailLoginPwdEdit.getText().toString();
			String lastEmailAddress=mPwdSecurityLastEmailAddressEdit.getText().toString();
			// The password is checked before the address, so when both are empty only the password
			// prompt shows and that field takes focus.
			if(lastEmailLoginPwd.equals("")){
				showMsg("登陆密码不能为空");
				mPwdSecurityLastEmailLoginPwdEdit.requestFocus();
			}else if(lastEmailAddress.equals("")){
				showMsg("邮箱地址不能为空");
				mPwdSecurityLastEmailAddressEdit.requestFocus();;
			}else{
				//网络请求
				try {
					JSONObject obj=new JSONObject();
					obj.put("act",131);
					obj.put("password", lastEmailLoginPwd);
					obj.put("email", lastEmailAddress);
					
					updatePwdSecurity(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;

			//首次设置手机保存
		case R.id.user_pwd_security_first_btn_handset_save:
			String fristPhoneNum=mPwdSecurityFristPhoneEdit.getText().toString();
			// Exactly 11 characters are required, so '1380013800' (10) is rejected and
			// '13800138000' is sent. The characters themselves are not checked.
			if(fristPhoneNum.equals("")){
				showMsg("手机号码不能为空");
				mPwdSecurityFristPhoneEdit.requestFocus();
			}else if(fristPhoneNum.length()!=11){
				showMsg("手机号码位数不正确，请重新输入");
				mPwdSecurityFristPhoneEdit.requestFocus();
			}else{
				//网络请求
				try {
					JSONObject obj=new JSONObject();
					// act 132 marks a phone update.
					obj.put("act",132);
					obj.put("phone", fristPhoneNum);
					
					updatePwdSecurity(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			break;
			
			//更换手机保存
		case R.id.user_pwd_security_last_btn_handset_save:
			String lastHandsetLoginPwd=mPwdSecurityLastHandsetLoginPwdEdit.getText().toString();
			String lastPhoneNum=mPwdSecurityLastHandsetPhoneEdit.getText().toString();
			if(lastHandsetLoginPwd.equals("")){
				showMsg("登陆密码不能为空");
				mPwdSecurityLastHandsetLoginPwdEdit.requestFocus();
			}else if(lastPhoneNum.equals("")){
				showMsg("手机号码不能为空");
				 mPwdSecurityLastHandsetPhoneEdit.requestFocus();
			}else if(lastPhoneNum.length()>0&&lastPhoneNum.length()!=11){
				showMsg("手机号码位数不正确，请重新输入");
				 mPwdSecurityLastHandsetPhoneEdit.requestFocus();
			}else{
				//网络请求
				try {
					JSONObject obj=new JSONObject();
					obj.put("act",132);
					// Changing a bound phone also sends the login password, unlike the first-time
					// form.
					obj.put("password", lastHandsetLoginPwd);
					obj.put("phone", lastPhoneNum);
					
					updatePwdSecurity(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * optString returns the fallback when the key is absent, so an email request leaves phone as
	 * it was. A phone request stores its number before the request goes out, whatever the reply
	 * is. For example, sending '13800138000' sets phone to that number right away.
	 */
	public void updatePwdSecurity(JSONObject params) {
		phone=params.optString("phone", phone);
		urlRequest(url,params.toString());
	}

	@Override
	public void urlRequestStart(Object result) {
		// Adds nothing to the base start handling.
		super.urlRequestStart(result);
	}

	@Override
	public void urlRequestEnd(CallBackResult result) {
		// A null result is ignored; otherwise result.obj is taken as a ResponseResultVO.
		if (result != null) {
			ResponseResultVO resultVo = (ResponseResultVO) result.obj;
			if (resultVo.isSuccess) {
				Toast.makeText(this, getString(R.string.user_info_update_success), Toast.LENGTH_SHORT).show();
				Intent intent=new Intent();
				// Both broadcasts carry the phone last sent by either phone form, or the bound one
				// after an email save.
				if(mPwdSecurityLastHandsetPhoneEdit.getText()!=null){
					intent.putExtra("phone", phone);
				}
				// Two broadcasts go out, one per action, so receivers listening for either action
				// learn of the update.
				intent.setAction("com.cydetra.v5game.user_update_info");
				sendBroadcast(intent);
				
				Intent phoneIntent=new Intent();
				phoneIntent.setAction("com.cydetra.v5game.user_update_phone");
				if (mPwdSecurityLastHandsetPhoneEdit.getText()!=null) {
					phoneIntent.putExtra("phone", phone);
				}
				sendBroadcast(phoneIntent);
				// The screen is left only after a successful save; on failure the forms stay open
				// for another try.
				doBackAction();
			} else {
				// A failure shows the server's msg as given.
				Toast.makeText(this, resultVo.msg, Toast.LENGTH_SHORT).show();
				
			}
		}
	}

	@Override
	public void urlRequestException(Object result) {
		// Exceptions get only the base handling, and no form or field on this screen is reset.
		super.urlRequestException(result);
	}
}
