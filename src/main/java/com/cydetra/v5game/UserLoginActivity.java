/*
 * Runs the login screen: sign-in with an account code and password, one-tap registration from
 * device identifiers, and a row of up to four hot games. On creation it loads stored accounts from
 * the content provider into the drop-down and requests the hot-game list. Login, register and
 * hot-game requests all go through the inherited urlRequest, and urlRequestEnd tells them apart by
 * result.url. A successful login or registration stores the login key, writes the account back to
 * the provider, broadcasts the login and leaves the screen. Typing or picking a code fills the
 * password field from the stored account, but only if its password was saved.
 */
package com.cydetra.v5game;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydetra.v5game.utils.AsyncBitmapLoader;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.DESUtil;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.utils.SimResolve;
import com.cydetra.v5game.view.DropDownEditText;
import com.cydetra.v5game.view.SettingDialog;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.GameDataVo;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.user.AccountVo;
import com.cydetra.v5game.vo.user.UserRegisterVo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends BaseActivity implements View.OnClickListener,
		TextWatcher {
	private static final String TAG = "UserLoginActivity";
	private DropDownEditText mUserId;
	private EditText mUserPwd;
	private Button mLogin, mNewLogin;
	private View hotgame_ll;
	private TextView findPassword, findAccount;
	private CheckBox remenber;
	private EditText edit;
	/**
	 * Stored accounts from the provider, read by the text watcher and by the selection and remove
	 * listeners; lookups find nothing until the async query completes.
	 */
	ArrayList<AccountVo> accounts = new ArrayList<AccountVo>();
	AsyncBitmapLoader bitmapLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_login);
		isHaveMenue = true;
		bitmapLoader = new AsyncBitmapLoader(this);
		mUserId = (DropDownEditText) findViewById(R.id.user_login_edit_id);
		mUserPwd = (EditText) findViewById(R.id.user_login_edit_pwd);
		mLogin = (Button) findViewById(R.id.user_login_btn_login);
		mNewLogin = (Button) findViewById(R.id.user_login_btn_login_new);
		findAccount = (TextView) findViewById(R.id.textView2);
		findPassword = (TextView) findViewById(R.id.textView4);
		remenber = (CheckBox) findViewById(R.id.remember);
		hotgame_ll =  findViewById(R.id.hotgame_ll);
		

		findPassword.setOnClickListener(this);
		findAccount.setOnClickListener(this);
		mLogin.setOnClickListener(this);
		mNewLogin.setOnClickListener(this);
		
		mUserId.setSelectedListener(new DropDownEditText.OnSelectedListener() {
			@Override
			public void onSelected(String value) {
				// Looks up the picked code in accounts and copies its stored password only when
				// savepassword is set.
				AccountVo vo = getPasswordByCode(value);
				if(vo.savepassword){
					mUserPwd.setText(vo.password);
				}
			}
		});
		mUserId.setOnRemoveListener(new DropDownEditText.OnRemoveListener() {
			@Override
			public void remove(final String code) {
				// The confirmation dialog opens only for a code present in accounts, and the loop
				// stops at the first match.
				if(!TextUtils.isEmpty(code)){
					int count = accounts.size();
					for (int i = 0; i < count; i++) {
						if(code.equals(accounts.get(i).code)){
							SettingDialog delete = new SettingDialog(UserLoginActivity.this, 9);
							delete.setmListenner(new SettingDialog.OnClickListenner() {
								
								@Override
								public void doOk() {
									Uri uri = Uri.parse("content://com.cydetra.v5gameprovider/user/delete");
									// Deletion goes through the provider's update call on the
									// delete URI, matching rows by code.
									getContentResolver().update(uri, null, "code=?", new String[]{code});
									mUserId.deleteItemByCode(code);
									
									if(code.equals(mUserId.getText())){
										mUserId.setText("");
										mUserPwd.setText("");
									}
									// Rewrites the saved user info after the deletion; the same
									// call also runs after each successful login.
									ManagerCenter.getInstance(UserLoginActivity.this).saveUserinfoToSDCard(UserLoginActivity.this);
								}
								
								@Override
								public void doCancel() {
									
								}
							});
							delete.show();
							break;
						}
					}
				}
			}
		});
		
		// Emptied before the query, so the list holds only this query's rows.
		accounts.clear();
		edit = (EditText) mUserId.findViewById(R.id.edit);
		// Registered before the query completes, so when the handler sets the last-used code, the
		// watcher fills in its password at once.
		edit.addTextChangedListener(this);
		MyAsyncQuery mquer = new MyAsyncQuery(getContentResolver());
		Uri uri = Uri.parse("content://com.cydetra.v5gameprovider/user/list");
		mquer.startQuery(100, null, uri, null, null, null, null);
		
		// The hot-game request goes out together with the account query; setHotGame fills at most
		// four slots, whatever the list size.
		urlRequest(Constants.URL_HOT_GAME, "{\"threshold\":4}");
	}

	/**
	 * Disables the remember box and both buttons while any request runs, the hot-game one
	 * included, so a second submit is blocked until a response or exception re-enables them.
	 */
	private void setEnable(boolean enabled){
		remenber.setEnabled(enabled);
		mLogin.setEnabled(enabled);
		mNewLogin.setEnabled(enabled);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textView2:
			openActivity("findname", UserFindNameActivity.class);
			break;
		case R.id.textView4:
			openActivity("findpassword", UserFindPasswordActivity.class);
			break;
		case R.id.user_login_btn_login:
			try {
				String psw = mUserPwd.getText().toString();
				String user = mUserId.getText().toString();
				// Both fields must be non-empty; otherwise only an input error is shown.
				if (!TextUtils.isEmpty(psw) && !TextUtils.isEmpty(user)) {
					SimResolve.getDeviceInfo(this);
					//密码加密
					String ckey = getString(R.string.ckey);
					DESUtil des = new DESUtil(ckey);
					// Only the encrypted form is sent. The plain text stays in mUserPwd, and that
					// is what urlRequestEnd stores after a login.
					psw = des.encrypt(psw);
					
					JSONObject obj = new JSONObject();
					obj.put("password", psw);
					obj.put("code", user);
					obj.put("imei", SimResolve.imei);
					obj.put("mac", SimResolve.macAddress);
					
					String param = obj.toString();
					login(param);
				} else {
					showMsg(R.string.user_login_input_err);
				}

			} catch (Exception e) {
				// Any failure, encryption included, is printed, and no request is made.
				e.printStackTrace();
			}
			break;
		case R.id.user_login_btn_login_new: {
			try {
				SimResolve.getDeviceInfo(this);
				
				JSONObject obj = new JSONObject();
				obj.put("imei", SimResolve.imei);
				obj.put("mac", SimResolve.macAddress);
				
				// Registration sends only the device identifiers; urlRequestEnd then saves and
				// broadcasts the account and password returned in the reply.
				register(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
			
		case R.id.hot_img_01:
		case R.id.hot_img_02:
		case R.id.hot_img_03:
		case R.id.hot_img_04:
			// setHotGame stores each GameDataVo under the key R.id.hot_img_01 on every slot, so
			// all four slots read it back with that same key.
			GameDataVo game = (GameDataVo) v.getTag(R.id.hot_img_01);
			if (game != null) {
				Intent intent = new Intent();
				// Built against MainContainerActivityGroup's context and opened through
				// openActivity under the id login.
				intent.setClass(MainContainerActivityGroup.mContext,
						MicroDetailActivity.class);
				intent.putExtra("gameId", game._id);
				openActivity("login", intent);
			}
			break;
		default:
			break;
		}
	}

	public void login(String param) {
		urlRequest(Constants.URL_USER_LOGIN, param);
	}

	public void register(JSONObject obj) {
		urlRequest(Constants.URL_USER_REGISTER, obj.toString());
	}

	@Override
	public void urlRequestStart(Object result) {
		// Called for every request, including the hot-game one.
		setEnable(false);
	}
	
	@Override
	public void urlRequestEnd(CallBackResult result) {
		if(result!=null){
			// Controls are re-enabled only when a result arrives.
			setEnable(true);
			// The hot-game reply is recognised by URL; anything else is treated as a login or
			// registration reply.
			if (Constants.URL_HOT_GAME.equals(result.url)) { // 热门游戏
				ResponseResultVO rro = (ResponseResultVO) result.obj;
				if (rro.isSuccess && rro.obj != null) {
					@SuppressWarnings("unchecked")
					List<GameDataVo> games = (List<GameDataVo>) rro.obj;
					// The list may hold more than four games; setHotGame ignores any index past 3.
					int size = games.size();
					for (int i = 0; i < size; i++) {
						setHotGame(games.get(i), i);
					}
				}
			} else {
				if(result.obj!=null){
					ResponseResultVO rro = (ResponseResultVO) result.obj;
					
					// A login counts as successful only with a non-empty LKEY, isSuccess and a
					// payload; otherwise the server's message is shown, if there is one.
					if(!TextUtils.isEmpty(rro.LKEY) && rro.isSuccess && rro.obj!=null){
						Intent intent = new Intent();
						intent.setAction("com.cydetra.v5game.user_login_broadcast");
						// Limits the broadcast to receivers in this app's package.
						intent.setPackage(getPackageName());
						intent.putExtra("flag", true);
						// The key is kept in memory on ManagerCenter and in preferences, where the
						// password screen's getLkey reads it.
						ManagerCenter.getInstance(this).lkey = rro.LKEY;
						SharedPreferencesUtils.setValueByKey(this, "LKEY", rro.LKEY);
						
						Uri uri = Uri
								.parse("content://com.cydetra.v5gameprovider/user/act");
						
						// Login and register replies both carry a UserRegisterVo, whose account
						// supplies the code, name and password.
						UserRegisterVo vo = (UserRegisterVo) rro.obj;
						AccountVo av = vo.account;
						ContentValues values = new ContentValues();
						values.put("code", av.code);
						
						intent.putExtra("username", av.name);
						intent.putExtra("usercode", av.code);
						intent.putExtra("priorityId", av.priorityId);
						// Registration stores and broadcasts the server-issued password and marks
						// the broadcast as type 1. A login stores the plain text the user typed
						// instead.
						if(Constants.URL_USER_REGISTER.equals(result.url)){
							values.put("password", av.password);
							showMsg(R.string.user_reg_success);
							intent.putExtra("type", 1);
							intent.putExtra("password", av.password);
						} else {
							values.put("password", mUserPwd.getText().toString());
							showMsg(R.string.user_login_success);
						}
						// A state of 1 marks the last logged-in account, which the query handlers
						// choose to pre-fill; savepassword decides whether its password is filled
						// back later.
						values.put("state", "1");
						values.put("name", av.name);
						values.put("savepassword", remenber.isChecked() ?  1 : 0);
						getContentResolver().insert(uri, values);
						
						ManagerCenter.getInstance(UserLoginActivity.this).saveUserinfoToSDCard(UserLoginActivity.this);
						sendBroadcast(intent);
						
						// Hides the keyboard before the screen is left.
						InputMethodManager im = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(mUserId.getWindowToken(), 0);
						
						// Sets the page index on GameActivity's static instance before
						// doBackAction leaves this screen.
						GameActivity.instance.index = Constants.PAGE_INDEX_USER_1;
						doBackAction();
					} else {
						if(!TextUtils.isEmpty(rro.msg)){
							showMsg(rro.msg);
						}
					}
				}
			}
		}
	}

	/**
	 * Linear search by exact code that returns the first match, or null for an empty code or when
	 * nothing matches.
	 */
	private AccountVo getPasswordByCode(String code){
		if(!TextUtils.isEmpty(code)){
			int count = accounts.size();
			for (int i = 0; i <count;i ++) {
				if(code.equals(accounts.get(i).code)){
					return accounts.get(i);
				}
			}
			return  null;
		}
		return null;
	}

	@Override
	public void urlRequestException(Object result) {
		setEnable(true);
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		// Runs on every edit, including setText calls from code. An exact match with a saved
		// password fills the field, and anything else clears it; for example, one extra character
		// typed after a saved code clears the password.
		String str = arg0.toString();
		AccountVo v = getPasswordByCode(str);
		if(v!=null){
			if(v.savepassword){
				mUserPwd.setText(v.password);
			} else {
				mUserPwd.setText("");
			}
		} else {
			mUserPwd.setText("");
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
		
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		
	}

	/**
	 * Parses rows the same way as the password screen, but here setting edit's text also fires
	 * afterTextChanged, which fills in the saved password.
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
					
					vo.state = (cursor.getInt(cursor.getColumnIndex("state")) == 1 ? true : false);
					vo.savepassword = (cursor.getInt(cursor.getColumnIndex("savepassword")) == 1 ? true : false);
					accounts.add(vo);
				}
				
				cursor.close();
				
				if(accounts.size() > 0){
					ArrayList<String> data = new ArrayList<String>();
					// The first account is the default, and a later row with state set replaces
					// it, the last such row winning.
					edit.setText(accounts.get(0).code);
					for (int i = 0; i <accounts.size();i++) {
						AccountVo account = accounts.get(i);
						data.add(account.code);
						if(account.state){
							//找到最后登陆的用户
							edit.setText(account.code);
						}
					}
					mUserId.initData(data);
				}
			}
		}
	}

	/**
	 * Maps indexes 0 to 3 onto the four fixed slots; any other index returns without changing
	 * anything.
	 */
	private void setHotGame(GameDataVo game, int index) {
		ImageView hot_img;
		TextView hot_text;
		switch (index) {
		case 0:
			hot_img = (ImageView) findViewById(R.id.hot_img_01);
			hot_text = (TextView) findViewById(R.id.hot_img_name_01);
			break;
		case 1:
			hot_img = (ImageView) findViewById(R.id.hot_img_02);
			hot_text = (TextView) findViewById(R.id.hot_img_name_02);
			break;
		case 2:
			hot_img = (ImageView) findViewById(R.id.hot_img_03);
			hot_text = (TextView) findViewById(R.id.hot_img_name_03);
			break;
		case 3:
			hot_img = (ImageView) findViewById(R.id.hot_img_04);
			hot_text = (TextView) findViewById(R.id.hot_img_name_04);
			break;
		default:
			return;
		}
		hot_text.setText(game.name);
		// The logo URL is the view's plain tag, so the image callback can find the view with
		// findViewWithTag; the game itself goes under a keyed tag for onClick.
		hot_img.setTag(game.logo);
		hot_img.setTag(R.id.hot_img_01, game);
		Bitmap bitmap = bitmapLoader.loadBitmap(game.logo,
				new AsyncBitmapLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						// The view is looked up again by URL, so an image that arrives after the
						// slot's tag has changed finds no view and is dropped.
						ImageView img = (ImageView) hotgame_ll.findViewWithTag(imageUrl);

						if (img != null) {
							if (imageBitmap != null) {
								Drawable bg = new BitmapDrawable(imageBitmap);
								img.setBackgroundDrawable(bg);
							}
						}
					}
				});

		// A null return shows the placeholder icon until the callback, if it runs, sets the real
		// image.
		if (bitmap == null) {
			hot_img.setBackgroundResource(R.drawable.icon_no);
		} else {
			Drawable bg = new BitmapDrawable(bitmap);
			hot_img.setBackgroundDrawable(bg);
		}
		hot_img.setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without a true flag extra, Back opens a SettingDialog instead of leaving. Other keys,
		// and the flagged case, return false so default handling runs.
		boolean flag = false;
		Intent mIntent = this.getIntent();
		if (mIntent != null) {
			flag = mIntent.getBooleanExtra("flag", false);
		}
		if (!flag && keyCode == KeyEvent.KEYCODE_BACK) {
			SettingDialog exit = new SettingDialog(
					MainContainerActivityGroup.mContext,
					4);
			exit.show();
			return true;
		}
		return false;
	}
}
