/*
 * Shows one pushed game from the PushInfoVo passed in the "pushdata" extra: its name, category,
 * size and version, an HTML introduction whose images load asynchronously, three icons, and a
 * drawer of recommended games. The download button checks the downloading, downloaded and
 * installed lists by package name and version code before it starts a download. Tapping a
 * recommended game posts its id to URL_GAME_PUSH_DETAIL. When the reply holds a PushInfoVo, a new
 * GameDetailActivity opens with it and this one finishes. Every image path shares imgLoader, which
 * onDestroy clears and sets to null.
 */
package com.cydetra.v5game;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.v5game.net.HttpUtil;
import com.cydetra.v5game.net.IUrlRequestCallBack;
import com.cydetra.v5game.utils.AsyncBitmapLoader;
import com.cydetra.v5game.utils.AsyncBitmapLoader.ImageCallback;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.SoftManage;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.GameDataVo;
import com.cydetra.v5game.vo.PushInfoVo;
import com.cydetra.v5game.vo.ResponseResultVO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GameDetailActivity extends Activity implements OnClickListener,IUrlRequestCallBack{
	private static final String TAG="VG_GameDetailActivity";
	private PushInfoVo push;
	private TextView title;
	private TextView content;
	private TextView categoryName;
	private TextView size;
	private ImageView icon,bannericon,identifyIcon;
	private Button gamedown;
	
	/**
	 * Badge drawables for the first four ranking rows. layoutRanking reads this array only when
	 * index < 4, so the index stays in range.
	 */
	private static final int[] numbers={
		R.drawable.vg_ranking_1,
		R.drawable.vg_ranking_2,
		R.drawable.vg_ranking_3,
		R.drawable.vg_ranking_4};
	private LayoutInflater inflater;
	private AsyncBitmapLoader imgLoader;
	private LinearLayout ll;
	private SlidingDrawer vg_handler;
	private ProgressBar progress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vg_gamedetail);
		imgLoader=new AsyncBitmapLoader(this);
		
		NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Opening the screen clears every notification this app has posted, not just the one that
		// led here.
		nm.cancelAll();
		
		if(getIntent()!=null){
			push=(PushInfoVo) getIntent().getSerializableExtra("pushdata");
			// Without push data the activity finishes, and the return keeps initView and initData
			// from dereferencing a null push.
			if(push==null){
				this.finish();
				return;
			}
		}
		inflater=LayoutInflater.from(this);
		initView();
		initData();
	}

	
	private void initView(){
		title=(TextView)findViewById(R.id.title);
		content=(TextView)findViewById(R.id.detail);
		categoryName=(TextView)findViewById(R.id.categoryName);
		size=(TextView)findViewById(R.id.size);
		icon=(ImageView)findViewById(R.id.icon);
		gamedown=(Button)findViewById(R.id.gamedown);
		identifyIcon=(ImageView)findViewById(R.id.identifyIcon);
		bannericon=(ImageView)findViewById(R.id.bannericon);
		vg_handler=(SlidingDrawer)findViewById(R.id.vg_handler);
		// The ranking container is looked up inside the drawer, and initRanking appends one row
		// per recommended game to it.
		ll=(LinearLayout)vg_handler.findViewById(R.id.content);
		progress=(ProgressBar)findViewById(R.id.progress);
		gamedown.setOnClickListener(this);
	}
	private void initData(){
		// Every field, icon and the ranking drawer depends on push.game, so a push without a game
		// leaves the layout unfilled.
		if(push.game!=null){
			title.setText(push.game.name!=null?push.game.name:"");
			categoryName.setText(push.game.categoryName!=null?push.game.categoryName:"");
			// The size is shown in megabytes with two decimals, then "M|" and versionName. For
			// example, 5242880 bytes becomes "5.00M|" followed by the version name.
			size.setText(paresAppSize(push.game.size)+"M|"+push.game.versionName);
			content.setText(push.game.introduce==null?"":Html.fromHtml(push.game.introduce, new Html.ImageGetter() {
				  @Override
				  public Drawable getDrawable(String source) {
					Bitmap bitmap =null; 
					// Each img source in the introduction HTML is fetched by imgLoader off the UI
					// thread, and the text is set again once it arrives. Until then, or when it
					// can't be had, Html falls back to its default image.
					final Html.ImageGetter getter=this;
					bitmap=imgLoader.loadBitmap(source, new ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
							// This checks the loader because onDestroy sets it to null. A callback
							// that arrives later does not re-render the text.
							if(imgLoader!=null)
								content.setText(Html.fromHtml(push.game.introduce, getter, null));
						}
					});
					if(bitmap!=null)
				    	  return new BitmapDrawable(bitmap);
					else
						return null;
				  }
				}, null));
			if(!TextUtils.isEmpty(push.game.logo))
				setImageByUrl(icon, icon, push.game.logo,R.drawable.icon_no);
			if(!TextUtils.isEmpty(push.gameBannerIcon))
				setImageByUrl(bannericon, bannericon, push.gameBannerIcon,-1);
			if(!TextUtils.isEmpty(push.identifyIcon))
				setImageByUrl(identifyIcon, identifyIcon, push.identifyIcon,-1);
			
			initRanking();
		}
	}

	@Override
	public void onClick(View v) {
		int viewId=v.getId();
		// Only ranking rows carry a tag (an Integer, 10000 + index). Untagged views keep -1, so
		// they never reach the recommended-game branch.
		int tag=-1;
		if(v.getTag()!=null){
			tag=(Integer) v.getTag();
		}
		if(R.id.gamedown==viewId&&push.game!=null){
			// appDictionary is keyed "packageName,versionCode", for example "com.x.y,12". When an
			// entry exists, the download starts on that stored object instead of on push.game.
			GameDataVo game=ManagerCenter.getInstance(this).appDictionary.get(push.game.packageName+","+push.game.versionCode);
			List<GameDataVo> list=ManagerCenter.getInstance(this).getManage_apkDowningList();
			GameDataVo temp;
			//判断是否在下载列表 、已经下载、或者在安装列表
			if((temp=SoftManage.getGameVoFromListByPackageName(list, push.game.packageName))!=null){
				if(temp.versionCode==push.game.versionCode){
					//如果游戏版本信息相同，并且在下载列表，提示再次下载不了
					Toast.makeText(this, R.string.avd_apk_down_err, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			if((temp=SoftManage.getGameVoFromListByPackageName((list=ManagerCenter.getInstance(this).getManage_apkDownloadedList()), push.game.packageName))!=null){
				if(temp.versionCode==push.game.versionCode){
					//游戏版本相同，并且在已下载列表中，直接安装...不进行下载动作
					Intent installIntent = new Intent();
			          
			        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        installIntent.setAction(Intent.ACTION_VIEW);
			        String type = "application/vnd.android.package-archive";
			        // The stored download's fileDirectory is opened directly as the APK file
			        // handed to the package installer.
			        File file = new File(temp.downloadVo.fileDirectory);
			        installIntent.setDataAndType(Uri.fromFile(file),type);
			        startActivity(installIntent); 
					return;
				}
			}
			if((temp=SoftManage.getGameVoFromListByPackageName((list=ManagerCenter.getInstance(this).getManage_apkInstallList()), push.game.packageName))!=null){
				if(temp.versionCode==push.game.versionCode){
					//如果游戏版本信息相同，并且在安装列表，给出提示
					Toast.makeText(this, R.string.push_down_err_2, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			if(game!=null){
				game.startDownload(this);
			}else{
				push.game.startDownload(this);
			}
		}
		
		// tag - 10000 recovers the list position, so tag 10002 is the third game. The size check
		// skips positions outside the list.
		if(tag>=10000&&push.gameList.size()>tag-10000){//每个推荐游戏的点击事件
			
			//推荐游戏item点击
			try{
				GameDataVo game=push.gameList.get(tag-10000);
				JSONObject params=new JSONObject();
				params.put("refId", game._id);//推荐游戏ID
				// The activity is both the context and the callback, so urlRequestStart,
				// urlRequestEnd and urlRequestException drive the progress bar and the navigation.
				HttpUtil.getInstance().doPost(Constants.URL_GAME_PUSH_DETAIL,params.toString(), this, this);	
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	private void initRanking(){
		ArrayList<GameDataVo> gameList=push.gameList;
		// A push with no recommended games hides the whole drawer.
		if(gameList==null){
			vg_handler.setVisibility(View.GONE);
			return;
		}
		for(int i=0;i<gameList.size();i++){
			GameDataVo game=gameList.get(i);
			View item=inflater.inflate(R.layout.vg_ranking_item, null);
			layoutRanking(item, game, i);
			ll.addView(item);
			item.setOnClickListener(this);
			// The tag encodes the row position; onClick subtracts 10000 to find the game again.
			item.setTag(i+10000);//10000+位置
		}
	}
	
	@Override
	protected void onDestroy() {
		// The loader is cleaned and then set to null, so the intro image callback sees null and
		// skips setText.
		imgLoader.cleanAll();
		imgLoader=null;
		super.onDestroy();
	}
	private void layoutRanking(View item,GameDataVo game,int index){
		// Rows after the fourth get no badge and keep whatever the item layout shows.
		if(index<4){
			ImageView number=(ImageView)item.findViewById(R.id.number);
			number.setBackgroundResource(numbers[index]);
		}
		if(!TextUtils.isEmpty(game.logo)){
			ImageView icon=(ImageView)item.findViewById(R.id.icon);
			// The icon is tagged with its URL so the callback can find it with ll.findViewWithTag.
			// That lookup returns only the first view carrying the tag.
			icon.setTag(game.logo);
			Bitmap bitmap=imgLoader.loadBitmap(game.logo, new ImageCallback() {
				
				@Override
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					ImageView img=(ImageView)ll.findViewWithTag(imageUrl);
					if(img!=null){
						BitmapDrawable bd = new BitmapDrawable(imageBitmap);
						img.setBackgroundDrawable(bd);
					}
				}
			});
			// A bitmap returned at once is used immediately. Otherwise the placeholder stays until
			// imageLoaded replaces it.
			if(bitmap!=null){
				BitmapDrawable bd = new BitmapDrawable(bitmap);
				icon.setBackgroundDrawable(bd);
			}else{
				icon.setBackgroundResource(R.drawable.icon_no);
			}
		}
		if(!TextUtils.isEmpty(game.name)){
			TextView name=(TextView)item.findViewById(R.id.name);
			name.setText(game.name);
		}
		
	}
	
	
	
	public static String paresAppSize(long size){
		// Bytes are divided by 1024*1024 as a float and formatted to two decimals, so 1572864
		// becomes "1.50".
		return String.format("%1$.2f", size/(1024*1024f));
	}


	 private void postDownPlatform(String url){
		  // ACTION_VIEW with the parsed URL lets the system pick whichever app handles that
		  // address.
		  Intent intent = new Intent();
		  intent.setAction(Intent.ACTION_VIEW);
		  Uri content_url = Uri.parse(url);
		  intent.setData(content_url);
		  startActivity(intent);

	 }
	public void setImageByUrl(final View parent,ImageView icon, String url,final int defaultRid) {
		// The URL becomes the icon's tag so that the callback, searching within parent, finds the
		// matching view. Any defaultRid other than -1 shows icon_no when nothing is returned yet,
		// while -1 hides the icon.
		icon.setTag(url);
		Bitmap bitmap=imgLoader.loadBitmap(url, new ImageCallback() {
			
			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				
				ImageView img=(ImageView)parent.findViewWithTag(imageUrl);
				if(img!=null){
					img.setVisibility(View.VISIBLE);
					// 计算缩放比例
					final float scaleWidth = 1;
					final float scaleHeight = 1;
					// 取得想要缩放的matrix參數
					final Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);
					img.setImageMatrix(matrix);
					// 得到新的圖片
					 Bitmap resizedBitmap = Bitmap.createBitmap(imageBitmap, 0, 0,imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
					img.setImageBitmap(resizedBitmap);
				}
			}
		});
		if(bitmap!=null){
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			icon.setBackgroundDrawable(bd);
		}else{
			if(defaultRid!=-1)
				icon.setBackgroundResource(R.drawable.icon_no);
			else
				icon.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void urlRequestStart(Object result) {
		// The progress bar is shown for as long as a recommended-game request is in flight.
		progress.setVisibility(View.VISIBLE);
	}
	@Override
	public void urlRequestEnd(CallBackResult result) {
		progress.setVisibility(View.GONE);
		if(result.obj!=null){
			ResponseResultVO rr=((ResponseResultVO) result.obj);
			if(rr.obj!=null){
				// Only a PushInfoVo reply opens a new detail screen and finishes this one. Any
				// other reply just hides the progress bar.
				if(rr.obj instanceof PushInfoVo){
					Intent mIntent=new Intent(this,GameDetailActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mIntent.putExtra("pushdata",(PushInfoVo)(rr.obj));
					startActivity(mIntent);
					GameDetailActivity.this.finish();
				}
			}
		}
	}
	@Override
	public void urlRequestException(Object result) {
		progress.setVisibility(View.GONE);
	}
}
