/*
 * Shows the account's bound phone number and a masked email with its verification state, and opens
 * the matching phone or email screen when a row is tapped. initView fills the labels from the
 * launching intent's extras. Android runs onResume after onCreate and on every return to the
 * screen, and it refills the labels, with colors, from Constants.accountVo. checkEmailStatus turns
 * the email and its type flag into emailStatus, and both the labels and the email row's click
 * target depend on that value. The current phone, email and type are passed to each opened screen
 * as extras.
 */
package com.cydetra.v5game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydetra.v5game.utils.Constants;

public class UserPwdSafeguardActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = UserPwdSafeguardActivity.class
			.getSimpleName();

	private RelativeLayout mPhoneRela;

	private RelativeLayout mEmailRela;

	private TextView mPhoneStatusTxt;

	private TextView mEmailStatusTxt;
	
	private TextView mEmailValidateTxt;
	private String phone;
	private String email;
	
	//邮箱验证标识     0：未验证   1：通过验证
	private int type;
	
	//邮箱设置状态  -1    未设置、-2预加载、0  未验证、1  已验证
	private int emailStatus=-2;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_pwd_safe_guard);
		// Resource lookups go through mContext, so it must be set before initView runs.
		mContext=this;
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// These values are read from the shared account object rather than the extras, so changes
		// made by the child screens show after returning.
		phone=Constants.accountVo.phone;
		type=Constants.accountVo.type;
		email=Constants.accountVo.email;
		
		if (TextUtils.isEmpty(phone)) {
			mPhoneStatusTxt.setText(getStrFromRes(R.string.no_setting));
			mPhoneStatusTxt.setTextColor(getColorFromRes(R.color.no_validate));
		} else {
			mPhoneStatusTxt.setText(phone);
			mPhoneStatusTxt
					.setTextColor(getColorFromRes(R.color.phone_email_font));
		}
		// emailStatus is refreshed here because onClick picks which email screen to open from it.
		emailStatus=checkEmailStatus(email, type);
		if (emailStatus==-1) {
			mEmailStatusTxt.setText(getStrFromRes(R.string.no_setting));
			mEmailStatusTxt.setTextColor(getColorFromRes(R.color.no_validate));
		} else {
			mEmailStatusTxt.setText(formatEmail(email));
			mEmailStatusTxt
					.setTextColor(getColorFromRes(R.color.phone_email_font));
			if (emailStatus==0) {
				mEmailValidateTxt.setText(getStrFromRes(R.string.no_validate));
				mEmailValidateTxt.setTextColor(getColorFromRes(R.color.no_validate));
			} else if (emailStatus==1) {
				mEmailValidateTxt.setText(getStrFromRes(R.string.valedated));
				mEmailValidateTxt.setTextColor(getColorFromRes(R.color.validated));
			}
		}
	}

	private void initView() {
		mPhoneRela = (RelativeLayout) findViewById(R.id.phone_rela);
		mEmailRela = (RelativeLayout) findViewById(R.id.email_rela);
		mPhoneStatusTxt = (TextView) findViewById(R.id.phone_status_txt);
		mEmailStatusTxt = (TextView) findViewById(R.id.email_status_txt);
		mEmailValidateTxt=(TextView) findViewById(R.id.email_validate_txt);

		mPhoneRela.setOnClickListener(this);
		mEmailRela.setOnClickListener(this);
		// The extras are read once here, and onResume overwrites all three values from the account
		// object before the screen is shown.
		phone = getExtraString("phone");
		email = getExtraString("email");
		type = getExtraInt("type");
		
		if (TextUtils.isEmpty(phone)) {
			mPhoneStatusTxt.setText(getStrFromRes(R.string.no_setting));
		} else {
			mPhoneStatusTxt.setText(phone);
		}
		emailStatus=checkEmailStatus(email, type);
		if (emailStatus==-1) {
			mEmailStatusTxt.setText(getStrFromRes(R.string.no_setting));
		} else {
			mEmailStatusTxt.setText(formatEmail(email));
			if (emailStatus==0) {
				mEmailValidateTxt.setText(getStrFromRes(R.string.no_validate));
			} else if (emailStatus==1) {
				mEmailValidateTxt.setText(getStrFromRes(R.string.valedated));
			}
		}
		

	}
	
	/**
	 * An empty or null email gives -1. Otherwise type 1 gives 1 and any other type gives 0, so a
	 * set email with type 0 yields 0.
	 */
	private int checkEmailStatus(String email,int type){
		int status=1;
		if (TextUtils.isEmpty(email)) {
			status=-1;
		} else{
			if (type==1) {
				status=1;
			} else{
				status=0;
			}
		}
		return status;
	}
	
	private String getStrFromRes(int id){
		return mContext.getResources().getString(id);
	}
	
	private int getColorFromRes(int id){
		return mContext.getResources().getColor(id);
	}
	
	private String getExtraString(String tag) {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		return bundle.getString(tag);
	}
	
	private int getExtraInt(String key){
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		return bundle.getInt(key);
	}
	
	/**
	 * Packs the current phone, email and type under the same keys this screen reads, for the next
	 * screen.
	 */
	private Bundle putExtras(){
		Bundle bundle=new Bundle();
		bundle.putString("phone", phone);
		bundle.putString("email", email);
		bundle.putInt("type", type);
		return bundle;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phone_rela:
			startActivity(UserPhoneSafeguardActivity.class);
			break;

		case R.id.email_rela:
			// An unset (-1) or verified (1) email opens UserEmailSafeguardActivity, and an
			// unverified one (0) opens UserEmailSafeguardAgainActivity.
			if (emailStatus==1||emailStatus==-1) {
				startActivity(UserEmailSafeguardActivity.class);
			} else{
				startActivity(UserEmailSafeguardAgainActivity.class);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Overloads Activity.startActivity with a class argument, attaches putExtras and launches
	 * through openActivity under TAG.
	 */
	private void startActivity(Class activityClass){
		Intent intent = new Intent();
		intent.setClass(mContext, activityClass);
		intent.putExtras(putExtras());
		openActivity(TAG, intent);
	}
	
	private String formatEmail(String email){
		String[] strs=email.split("@");
		
		char[] leftStr=strs[0].toCharArray();
		String left=String.valueOf(leftStr[0]);
		for (int i = 0; i < leftStr.length-2; i++) {
			left=left+"*";
		}
		if(leftStr.length>1){
			left=left+leftStr[leftStr.length-1];
		}
		return left+"@"+strs[1];
		
	}

}
