/*
 * A themed dialog built in two steps: init shows the title from CallbackDialogVo and hides the
 * loading strip, then a caller fills the content area with an edit box, a list, or one of several
 * inflated layouts. Every button in those layouts routes back to the single onClick. Results leave
 * through OnCallbackListener as a map whose keys depend on which control fired, or through
 * OnChildClickListener as the raw clicked view. Network replies, from the url constructor or from
 * dealPwdLogin, arrive in urlRequestStart and urlRequestEnd, which toggle the loading strip and
 * either build a privilege list or report the trade-password check. Holder fields are set only by
 * the matching add method, so the click cases that read them need that method to have run first.
 */
package com.cydetra.v5game.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.v5game.MainContainerActivityGroup;
import com.cydetra.v5game.R;
import com.cydetra.v5game.UserGetBackIDActivity;
import com.cydetra.v5game.UserPwdActivity;
import com.cydetra.v5game.adapter.UserMyDroitAdapter;
import com.cydetra.v5game.net.HttpUtil;
import com.cydetra.v5game.net.IUrlRequestCallBack;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.DESUtil;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.CallbackDialogVo;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.user.AccountVo;
import com.cydetra.v5game.vo.user.UserMyDroitVo;
import com.cydetra.v5game.vo.user.ValidateVo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The dialog listens to its own list rows, its own buttons and its own HTTP requests, so one
 * instance is the callback target for all three.
 */
public class CallbackDialog extends Dialog implements IUrlRequestCallBack,
		AdapterView.OnItemClickListener, android.view.View.OnClickListener {

	private static final String TAG="CallbackDialog";
	
	/**
	 * Receives the result maps built in onClick, onItemClick and urlRequestEnd; when it is null,
	 * close still dismisses but the result is dropped.
	 */
	private OnCallbackListener onCallbackListener;
	/**
	 * Gets the clicked view itself from the update-phone layout, so the caller can tell the update
	 * text and the next button apart by id.
	 */
	private OnChildClickListener onChildClickListener;
	public void setOnChildClickListener(OnChildClickListener onChildClickListener) {
		this.onChildClickListener = onChildClickListener;
	}

	public void setOnCallbackListener(OnCallbackListener onCallbackListener) {
		this.onCallbackListener = onCallbackListener;
	}
	
	/**
	 * Creates an empty CallbackDialogVo so init can read its title without a null value object.
	 */
	public CallbackDialog(Context context) {
		super(context);
		this.mContext = context;
		this.dialogVo = new CallbackDialogVo();
		init();
	}

	public CallbackDialog(Context context, int theme, CallbackDialogVo dialogVo) {
		super(context, theme);
		this.mContext = context;
		this.dialogVo = dialogVo;
		init();
	}
	public CallbackDialog(Context context, int theme, CallbackDialogVo dialogVo, Bundle bundle) {
		super(context, theme);
		this.mContext = context;
		this.dialogVo = dialogVo;
		this.bundle = bundle;
		init();
	}
	/**
	 * The object must be an AccountVo, or the cast throws; its password and id are read later when
	 * the login settings button is clicked.
	 */
	public CallbackDialog(Context context, int theme, CallbackDialogVo dialogVo, Object object) {
		super(context, theme);
		this.mContext = context;
		this.dialogVo = dialogVo;
		this.account = (AccountVo)object;
		init();
	}
	/**
	 * The post is issued before init, and the request callbacks use mDialogLoadingLayout and
	 * mDialogContentLayout, which only init assigns; keep that in mind before reordering these
	 * steps. An empty url sends nothing.
	 */
	public CallbackDialog(Context context, int theme, CallbackDialogVo dialogVo,String url,String param) {
		super(context, theme);
		this.mContext = context;
		this.dialogVo = dialogVo;
		
		if (!TextUtils.isEmpty(url)) {
			HttpUtil.getInstance().doPost(url, param, this);
		}
		init();
	}

	/**
	 * 刚建立该Dialog时的初始化方法
	 */
	public void init() {
		// The content view must be set before any findViewById, or every lookup below returns
		// null.
		setContentView(R.layout.callback_dialog);
		title = (TextView) findViewById(R.id.callback_dialog_title);
		title.setText(dialogVo.title);
		mDialogContentLayout = (LinearLayout) findViewById(R.id.callback_dialog_content);
		mDialogLoadingLayout = (LinearLayout) findViewById(R.id.callback_dialog_loading);
		// The loading strip stays hidden until urlRequestStart shows it.
		mDialogLoadingLayout.setVisibility(View.GONE);
	}

	/**
	 * 初始化后可以调用该方法添加文本输入框
	 */
	public void addEditText() {
		// Appends an edit box and a save button below any content already present, each with a 5
		// px top margin.
		text = new EditText(mContext);
		LinearLayout.LayoutParams textLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textLL.setMargins(0, 5, 0, 0);
		text.setLayoutParams(textLL);
		
		
		saveBtn = new Button(mContext);
		// The hard-coded id 10 is what routes this button to case 10 in onClick; change both
		// together.
		saveBtn.setId(10);
		LinearLayout.LayoutParams saveBtnLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		saveBtn.setLayoutParams(textLL);
		saveBtn.setText(R.string.user_sub_save);
		saveBtn.setTextColor(mContext.getResources().getColor(R.color.user_manager_text_my_sub_color));
		saveBtn.setBackgroundResource(R.drawable.user_sub_save);
		
		
		mDialogContentLayout.addView(text);
		mDialogContentLayout.addView(saveBtn);
		saveBtn.setOnClickListener(this);
	}

	public void addLayout(int layoutId) {
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent drops the root layout parameters of the inflated file; a
		// layoutId not matched below is inflated but never added.
		View view = mInflater.inflate(layoutId, null);
		switch (layoutId) 
		{
		case R.layout.micro_detail_friend:
			mDialogContentLayout.addView(view);
			textMsg = (TextView) view.findViewById(R.id.tv_content);

			Button btnOk = (Button) view
					.findViewById(R.id.btn_ok);
			Button btnCancel = (Button) view
					.findViewById(R.id.btn_cancel);
			textMsg.setText(dialogVo.content);
			btnOk.setOnClickListener(this);
			btnCancel.setOnClickListener(this);
		break;
		//商城领取确认Dialog
		case R.layout.user_mall_dialog:
			mDialogContentLayout.addView(view);
			Button mallDialogBtn = (Button) view
					.findViewById(R.id.user_mall_receive_dialog_btn);
			TextView phone = (TextView) view
					.findViewById(R.id.user_mall_receive_dialog_phone);
			TextView contact = (TextView) view
					.findViewById(R.id.user_mall_receive_dialog_contact);
			TextView address = (TextView) view
					.findViewById(R.id.user_mall_receive_dialog_address);
			TextView commodity  = (TextView) view
					.findViewById(R.id.user_mall_receive_dialog_commodity);
			TextView lottery  = (TextView) view
					.findViewById(R.id.user_mall_receive_dialog_lottery);
			// Without a bundle the five fields keep whatever text the layout defines.
			if(bundle!=null)
			{
				phone.setText(bundle.getString("phone"));
				contact.setText(bundle.getString("realName"));
				address.setText(bundle.getString("address"));
				commodity.setText(bundle.getString("name"));
				lottery.setText(bundle.getString("lottery"));
			}
			mallDialogBtn.setOnClickListener(this);
			break;
		//商城领取成功Dialog
		case R.layout.user_mall_dialog_success:
			mDialogContentLayout.addView(view);
			TextView receiveTxt = (TextView) view.findViewById(R.id.user_mall_dialog_success_txt);
			Button receiveBtn = (Button) view.findViewById(R.id.user_mall_dialog_success_btn);
			receiveBtn.setOnClickListener(this);
			receiveTxt.setText(dialogVo.content);
			break;
		//商城填写用户信息Dialog
		case R.layout.user_mall_info_dialog:
			mDialogContentLayout.addView(view);
			addressHolder = new AddressHolder();
			addressHolder.name = (EditText)view.findViewById(R.id.user_mall_dialog_edit_name);
			addressHolder.sheng = (EditText)view.findViewById(R.id.user_mall_info_province);
			addressHolder.city = (EditText)view.findViewById(R.id.user_mall_info_city);
			addressHolder.address = (EditText)view.findViewById(R.id.user_mall_info_address);
			
			addressHolder.next = (Button)view.findViewById(R.id.user_mall_dialog_btn_info_next);
			addressHolder.man = (ImageView)view.findViewById(R.id.user_mall_info_iv_man);
			addressHolder.woman = (ImageView)view.findViewById(R.id.user_mall_info_iv_woman);
			
			// For this layout and the phone layout, dialogVo.obj must hold an AccountVo, or the
			// cast fails.
			AccountVo accountVo = (AccountVo)dialogVo.obj;
			addressHolder.sheng.setText(accountVo.provinceName);
			addressHolder.city.setText(accountVo.cityName);
			addressHolder.name.setText(accountVo.realName);
			addressHolder.address.setText(accountVo.address);
			// Only sex 0 selects the man image; any other value selects the woman image and stores
			// 1, so a stored value of 2 comes back as 1 in the address map.
			if(accountVo.sex==0)
			{
				sex=0;
				addressHolder.man.setImageDrawable(mContext.getResources().getDrawable(R.drawable.raffle_yuan_checked));
				addressHolder.woman.setImageDrawable(mContext.getResources().getDrawable(R.drawable.raffle_yuan_not_checked));
			}
			else
			{
				sex=1;
				addressHolder.man.setImageDrawable(mContext.getResources().getDrawable(R.drawable.raffle_yuan_not_checked));
				addressHolder.woman.setImageDrawable(mContext.getResources().getDrawable(R.drawable.raffle_yuan_checked));
			}
			addressHolder.next.setOnClickListener(this);
			addressHolder.man.setOnClickListener(this);
			addressHolder.woman.setOnClickListener(this);
			break;
		//商城填写手机Dialog
		case R.layout.user_mall_phone_dialog:
			mDialogContentLayout.addView(view);

			phoneEdit = (EditText) view
					.findViewById(R.id.user_mall_dialog_edit_phone);
			Button phoneNextBtn = (Button)view.findViewById(R.id.user_mall_dialog_btn_phone_next);
			AccountVo accountPhoneVo = (AccountVo) dialogVo.obj;
			phoneEdit.setText(accountPhoneVo.phone);
			phoneNextBtn.setOnClickListener(this);
			break;
		//商城修改手机Dialog
		case R.layout.user_mall_update_phone_dialog:
			mDialogContentLayout.addView(view);
			TextView phoneTxt = (TextView) view.findViewById(R.id.user_mall_dialog_text_update_phone);
			TextView updateTxt = (TextView) view.findViewById(R.id.user_mall_dialog_text_update);
			Button updateNextBtn = (Button) view.findViewById(R.id.user_mall_dialog_btn_update_phone_next);
			phoneTxt.setText(dialogVo.content);
			updateTxt.setOnClickListener(this);
			updateNextBtn.setOnClickListener(this);
			break;
		//交易密码确认 DEAL Dialog
		case R.layout.deal_dialog:
			// The holder is filled before its view is added, and the click cases for this layout
			// read dealHolder, so they only work after this case has run.
			dealHolder = new DealPwdHolder();

			dealHolder.dealEdit = (EditText) view.findViewById(R.id.deal_dialog_edit);
			dealHolder.confrimBtn = (Button) view.findViewById(R.id.deal_dialog_btn_confrim);
			dealHolder.cancelBtn = (Button) view.findViewById(R.id.deal_dialog_btn_cancel);
			dealHolder.dealPwd = (TextView) view.findViewById(R.id.deal_dialog_text_pwd);
			mDialogContentLayout.addView(view);
			
			dealHolder.confrimBtn.setOnClickListener(this);
			dealHolder.cancelBtn.setOnClickListener(this);
			dealHolder.dealPwd.setOnClickListener(this);
		break;
		// 登录密码设置 LOGIN Dialog
		case R.layout.login_dialog:

			loginHolder = new LoginPwdHolder();

			loginHolder.settingsBtn = (Button) view
					.findViewById(R.id.login_dialog_btn_settings);
			loginHolder.cancelBtn = (Button) view
					.findViewById(R.id.login_dialog_btn_cancel);
			mDialogContentLayout.addView(view);
			
			loginHolder.settingsBtn.setOnClickListener(this);
			loginHolder.cancelBtn.setOnClickListener(this);
			break;
		// 支付中心未开通
		case R.layout.user_pay_center_not_open:
			mDialogContentLayout.addView(view);
			Button iKnowBtn = (Button) view.findViewById(R.id.user_pay_center_not_open_dialog_btn_cancel);
			iKnowBtn.setOnClickListener(this);
			break;
		}
	}

	/**
	 * 初始化后可以调用该方法添加列表
	 */
	public void addListView(BaseAdapter adapter) {
		// A null adapter adds nothing and keeps any earlier adapter, which onItemClick keeps
		// using.
		if (adapter != null) {
			this.adapter = adapter;
			ListView listView = new ListView(mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 5, 0, 0);
			listView.setLayoutParams(lp);
			listView.setSelector(R.drawable.callback_dialog_listview_selector);
			listView.setDivider(null);
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setAdapter(adapter);
			mDialogContentLayout.addView(listView);
			// Tapping a row ends the dialog through onItemClick with the row item and its
			// position.
			listView.setOnItemClickListener(this);
		}
	}

	/**
	 * 「用户中心」-「我的特权」提升级数
	 * */
	public void addListView(BaseAdapter adapter, String topTitle) {
		if (adapter != null) {
			this.adapter = adapter;

			TextView topText = new TextView(mContext);
			LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 50);
			topText.setLayoutParams(textLP);
			topText.setPadding(25, 0, 0, 0);
			topText.setTextSize(20);
			topText.setTextColor(Color.RED);
			topText.setText(mContext.getString(R.string.user_mydriot_account_priority)+topTitle);
			

			// No item listener is set on this list, so its rows do not close the dialog or call
			// back.
			ListView listView = new ListView(mContext);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			listView.setLayoutParams(lp);
			listView.setSelector(R.drawable.callback_dialog_listview_selector);
			listView.setDivider(null);
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setAdapter(adapter);
			mDialogContentLayout.addView(topText);
			mDialogContentLayout.addView(listView);
		}
	}

	/**
	 * 关闭Dialog
	 */
	public void close(Map<String, Object> map) {
		// The map may be null, as the btn_ok case passes; the listener is always told before the
		// dialog is dismissed.
		if (onCallbackListener != null) {
			onCallbackListener.onCallback(map);
		}
		dismiss();
	}

	public void close() {
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The result carries the adapter item under "item" and the row index under "position".
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("item", adapter.getItem(position));
		map.put("position", position);
		close(map);
	}

	@Override
	public void onClick(View clickedView) {

		// The intent and extras are built on every click but used only by the two cases that start
		// another screen.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle extras = new Bundle();
		switch (clickedView.getId()) {
		// 保存
		case 10:
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("editValue", text.getText());
			close(map);
			break;
			
		// 确认交易密码
		case R.id.deal_dialog_btn_confrim:
			String dealPwd = dealHolder.dealEdit.getText().toString();
			// An empty password does nothing and shows no message; a non-empty one starts the
			// server check, whose answer comes back in urlRequestEnd.
			if (dealPwd != null
					&& !dealPwd.equals("")) {
				dealPwdLogin(dealPwd);
			}
			break;
		// Deal Dialog 取消
		case R.id.deal_dialog_btn_cancel:
			// cancel rather than dismiss, so any cancel listener the caller registered also runs.
			cancel();
			break;
		case R.id.deal_dialog_text_pwd:
			dismiss();
			intent.setClass(mContext, UserGetBackIDActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The new screen is started through MainContainerActivityGroup under the key
			// "getBackPwd", after this dialog is already dismissed.
			MainContainerActivityGroup.mContext.startActivity("getBackPwd", intent);
			break;
			
		// Login Dialog 去设置
		case R.id.login_dialog_btn_settings:
			dismiss();
			// Reads Constants.userCenterVo.account and this.account; the latter is set only by the
			// Object constructor, so other constructors leave it null here.
			Mlog.d(TAG, "userPayCenter settings btn account state: "
					+ Constants.userCenterVo.account.accountState);
			extras.putInt("accountState",
					Constants.userCenterVo.account.accountState);
			extras.putInt("priorityId",
					Constants.userCenterVo.account.priorityId);
			extras.putString("password", this.account.password);
			extras.putString("accountId", this.account.id);
			// Phone and email are passed as empty strings, not left out.
			extras.putString("phone", "");
			extras.putString("email", "");
			intent.putExtras(extras);
			intent.setClass(mContext, UserPwdActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MainContainerActivityGroup.mContext.startActivity("dialogLoginPwd", intent);
			break;
		// Login Dialog 取消
		case R.id.login_dialog_btn_cancel:
			cancel();
			break;
		case R.id.btn_ok:
			close(null);
			break;
		case R.id.btn_cancel:
			cancel();
			break;
		//用户中心接受商城
		case R.id.user_mall_receive_dialog_btn:
			Map<String, Object> mallReceiveMap = new HashMap<String, Object>();
			// The single key "mallReceive" with value "receive" tells the listener that the user
			// confirmed the pickup.
			mallReceiveMap.put("mallReceive", "receive");
			close(mallReceiveMap);
			break;
		//用户中心接受商城成功
		case R.id.user_mall_dialog_success_btn:
			dismiss();
			break;
		//用户中心接受商城 男
		case R.id.user_mall_info_iv_man:
			sex = 0;
			addressHolder.man.setImageDrawable(mContext.getResources().getDrawable(R.drawable.raffle_yuan_checked));
			addressHolder.woman.setImageDrawable(mContext.getResources().getDrawable(R.drawable.raffle_yuan_not_checked));
			break;
		//用户中心接受商城 女
		case R.id.user_mall_info_iv_woman:
			sex = 1;
			addressHolder.man.setImageDrawable(mContext.getResources().getDrawable(R.drawable.raffle_yuan_not_checked));
			addressHolder.woman.setImageDrawable(mContext.getResources().getDrawable(R.drawable.raffle_yuan_checked));
			break;
		//用户中心接受商城 下一步
		case R.id.user_mall_dialog_btn_info_next:
			Map<String, Object> addressMap = new HashMap<String, Object>();
			// The EditText contents are passed as live Editable objects, not strings, so the
			// listener should copy them before the dialog goes away.
			addressMap.put("name", addressHolder.name.getText());
			addressMap.put("provinceName", addressHolder.sheng.getText());
			addressMap.put("cityName", addressHolder.city.getText());
			addressMap.put("address", addressHolder.address.getText());
			addressMap.put("sex", sex);
			addressMap.put("type", DIALOG_CALLBACK_TYPE_MALL_ADDRESS);
			close(addressMap);
			break;
		//用户中心接受商城 手机 下一步
		case R.id.user_mall_dialog_btn_phone_next:
			Mlog.d(TAG, "phoneEdit:"+phoneEdit.getText());
			// An empty phone shows a toast and keeps the dialog open. Otherwise the map goes to
			// the listener without dismissing, so the caller must close the dialog.
			if(phoneEdit.getText().toString().equals("") )
			{
				Toast.makeText(mContext, mContext.getString(R.string.user_mall_receive_dialog_phone_not_null), Toast.LENGTH_SHORT).show();
			}else{
				Map<String, Object> mallPhoneMap = new HashMap<String, Object>();
				mallPhoneMap.put("type", DIALOG_CALLBACK_TYPE_MALL_PHONE);
				mallPhoneMap.put("phone", phoneEdit.getText().toString());
				if (onCallbackListener != null) {
					onCallbackListener.onCallback(mallPhoneMap);
				}
			}
			
			break;
		//用户中心接受商城 修改手机 修改手机号 点击事件
		case R.id.user_mall_dialog_text_update:
			// The listener sees the view before dismissal, so it can still read its id.
			if (onChildClickListener != null) {
				onChildClickListener.onChildClick(clickedView);
			}
			dismiss();
			break;
		//用户中心接受商城 修改手机 下一步
		case R.id.user_mall_dialog_btn_update_phone_next:
			if (onChildClickListener != null) {
				onChildClickListener.onChildClick(clickedView);
			}
			dismiss();
			break;
		case R.id.user_pay_center_not_open_dialog_btn_cancel:
			dismiss();
			break;

		default:
			break;
		}
	}
	/**
	 * 验证交易密码
	 * @param dealPwdText
	 */
	public void dealPwdLogin(String dealPwdText)
	{
		try {
			// The password is encrypted with DESUtil keyed by the ckey string resource and sent as
			// {"dealPassword": encrypted}. Any exception is printed and swallowed, so no request
			// is sent and no callback follows.
			String url = Constants.URL_PAY_CENTER_VALIDATE_DEAL_PWD;
			String ckey = mContext.getString(R.string.ckey);
			DESUtil desUtil = new DESUtil(ckey);
			String pwd = desUtil.encrypt(dealPwdText);
			
			JSONObject params = new JSONObject();
			params.put("dealPassword", pwd);
			
			if (!TextUtils.isEmpty(url)) {
				HttpUtil.getInstance().doPost(url, params.toString(), this);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * 0 when the man image is chosen, 1 for the woman image; it is copied into the address map
	 * under "sex".
	 */
	private int sex=0;

	@Override
	public void urlRequestStart(Object data) {
		// Covers the time between the post and urlRequestEnd.
		mDialogLoadingLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void urlRequestEnd(CallBackResult result)
			throws NullPointerException, RuntimeException {
		// Hidden first, so the strip goes away even when result is null.
		mDialogLoadingLayout.setVisibility(View.GONE);
		if (result != null) {
			// The two url checks are independent ifs, matched against the request url carried in
			// the result.
			if (result.url.equals(Constants.URL_USER_MY_DROIT)) {
				ResponseResultVO resultVo = (ResponseResultVO) result.obj;
				if (resultVo.isSuccess) {
					UserMyDroitVo myDroitVo = (UserMyDroitVo) resultVo.obj;
					UserMyDroitAdapter adapter = new UserMyDroitAdapter(
							mContext, myDroitVo);
					// Appended below any existing content, so each successful response adds
					// another heading and list.
					addListView(adapter,myDroitVo.accountPriorityVo.name);
				}
			}
			//交易密码验证结果
			if (result.url.equals(Constants.URL_PAY_CENTER_VALIDATE_DEAL_PWD)) {
				
				ResponseResultVO resultVo = (ResponseResultVO) result.obj;
				ValidateVo vo = (ValidateVo) resultVo.obj;
				Map<String, Object> dealMap = new HashMap<String, Object>();
				// The listener always gets "dealPwd" true or false. On false the server message is
				// also shown as a toast. The dialog is not closed here.
				if(vo.success)
				{
					dealMap.put("dealPwd", true);
				}
				else
				{
					dealMap.put("dealPwd", false);
					Toast.makeText(mContext, vo.msg, Toast.LENGTH_SHORT).show();
				}
				onCallbackListener.onCallback(dealMap);
			}
		}
	}

	/**
	 * Failures are ignored, and the loading strip keeps the state urlRequestStart gave it.
	 */
	@Override
	public void urlRequestException(Object data) {
	}

	private LayoutInflater mInflater;

	private LinearLayout mDialogContentLayout;

	private LinearLayout mDialogLoadingLayout;

	private Context mContext;

	private CallbackDialogVo dialogVo;

	private TextView title;
	
	private EditText text;
	
	private Button saveBtn;
	
	// 用户中心设置   login
	private LoginPwdHolder loginHolder;

	// 用户中心设置   确认登录
	private DealPwdHolder dealHolder;

	// 商城填写手机
		private EditText phoneEdit;
	
	/**
	 * Set only by the Object constructor; read for the password and id extras.
	 */
	private AccountVo account;
	
	/**
	 * Set only by the Bundle constructor; supplies the pickup confirmation fields.
	 */
	private Bundle bundle;
	
	/*微米图腾 详情 确认添加好友  信息*/
	private TextView textMsg;
	
	/**用户中心商城  获得地址栏*/
	private AddressHolder addressHolder;

	/**
	 * The adapter last passed to an addListView call; onItemClick reads rows from it by position.
	 */
	private BaseAdapter adapter;

	
	/**
	 * Sent under "type" so one listener can tell a phone result from an address result.
	 */
	private static final int DIALOG_CALLBACK_TYPE_MALL_PHONE = 0;
	
	private static final int DIALOG_CALLBACK_TYPE_MALL_ADDRESS = 1;
	

	/**
	 * 用户中心-账户设置 DiaLog
	 * 
	 */
	class LoginPwdHolder {
		Button settingsBtn;
		Button cancelBtn;
	}
	/**
	 * 用户中心  交易密码确认
	 * 
	 */
	class DealPwdHolder {
		Button confrimBtn;
		Button cancelBtn;
		TextView dealPwd;
		EditText dealEdit;
	}
	/**
	 * 用户商城接收地址
	 */
	class AddressHolder{
		EditText name;
		EditText sheng;
		EditText city;
		EditText address;
		Button next;
		ImageView man;
		ImageView woman;
	}
	
}
