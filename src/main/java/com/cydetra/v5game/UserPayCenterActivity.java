/*
 * Runs the pay center screen: it binds its views, registers a login broadcast receiver, and sends
 * two requests through the inherited urlRequest, one for charge reward tiers and one for hot
 * games. Replies arrive in urlRequestEnd, which tells them apart by result.url and refills either
 * the hot game grid or the charge type list. A failed request, or a null Constants.userCenterVo,
 * swaps the content for a network error panel with settings and refresh buttons. Charge records
 * live in chargeLogList and are shown five per page by getChargeLog, using the window kept in
 * defaultStart, defaultEnd and currentPage. While isOpen is false, tapping a charge type only
 * shows a toast.
 */
package com.cydetra.v5game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.v5game.adapter.UserPayCenterDealAdapter;
import com.cydetra.v5game.adapter.UserPayCenterDealLogAdapter;
import com.cydetra.v5game.adapter.UserPayHotGamesAdapter;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.ListViewUtil;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.view.CallbackDialog;
import com.cydetra.v5game.view.OnCallbackListener;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.CallbackDialogVo;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.user.AccountVo;
import com.cydetra.v5game.vo.user.ChargeRewardListVo;
import com.cydetra.v5game.vo.user.ChargeRewardVo;
import com.cydetra.v5game.vo.user.RechargeVo;
import com.cydetra.v5game.vo.user.UserPayHotGamesVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付中心界面
 */
public class UserPayCenterActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = "UserPayCenterActivity";
	/**
	 * Serves as both the threshold sent with the hot game request and the page size of the charge
	 * record list.
	 */
	private static final int DEFAULT_GAMES = 5;

	// - 公司付款
	public String exOrderNo = "ex110119273491273";

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
	 * this screen exists.
	 */
	private LoginReceiver mLoginReceiver;
	private Context mContext;

	// - 是否打开支付功能
	private boolean isOpen = false;

	// - 热门游戏
	private GridView mPayGridView;

	// - 充值类型
	private ListView mUPCDTList;
	/**
	 * Replaced with the server's object when the reward request succeeds; onItemClick indexes its
	 * chargeRewardList by the tapped row position.
	 */
	private ChargeRewardVo chargeVo;

	// - 充值记录
	private RelativeLayout mPayDeaLogLayout;// 充值记录
	private ListView mUPCDLList;
	/**
	 * Shared with LoginReceiver, which empties it on every login broadcast before the pager is
	 * redrawn.
	 */
	private List<RechargeVo> chargeLogList;// 充值记录数据
	private TextView mPayDealLogTitle;
	private LinearLayout mPayDealBtnLayout;
	private LinearLayout mPayDealTypeLayout;
	private LinearLayout mPayHotGameLayout;
	private LinearLayout mPayDealLogLoading;
	/**
	 * Together with defaultEnd this is a half-open window [start, end) into chargeLogList, and
	 * currentPage is its 1-based page number; one press of next gives start 5, end 10, page 2.
	 */
	private int defaultStart = 0;// 首页开始
	private int defaultEnd = DEFAULT_GAMES;// 首页显示个数
	private int currentPage = 1;
	private int dealCount = 3;
	/**
	 * Built on the thread that creates the activity, so the receiver can post here and the views
	 * are redrawn in handleMessage; both branches redraw the same window and differ only in
	 * showing the empty-record title or the pager buttons.
	 */
	private Handler chargeLogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Mlog.d(TAG, "chargeLogList size: " + chargeLogList.size());
			if (chargeLogList != null && chargeLogList.size() > 0) {
				getChargeLog(defaultStart, defaultEnd, currentPage);
				mPayDealLogTitle.setVisibility(View.GONE);
				mPayDealBtnLayout.setVisibility(View.VISIBLE);
			} else {
				mPayDealLogTitle.setVisibility(View.VISIBLE);
				mPayDealBtnLayout.setVisibility(View.GONE);
				getChargeLog(defaultStart, defaultEnd, currentPage);
			}
			super.handleMessage(msg);
		}
	};
	private UserPayCenterDealLogAdapter mUPCDLAdapter;
	private Button mDealLogDefaultBtn;
	private Button mDealLogNextBtn;
	private TextView mPayCurrnetPage;
	private TextView mPayTotalPage;

	// - 热门游戏
	private List<UserPayHotGamesVo> mHotGameList;
	private UserPayHotGamesAdapter mHotGameAdapter;
	private List<ChargeRewardListVo> mPayTypeList;
	private UserPayCenterDealAdapter mUPCDAdapter;
	/**
	 * Starts at zero, so the login check below runs on the first onResume only.
	 */
	private int count;
	private String lkey;

	// - 网络错误
	private LinearLayout mNetErrorLayout;
	private Button setting;
	private Button refresh;
	private ScrollView mPaySV;
	private LinearLayout mUserPayTietleText;
	private TextView mUserPayMoneyTxt;// 总点数文本
	private TextView mUserPayVSpeiceTxt;// 代金券文本
	private TextView mUserPayLottery;// 彩票文本

	@Override
	public void onResume() {
		super.onResume();
		Mlog.d(TAG, "UserCenterActivity onResume...");
		if (count == 0) {
			count++;
			Mlog.d(TAG, " UserCenterActivity onResume : ++ " + count);
			// 检查同步登陆状态
			lkey = SharedPreferencesUtils.getValueByKey(mContext, "LKEY");
			// A missing or empty stored LKEY means nobody is logged in, so the login screen is
			// opened over this one.
			if (lkey == null || lkey.equals("")) {
				openActivity("UserPayCenterActivity", UserLoginActivity.class);
			}
		}
		// Focus is requested on the grid last, so the grid ends up holding it.
		mUPCDTList.requestFocus();
		mPayGridView.requestFocus();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_pay_center);
		mLoginReceiver = new LoginReceiver();
		mContext = this;
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.cydetra.v5game.user_login_broadcast");
		mContext.registerReceiver(mLoginReceiver, mFilter);
		chargeLogList = new ArrayList<RechargeVo>();

		// init must run before the requests, because the response callbacks write to the views and
		// adapters it creates.
		init();
		getChargeReward();
		getHotGame();
		if (!isOpen) {
			showNotOpenDialog();
		}
		// No cached user center data is treated like a network failure.
		if (Constants.userCenterVo == null) {
			netError();
		} else {
			account = Constants.userCenterVo.account;
			// For an account in state 0, the password dialog is shown only while payment is open,
			// and the loading row is hidden in either case.
			if (account.accountState == 0) {
				if (isOpen) {
					showPwdDialog();
				}
				mPayDealLogLoading.setVisibility(View.GONE);
			}
		}
	}

	private void showNotOpenDialog() {
		mPayDealLogLoading.setVisibility(View.GONE);
		CallbackDialogVo dialogVo = new CallbackDialogVo();
		dialogVo.title = mContext.getString(R.string.login_dialog_title);
		// The dialog is attached to MainContainerActivityGroup.mContext rather than to this
		// activity's own context.
		CallbackDialog dialog = new CallbackDialog(MainContainerActivityGroup.mContext, R.style.userDialog, dialogVo);
		dialog.addLayout(R.layout.user_pay_center_not_open);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public void onDestroy() {
		mContext.unregisterReceiver(mLoginReceiver);
		super.onDestroy();
	}

	/** 获得热门游戏 **/
	public void getHotGame() {
		try {
			String url = Constants.URL_PAY_CENTER_HOT_GAME;
			JSONObject params = new JSONObject();
			// Asks the server for DEFAULT_GAMES (five) hot games.
			params.put("threshold", DEFAULT_GAMES);
			urlRequest(url, params.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 获得充值类型 **/
	public void getChargeReward() {
		String url = Constants.URL_PAY_CHARGE_REWARD;
		// The reward request sends an empty JSON object as its body.
		urlRequest(url, "{}");
	}

	/** 充值记录 */
	public void getChargeLog(int start, int end, int currentPage) {
		// The end index is clamped to the list size; with 12 records on page 3 the window is [10,
		// 15), which becomes [10, 12).
		if (end > chargeLogList.size()) {
			end = chargeLogList.size();
		}
		int totalPage;
		// Rounds up when dividing by the page size: 12 records give 12 / 5 + 1 = 3 pages, 10 give
		// 2, and 0 give 0.
		if (chargeLogList.size() % DEFAULT_GAMES == 0) {
			totalPage = chargeLogList.size() / DEFAULT_GAMES;
		} else {
			totalPage = chargeLogList.size() / DEFAULT_GAMES + 1;
		}
		mPayTotalPage.setText(totalPage + "");
		// On the first page the counter reads "0" when there are no records and "1" otherwise, and
		// previous stays hidden.
		if (currentPage <= 1) {
			if (totalPage <= 0) {
				mPayCurrnetPage.setText("0");
			} else {
				mPayCurrnetPage.setText("1");
			}
			if (totalPage <= 1) {
				mDealLogDefaultBtn.setVisibility(View.GONE);
				mDealLogNextBtn.setVisibility(View.GONE);
			} else {
				mDealLogDefaultBtn.setVisibility(View.GONE);
				mDealLogNextBtn.setVisibility(View.VISIBLE);
			}
		} else if (currentPage >= totalPage) {
			mPayCurrnetPage.setText(totalPage + "");
			mDealLogNextBtn.setVisibility(View.GONE);
			mDealLogDefaultBtn.setVisibility(View.VISIBLE);
		} else {
			mPayCurrnetPage.setText(currentPage + "");
			mDealLogNextBtn.setVisibility(View.VISIBLE);
			mDealLogDefaultBtn.setVisibility(View.VISIBLE);
		}

		// Copies only the current slice into a new list and a new adapter, so the adapter never
		// sees the full chargeLogList.
		List<RechargeVo> list = new ArrayList<RechargeVo>();
		for (int i = start; i < end; i++) {
			list.add(chargeLogList.get(i));
		}
		mUPCDLAdapter = new UserPayCenterDealLogAdapter(mContext, list);
		mUPCDLList.setAdapter(mUPCDLAdapter);
		// Called after every adapter swap so the helper works on the rows now in the list.
		ListViewUtil.setListViewHeightBasedOnChildren(mUPCDLList);
	}

	/**
	 * Expects setContentView to have run already, because every lookup here reads the inflated
	 * layout.
	 */
	public void init() { 
		// 充值记录状态控制
		mPayDealBtnLayout = (LinearLayout) findViewById(R.id.user_pay_deal_btn_layout);
		mPayDealTypeLayout = (LinearLayout) findViewById(R.id.user_pay_charge_layout);
		mPayDealLogLoading = (LinearLayout) findViewById(R.id.user_pay_deal_log_loading);

		mPayDeaLogLayout = (RelativeLayout) findViewById(R.id.user_pay_deal_log_layout);
		mPayHotGameLayout = (LinearLayout) findViewById(R.id.user_pay_hot_game_layout);
		mPayCurrnetPage = (TextView) findViewById(R.id.deal_log_title_right_current_page);
		mPayTotalPage = (TextView) findViewById(R.id.deal_log_title_right_total_page);
		mDealLogNextBtn = (Button) findViewById(R.id.user_pay_deal_log_next_btn);
		mDealLogDefaultBtn = (Button) findViewById(R.id.user_pay_deal_log_default_btn);
		mNetErrorLayout = (LinearLayout) findViewById(R.id.user_pay_network_err);
		setting = (Button) findViewById(R.id.network_err_setting);
		refresh = (Button) findViewById(R.id.network_err_refresh);
		mPaySV = (ScrollView) findViewById(R.id.user_pay_scroll_view);

		mUPCDTList = (ListView) findViewById(R.id.user_pay_center_list_deal_type);
		mUPCDLList = (ListView) findViewById(R.id.user_pay_center_list_deal_log);
		mPayGridView = (GridView) findViewById(R.id.user_pay_center_grid_hot_game);

		mUserPayTietleText = (LinearLayout) findViewById(R.id.user_pay_text_full_title);
		mUserPayMoneyTxt = (TextView) findViewById(R.id.user_pay_txt_title_money);
		mUserPayVSpeiceTxt = (TextView) findViewById(R.id.user_pay_txt_title_vspeice);
		mUserPayLottery = (TextView) findViewById(R.id.user_pay_txt_title_lottery);
		mPayDealLogTitle = (TextView) findViewById(R.id.user_pay_no_deal_log);
		// Sizes the error panel to the screen height minus fixed 145 and 85 pixel margins; an
		// 800-pixel-tall display gives 570.
		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		int width = display.getWidth();
		int top = 145;
		int bottom = 85;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height - top - bottom);
		mNetErrorLayout.setLayoutParams(lp);

		// Empty placeholder data, so every list has an adapter before any response arrives.
		chargeVo = new ChargeRewardVo();
		mPayTypeList = new ArrayList<ChargeRewardListVo>();
		mUPCDLAdapter = new UserPayCenterDealLogAdapter(mContext, chargeLogList);
		mUPCDAdapter = new UserPayCenterDealAdapter(mContext, chargeVo, mUPCDTList);
		mHotGameList = new ArrayList<UserPayHotGamesVo>();
		mHotGameAdapter = new UserPayHotGamesAdapter(mContext, mHotGameList, mPayGridView);

		mPayGridView.setAdapter(mHotGameAdapter);
		mUPCDLList.setAdapter(mUPCDLAdapter);
		mUPCDTList.setAdapter(mUPCDAdapter);

		ListViewUtil.setListViewHeightBasedOnChildren(mUPCDTList);
		ListViewUtil.setListViewHeightBasedOnChildren(mUPCDLList);

		mDealLogNextBtn.setOnClickListener(this);
		mDealLogDefaultBtn.setOnClickListener(this);

		// One listener serves both views; onItemClick tells them apart by the parent's id.
		mUPCDTList.setOnItemClickListener(this);
		mPayGridView.setOnItemClickListener(this);
	}

	public int getLottery(int value, List<ChargeRewardListVo> list) {
		if (value <= 1000000) {
			for (int i = 0; i < list.size(); i++) {
				ChargeRewardListVo vo = list.get(i);
				if (value >= vo.requireMin && value <= vo.requireMax) {
					return vo.lottery;
				}

			}
		} else {
			return 750000;
		}
		return 0;
	}

	@Override
	public void urlRequestStart(Object result) {
		super.urlRequestStart(result);
		// Clears any earlier error panel as soon as a new request starts.
		mNetErrorLayout.setVisibility(View.GONE);
	}

	@Override
	public void urlRequestEnd(CallBackResult result) {
		// Every finished request brings all three sections back, even when result is null.
		mNetErrorLayout.setVisibility(View.GONE);
		mPayHotGameLayout.setVisibility(View.VISIBLE);
		mPayDeaLogLayout.setVisibility(View.VISIBLE);
		mPayDealTypeLayout.setVisibility(View.VISIBLE);
		if (result != null) {
			// The two URL checks are independent, and each one only touches its own widgets.
			if (result.url.equals(Constants.URL_PAY_CENTER_HOT_GAME)) {
				ResponseResultVO resultVo = (ResponseResultVO) result.obj;
				if (resultVo.isSuccess) {
					UserPayHotGamesVo gameVo = (UserPayHotGamesVo) resultVo.obj;
					if (gameVo.gameList != null) {
						// Clearing and refilling the same list instance the adapter holds lets
						// notifyDataSetChanged be enough.
						mHotGameList.clear();
						mHotGameList.addAll(gameVo.gameList);
						mHotGameAdapter.notifyDataSetChanged();
					}
				}
			}
			if (result.url.equals(Constants.URL_PAY_CHARGE_REWARD)) {
				ResponseResultVO resultVo = (ResponseResultVO) result.obj;
				if (resultVo.isSuccess) {
					// The charge list gets a new adapter instead, because the chargeVo reference
					// itself is replaced.
					chargeVo = (ChargeRewardVo) resultVo.obj;
					mUPCDAdapter = new UserPayCenterDealAdapter(mContext, chargeVo, mUPCDTList);
					mUPCDTList.setAdapter(mUPCDAdapter);
					ListViewUtil.setListViewHeightBasedOnChildren(mUPCDTList);
				}
			}
		}
	}

	@Override
	public void urlRequestException(Object result) {
		super.urlRequestException(result);
		netError();
	}

	/**
	 * 网络异常
	 */
	public void netError() {
		// Listeners are attached each time the error panel is shown; onClick handles both buttons.
		try {
			mNetErrorLayout.setVisibility(View.VISIBLE);
			mPayDeaLogLayout.setVisibility(View.GONE);
			mPayDealTypeLayout.setVisibility(View.GONE);
			mPayHotGameLayout.setVisibility(View.GONE);
			setting.setOnClickListener(this);
			refresh.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dispatches on which view was tapped: the charge type list or the hot game grid.
		switch (parent.getId()) {
		case R.id.user_pay_center_list_deal_type:
			Mlog.d(TAG, "UserPayCenter flag: " + Constants.dealPwdFlag);
			if (isOpen) {
				// A priorityId of 0 leads to the password dialog; any other value opens the deal
				// dialog with the tapped tier's money amount.
				if (Constants.userCenterVo.account.priorityId == 0) {
					showPwdDialog();
				} else {
					showDealDialog(chargeVo.chargeRewardList.get(position).money + "");
				}
			} else {
				showMsg("支付功能尚未开放");
			}
			break;
		case R.id.user_pay_center_grid_hot_game:
			Intent intent = new Intent(MainContainerActivityGroup.mContext, MicroDetailActivity.class);
			// The game id goes to the detail screen as a string extra.
			intent.putExtra("gameId", mHotGameList.get(position).id + "");
			MainContainerActivityGroup.mContext.startActivity(MicroDetailActivity.class.getSimpleName(), intent);
			break;
		}
	}

	/**
	 * Filled in onCreate from Constants.userCenterVo and handed to the password dialog.
	 */
	private AccountVo account;

	private void showPwdDialog() {
		CallbackDialogVo dialogVo = new CallbackDialogVo();
		dialogVo.title = mContext.getString(R.string.login_dialog_title);
		CallbackDialog dialog = new CallbackDialog(MainContainerActivityGroup.mContext, R.style.userDialog, dialogVo, account);
		dialog.addLayout(R.layout.login_dialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private boolean state = false;

	private void showDealDialog(final String money) {
		CallbackDialogVo dialogVo = new CallbackDialogVo();
		final CallbackDialog dialog = new CallbackDialog(MainContainerActivityGroup.mContext, R.style.userDialog, dialogVo);
		dialog.addLayout(R.layout.deal_dialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		dialog.setOnCallbackListener(new OnCallbackListener() {
			@Override
			public void onCallback(Map<String, Object> map) {
				// Reads the "dealPwd" flag the dialog reports; only a true value goes on to
				// dismiss the dialog.
				state = (Boolean) map.get("dealPwd");
				if (state) {
					dialog.dismiss();
					String mProductId = mContext.getString(R.string.pay_productId);
					String mPrice = money;
					String mExOrderNo = exOrderNo;
					// Shows a toast only when the amount is non-empty and contains something other
					// than digits.
					if (!mPrice.equals("") && !TextUtils.isDigitsOnly(mPrice)) {
						Toast.makeText(mContext, R.string.user_pay_center_inputerr, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Refresh sends both requests again; the settings button opens the system settings screen.
		if (v.getId() == R.id.network_err_refresh) {
			getHotGame();
			getChargeReward();
		}
		if (v.getId() == R.id.network_err_setting) {
			mContext.startActivity(new Intent(Settings.ACTION_SETTINGS));
		}

		switch (v.getId()) {
		case R.id.user_pay_deal_log_next_btn:
			// Next moves the window forward by one page.
			defaultStart = defaultStart + DEFAULT_GAMES;
			defaultEnd = defaultEnd + DEFAULT_GAMES;
			currentPage++;
			getChargeLog(defaultStart, defaultEnd, currentPage);
			break;
		case R.id.user_pay_deal_log_default_btn:
			defaultStart = defaultStart - DEFAULT_GAMES;
			defaultEnd = defaultEnd - DEFAULT_GAMES;
			// The clamps keep the window at or after the first page; start 5, end 10 becomes start
			// 0, end 5 on page 1.
			if (defaultStart <= 0) {
				defaultStart = 0;
			}
			if (defaultEnd <= DEFAULT_GAMES) {
				defaultEnd = DEFAULT_GAMES;
			}
			currentPage--;
			getChargeLog(defaultStart, defaultEnd, currentPage);
			break;
		}
	}

	@Override
	public void showMsg(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	// 刷新数据的广播接收
	class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only on the login action this receiver was registered for.
			if (intent.getAction().equals("com.cydetra.v5game.user_login_broadcast")) {
				String userCode = intent.getStringExtra("usercode");
				Mlog.d(TAG, "userPayCenter login user code: " + userCode);
				// A type of 1 resets priorityId to 0; otherwise the extra is used, and 0 is the
				// default when it is absent.
				if (intent.getIntExtra("type", 0) == 1) {
					Constants.userCenterVo.account.priorityId = 0;
				} else {
					Constants.userCenterVo.account.priorityId = intent.getIntExtra("priorityId",
							0);
				}
				// Removing the list from itself empties it, so the handler redraws with no records
				// and the no-record title.
				chargeLogList.removeAll(chargeLogList);
				chargeLogHandler.sendEmptyMessage(0);
				getHotGame();
			}
		}
	}

	private Handler mHandler = new Handler();
	private Runnable mScrollToTop = new Runnable() {

		@Override
		public void run() {
			mPaySV.scrollTo(0, 0);
		}
	};
}
