/*
 * Shows the signed-in user's profile screen. It posts a request for user-centre data, and on
 * success stores the account, stats, game lists, friends and news in static fields on Constants
 * and in this activity, then fills the views from them. The request callbacks urlRequestStart,
 * urlRequestEnd and urlRequestException switch between the loading, content and network-error
 * panels. Two broadcast receivers send the request again when a profile update, login or
 * download-finished action arrives. Click handlers read Constants.accountVo to fill a shared
 * Bundle for the detail, password and security screens, masking the e-mail address first.
 */
package com.cydetra.v5game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.v5game.adapter.UserMgrEnjoyGamesAdapter;
import com.cydetra.v5game.adapter.UserMgrLatedGamesAdapter;
import com.cydetra.v5game.net.HttpUtil;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.view.CallbackDialog;
import com.cydetra.v5game.view.MessageView;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.CallbackDialogVo;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.news.NewsDataVo;
import com.cydetra.v5game.vo.user.EnjoyGameVo;
import com.cydetra.v5game.vo.user.FriendVo;
import com.cydetra.v5game.vo.user.PlayGameVo;
import com.cydetra.v5game.vo.user.UserCenterVo;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends BaseActivity implements View.OnClickListener,
		MessageView.OnClickButtonListener, MessageView.OnMessageItemClickListener {

	private static final String TAG = "UserCenterActivity";
	private RelativeLayout mUserInfoLayout;
	private LinearLayout mUserCenterInfoLayout;
	private LinearLayout mUserCenterPwdLayout;
	private LinearLayout mUserCenterPwdSecurityLayout;
	private LinearLayout mUserCenterVipLayout;
	private LinearLayout mUserMgrInfoLotteryCountLayout; 
	private LinearLayout mUserMgrLatedGameLayout;
	private LinearLayout mAngleLayout;
	private LinearLayout mDevilLayout;
	private RelativeLayout mUserMgrLikedGameLayout;
	private ScrollView mUserCenterSV;
	private LinearLayout mNetWorkErrorLayout;
	private LinearLayout mLoadingLayout;
	
	/**
	 * Set to this activity in onCreate; invalidateLayout casts it back to Activity to reach the
	 * window manager.
	 */
	private Context mContext;
	private TextView mUserMgrWarnings;
	private TextView mUserMgrName;
	private TextView mUserMgrV;
	private TextView mUserMgrLottery;
	private TextView mUserMgrUserId;
	private ImageView mUserMgrAngleLives;
	private ImageView mUserMgrDevilLives;
	private ImageView mUserManagerReffle;
	private ImageView mUSerMgrHeadIV;
	private GridView mUserMgrLatedGamesGrid;
	private GridView mUserMgrLikedGamesGrid;
	private MessageView mUserMgrMyNews;
	private UserMgrLatedGamesAdapter mLatedGamesAdapter;
	private UserMgrEnjoyGamesAdapter mEnjoyGamesAdapter;
	private UpdateInfoReceiver upInfoReceiver;
	private LoginReceiver loginReceiver;
	/**
	 * Holds the last request URL so a failed response can be logged with it.
	 */
	private String url;
	private List<PlayGameVo> playGamesList;
	private List<EnjoyGameVo> enjoyGamesList;
	private List<NewsDataVo> newsesList;
	private List<FriendVo> friends;
	/**
	 * One Bundle reused by every click, so keys put by an earlier click stay in it and also reach
	 * later screens.
	 */
	private Bundle bundle;
	/**
	 * Login key read from shared preferences; null or empty means no stored login.
	 */
	private String lkey;
	private Button setting;
	private Button refresh;
	private ImageView mUserVipLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.usercenter);
		isHaveMenue = true;
		mContext = UserCenterActivity.this;
		bundle = new Bundle();
		upInfoReceiver = new UpdateInfoReceiver();
		loginReceiver = new LoginReceiver();

		// Both receivers are registered with this one filter, so each gets all three actions and
		// picks the ones it handles by comparing the action string.
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.cydetra.v5game.user_update_info");
		mFilter.addAction("com.cydetra.v5game.user_login_broadcast");
		mFilter.addAction("com.cydetra.v5game.download_finished");

		// Paired with the unregister calls in onDestroy; without those the receivers would outlive
		// the activity.
		mContext.registerReceiver(upInfoReceiver, mFilter);
		mContext.registerReceiver(loginReceiver, mFilter);

		// init must run before the request so the view fields used by the request callbacks are
		// already bound.
		init();
		requestUserInfo();
	}

	int count;
	@Override
	public void onResume() {
		Mlog.d(TAG, "UserCenterActivity onResume...: " + count);
		// The check runs only while the shared counter is zero; incrementing it makes later
		// resumes skip the login redirect unless other code resets the counter.
		if (Constants.userCount == 0) {
			Constants.userCount ++;
			Mlog.d(TAG, " UserCenterActivity onResume : ++ " + count);
			lkey = SharedPreferencesUtils.getValueByKey(mContext, "LKEY");
			if (null == lkey || lkey.equals("")) {
				openActivity("UserCenterActivity", UserLoginActivity.class);
			}
		}
		super.onResume();
	}

	public void requestUserInfo() {
		try {
			url = Constants.URL_USER_MANAGER;
			// No parameters are added, so the body sent is the empty JSON object "{}".
			JSONObject params = new JSONObject();
			Mlog.d(TAG, params.toString());
			// Results come back through urlRequestStart, urlRequestEnd or urlRequestException.
			urlRequest(url, params.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init() {
		setting = (Button) findViewById(R.id.network_err_setting);
		refresh = (Button) findViewById(R.id.network_err_refresh);
		mUserInfoLayout = (RelativeLayout) findViewById(R.id.user_center_info_layout);
		mNetWorkErrorLayout = (LinearLayout) findViewById(R.id.network_err);
		mUserCenterInfoLayout = (LinearLayout) findViewById(R.id.user_manager_layout_user_info);
		mUserCenterPwdLayout = (LinearLayout) findViewById(R.id.user_manager_layout_user_pwd);
		mUserCenterPwdSecurityLayout = (LinearLayout) findViewById(R.id.user_manager_layout_user_pwd_security);
		mUserCenterVipLayout = (LinearLayout) findViewById(R.id.user_manager_layout_user_vip);
		mUserMgrInfoLotteryCountLayout = (LinearLayout) findViewById(R.id.user_manager_info_layout_lottery_count);
		mUserMgrLatedGameLayout = (LinearLayout) findViewById(R.id.user_manager_layout_lated_game);
		mAngleLayout = (LinearLayout) findViewById(R.id.user_manager_info_layout_angle);
		mDevilLayout = (LinearLayout) findViewById(R.id.user_manager_info_layout_devil);
		mUserMgrLikedGameLayout = (RelativeLayout) findViewById(R.id.user_center_layout_liked_game);
		mUserCenterSV = (ScrollView) findViewById(R.id.user_center_scroll);
		mUserMgrWarnings = (TextView) findViewById(R.id.user_manager_warnings);
		mUserMgrName = (TextView) findViewById(R.id.user_manager_text_user_name);
		mUserMgrV = (TextView) findViewById(R.id.user_manager_text_v);
		mUserMgrLottery = (TextView) findViewById(R.id.user_manager_text_lottery);
		mUserMgrUserId = (TextView) findViewById(R.id.user_manager_text_user_id);
		mUserMgrAngleLives = (ImageView) findViewById(R.id.user_manager_iv_angle_level);
		mUserMgrDevilLives = (ImageView) findViewById(R.id.user_manager_iv_devil_level);
		mUserManagerReffle = (ImageView) findViewById(R.id.user_manager_iv_raffle);
		mUSerMgrHeadIV = (ImageView) findViewById(R.id.user_manager_iv_head_pic);
		mUserMgrLatedGamesGrid = (GridView) findViewById(R.id.user_manager_grid_lated_game);
		mUserMgrLikedGamesGrid = (GridView) findViewById(R.id.user_manager_grid_liked_game);
		mUserMgrMyNews = (MessageView) findViewById(R.id.user_manager_list_my_news);
		// Builds the message view's layout once, here, before invalidateLayout calls initData on
		// it.
		mUserMgrMyNews.createLayout();
		mLoadingLayout = (LinearLayout) findViewById(R.id.user_center_loading);

		// Only these four views get the listener here; the network-error buttons get it in
		// netError.
		mUserManagerReffle.setOnClickListener(this);
		mUserCenterInfoLayout.setOnClickListener(this);
		mUserCenterPwdLayout.setOnClickListener(this);
		mUserCenterPwdSecurityLayout.setOnClickListener(this);
		mUserCenterVipLayout.setOnClickListener(this);
		mUserVipLevel = (ImageView) findViewById(R.id.user_manager_iv_user_vip);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		mContext.unregisterReceiver(upInfoReceiver);
		mContext.unregisterReceiver(loginReceiver);
		super.onDestroy();
	}

	@Override
	public void urlRequestStart(Object result) {
		super.urlRequestStart(result);
		// Shows the content panels again and hides the error panel, so a retry after netError
		// restores the normal screen.
		mLoadingLayout.setVisibility(View.VISIBLE);
		mNetWorkErrorLayout.setVisibility(View.GONE);
		mUserInfoLayout.setVisibility(View.VISIBLE);
		mUserCenterSV.setVisibility(View.VISIBLE);
	  	Mlog.d(TAG, "request start: " + result.toString()); 
	}

	@Override
	public void urlRequestEnd(CallBackResult result) {
		// The loading panel is hidden whatever the outcome, including a null result.
		mLoadingLayout.setVisibility(View.GONE);
		if (null != result) {
			// Assumes result.obj is always a ResponseResultVO; any other type throws
			// ClassCastException.
			ResponseResultVO resultVO = (ResponseResultVO) result.obj;
			if (resultVO.isSuccess) {
				Constants.userCenterVo = (UserCenterVo) resultVO.obj;
				if (Constants.userCenterVo != null) { // 用户中心
					Constants.accountVo = Constants.userCenterVo.account; // 用户信息
					if (!(Constants.accountVo.priorityId == 0)) {
						Constants.userCenterVo.account.priorityId = Constants.accountVo.priorityId;
					}else {
						Constants.userCenterVo.account.priorityId = 0;
					}
					// These Constants fields are static and shared with other screens; onClick
					// relies on accountVo being set here.
					Constants.accountStateVo = Constants.userCenterVo.accountStat; // 分数等信息
					enjoyGamesList = Constants.userCenterVo.enjoyGames; // 喜欢的游戏列表
					friends = Constants.userCenterVo.friends; // 好友列表
					newsesList = Constants.userCenterVo.newses; // 新闻信息
					playGamesList = Constants.userCenterVo.playGames; // 玩过的游戏列表

					invalidateLayout();
				}
			} else {
				// The server's message is shown with a request to log in again, then the login
				// screen opens.
				Toast.makeText(mContext,
						resultVO.msg + "， 请重新登录", Toast.LENGTH_SHORT).show();
				openActivity("UserCenterActivity", UserLoginActivity.class);
			}
		} else {
			// A null result is only logged; the error panel is not shown and the loading panel is
			// already hidden.
			Mlog.e(TAG, "request [" + url + "] faild");
		}
	}

	/**
	 * Reads the static fields set in urlRequestEnd and expects accountVo and accountStateVo to be
	 * non-null. Later checks can hide sections that the accountState branch made visible.
	 */
	public void invalidateLayout() {
		Mlog.d(TAG, "msg: " + Constants.userCenterVo.msg);
		if (Constants.userCenterVo.msg == null || Constants.userCenterVo.msg.equals("")) {
			 mUserMgrWarnings.setVisibility(View.GONE);
		} else {
			mUserMgrWarnings.setText(Constants.userCenterVo.msg);
			mUserMgrWarnings.setVisibility(View.VISIBLE);
		}
		// An accountState of 0 hides the angel, devil and recent-games rows; any other value shows
		// them before the priority and list checks below.
		if (Constants.accountVo.accountState == 0) {
			mAngleLayout.setVisibility(View.GONE);
			mDevilLayout.setVisibility(View.GONE);
			mUserMgrLatedGameLayout.setVisibility(View.GONE);
			
		} else {
			mAngleLayout.setVisibility(View.VISIBLE);
			mDevilLayout.setVisibility(View.VISIBLE);
			mUserMgrLatedGameLayout.setVisibility(View.VISIBLE);
		}
		mUserMgrName.setText(Constants.accountVo.name);
		// Only sex 0 gets the male avatar; every other value gets the female one.
		if (Constants.accountVo.sex == 0) { // 男
			mUSerMgrHeadIV
					.setImageDrawable(mContext.getResources().getDrawable(
							R.drawable.man_online));
		} else { // 女
			mUSerMgrHeadIV
					.setImageDrawable(mContext.getResources().getDrawable(
							R.drawable.woman_online));
		}
		// Concatenating with "" yields a String, so setText never takes its int resource-id
		// overload.
		mUserMgrUserId.setText(Constants.accountVo.code + "");
		mUserMgrV.setText(Constants.accountStateVo.vSpecie + "");
		mUserMgrLottery.setText(Constants.accountStateVo.lottery + "");
		Display display = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay();
		// With a null or empty news list the message view gets no data and no listeners.
		if (newsesList != null && newsesList.size() > 0) {
			mUserMgrMyNews.initData(newsesList, 2, display);
			mUserMgrMyNews.setOnClickButtonListener(this);
			mUserMgrMyNews.setOnMessageItemClickListener(this);
		}
	
		Mlog.d(TAG, "bad: " + Constants.accountStateVo.badComment);
		// priorities 1..5 map onto level images lv1..lv5
		if ((Constants.accountStateVo.nicePriority < 6) && (Constants.accountStateVo.nicePriority > 0)) {
			mUserMgrAngleLives.setImageResource(level[Constants.accountStateVo.nicePriority - 1]);
		}else {
			// A nicePriority outside 1..5, such as 0 or 6, hides the angel row even if the
			// accountState branch showed it.
			mAngleLayout.setVisibility(View.GONE);
		}
		
		if ((Constants.accountStateVo.badPriority < 6) && (Constants.accountStateVo.badPriority > 0)) {
			// For example, badPriority 5 gives level[4], the lv5 image.
			mUserMgrDevilLives.setImageResource(level[Constants.accountStateVo.badPriority - 1]);
		}else {
			mDevilLayout.setVisibility(View.GONE);
		}
		// priorityId indexes vips directly: 0 gives vip0 and 5 gives vip5. There is no range check
		// here, so the value must be 0..5 or the lookup throws.
		mUserVipLevel.setBackgroundResource(vips[Constants.accountVo.priorityId]);
		
		// A null or empty play list hides the recent-games section; the adapter below is still
		// built with that list.
		if (playGamesList == null || playGamesList.size() <= 0) {
			mUserMgrLatedGameLayout.setVisibility(View.GONE);
		}

		// 最近玩过的游戏Grid
		mLatedGamesAdapter = new UserMgrLatedGamesAdapter(mContext, playGamesList, mUserMgrLatedGamesGrid);
		// 喜欢的游戏Grid
		mEnjoyGamesAdapter = new UserMgrEnjoyGamesAdapter(mContext, enjoyGamesList, mUserMgrLikedGamesGrid);
		// 最近玩过的游戏GridView
		mUserMgrLatedGamesGrid.setAdapter(mLatedGamesAdapter);
		// 喜欢的游戏GridView
		mUserMgrLikedGamesGrid.setAdapter(mEnjoyGamesAdapter);

		// 最近玩过的游戏监听
		mLatedGamesAdapter
				.setOnGridViewClickListener(new UserMgrLatedGamesAdapter.OnGridViewClickListener() {
					// The position indexes playGamesList as it is when clicked, and that game's id
					// is passed as a String extra "gameId". The detail screen is started through
					// MainContainerActivityGroup's named startActivity.
					@Override
					public void onGridViewClick(View view, int position) {
						Intent intent = new Intent(
								MainContainerActivityGroup.mContext,
								MicroDetailActivity.class);
						intent.putExtra("gameId",
								playGamesList.get(position).id + "");
						MainContainerActivityGroup.mContext.startActivity(
								MicroDetailActivity.class.getSimpleName(),
								intent);

					}
				});
		// 喜欢的游戏监听
		mEnjoyGamesAdapter
				.setOnGridViewClickListener(new UserMgrEnjoyGamesAdapter.OnGridViewClickListener() {

					// The same as the recent-games listener, but it reads enjoyGamesList.
					@Override
					public void onGridViewClick(View view, int position) {
						Intent intent = new Intent(
								MainContainerActivityGroup.mContext,
								MicroDetailActivity.class);
						intent.putExtra("gameId",
								enjoyGamesList.get(position).id + "");
						MainContainerActivityGroup.mContext.startActivity(
								MicroDetailActivity.class.getSimpleName(),
								intent);
					}
				});
		// Posted instead of called directly, so the scroll runs after the current main-thread work
		// that filled the grids and lists.
		mHandler.post(mScrollToTop);
	}

	/**
	 * Created during field initialisation on the activity's thread, so posted runnables run on
	 * that thread's looper.
	 */
	private Handler mHandler = new Handler();
	private Runnable mScrollToTop = new Runnable() {
		@Override
		public void run() {
			mUserCenterSV.scrollTo(0, 0);
		}
	};

	/**
	 * Indexed by priority minus one: priority 1 gives lv1 and priority 5 gives lv5.
	 */
	private int[] level = { R.drawable.user_manager_lv1, R.drawable.user_manager_lv2,
			R.drawable.user_manager_lv3, R.drawable.user_manager_lv4,
			R.drawable.user_manager_lv5 };

	/**
	 * Indexed by priorityId directly, 0..5.
	 */
	private int[] vips = { R.drawable.vip0, R.drawable.vip1, R.drawable.vip2,
			R.drawable.vip3, R.drawable.vip4, R.drawable.vip5 };

	@Override
	public void onButtonClick(View v) {
		Mlog.d(TAG, "MessageView btn click");
		GameActivity.instance.index = Constants.PAGE_INDEX_GAME_3;
		GameActivity.instance.getTabHost().setCurrentTab(0);
	}

	@Override
	public void onMessageItemClick(View v, String childTypeCn, int position,
			List list) {
		Mlog.d(TAG, "list: " + list.size());
		Intent intent = new Intent();
		intent.putExtra("title", childTypeCn);
		intent.putExtra("mCurIndex", position);
		intent.putExtra("NewsDataVo", (Serializable) list);
		intent.setClass(mContext, NewsDetailActivity.class);
		openActivity("UserCenterActivity", intent);
	}

	@Override
	public void urlRequestException(Object result) {
		super.urlRequestException(result);
		netError(result);
	}

	/**
	 * Hides the loading and content panels, shows the error panel, and stores the failed result on
	 * the refresh button's tag for onClick to replay.
	 */
	public void netError(Object result) {
		try {
			mNetWorkErrorLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
			mUserInfoLayout.setVisibility(View.GONE);
			mUserCenterSV.setVisibility(View.GONE);
			setting.setOnClickListener(this);
			refresh.setOnClickListener(this);
			refresh.setTag(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Replays the failed request with its stored URL and params, passing this activity as the
		// callback so the same start, end and exception handlers run.
		if (v.getId() == R.id.network_err_refresh) {
			CallBackResult rt = (CallBackResult) v.getTag();
			HttpUtil.getInstance().doPost(rt.url, rt.param, this);
		}
		if (v.getId() == R.id.network_err_setting) {
			mContext.startActivity(new Intent(Settings.ACTION_SETTINGS));
		}

		// Profile actions run only after a successful load has set accountVo; the error-panel
		// buttons above are handled either way and match no case below.
		if (Constants.accountVo != null) {
			switch (v.getId()) {
			// Shows a "not open yet" notice, then opens UserPayCenterActivity.
			case R.id.user_manager_iv_raffle:
				String msg = "此功能还未开放";
				showMsg(msg);
				openActivity("UserCenterActivity", UserPayCenterActivity.class);
				break;
			case R.id.user_manager_layout_user_vip:// 会员特权
				try {
					String url = Constants.URL_USER_MY_DROIT;
					JSONObject params = new JSONObject();
					// Posts accountId 0; the URL and params are handed to the dialog, which is
					// attached to MainContainerActivityGroup's context rather than this activity.
					params.put("accountId", 0);
					CallbackDialogVo dialogVo = new CallbackDialogVo();
					dialogVo.title = mContext.getString(R.string.user_mydriot_title);
					CallbackDialog dialog = new CallbackDialog(MainContainerActivityGroup.mContext, R.style.userDialog, dialogVo, url, params.toString());
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case R.id.user_manager_layout_user_info:// 个人信息
				Intent infoIntent = new Intent();
				// Adds these keys to the shared bundle, which may still hold keys put by earlier
				// clicks.
				bundle.putString("accountName", Constants.accountVo.name);
				bundle.putInt("accountSex", Constants.accountVo.sex);
				bundle.putString("accountCode", Constants.accountVo.code);
				bundle.putString("accountAge", Constants.accountVo.age);
				bundle.putString("accountCityName", Constants.accountVo.cityName);
				bundle.putString("provinceName", Constants.accountVo.provinceName);
				bundle.putString("accountLcd", Constants.accountVo.lcd);
				bundle.putString("address", Constants.accountVo.address);
				bundle.putString("realName", Constants.accountVo.realName);
				bundle.putString("phone", Constants.accountVo.phone);
				bundle.putInt("sex", Constants.accountVo.sex);
				infoIntent.putExtras(bundle);
				infoIntent.setClass(mContext, UserCenterUpdateInformationActivity.class);
				
				openActivity("UserCenterActivity", infoIntent);
				break;
			case R.id.user_manager_layout_user_pwd:// 密码修改
				Intent pwdIntent = new Intent();
				bundle.putInt("accountState", Constants.accountVo.accountState);
				bundle.putInt("priorityId", Constants.accountVo.priorityId);
				bundle.putString("accountId", Constants.accountVo.id);
				// The account's password is placed in the extras for the password screen.
				bundle.putString("password", Constants.accountVo.password);
				// A null phone becomes ""; a null or empty e-mail becomes "", and a non-empty one
				// is masked by formatEmail.
				if (Constants.accountVo.phone == null) {
					bundle.putString("phone", "");
				} else {
					bundle.putString("phone", Constants.accountVo.phone);
				}
				if (Constants.accountVo.email == null) {
					bundle.putString("email", "");
				} else {
					if (Constants.accountVo.email.length() > 0) {
						String temp = formatEmail(Constants.accountVo.email);
						bundle.putString("email", temp);
					} else {
						bundle.putString("email", "");
					}
				}
				pwdIntent.putExtras(bundle);
				pwdIntent.setClass(mContext, UserPwdActivity.class);
				openActivity("UserCenterActivity", pwdIntent);
				break;
			case R.id.user_manager_layout_user_pwd_security:// 密码保护设置
				Intent securityIntent = new Intent();
				// The same phone and e-mail handling as the password case, plus the account type.
				if (Constants.accountVo.phone == null) {
					bundle.putString("phone", "");
				} else {
					bundle.putString("phone", Constants.accountVo.phone);
				}
				if (Constants.accountVo.email == null) {
					bundle.putString("email", "");
				} else {
					if (Constants.accountVo.email.length() > 0) {
						String temp = formatEmail(Constants.accountVo.email);
						bundle.putString("email", temp);
					} else {
						bundle.putString("email", "");
					}
				}
				bundle.putInt("type", Constants.accountVo.type);
				securityIntent.putExtras(bundle);
				securityIntent.setClass(mContext,
						UserPwdSafeguardActivity.class);
				openActivity("UserCenterActivity", securityIntent);
				break;
			}
		}
	}

	/**
	 * Keeps indices 0–2 and 8 onward and replaces indices 3–7 with stars: "12345678901" becomes
	 * "123*****901". Strings of three characters or fewer come back unchanged.
	 */
	private String formatPhone(String phone) {
		char[] ps = phone.toCharArray();
		String tp = "";
		for (int i = 0; i < ps.length; i++) {
			if (i < 3) {
				tp += ps[i];
			} else if (i > 7) {
				tp += ps[i];
			} else {
				tp += "*";
			}
		}
		return tp;
	}

	private String formatEmail(String email) {
		String[] strs = email.split("@");
		char[] leftStr = strs[0].toCharArray();
		String left = leftStr[0] + "";
		for (int i = 0; i < (leftStr.length - 2); i++) {
			left += "*";
		}
		if (leftStr.length > 1) {
			left += leftStr[leftStr.length - 1];
		}

		return left + "@" + strs[1];
	}

	// 更新个人用户信息广播
	class UpdateInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Mlog.d(TAG, "Action: " + intent.getAction());
			// The login action also reaches this receiver but is ignored here; LoginReceiver
			// handles it.
			if (intent.getAction().equals("com.cydetra.v5game.user_update_info") || intent.getAction().equals("com.cydetra.v5game.download_finished")) {
				requestUserInfo();
			}
		}
	}

	class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Of the three actions in the shared filter, this receiver responds only to the login
			// broadcast.
			if (intent.getAction().equals("com.cydetra.v5game.user_login_broadcast")) {
				requestUserInfo();
			}
		}
	}
}
