/*
 * Shows a help manual as HTML that is fetched page by page. onCreate requests page 1, and each
 * successful response appends its HTML to a shared buffer, re-renders the whole buffer and
 * advances the page counter. A fling on the scroll view, caught by a GestureDetector, requests the
 * next page when the end of the text is on screen, no request is running and pages remain. The
 * request callbacks toggle a loading view and, on failure, an error view whose refresh button
 * resends the failed request.
 */
package com.cydetra.v5game;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydetra.v5game.net.HttpUtil;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.ResponseResultVO;

public class HelpManualsActivity extends BaseActivity implements View.OnClickListener{

	private final static String TAG = "HelpManualsActivity";
	
	/**
	 * Set in urlRequestStart and cleared in urlRequestEnd or urlRequestException, so a fling
	 * during a running request cannot send a duplicate page request.
	 */
	private boolean isLoading = false;
	
	/**
	 * index is the next page to request, starting at 1, and count is the server's total page
	 * count; pages keep loading while index <= count. For example, with totalCnt 3, index becomes
	 * 4 after page 3 loads and flings stop requesting.
	 */
	private int index = 1,count = 1;

	private ScrollView mScroller;
	
	private GestureDetector mGestrue;
	
	private Button setting,refresh;
	private View loading;
	private TextView context;

	/**
	 * Holds the HTML of every page loaded so far, so the text view always shows the whole manual
	 * rather than only the latest page.
	 */
	private StringBuffer content = new StringBuffer();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpmanuals);
		loading = findViewById(R.id.loading);
		context = (TextView)findViewById(R.id.context);
		setting = (Button)findViewById(R.id.network_err_setting);
		refresh = (Button)findViewById(R.id.network_err_refresh);
		
		mScroller = (ScrollView)findViewById(R.id.mscroll);
		// Requests page 1 as soon as the views are bound, matching the initial index of 1.
		HttpUtil.getInstance().doPost(Constants.URL_HELP, "{id=\"1\",pn=\""+index+"\"}",this,HelpManualsActivity.this);
		mGestrue = new GestureDetector(HelpManualsActivity.this,new mGesture());
		mScroller.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every listener callback returns false, so the detector does not consume the
				// touch and the ScrollView still scrolls normally.
				return mGestrue.onTouchEvent(event);
			}
		});
	}
	@Override
	public void urlRequestStart(Object result) {
		isLoading = true;
		if(loading!=null){
			loading.setVisibility(View.VISIBLE); 
			findViewById(R.id.network_err).setVisibility(View.GONE);
		}
	}
	@Override
	public void urlRequestEnd(CallBackResult result) {
		isLoading = false;
		if(loading!=null)loading.setVisibility(View.GONE);
		// When the response has no body, index stays the same, so the next qualifying fling asks
		// for the same page again.
		if(result.obj != null){
			ResponseResultVO r = (ResponseResultVO)result.obj;
			count = r.totalCnt;
			content.append((String)r.obj);
			context.setText(Html.fromHtml(content.toString()));
			index++;
		}
	}
	@Override
	public void urlRequestException(Object result) {
		isLoading = false;
		if(loading!=null){
			loading.setVisibility(View.GONE); 
			findViewById(R.id.network_err).setVisibility(View.VISIBLE);
			setting.setOnClickListener(this);
			refresh.setOnClickListener(this);
			// The failed request's result is kept on the refresh button so onClick can resend it
			// with its own url and param.
			refresh.setTag(result);
		}
	}
	private class mGesture implements GestureDetector.OnGestureListener{
		@Override
		public boolean onDown(MotionEvent e) {
			Mlog.e(TAG, "---->onDown");
			return false;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// load the next page once scrolled to the bottom
			if((mScroller.getBottom()-mScroller.getTop()+mScroller.getScrollY())>=context.getBottom() 
					&& !isLoading && index<=count){
				// Viewport height plus scroll offset compared with the text bottom: with height
				// 800, scrollY 1200 and text bottom 2000, 2000 >= 2000 sends the request for page
				// index.
				HttpUtil.getInstance().doPost(Constants.URL_HELP, "{id=\"1\",pn=\""+index+"\"}",HelpManualsActivity.this,HelpManualsActivity.this);
			}
			return false;
		}
		@Override
		public void onLongPress(MotionEvent e) {
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			Mlog.e(TAG, "---->onScroll");
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		Mlog.d(TAG,"onClick--->"+id);
		if (id == R.id.network_err_setting) {
			Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			startActivity(intent);
		}else if (id == R.id.network_err_refresh) {
			CallBackResult rt = (CallBackResult)view.getTag();
			// Resends the request stored in the tag by urlRequestException, using its original url
			// and param.
			HttpUtil.getInstance().doPost(rt.url, rt.param,this);
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent mIntent = getIntent();
		// When launched with the "flag" extra set, Back only finishes this activity and skips the
		// default handling.
		if(mIntent!=null && mIntent.getBooleanExtra("flag", false)){
			finish();
		}else{
			super.onBackPressed();
		}
	}
}
