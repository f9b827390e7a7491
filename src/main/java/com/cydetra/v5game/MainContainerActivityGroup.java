/*
 * Hosts child activities inside one container view through a LocalActivityManager and keeps its
 * own stack of ids in `ids` to decide what Back shows. onCreate starts GameService, sets up the
 * notification panel and starts GameActivity under the id "main", passing on the launch action and
 * extras. startActivity pushes a page, startActivityFinshCurrent replaces the top page,
 * doBackAction pops one and backToHome pops down to "main"; each of them puts the chosen window's
 * decor view into the container. onNewIntent routes notification and external actions to a
 * GameActivity tab or to a detail page.
 */
package com.cydetra.v5game;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.view.NotificationView;
import com.cydetra.v5game.view.Panel;
import com.cydetra.v5game.view.SettingDialog;

import java.util.ArrayList;

public class MainContainerActivityGroup extends ActivityGroup implements Panel.OnPanelListener{

	private static final String TAG = "MainContainerActivityGroup";

	/**
	 * Set in onCreate and used by other classes to reach this group and push pages into it.
	 */
	public static MainContainerActivityGroup mContext;
	
	ViewGroup container;
	
	Panel msg;
	
	public NotificationView notifiction;
	
	/**
	 * Back stack of local activity ids in launch order, with the shown page last; "main" is
	 * expected at the bottom. Each id is held once, as the activity manager keeps one activity per id.
	 */
	public ArrayList<String> ids = new ArrayList<String>();
	
	private String productId="10000100000001100001";
	
	/**
	 * Records the index extra of the last intent that onNewIntent handled by index.
	 */
	public int pagaIndex = -1;
	
	private LocalActivityManager mLocalActivityManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Mlog.d(TAG, "--->onCreate");
		// Must run before setContentView, which is why it comes ahead of the layout setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		mLocalActivityManager = getLocalActivityManager(); 
		productId = getString(R.string.pay_productId);
		setContentView(R.layout.main_layout);
		// Assigned before NotificationView and startService, which both use mContext.
		mContext = this;
		initMessageLayout();
		notifiction = new NotificationView(mContext, (Panel)findViewById(R.id.message));
		Intent service = new Intent(mContext, GameService.class);
		mContext.startService(service);
		container = (ViewGroup) findViewById(R.id.main_container);
		Intent mIntent = new Intent(mContext, GameActivity.class);
		if (getIntent().getAction() != null) {
			mIntent.setAction(getIntent().getAction());
			if (getIntent().getExtras()!=null) {
				mIntent.putExtras(getIntent().getExtras());
			}
			if (getIntent().getAction().equals("com.intent.action.v5notice")) {//开启通知栏
				msg.setOpen(true, true);
			}
		} 
		// Goes through the push method below, so "main" becomes the first entry in ids.
		startActivity("main", mIntent);
		GameActivity.instance.index = getIntent().getIntExtra("index", -1);
	}
	/**
	 * 启动通知首页推送id
	 */
	@Override
	protected void onStart() {
		Mlog.d(TAG, "----->onStart()");
		Intent intent = getIntent();
		if (intent != null) {
			int index = intent.getIntExtra("index", -1); 
			Mlog.d(TAG, "index----->"+index);
		}
		super.onStart();
	}
	
	/**
	 * 启动通知栏推送id
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Mlog.d(TAG, "----->onNewIntent()");
		if (intent!=null) {
			int index = intent.getIntExtra("index", -1); 
			Mlog.d(TAG, "index----->"+index);
			// Download-related indexes cancel two notifications, unwind to "main" and switch
			// GameActivity to tab 3.
			if(index == Constants.PAGE_INDEX_DOWN_APK||index == Constants.PAGE_INDEX_DOWN_INSTALL||index == Constants.PAGE_INDEX_DOWN_DOWNING){
				NotificationManager nm = (NotificationManager) MainContainerActivityGroup.this
						.getSystemService(NOTIFICATION_SERVICE);
				nm.cancel(200100);
				nm.cancel(Constants.NOTICATION_DOWN);
				pagaIndex = index;
				backToHome();
				Activity activity = mLocalActivityManager.getActivity("main");
				if (activity instanceof GameActivity) {
					Mlog.d(TAG, "index----->222");
					GameActivity game = (GameActivity)activity; 
					game.getTabHost().setCurrentTab(3);  
				}
			}else if(index == Constants.PAGE_INDEX_PUSH){
				NotificationManager nm = (NotificationManager) MainContainerActivityGroup.this
						.getSystemService(NOTIFICATION_SERVICE);
				nm.cancel(Constants.NOTICATION_PUSH);
				pagaIndex = index;
				Intent mIntent = new Intent(mContext, NewsDetailActivity.class);
				mIntent.putExtra("title", intent.getStringExtra("title"));
				mIntent.putExtra("NewsDataVo", intent.getSerializableExtra("NewsDataVo"));
				mContext.startActivity("newspush",mIntent);
			}else if(index == Constants.PAGE_INDEX_USER_1){
				pagaIndex = index;
				Activity activity = mLocalActivityManager.getActivity("main");
				if (activity instanceof GameActivity) {
					Mlog.d(TAG, "index----->3001"+",from homescreen widget");
					GameActivity game = (GameActivity)activity; 
					game.getTabHost().setCurrentTab(1);  
				}
			}
			// The action is checked independently of the index, so a single intent can act through
			// both branches.
			String action = intent.getAction();
			//从通知栏跳转.
			if ("com.intent.action.v5game".equals(action)) {
				// With isSDK true, Back on the last page calls SettingDialog.exitPlatform instead
				// of showing the exit dialog.
				Constants.isSDK = true;
				backToHome();
				Activity activity = mLocalActivityManager.getActivity("main");
				if (activity instanceof GameActivity){
					GameActivity game = (GameActivity)activity; 
					game.getTabHost().setCurrentTab(0);  
				}
			}else if ("com.intent.action.v5game.mm".equals(action)) {
				backToHome();
				Constants.isSDK = true;
				Intent _Intent = new Intent(this, CustomServiceChatActivity.class);
				mContext.startActivity("customservice",_Intent);
			}else if ("com.intent.action.v5game.user".equals(action)) {
				Constants.isSDK = true;
				backToHome();
				Activity activity = mLocalActivityManager.getActivity("main");
				if (activity instanceof GameActivity){
					GameActivity game = (GameActivity)activity; 
					game.getTabHost().setCurrentTab(1);  
				}
			}else if ("com.intent.action.v5game.micro".equals(action)) {
				Constants.isSDK = true;
				Intent mintent = new Intent(mContext, MicroDetailActivity.class);
				mintent.putExtra("gameId", intent.getStringExtra("gameId"));
				mContext.startActivity(MicroDetailActivity.class.getSimpleName(),mintent);
			}else if ("com.intent.action.v5notice".equals(action)) {//开启通知栏
				Constants.isSDK = true;
				msg.setOpen(true, true);
			}
		}
		super.onNewIntent(intent);
	}
	
	private void backToHome(){
		// Walks ids from the top, destroying and removing each entry until it reaches "main", then
		// shows main's window. For [main, news, micro], micro and news are destroyed and main is
		// shown. Because each id is held once, remove(id) deletes position i, so the descending
		// index stays valid. If "main" is absent, every id is removed and the container is left
		// unchanged.
		for(int i = ids.size()-1;i>-1;i--){
			String id = ids.get(i);
			if(!TextUtils.isEmpty(id) && "main".equals(id)){
				Activity activity = mLocalActivityManager.getActivity("main");
				container.removeAllViews();
				container.addView(activity.getWindow().getDecorView(), new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				break;
			}else if (!TextUtils.isEmpty(id)) {
				getLocalActivityManager().destroyActivity(id,true); 
				ids.remove(id);
			}
		}
	}
	
	@Override 
	protected void onResume() {
		Mlog.d(TAG, "----->onResume");  
		if (getIntent().getAction() != null) {
			if (getIntent().getAction().equals("com.cydetra.v5game.view.widget")) {
				Mlog.d(TAG, "MainContainerActivityGroup getAction: ");
			}
			Mlog.d(TAG, "MainContainerActivityGroup getAction: "+getIntent().getAction());
		}
		super.onResume();
	}
	
	@Override 
	protected void onDestroy() {
		Mlog.d(TAG, "----->onDestroy");
		// Stops the notification view and clears every notification before the group goes away,
		// then resets isSDK for the next launch.
		notifiction.isRunning = false;
		notifiction.onDestroy();
		NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		Constants.isSDK = false;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		Mlog.d(TAG, "----->onPause()");
		super.onPause();
	}
	
	private void initMessageLayout() {
		this.msg = (Panel) this.findViewById(R.id.message);
		msg.setOnPanelListener(this);
	}
	
	public void startActivity(String id,Intent intent){
		if (!TextUtils.isEmpty(id)) {
			//暂停当前.
			Activity curr = mLocalActivityManager.getCurrentActivity();
			// The old child stays alive in the manager but is hidden, so its onPause is called by
			// hand here.
			if (curr!=null && curr instanceof BaseActivity) {
				((BaseActivity)curr).onPause();
			}else if(curr!=null && curr instanceof GameActivity){
				((GameActivity)curr).onPause();
			}
			//启动新的页面
			// An id already in the stack is started again in place of its old activity, so it moves to the top.
			ids.remove(id);
			ids.add(id);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Starts or restarts the child under this id, then swaps its window into the container
			// as the only visible view.
			Window view = getLocalActivityManager().startActivity(id, intent);
			container.removeAllViews();
			container.addView(view.getDecorView(), new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
		}
	}
	
	/**
	 * 启动新窗体，并关闭当前页面
	 */
	public void startActivityFinshCurrent(String id,Intent intent){
		if (!TextUtils.isEmpty(id)) {
			//销毁当前.
			String curr = mLocalActivityManager.getCurrentId();
			// Treats the current child as the top of ids, so both the activity and the last id are
			// dropped before the new page is pushed.
			if (curr!=null) {
				getLocalActivityManager().destroyActivity(curr, true);
				ids.remove(ids.size()-1);
			}
			//启动新的页面
			ids.add(id);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window view = getLocalActivityManager().startActivity(id, intent);
			container.removeAllViews();
			container.addView(view.getDecorView(), new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
		}
	}
	
	@Override
	protected void onChildTitleChanged(Activity childActivity,CharSequence title) {
		super.onChildTitleChanged(childActivity, title);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isDefault = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String currentid = getLocalActivityManager().getCurrentId();
			Activity activty = mLocalActivityManager.getActivity(currentid);
			// Only a UserLoginActivity child gets Back first; if it returns true, the pop is
			// skipped. For Back, true is always returned, so the platform's default back handling
			// never runs from here.
			if (activty==null || !(activty instanceof UserLoginActivity) || !activty.onKeyDown(keyCode, event)) {
				doBackAction();
			}
		}else {
			isDefault = super.onKeyDown(keyCode, event);
		}
		return isDefault;
	}

	@Override
	public void onPanelClosed(Panel panel) {
		notifiction.onPanelClosed(panel);
	}
	
	@Override
	public void onBackPressed() {
		// An open notification panel is closed before any other back behaviour.
		if (notifiction.isOpen()) {
			msg.setOpen(false, true);
		}else {
			super.onBackPressed();
		}
	}
	public void doBackAction(){
		try {
			if (notifiction.isOpen()) {
				msg.setOpen(false, true);
			}else {
				// With at least two ids, the top one is popped and the one below it is shown. For
				// [main, news], news is destroyed and main is shown and resumed. With fewer than
				// two ids, the exit path runs instead.
				if (ids.size() -2 > -1) {
					//销毁当前
					String currentid = getLocalActivityManager().getCurrentId();
					//重新启动之前的
					Activity activity = getLocalActivityManager().getActivity(ids.get(ids.size()-2));
					// The previous activity is looked up before the current one is destroyed,
					// since destroying it changes the manager's current activity.
					getLocalActivityManager().destroyActivity(currentid, true);
					ids.remove(ids.size()-1);
					container.removeAllViews();
					container.addView(activity.getWindow().getDecorView(), new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT));
					// The re-shown child is resumed by hand because only its view was swapped back
					// in.
					if(activity instanceof BaseActivity){
						((BaseActivity)activity).onResume();
					}else if(activity instanceof GameActivity){
						((GameActivity)activity).onResume();
					}
				}else {
					if (!Constants.isSDK) {
						SettingDialog exit = new SettingDialog(MainContainerActivityGroup.this, 4);
						exit.show();
					}else {
						SettingDialog.exitPlatform(mContext);
					}
				}
			}
		} catch (Exception e) {
			// Any failure in back handling is only printed, so the key press still counts as
			// handled.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPanelOpened(Panel panel) {
		notifiction.onPanelOpened(panel);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Mlog.e(TAG, "onActivityResult");
		// Passes results to the visible child; a GameActivity child is reached through its static
		// instance.
		if(mLocalActivityManager.getCurrentActivity() instanceof GameActivity){
			GameActivity.instance.onActivityResult(requestCode, resultCode, data);
		}else if(mLocalActivityManager.getCurrentActivity() instanceof BaseActivity){
			((BaseActivity)mLocalActivityManager.getCurrentActivity()).onActivityResult(requestCode, resultCode, data);
		}
	}
}
