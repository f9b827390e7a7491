/*
 * Lets the user edit nickname, sex, age range and screen resolution, pre-filled from the launching
 * intent's extras, and posts them as one JSON body to the user-update URL. onCreate stores the
 * extras bundle, fills the views and routes every click to onClick. onClick toggles the sex
 * images, opens CallbackDialog pickers whose callbacks write the chosen label into the text views,
 * or shows the saving overlay and calls saveUserInfo. The BaseActivity request callbacks then hide
 * the overlay; on success they toast, broadcast the user_update_info action and leave the screen.
 */
package com.cydetra.v5game;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.v5game.adapter.UserAgeDialogAdapter;
import com.cydetra.v5game.adapter.UserLcdDialogAdapter;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.view.CallbackDialog;
import com.cydetra.v5game.view.OnCallbackListener;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.CallbackDialogVo;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.user.UserAgeVo;
import com.cydetra.v5game.vo.user.UserInfoResetVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新用户基本信息：昵称、性别、年龄、分辨率
 */
public class UserCenterUpdateInformationActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG="UserCenterUpdateInformationActivity";
	
	private Button mSaveBtn;
	private EditText mUserNameEdit;
	private ImageView mUserManIV,mUserWomanIV;
	private RelativeLayout mUserAgeLayout,mUserLcdLayout;
	private LinearLayout mSaveLayout;
	private TextView mUserAgeText,mUserLcdText;
	/**
	 * Kept after onCreate so saveUserInfo can read the account id and original name again. The
	 * launching intent must carry extras, because this bundle is read without a null check.
	 */
	private Bundle bundle;
	/**
	 * 0 means man and 1 means woman. It starts from the "sex" extra and changes only when a sex
	 * image is tapped.
	 */
	private int sex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_information);

		Intent intent=getIntent();
		bundle=intent.getExtras();
		
		mSaveBtn=(Button)findViewById(R.id.user_info_btn_save);
		mUserNameEdit=(EditText)findViewById(R.id.user_info_name_edit);
		mUserManIV=(ImageView)findViewById(R.id.user_update_info_iv_man);
		mUserWomanIV=(ImageView)findViewById(R.id.user_update_info_iv_woman);

		mUserAgeLayout=(RelativeLayout)findViewById(R.id.user_update_info_layout_age_drop);
		mUserLcdLayout=(RelativeLayout)findViewById(R.id.user_update_info_layout_lcd_drop);
		mSaveLayout=(LinearLayout)findViewById(R.id.user_center_update_info_saveing);
		mUserAgeText=(TextView)findViewById(R.id.user_update_info_text_age);
		mUserLcdText=(TextView)findViewById(R.id.user_update_info_text_lcd);
		// The saving overlay stays hidden until a save is started.
		mSaveLayout.setVisibility(View.GONE);
		
		//0是男，1是女
		if(bundle.getInt("accountSex")==0){
			mUserManIV.setImageDrawable(getResources().getDrawable(R.drawable.raffle_yuan_checked));
		}else{
			mUserWomanIV.setImageDrawable(getResources().getDrawable(R.drawable.raffle_yuan_checked));
		}
	
		mUserAgeText.setText(bundle.getString("accountAge"));
		mUserLcdText.setText(bundle.getString("accountLcd"));
		// The current name is only a hint, so the field stays empty unless the user types, and
		// saveUserInfo relies on that to fall back to the old name.
		mUserNameEdit.setHint(bundle.getString("accountName"));
		sex=bundle.getInt("sex");
		
		mSaveBtn.setOnClickListener(this);
		mUserAgeLayout.setOnClickListener(this);
		mUserLcdLayout.setOnClickListener(this);
		
		mUserManIV.setOnClickListener(this);
		mUserWomanIV.setOnClickListener(this);
		
	}
	
	
	public void saveUserInfo(){
		// The id is stored as an int extra and widened to long for the JSON body.
		long accountId= bundle.getInt("accountId");
		String name=mUserNameEdit.getText().toString();
		// An untouched or cleared field sends the original "accountName" instead of an empty name.
		if(name.equals("")){
			name=bundle.getString("accountName");
		}
		// Age and resolution are sent as the displayed text: either the initial extras or the
		// label of the picked resource.
		String age=mUserAgeText.getText().toString();
		String lcd=mUserLcdText.getText().toString();
		String url=Constants.URL_USER_UPDATE_USER_INFO;
		try {
			JSONObject obj = new JSONObject();
			obj.put("accountId", accountId);
			obj.put("name", name);
			obj.put("sex", sex);
			obj.put("age", age);
			// City, province, phone, address and real name are always sent as empty strings from
			// this screen.
			obj.put("cityName", "");
			obj.put("provinceName", "");
			obj.put("lcd", lcd);
			obj.put("phone","");
			obj.put("address","");
			obj.put("realName","");
		
			// The reply arrives through urlRequestStart, urlRequestEnd or urlRequestException. A
			// JSONException is only printed, and no request is sent.
			urlRequest(url, obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * String resource ids for the five age ranges, listed in the order the age dialog shows them.
	 */
	private int[] ages={R.string.user_info_age_limits1,R.string.user_info_age_limits2,R.string.user_info_age_limits3
			,R.string.user_info_age_limits4,R.string.user_info_age_limits5};
	/**
	 * The seven resolution labels. The resolution callback indexes this array by the reported
	 * position, so its order must match what UserLcdDialogAdapter lists.
	 */
	private int[] lcds={R.string.user_info_lcd_limits1,R.string.user_info_lcd_limits2,R.string.user_info_lcd_limits3
			,R.string.user_info_lcd_limits4,R.string.user_info_lcd_limits5,R.string.user_info_lcd_limits6,R.string.user_info_lcd_limits7};
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.user_update_info_iv_man:
			//男
			sex=0;
			// Both images are swapped so that only one option ever appears checked.
			mUserManIV.setImageDrawable(getResources().getDrawable(R.drawable.raffle_yuan_checked));
			mUserWomanIV.setImageDrawable(getResources().getDrawable(R.drawable.raffle_yuan_not_checked));
			break;
		case R.id.user_update_info_iv_woman:
			sex=1;
			mUserManIV.setImageDrawable(getResources().getDrawable(R.drawable.raffle_yuan_not_checked));
			mUserWomanIV.setImageDrawable(getResources().getDrawable(R.drawable.raffle_yuan_checked));
			break;
		case R.id.user_update_info_layout_age_drop:
			//用户年龄下拉框
			String checkedAge=mUserAgeText.getText().toString();
			CallbackDialogVo dialogVo=new CallbackDialogVo();
			dialogVo.title=getString(R.string.user_info_age);
			// Each UserAgeVo wraps only a resource id. The callback turns that id back into text
			// with getString.
			List<UserAgeVo> ageList=new ArrayList<UserAgeVo>();
			for (int i = 0; i < ages.length; i++) {
				UserAgeVo ageVo=new UserAgeVo();
				ageVo.age=ages[i];
				ageList.add(ageVo);
			}
			UserAgeDialogAdapter adapter=new UserAgeDialogAdapter(this, ageList, checkedAge);
			CallbackDialog dialog=new CallbackDialog(UserCenterUpdateInformationActivity.this, R.style.userDialog, dialogVo);
			dialog.addListView(adapter);
			dialog.show();
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCallbackListener(new OnCallbackListener() {
				@Override
				public void onCallback(Map<String, Object> map) {
					// The age dialog hands back the chosen UserAgeVo under the key "item".
					UserAgeVo vo=(UserAgeVo)map.get("item");
					Mlog.d("map", getString(vo.age));
					mUserAgeText.setText(getString(vo.age));		
				}
			});
			break;
		case R.id.user_update_info_layout_lcd_drop:
			//分辨率宽高下拉框
			String checkedLcd=mUserLcdText.getText().toString();
			CallbackDialogVo textDalogVo=new CallbackDialogVo();
			textDalogVo.title=getString(R.string.user_info_lcd);
			UserLcdDialogAdapter lcdAdapter=new UserLcdDialogAdapter(this, lcds, checkedLcd);
			CallbackDialog textDialog=new CallbackDialog(UserCenterUpdateInformationActivity.this, R.style.userDialog, textDalogVo);
			textDialog.addListView(lcdAdapter);
			textDialog.setCanceledOnTouchOutside(true);
			textDialog.show();
			textDialog.setOnCallbackListener(new OnCallbackListener() {
				@Override
				public void onCallback(Map<String, Object> map) {
					// The resolution dialog reports an Integer "position". For example, position 2
					// gives lcds[2], which shows the text of user_info_lcd_limits3.
					mUserLcdText.setText(getString(lcds[(Integer)map.get("position")]));					
				}
			});
			break;
		case R.id.user_info_btn_save:
			//保存按钮
			mSaveLayout.setVisibility(View.VISIBLE);
			saveUserInfo();
			break;
		}
	}
	@Override
	public void urlRequestStart(Object result) {
		super.urlRequestStart(result);
		mSaveLayout.setVisibility(View.VISIBLE);
	}
	@Override
	protected void onDestroy() {
		Mlog.d(TAG, "update destory");
		super.onDestroy();
	}
	
	//成功接收数据信息
	@Override
	public void urlRequestEnd(CallBackResult result) {
		// A null result leaves the overlay as it is. Otherwise result.obj must be a
		// ResponseResultVO wrapping a UserInfoResetVo, whose own success flag decides the outcome.
		if(result!=null){
			mSaveLayout.setVisibility(View.GONE);
			ResponseResultVO resultVo=(ResponseResultVO)result.obj;	
			UserInfoResetVo userVo=(UserInfoResetVo)resultVo.obj;
			if(userVo.success){
				Toast.makeText(this, getString(R.string.user_info_update_success), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				// Other components can listen for this action to reload user info before
				// doBackAction leaves the screen.
				intent.setAction("com.cydetra.v5game.user_update_info");
				sendBroadcast(intent);
				this.doBackAction();
			}else{
				// On failure the server message is shown and the screen stays open for another
				// try.
				Toast.makeText(this, userVo.msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	//请求异常
	@Override
	public void urlRequestException(Object result) {
		super.urlRequestException(result);
		// After a failed request the overlay is hidden so the user can save again.
		mSaveLayout.setVisibility(View.GONE);
	}
	

}
