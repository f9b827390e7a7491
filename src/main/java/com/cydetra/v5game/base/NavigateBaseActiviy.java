/*
 * Hosts a swipeable content pager, a one- or two-page tab strip of radio buttons and an advert
 * banner with dot indicators and a download button, and keeps them in step. A subclass adds
 * PagerBaseView pages with addViews, then calls initPagerViews and setNavigateTabText, and calls
 * setADVVisible to request the advert list. The reply fills pics and gameList and rebuilds the
 * banner. Content page changes check the matching tab, tab checks move the content pager, and
 * mHandler messages show, hide and auto-advance banner items. The download button reads and drives
 * the download state of the game on the current banner item.
 */
package com.cydetra.v5game.base;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cydetra.v5game.BaseActivity;
import com.cydetra.v5game.MainContainerActivityGroup;
import com.cydetra.v5game.ManagerCenter;
import com.cydetra.v5game.MicroDetailActivity;
import com.cydetra.v5game.R;
import com.cydetra.v5game.adapter.ViewPagerAdapter;
import com.cydetra.v5game.net.HttpUtil;
import com.cydetra.v5game.utils.AsyncBitmapLoader;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.view.CustomViewPager;
import com.cydetra.v5game.vo.AdvertisementVo;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.DownloadController;
import com.cydetra.v5game.vo.GameDataVo;
import com.cydetra.v5game.vo.ResponseResultVO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigateBaseActiviy extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, DownloadController.OnChangeListenner{
	private static final String TAG="NavigateBaseActiviy";
	private static final String TAG_RADIO_GROUP_1 = "rg1";
	private static final String TAG_RADIO_GROUP_2 = "rg2";
	/**
	 * Tab label string resources; entries 0 to 3 go to the first radio group and entries from 4 on
	 * go to the second.
	 */
	private int nvg_tab_text[];
	/**
	 * Banner image URLs, index-aligned with gameList; while empty the banner shows three
	 * placeholder images.
	 */
	protected String[] pics=new String[0];

	public CustomViewPager mPager;
	protected List<View> pager_views;
	/**
	 * Page objects in the same order as pager_views, so a content pager position indexes both
	 * lists.
	 */
	private List<PagerBaseView> pagerBaseViews;

	public ViewPager tabPager;
	private List<View> tab_views;
	/**
	 * rg holds tabs 0 to 3; rg1 is created only when there are more than four labels and holds
	 * tabs from 4 on.
	 */
	private RadioGroup rg, rg1;

	public ViewPager advPager;
	RadioGroup advDian;
	protected List<View> adv_views;
	private ImageView adv_separate;

	public boolean isADVOpen=true;
	private Button downbt;

	private AsyncBitmapLoader asyncBitmapLoader;

	/**
	 * Game shown by the current banner item; onChange refreshes the button text only for this
	 * object.
	 */
	private GameDataVo curGameData;
	/**
	 * One game per banner item, replaced by each advert list reply.
	 */
	private List<GameDataVo> gameList = new ArrayList<GameDataVo>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigate_base);

		downbt = (Button) findViewById(R.id.adv_down);
		downbt.setOnClickListener(this);
		adv_separate = (ImageView) findViewById(R.id.adv_separate);
	}

	public void setNavigateTabText(final int[] text){
		// A null array hides the tab strip; otherwise the tab pages are built before the labels
		// are written, because setNavigateTabText needs rg and rg1.
		if(text==null){
			findViewById(R.id.tab_layout).setVisibility(View.GONE);
		}else{
			this.nvg_tab_text = text;

			initTabViews();
			setNavigateTabText();
		}
	}


	public void addViews(View view){
		if(pager_views==null){
			pager_views=new ArrayList<View>();
		}
		pager_views.add(view);
	}
	
	/**
	 * Adds the page's freshly inflated view and the page object together, keeping both lists
	 * index-aligned; mixing in the View overload would shift the two lists apart.
	 */
	public void addViews(PagerBaseView view){
		if(view!=null){
			if(pager_views==null){
				pager_views=new ArrayList<View>();
			}
			pager_views.add(view.getView());
			if(pagerBaseViews==null){
				pagerBaseViews=new ArrayList<PagerBaseView>();
			}
			pagerBaseViews.add(view);
		}
	}
	
	/**
	 * At least one PagerBaseView must have been added first, since page 0 is created here; later
	 * pages are created when first selected.
	 */
	public void initPagerViews(){
		if(pager_views!=null){
			mPager = (CustomViewPager) findViewById(R.id.mcontent);
			mPager.setAdvView(findViewById(R.id.adv_layout));
			mPager.setTabView((ViewPager)findViewById(R.id.tab_layout));
			ViewPagerAdapter mpAdapter = new ViewPagerAdapter(pager_views);
			mPager.setAdapter(mpAdapter);
			mPager.setOnPageChangeListener(new PagerListener(PagerListener.FLAG_CONTENT));
			pagerBaseViews.get(0).onCreate();
		}
	}

	public void initTabViews(){
		tabPager=(ViewPager) findViewById(R.id.tab_layout);
		tab_views=new ArrayList<View>();
		View view=LayoutInflater.from(this).inflate(R.layout.navigate_base_tab, null);
		rg=(RadioGroup)view.findViewById(R.id.radiogroup);
		rg.setTag(TAG_RADIO_GROUP_1);
		RadioButton rb=(RadioButton)rg.getChildAt(0);
		rb.setChecked(true);
		rg.setOnCheckedChangeListener(this);
		tab_views.add(view);
		// More than four labels need a second tab page: the first page keeps only its right arrow
		// and the second only its left arrow, and each arrow jumps across the boundary between
		// content pages 3 and 4.
		if(nvg_tab_text!=null&&nvg_tab_text.length>4){
			view.setBackgroundResource(R.drawable.navigate_tab_bg1);
			view=LayoutInflater.from(this).inflate(R.layout.navigate_base_tab, null);
			view.setBackgroundResource(R.drawable.navigate_tab_bg);
			rg1=(RadioGroup)view.findViewById(R.id.radiogroup);
			rg1.setTag(TAG_RADIO_GROUP_2);
			rg1.setOnCheckedChangeListener(this);
			tab_views.add(view);
			tab_views.get(1).findViewById(R.id.bt_l).setOnClickListener(this);
			tab_views.get(0).findViewById(R.id.bt_r).setOnClickListener(this);
			tab_views.get(0).findViewById(R.id.bt_l).setVisibility(View.GONE);
			tab_views.get(1).findViewById(R.id.bt_r).setVisibility(View.GONE);
		}else{
			tab_views.get(0).findViewById(R.id.bt_l).setVisibility(View.GONE);
			tab_views.get(0).findViewById(R.id.bt_r).setVisibility(View.GONE);
		}
		ViewPagerAdapter adp = new ViewPagerAdapter(tab_views);
		tabPager.setAdapter(adp);
		tabPager.setOnPageChangeListener(new PagerListener(PagerListener.FLAG_TAB));
	}

	/**
	 * The request's start and end callbacks rebuild the banner again, the end one with the
	 * returned pictures; the initavd call here shows placeholders meanwhile.
	 */
	public void setADVVisible(){
		findViewById(R.id.adv_layout).setVisibility(View.VISIBLE);
		JSONObject obj = new JSONObject();
		try {
			obj.put("advPostionId", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		urlRequest(Constants.URL_ADV_LIST, obj.toString());		

		this.initavd();
	}
	private void initavd(){
		this.advPager=(ViewPager) findViewById(R.id.madv);
		
		this.advDian=(RadioGroup) findViewById(R.id.adv_dian);
	    
	    if(adv_views==null){
	    	adv_views=new ArrayList<View>();
	    }else{
	    	adv_views.clear();
	    }
	    advPager.removeAllViews();
	    advDian.removeAllViews();
		// Three placeholders are shown when no URLs have arrived yet, for example before the
		// advert reply.
		int size=pics.length!=0?pics.length:3;
			
		for(int i=0;i<size;i++){
			ImageView ivPic = new ImageView(this);
			// All banner images share this id so onClick can tell a banner tap from the other
			// views.
			ivPic.setId(100000012);
			ivPic.setLayoutParams(new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			if(pics.length==0){
				ivPic.setBackgroundResource(R.drawable.adv_pic_default);
			}else{
				if(asyncBitmapLoader==null){
					asyncBitmapLoader = new AsyncBitmapLoader(this);
				}

				ivPic.setTag(pics[i]);//一个图片url对应的ImageView
				
				// A cached bitmap is returned at once; otherwise the callback later finds the view
				// through its URL tag, which is why the tag is set first.
				Bitmap bm = asyncBitmapLoader.loadBitmap(pics[i],new AsyncBitmapLoader.ImageCallback() {

					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						ImageView mImageView = (ImageView) getImageView(imageUrl);
						if(mImageView!=null){
							Drawable mdrawable = new BitmapDrawable(imageBitmap);
							mImageView.setBackgroundDrawable(mdrawable);
						}
					}});
				if(bm!=null){
					Drawable mdrawable = new BitmapDrawable(bm);
					ivPic.setBackgroundDrawable(mdrawable);
				}else{
					ivPic.setBackgroundResource(R.drawable.adv_pic_default);
				}
			    // Only real advert images are clickable and start the auto-advance; placeholders
			    // do neither.
			    ivPic.setOnClickListener(this);
			    
				// Schedules a move from item 0 to item 1 after the banner interval; the pager's
				// idle callback then keeps the rotation going.
				Message msg=mHandler.obtainMessage();
				msg.what=2;
				msg.arg1=0;
				mHandler.sendMessageDelayed(msg, Constants.BANNER_CHANGE_TIME);
			}
			adv_views.add(ivPic);
			RadioButton bt=new RadioButton(this);
			// One 15 by 15 pixel dot per banner item.
			bt.setLayoutParams(new ViewGroup.LayoutParams(15, 15));
			bt.setButtonDrawable(R.drawable.adv_dian_selector);
			advDian.addView(bt);
		}
		if(advDian.getChildCount()>0){
			( (RadioButton)advDian.getChildAt(0) ).setChecked(true);
		}
		ViewPagerAdapter vpAdapter = new ViewPagerAdapter(adv_views);
        advPager.setAdapter(vpAdapter);
		PagerListener listener = new PagerListener(PagerListener.FLAG_ADV);
		advPager.setOnPageChangeListener(listener);
		// Run by hand for item 0 so the first dot is checked and the button shows the first game's
		// state.
		listener.onPageSelected(0);
	}


	/**
	 * Maps an image URL back to its banner view through the tag set in initavd; returns null when
	 * no current view has that tag.
	 */
	private View getImageView(String url) {
		View mImageView=null;
		for(int i=0;i<adv_views.size();i++){
			mImageView = adv_views.get(i);
			if(mImageView.getTag().equals(url)){
				return mImageView;
			}
		}
		return null;
	}

	/**
	 * Returns early when the banner is hidden; otherwise it shifts the banner's top margin and
	 * plays the opening animation. With a 200px banner and a 50px tab strip the margin becomes
	 * 150.
	 */
	public void expandADV(){
		View view=findViewById(R.id.adv_layout);
		if(view.getVisibility()==View.GONE) return;
		isADVOpen=true;
		int height=view.getMeasuredHeight();
		int width=view.getMeasuredWidth();

		LinearLayout.LayoutParams  p =new LinearLayout.LayoutParams(width, height);
		p.topMargin=height-tabPager.getMeasuredHeight();
		view.setLayoutParams(p); 

		Animation ani=AnimationUtils.loadAnimation(this,R.anim.adv_translate);  
		view.startAnimation(ani); 
	}
	/**
	 * The margin is tab height minus banner height plus y, so 50 − 200 + 0 gives −150 and moves
	 * the banner up by its height less the tab strip.
	 */
	public void closeADV(int y){
		View view=findViewById(R.id.adv_layout);
		if(view.getVisibility()==View.GONE) return;
		isADVOpen=false;
		int height=view.getMeasuredHeight();
		int width=view.getMeasuredWidth();

		LinearLayout.LayoutParams  p =new LinearLayout.LayoutParams(width, height);
		p.topMargin=tabPager.getMeasuredHeight()-height+y;
		view.setLayoutParams(p); 
		
		Animation ani=AnimationUtils.loadAnimation(this,R.anim.adv_close_translate);  
		view.startAnimation(ani); 
	}

	protected void onPause() {
		super.onPause();
		// Only the page on screen gets lifecycle calls; other pages get onResume only when paged
		// to.
		if(mPager!=null&&pagerBaseViews!=null){
			int index=mPager.getCurrentItem();
			pagerBaseViews.get(index).onPause();
		}
	}

	protected void onResume() {
		super.onResume();

		Mlog.e(TAG, "----->onResume");
		if(mPager!=null&&pagerBaseViews!=null){
			int index=mPager.getCurrentItem();
			pagerBaseViews.get(index).onResume();
		}
	};
	protected void onDestroy() {
		if(mPager!=null&&pagerBaseViews!=null){
			int index=mPager.getCurrentItem();
			pagerBaseViews.get(index).onDestroy();
		}
		// Drops the loader after cleanAll so a later banner build creates a new one.
		if(asyncBitmapLoader!=null){
			asyncBitmapLoader.cleanAll();
			asyncBitmapLoader=null;
		}
		super.onDestroy();
	}

	/**
	 * One listener class serves all three pagers, and the flag picks which behaviour applies.
	 */
	private class PagerListener implements ViewPager.OnPageChangeListener{
		public static final int FLAG_ADV=0;
		public static final int FLAG_CONTENT=1;
		public static final int FLAG_TAB=2;

		private int flag=FLAG_CONTENT;

		public PagerListener() {}
		public PagerListener(int flag) {
			this.flag=flag;
		}

		public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
			if(flag==FLAG_ADV){
				// Dragging cancels the pending hide and auto-advance and shows the download
				// button.
				if(state==ViewPager.SCROLL_STATE_DRAGGING){
					mHandler.removeMessages(1);
					mHandler.sendEmptyMessage(0);
					mHandler.removeMessages(2);
				}else if(state==ViewPager.SCROLL_STATE_IDLE){
					// On release, a visible button is hidden after three seconds, and the next
					// advance is scheduled from the page now showing.
					if(downbt.getVisibility()==View.VISIBLE){
						mHandler.sendEmptyMessageDelayed(1, 3000);
					}

					Message msg=mHandler.obtainMessage();
					msg.what=2;
					msg.arg1=advPager.getCurrentItem();
					mHandler.sendMessageDelayed(msg, Constants.BANNER_CHANGE_TIME);
				}
			}
		}

		public void onPageSelected(int position) {
			if(flag==FLAG_CONTENT){
				if(tabPager!=null) setNavigateTabSelected(position);
				PagerBaseView pagerBaseView = pagerBaseViews.get(position);
				// Pages are created on first selection only; isInit is set by
				// PagerBaseView.onCreate.
				if(!pagerBaseView.isInit){
					pagerBaseView.onCreate();
				}
				pagerBaseView.onResume();
			}else if(flag==FLAG_ADV){
				if(advDian!=null){
					RadioButton gbt=(RadioButton) advDian.getChildAt(position);
					gbt.setChecked(true);
					int len = gameList.size();
					// Placeholders have no game, so positions beyond gameList leave the button
					// text unchanged.
					if(len>0 && position < len){
						curGameData = gameList.get(position);
						setDownText(curGameData);
						
					}
				}
			}else if(flag==FLAG_TAB){
				// Swiping the tab strip moves the content next to the group boundary: to page 3
				// for the first tab page and page 4 for the second. The banner is shown only with
				// the first.
				if(position==0){
					mPager.setCurrentItem(3);
					findViewById(R.id.adv_layout).setVisibility(View.VISIBLE);
					tab_views.get(0).setBackgroundResource(R.drawable.navigate_tab_bg1);
				}else{
					mPager.setCurrentItem(4);
					findViewById(R.id.adv_layout).setVisibility(View.GONE);
					tab_views.get(0).setBackgroundResource(R.drawable.navigate_tab_bg);
				}
			}
		}
	}

	/**
	 * Keeps the tab strip on the page that holds the content index and checks that page's button;
	 * crossing the boundary clears the other group so only one tab looks checked. For example,
	 * index 5 checks rg1's second button.
	 */
	private void setNavigateTabSelected(int index) {
		if(index<4){
			if(tabPager.getCurrentItem()==1){
				tabPager.setCurrentItem(0);
				rg1.clearCheck();
			}
			RadioButton rb=(RadioButton)rg.getChildAt(index);
			Mlog.d(TAG, "rb.text: "+rb.getText());
			// Checking fires onCheckedChanged, which sets the content pager to the index it
			// already shows.
			rb.setChecked(true);
		}else if(index>=4){
			if(index==4&&tabPager.getCurrentItem()==0){
				tabPager.setCurrentItem(1);
				rg.clearCheck();
			}
			RadioButton rb=(RadioButton)rg1.getChildAt(index-4);
			rb.setChecked(true);
		}
	}


	/**
	 * The request start reports the URL string; a banner request rebuilds the banner with whatever
	 * pictures are current.
	 */
	public void urlRequestStart(Object result) {
		if(result instanceof String){
			if(Constants.URL_ADV_LIST.equals(result)){
				initavd();
			}

		}
	}

	public void urlRequestEnd(CallBackResult result) {
		if(Constants.URL_ADV_LIST.equals(result.url)){//Adv
			if(result.obj!=null&&result.obj instanceof ResponseResultVO){
				ResponseResultVO rrv=(ResponseResultVO)result.obj;
				if(rrv.obj!=null&&rrv.obj instanceof List){
					// Icons and games are copied in the same order, so banner position i shows
					// pics[i] and acts on gameList[i].
					List<AdvertisementVo> advList = (List<AdvertisementVo>)rrv.obj;
					int size=advList.size();
					String[] temp=new String[size];
					for(int i=0;i<size;i++){
						temp[i]=advList.get(i).icon;
					}
					pics=temp;
					
					List<GameDataVo> gameList = new ArrayList<GameDataVo>();
					for(AdvertisementVo vo : advList)
					{
						gameList.add(vo.gameData);
					}
					
					// Shares the list through HttpUtil and subscribes to every game's download
					// changes before the banner is rebuilt.
					HttpUtil.getInstance().setGameData(gameList);
					
					this.gameList = gameList;
					setDownState(gameList);
					initavd();
				}
			}
		}
	}

	/**
	 * what 0 shows the download button, 1 hides it with a fade, and 2 advances the banner one item
	 * from arg1.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				downbt.setVisibility(View.VISIBLE);
			}
			else if(msg.what==1){
				downbt.setVisibility(View.GONE);
				downbt.startAnimation(AnimationUtils.loadAnimation(NavigateBaseActiviy.this,R.anim.alpha_hidden));
			}else if(msg.what==2){
				int index=msg.arg1;
				index++;
				int count=advPager.getAdapter().getCount();
				if(count>=1){
					// Wraps to the start: with three items, arg1 2 becomes 3 and then 0.
					if (index >= count) {
						index = 0;
					}
					advPager.setCurrentItem(index, true);
				}
			}
		}
	};
	
	
	private void setNavigateTabText(){
		if(nvg_tab_text!=null){
			int count=nvg_tab_text.length;
			for(int i=0;i<count;i++){
				// Label i goes to rg child i below 4 and to rg1 child i−4 otherwise, so label 6
				// sets rg1's third button.
				if(i<4&&rg!=null){
					RadioButton rb=(RadioButton)rg.getChildAt(i);
					rb.setText(nvg_tab_text[i]);
				}else if(i>=4&&rg1!=null){
					RadioButton rb=(RadioButton)rg1.getChildAt(i-4);
					rb.setText(nvg_tab_text[i]);
				}
			}
		}
	}


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int index=mPager.getCurrentItem();
		index=-1;
		// Finds the checked button's position within its group; rg1 positions are offset by four,
		// so rg1's first button maps to content page 4.
		for(int i=0;i<group.getChildCount();i++){
			RadioButton rb=(RadioButton)group.getChildAt(i);
			if(rb.isChecked()){
				index=i;
				break;
			}
		}
		// -1 means nothing is checked, e.g. after clearCheck()
		if(rg1!=null&&group==rg1&&index!=-1){
			index+=4;
		}
		if(index!=-1) mPager.setCurrentItem(index);
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.adv_down:
		{
			// The button acts on the game of the banner item on screen; nothing happens while
			// gameList has no entry at that position.
			int index=advPager.getCurrentItem();
			if(gameList!=null && gameList.size()>index)
			{
				curGameData = gameList.get(index);
				setDownButton(curGameData);
			}
			break;
		}
		case 100000012:
		{
			// A tap on a banner image opens that game's detail screen through the activity group.
			int index = advPager.getCurrentItem();
			if(gameList!=null && gameList.size()>index)
			{
				GameDataVo vo = gameList.get(index);
				Intent intent=new Intent();
				intent.setClass(MainContainerActivityGroup.mContext, MicroDetailActivity.class);
				intent.putExtra("gameId", vo._id);
				MainContainerActivityGroup.mContext.startActivity("downdetail", intent);
			}
			break;
		}
		case R.id.bt_l:
		{
			mPager.setCurrentItem(3);
			break;
		}
		case R.id.bt_r:
		{
			mPager.setCurrentItem(4);
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public void onChange(DownloadController app, String state) {
		// Identity check: only changes to the game shown on the banner update the button text.
		if(app == curGameData)
		{
			setDownText(curGameData);
		}
	}
	
	/**
	 * 设置下载按钮状态
	 * 
	 * */
	private void setDownButton(GameDataVo game)
	{
		// Acts on downSwitch: empty, remove, pause and wait start the download; downing pauses it;
		// finish and update install the saved APK; install launches the app. Registering this
		// activity first lets the resulting state change refresh the button.
		String swh = game.downSwitch;
		game.addChangeListenner(this);
		if(TextUtils.isEmpty(swh) || "remove".equals(swh) || "pause".equals(swh) || "wait".equals(swh))
		{
			game.startDownload(this);
		}
		else if("downing".equals(swh))
		{
			game.pauseDownload(this);
		}
		else if("finish".equals(swh) || "update".equals(swh))
		{
			Intent installIntent = new Intent();  
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    installIntent.setAction(Intent.ACTION_VIEW);  
		    String type = "application/vnd.android.package-archive";  
		    
		    String fileDirectory = null;
		    if(game.downloadVo==null)
		    {
		    	// Without a download record on the game, the APK path comes from the
		    	// downloaded-list entry with the same package name and version code.
		    	List<GameDataVo> list = ManagerCenter.getInstance(this).getManage_apkDownloadedList();
		    	for(GameDataVo g:list)
		    	{
		    		if(g.packageName.equals(game.packageName) && g.versionCode==game.versionCode)
		    		{
		    			fileDirectory = g.downloadVo.fileDirectory;
		    			break;
		    		}
		    	}
		    }
		    else
		    {
		    	fileDirectory = game.downloadVo.fileDirectory;
		    }
		    
		    File file = fileDirectory==null ? null : new File(fileDirectory);
			// A missing APK, or none on record, resets the download instead of attempting an install.
			if(file==null || !file.exists())
			{
				game.removeDownload(this);
				return;
			}
	        installIntent.setDataAndType(Uri.fromFile(file), type); 
	        
	        startActivity(installIntent);
		}
		else if("install".equals(swh))
		{
			try {
				// A package missing from the device means the recorded state is stale, so the
				// download is reset instead of the app being launched.
				PackageInfo pi = getPackageManager().getPackageInfo(game.packageName, PackageManager.GET_GIDS);
				if(pi==null)
				{
					game.removeDownload(this);
					return;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				game.removeDownload(this);
				return;
			}
			Intent mintent = getPackageManager().getLaunchIntentForPackage(game.packageName); 
			mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(mintent);
		}
	}
	
	private void setDownState(List<GameDataVo> gameList)
	{
		for(GameDataVo vo : gameList)
		{
			vo.addChangeListenner(this);
		}
	}
	
	private void setDownText(GameDataVo game)
	{
		// Labels name the action a click would take, matching setDownButton: downing shows pause,
		// finish shows install, and install shows open; null or unknown states show download.
		if(game == null)return;
		String downSwitch = game.downSwitch;
		if("wait".equals(downSwitch))
		{
			downbt.setText(R.string.btn_down_wait);
		}
		else if("downing".equals(downSwitch))
		{
			downbt.setText(R.string.btn_down_pause);
		}
		else if("pause".equals(downSwitch))
		{
			downbt.setText(R.string.btn_down_continue);
		}
		else if("update".equals(downSwitch))
		{
			downbt.setText(R.string.btn_down_update);
		}
		else if("finish".equals(downSwitch))
		{
			downbt.setText(R.string.btn_down_install);
		}
		else if("remove".equals(downSwitch))
		{
			downbt.setText(R.string.btn_down_load);
		}
		else if("install".equals(downSwitch))
		{
			downbt.setText(R.string.btn_down_open);
		}
		else
		{
			downbt.setText(R.string.btn_down_load);
		}
	}

}
