/*
 * Shared helpers for the safeguard screens: reading extras from the launching intent, checking
 * password, email and phone fields, masking an email and showing a message with a fallback. Each
 * validator shows its message through showMsg and returns false at the first rule that fails.
 */
package com.cydetra.v5game;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

public class UserSafeguardCommonActivity extends BaseActivity {
	protected String getExtraString(String tag) {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		return bundle.getString(tag);
	}

	protected int getExtraInt(String key) {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		return bundle.getInt(key);
	}

	protected boolean validatePwd(EditText pwd) {
		boolean result = false;
		String pwds = pwd.getText().toString();
		if (TextUtils.isEmpty(pwds)) {
			showMsg("登录密码不能为空");
		} else if (!(pwds.length() >= 6 && pwds.length() <= 12)) {
			showMsg("登录密码格式不正确，请输入6-12个字母数字组合");
		} else {
			result = true;
		}
		return result;
	}
	
	protected boolean validateEmail(EditText email){
		boolean result;
		if (TextUtils.isEmpty(email.getText().toString())) {
			showMsg("邮箱地址不能为空");
			result=false;
		} else{
			result=true;
		}
		return result;
	}
	
	protected boolean validatePhone(EditText phone){
		boolean result=false;
		if (TextUtils.isEmpty(phone.getText().toString())) {
			showMsg("手机号码不能为空");
		} else if (!(phone.getText().toString().length() == 11)) {
			showMsg("手机号码位数不正确，请重新输入");
		} else{
			result=true;
		}
		return result;
	}
	
	protected String formatEmail(String email){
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
	
	/**
	 * An empty or null showTip falls back to defaultTip.
	 */
	protected void showToast(String showTip,String defaultTip){
		if (TextUtils.isEmpty(showTip)) {
			showMsg(defaultTip);
		} else{
			showMsg(showTip);
		}
	}
}
