/*
 * Shows a pushed news item from the PushInfoVo in the "pushdata" extra: its title, HTML content
 * with asynchronously loaded images, the fm line, and a drawer of recommended games. Tapping a
 * recommended game posts its id to URL_GAME_PUSH_DETAIL. A PushInfoVo reply then opens
 * GameDetailActivity and closes this screen. imgLoader serves all images and is cleaned and set to
 * null in onDestroy.
 */
package com.cydetra.v5game;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.cydetra.v5game.net.HttpUtil;
import com.cydetra.v5game.net.IUrlRequestCallBack;
import com.cydetra.v5game.utils.AsyncBitmapLoader;
import com.cydetra.v5game.utils.AsyncBitmapLoader.ImageCallback;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.GameDataVo;
import com.cydetra.v5game.vo.PushInfoVo;
import com.cydetra.v5game.vo.ResponseResultVO;

import java.util.ArrayList;

import org.json.JSONObject;

public class GameNewsActivity extends Activity implements OnClickListener,IUrlRequestCallBack{
	private PushInfoVo push;
	private TextView title;
	private TextView content;
	private TextView fm;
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
		setContentView(R.layout.vg_gamenews);
		imgLoader=new AsyncBitmapLoader(this);
		
		NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Opening this screen clears every notification this app has posted.
		nm.cancelAll();
		
		if(getIntent()!=null){
			push=(PushInfoVo) getIntent().getSerializableExtra("pushdata");
			// Finishing and returning here keeps initView and initData from running with a null
			// push.
			if(push==null){
				this.finish();
				return;
			}
		}
		inflater=LayoutInflater.from(this);
		initView();
		initData();
	}


	@Override
	protected void onDestroy() {
		// The loader is set to null after cleanup, so the content image callback skips
		// re-rendering once the screen is gone.
		imgLoader.cleanAll();
		imgLoader=null;
		super.onDestroy();
	}


	private void initView(){
		title=(TextView)findViewById(R.id.title);
		content=(TextView)findViewById(R.id.detail);
		fm=(TextView)findViewById(R.id.fm);
		vg_handler=(SlidingDrawer)findViewById(R.id.vg_handler);
		ll=(LinearLayout)vg_handler.findViewById(R.id.content);
		progress=(ProgressBar)findViewById(R.id.progress);
	}
	private void initData(){
			// push.news must not be null here; its title and fm fall back to empty text when
			// missing.
			title.setText(push.news.title==null?"":push.news.title);
			// Each img source in the news HTML is fetched by imgLoader off the UI thread, and the
			// text is set again once it arrives. Until then, or without it, Html uses its default image.
			content.setText(Html.fromHtml(push.news.content, new Html.ImageGetter() {
				  @Override
				  public Drawable getDrawable(String source) {
					Bitmap bitmap =null; 
					final Html.ImageGetter getter=this;
					bitmap=imgLoader.loadBitmap(source, new ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
							// Each arriving image re-parses the whole content with the same
							// getter, which calls getDrawable again for every img tag.
							if(imgLoader!=null)
								content.setText(Html.fromHtml(push.news.content, getter, null));
						}
					});
					if(bitmap!=null)
				    	  return new BitmapDrawable(bitmap);
					else
						return null;
				  }
				}, null));
			fm.setText(push.news.fm==null?"":push.news.fm);
			initRanking();
	}
	
	
	
	private void initRanking(){
		ArrayList<GameDataVo> gameList=push.gameList;
		// With no recommended games, the drawer is hidden instead of left empty.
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
			// The tag is 10000 + position; onClick subtracts 10000 to look the game up in
			// push.gameList.
			item.setTag(i+10000);//10000+位置
		}
	}
	
	private void layoutRanking(View item,GameDataVo game,int index){
		// Only the first four rows get a badge from numbers, which keeps the array index in range.
		if(index<4){
			ImageView number=(ImageView)item.findViewById(R.id.number);
			number.setBackgroundResource(numbers[index]);
		}
		if(!TextUtils.isEmpty(game.logo)){
			ImageView icon=(ImageView)item.findViewById(R.id.icon);
			// The URL tag lets the callback find this icon inside ll once the bitmap arrives. Only
			// the first view with that tag is updated.
			icon.setTag(game.logo);
			Bitmap bitmap=imgLoader.loadBitmap(game.logo, new ImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					ImageView img=(ImageView)ll.findViewWithTag(imageUrl);
					if(img!=null){
						img.setVisibility(View.VISIBLE);
						BitmapDrawable bd = new BitmapDrawable(imageBitmap);
						img.setBackgroundDrawable(bd);
					}
				}
			});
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
	



	@Override
	public void onClick(View v) {
		int tag=-1;
		if(v.getTag()!=null){
			tag=(Integer) v.getTag();
		}
		// Only ranking rows carry an Integer tag. For example, tag 10001 selects the second game,
		// and the size check skips positions outside the list.
		if(tag>=10000&&push.gameList.size()>tag-10000){//每个游戏的点击事件
			
			//推荐游戏item点击
			try{
				GameDataVo game=push.gameList.get(tag-10000);
				JSONObject params=new JSONObject();
				params.put("refId", game._id);//推荐游戏ID
				HttpUtil.getInstance().doPost(Constants.URL_GAME_PUSH_DETAIL,params.toString(), this, this);	
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}


	@Override
	public void urlRequestStart(Object result) {
		progress.setVisibility(View.VISIBLE);
	}
	@Override
	public void urlRequestEnd(CallBackResult result) {
		// The progress bar hides on every reply, but only a PushInfoVo payload leads on to
		// GameDetailActivity.
		progress.setVisibility(View.GONE);
		if(result.obj!=null){
			ResponseResultVO rr=((ResponseResultVO) result.obj);
			if(rr.obj!=null){
				if(rr.obj instanceof PushInfoVo){
					Intent mIntent=new Intent(this,GameDetailActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mIntent.putExtra("pushdata",(PushInfoVo)(rr.obj));
					startActivity(mIntent);
					GameNewsActivity.this.finish();
				}
			}
		}
	}
	@Override
	public void urlRequestException(Object result) {
		progress.setVisibility(View.GONE);
	}
}
