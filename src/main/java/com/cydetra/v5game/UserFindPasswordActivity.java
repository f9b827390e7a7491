/*
 * Lets the user ask the server to recover a password for an account code. On creation it starts an
 * asynchronous query of the local account content provider. The inner handler turns each row into
 * an AccountVo, offers every stored code in the drop-down and pre-fills the edit box with the last
 * logged-in account. The recovery button reads the edit box and posts a JSON body to the password
 * URL, with the login key and channel appended. The inherited request callbacks toggle the loading
 * panel and report the outcome in a toast, while the other button opens the customer-service chat.
 */
package com.cydetra.v5game;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.view.DropDownEditText;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.user.AccountVo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFindPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private DropDownEditText mUserId;
	private Button mUserGetBackEmailBtn;// 获取密码的邮箱,里面涉及多种情况
	private Button mUserFindPwdCallBtn;// 联系客服
	private final static int USER_GET_PWD_PHONE = 0;// 找回密码的手机
	private final static int USER_GET_PWD_EMAIL = 1;// 找回密码的邮箱
	private LinearLayout mLoading;
	private EditText edit;

	/**
	 * Accounts read from the provider, in cursor order; only the query handler fills it, and it is
	 * read there to build the drop-down list.
	 */
	ArrayList<AccountVo> accounts = new ArrayList<AccountVo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login_getpassword);

		mUserId = (DropDownEditText) findViewById(R.id.user_login_edit_id);
		mUserId.isShowDeleteButton = false;
		
		// The drop-down's inner EditText holds the typed or selected code; both onClick and the
		// query handler work on this view rather than on mUserId.
		edit = (EditText) mUserId.findViewById(R.id.edit);		
		mUserGetBackEmailBtn = (Button) findViewById(R.id.user_get_back_pwd_email_btn);
		mUserFindPwdCallBtn = (Button) findViewById(R.id.user_get_back_email_btn);
		mLoading = (LinearLayout) findViewById(R.id.user_find_pwd_loading);

		mUserFindPwdCallBtn.setOnClickListener(this);
		mUserGetBackEmailBtn.setOnClickListener(this);
		
		// The query runs off the main thread and onQueryComplete fills the box later, so a tap
		// before it finishes sends whatever the user has typed, possibly nothing.
		MyAsyncQuery mquer = new MyAsyncQuery(getContentResolver());
		Uri uri = Uri.parse("content://com.cydetra.v5gameprovider/user/list");
		mquer.startQuery(100, null, uri, null, null, null, null);
		
	}

	@Override
	public void onClick(View v) {
		String code = edit.getText().toString();
		switch (v.getId()) {

		case R.id.user_get_back_email_btn: {
			// 回跳到客服界面
			openActivity("customservice", CustomServiceChatActivity.class);
			break;
		}
		case R.id.user_get_back_pwd_email_btn: { // 找密码
			// The code is passed exactly as typed, empty or not; sendMessage builds the request
			// body.
			sendMessage(code, USER_GET_PWD_EMAIL);
			break;
		}
		default:
			break;
		}

	}

	/**
	 * 获取登录key
	 */
	public String getLkey() {
		// Reads the key that the login screen saves under LKEY after a successful login and builds
		// the query suffix. For example, a key abc gives "?LKEY=abc&CH=" followed by Constants.CH.
		String lkey = SharedPreferencesUtils.getValueByKey(this,
				"LKEY");
		return "?LKEY="+lkey + "&CH=" + Constants.CH;
	}

	/**
	 * Builds a JSON body holding the code and a marker key, then posts it to the password URL with
	 * the login-key suffix; an unknown type sends nothing. A JSONException is only printed, and no
	 * request goes out.
	 */
	public void sendMessage(String msg, int type) {
		try {
			String url = Constants.URL_USER_GET_PASSWORD;
			url += getLkey();
			JSONObject params = new JSONObject();
			switch (type) {
			// Both branches send the same code and differ only in which marker key is present.
			case USER_GET_PWD_PHONE: // 用手机找密码
				params.put("code", msg);
				params.put("phone", "0");
				urlRequest(url, params.toString());// 请求回调接口
				break;
			case USER_GET_PWD_EMAIL: // 用邮箱找密码
				params.put("code", msg);
				params.put("email", "1");
				urlRequest(url, params.toString());
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void urlRequestStart(Object result) {
		super.urlRequestStart(result);
		// The panel stays visible for the whole request; urlRequestEnd and urlRequestException
		// both hide it again.
		mLoading.setVisibility(View.VISIBLE);
	}

	@Override
	public void urlRequestEnd(CallBackResult result) {
		// Hidden first, so it also clears when the result or its payload is null and no toast
		// follows.
		mLoading.setVisibility(View.GONE);
		if (result != null) {
			// The payload is cast to ResponseResultVO; on failure the server's msg is shown
			// unchanged.
			ResponseResultVO resultVo = (ResponseResultVO) result.obj;
			if (resultVo != null) {
				if (resultVo.isSuccess) {
					Toast.makeText(this,
							getString(R.string.user_find_pwd_success),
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
		// Hidden before the base class handles the failure.
		mLoading.setVisibility(View.GONE);
		super.urlRequestException(result);
	}

	@Override
	public void onBackPressed() {
		// A true sdk extra makes Back simply finish this activity instead of using the default
		// back handling.
		boolean flag = getIntent().getBooleanExtra("sdk", false);
		if (flag) {
			finish();
		} else {
			super.onBackPressed();
		}
	}
	/**
	 * AsyncQueryHandler delivers onQueryComplete on the thread that created it, here the UI
	 * thread, so views can be changed directly.
	 */
	private class MyAsyncQuery extends AsyncQueryHandler {

		public MyAsyncQuery(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					AccountVo vo = new AccountVo();
					vo.id = cursor.getString(cursor.getColumnIndex("_id"));
					vo.code = cursor.getString(cursor.getColumnIndex("code"));
					vo.name = cursor.getString(cursor.getColumnIndex("name"));
					vo.password = cursor.getString(cursor.getColumnIndex("password"));
					
					// state and savepassword are stored as integers, and only 1 counts as true.
					vo.state = (cursor.getInt(cursor.getColumnIndex("state")) == 1 ? true : false);
					vo.savepassword = (cursor.getInt(cursor.getColumnIndex("savepassword")) == 1 ? true : false);
					accounts.add(vo);
				}
				
				// Closed here because the handler hands ownership of the cursor to this callback.
				cursor.close();
				
				if(accounts.size() > 0){
					ArrayList<String> data = new ArrayList<String>();
					// The first account is the default, and each later account with state set
					// overrides it, so the last flagged row wins. For example, rows A(0), B(1),
					// C(1) leave C in the box.
					edit.setText(accounts.get(0).code);
					for (int i = 0; i <accounts.size();i++) {
						AccountVo account = accounts.get(i);
						data.add(account.code);
						if(account.state){
							//找到最后登陆的用户
							edit.setText(account.code);
						}
					}
					// Gives the drop-down every stored code as its choices, in cursor order.
					mUserId.initData(data);
				}
			}
		}
	}
}
