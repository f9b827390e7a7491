/*
 * Shows a list of news items one at a time, loading each item's contentURL in a WebView. A
 * horizontal fling wider than half the screen, or the arrow buttons, moves to the next or previous
 * item through pageNext and pageLast. Both go through setView, which also asks the server for the
 * item's flower and shoe counts. The two taps on the vote bar post a vote, and urlRequestEnd uses
 * mUrl to tell vote replies from count replies. The WebView client sets mIsLoading, which blocks
 * flings until a delayed handler message clears it, and a short timer task hides the arrows a
 * while after each touch.
 */
package com.cydetra.v5game;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.SystemUtil;
import com.cydetra.v5game.view.ImageDialog;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.news.NewsDataVo;
import com.cydetra.v5game.vo.news.NewsValueVo;

import java.util.List;

import org.json.JSONObject;

/**
 * 新闻详情
 */
public class NewsDetailActivity extends BaseActivity implements View.OnClickListener,View.OnTouchListener,GestureDetector.OnGestureListener {

	/**
	 * Title for the header, read with getStringExtra alongside the list.
	 */
	public static final String EXTRA_TITLE="title";
	/** 当前页索引 */
	public static final String EXTRA_CUR_INDEX="mCurIndex";
	/** Intent传输数据key */
	public static final String EXTRA_NAME = "NewsDataVo";
	/** 加载 */
	private static final int MSG_LOADING = 100;

	private TextView mTvTitle;
	private ImageView mLeftArrow;
	private ImageView mRightArrow;
	private LinearLayout mLayDisc;
	private TextView mTvAngel;
	private TextView mTvPirate;
	private TextView mTvShare;

	private LinearLayout mLayLoading;
	private WebView mWebView;
	private LinearLayout mLayBtm;

	private ImageDialog mDialog;

	/** 所有新闻 */
	private List<NewsDataVo> mNewsList;
	/** 当前新闻索引 */
	private int mCurIndex;
	
	/**
	 * True from onPageStarted until the delayed MSG_LOADING message; onFling ignores swipes while
	 * it holds, but the arrow buttons do not check it.
	 */
	private boolean mIsLoading;

	/**
	 * This instance is never executed itself; its startThread and stopThread create and cancel the
	 * Monitor held in its own monitor field.
	 */
	private Monitor mMonitor;

	/**
	 * Endpoint of the last request sent; urlRequestEnd and error compare it with
	 * URL_NEWS_ADD_FLOWER to choose how to treat a reply.
	 */
	private String mUrl;
	
	/**
	 * Minimum horizontal travel for a fling to page, set to half the screen width: 540 px on a
	 * 1080 px wide display.
	 */
	private int mDistance;
	private GestureDetector mDetector;

	private String mTitle;

	/**
	 * Runs on the main thread; MSG_LOADING arrives Constants.MSG_SLEEP_TIME after a page ends or
	 * fails, hiding the loading layer and allowing flings again.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOADING:
				mLayLoading.setVisibility(View.GONE);
				mIsLoading = false;
				break;
			default:
				break;
			}
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail);
		
		Intent intent=getIntent();
		

		if (!intent.hasExtra(EXTRA_NAME)) {	finishedAction();  return;}
		
		mNewsList=(List<NewsDataVo>) intent.getSerializableExtra(EXTRA_NAME);
		// A null or empty list leaves nothing to show, so the activity closes.
		if (mNewsList==null||mNewsList.size()==0) {	finishedAction();  return;}
		
		mTitle=intent.getStringExtra(EXTRA_TITLE);
		
		
		// Not range checked here; setView shows nothing for an index outside the list.
		mCurIndex = intent.getIntExtra(EXTRA_CUR_INDEX, 0);
		initView();
	}

	private void initView() {
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mWebView = (WebView) findViewById(R.id.wv_content);

		mLeftArrow = (ImageView) findViewById(R.id.imv_arrow_left);
		mRightArrow = (ImageView) findViewById(R.id.imv_arrow_right);

		mLayDisc = (LinearLayout) findViewById(R.id.lay_disc);
		mTvAngel = (TextView) findViewById(R.id.tv_angel);
		mTvPirate = (TextView) findViewById(R.id.tv_pirate);
		mTvShare = (TextView) findViewById(R.id.tv_share);

		mLayLoading = (LinearLayout) findViewById(R.id.lay_loading);
		mLayBtm = (LinearLayout) findViewById(R.id.lay_btm);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);     //不使用缓存
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色

		mLayLoading.setBackgroundResource(R.drawable.hall_bg);

		mDialog = new ImageDialog(this);
		// The activity is its own gesture listener; only onFling acts.
		mDetector = new GestureDetector(this);
		// WebView touches go through onTouch, which both manages the arrows and feeds the gesture
		// detector.
		mWebView.setOnTouchListener(this);
		mMonitor = new Monitor();


		mLeftArrow.setOnClickListener(this);
		mRightArrow.setOnClickListener(this);
		mTvAngel.setOnClickListener(this);
		mTvPirate.setOnClickListener(this);
		mTvShare.setOnClickListener(this);

		mTvTitle.setText(mTitle);
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mDistance=metric.widthPixels/2;
	
		setView();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void urlRequestStart(Object result) {
		super.urlRequestStart(result);
	}

	@Override
	public void urlRequestEnd(CallBackResult result) {
		try {
			if (result.obj == null) {
				error();
			} else {
				ResponseResultVO resultVo = (ResponseResultVO) result.obj;
				if (!resultVo.isSuccess) {
					// A refused request only shows the server message; error is not called.
					Toast.makeText(this, resultVo.msg, Toast.LENGTH_SHORT).show();
				} else {
					// Vote replies and count replies both carry a NewsValueVo.
					NewsValueVo vo = (NewsValueVo) resultVo.obj;
					if (vo == null) {
						error();
					} else {
						if (Constants.URL_NEWS_ADD_FLOWER.equals(mUrl)) {
							Toast.makeText(this, vo.msg, Toast.LENGTH_SHORT).show();
							// Counts are applied and the broadcast sent only when the vote result
							// is 1.
							if (vo.result == 1) {
								// The newsId parsed from the reply's param lets finished skip a
								// reply for an item that is no longer shown.
								finished(vo, new JSONObject(result.param).optLong("newsId"));
								sendBroadcast(new Intent(
										"com.cydetra.v5game.user_update_info"));
							}
						} else {
							finished(vo, new JSONObject(result.param).optLong("newsId"));
						}
					}
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			error();
		}
	}
	
	@Override
	public void urlRequestException(Object result) {
		error();
	}

	private void finished(NewsValueVo vo, long newsId) {
		// Writes the server counts back into the current item, so they are kept when paging away
		// and back. A reply for an item already paged away from is dropped; setView asks again.
		NewsDataVo dataVo = mNewsList.get(mCurIndex);
		if (dataVo.id != newsId)
			return;
		dataVo.flower = vo.flower;
		dataVo.populor = vo.populor;
		dataVo.shoes = vo.shoes;
		
		// Only flowers and shoes are displayed; populor is stored but not shown here.
		mTvAngel.setText(String.valueOf(dataVo.flower));
		mTvPirate.setText(String.valueOf(dataVo.shoes));
	}

	/**
	 * Only vote failures are reported; a failed count fetch keeps the numbers already shown.
	 */
	private void error() {
		if (Constants.URL_NEWS_ADD_FLOWER.equals(mUrl)) {
			Toast.makeText(this, "评论失败！", Toast.LENGTH_SHORT).show();
		}
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mLayLoading.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.INVISIBLE);
			mLayBtm.setVisibility(View.INVISIBLE);
			mIsLoading = true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mWebView.setVisibility(View.VISIBLE);
			mLayBtm.setVisibility(View.VISIBLE);
			// The loading layer stays up and mIsLoading stays true until the delayed message
			// arrives.
			mHandler.sendEmptyMessageDelayed(MSG_LOADING, Constants.MSG_SLEEP_TIME);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String typeUrl=url.toLowerCase();
			// Links ending in .jpg or .png, in any letter case, open in the image dialog; any
			// other link loads in the same WebView and so starts the loading cycle again.
			if (typeUrl.endsWith(".jpg")||typeUrl.endsWith(".png")) {
				mDialog.show(url);
			}else {
				view.loadUrl(url);		
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// A failed page ends the same way as a finished one, so the loading layer cannot stay
			// up and flings are not blocked for good.
			mWebView.setVisibility(View.VISIBLE);
			mLayBtm.setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessageDelayed(MSG_LOADING, Constants.MSG_SLEEP_TIME);
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		// Touching the page shows only the arrows that lead to an existing item and cancels any
		// pending hide; lifting starts a fresh two second hide timer.
		case MotionEvent.ACTION_DOWN:
			setArrow();
			mMonitor.stopThread();
			break;
		case MotionEvent.ACTION_UP:
			mMonitor.startThread();
			break;
		}
		// None of the gesture callbacks here return true, so the WebView still receives each touch
		// and keeps its own scrolling.
		return mDetector.onTouchEvent(event);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Example on a 1080 px screen: a swipe from x 900 to x 300 travels 600 > 540 and goes to
		// the next item; a swipe from 300 to 900 goes back.
		if (e1.getX() - e2.getX() > mDistance && !mIsLoading) {
			pageNext();
		} else if (e2.getX() - e1.getX() > mDistance && !mIsLoading) {
			pageLast();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * 下一页
	 */
	private void pageNext() {
		// The step is undone at the end of the list, so setView runs only when the index really
		// moves.
		++mCurIndex;
		if (mCurIndex < mNewsList.size()) {
			setView();
		} else {
			mCurIndex--;
		}
	}
	
	/**
	 * 上一页
	 */
	private void pageLast() {
		--mCurIndex;
		if (mCurIndex >= 0) {
			setView();
		} else {
			mCurIndex = 0;
		}
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_share:
			try {
				NewsDataVo vo = mNewsList.get(mCurIndex);
				String msg = vo.title + "  " + vo.tips;
				// Example: a 100 character title plus tips is cut to its first 70 characters
				// before going into the news_info_share string.
				if (msg.length() > 70) {
					msg = msg.substring(0, 70);
				}
				
				Intent intent=new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.news_info_share,msg));
				startActivity(Intent.createChooser(intent, getTitle()));
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			break;
		case R.id.network_err_setting:
			SystemUtil.openNetSetting(this);
			break;
		case R.id.imv_arrow_left:
			pageLast();
			break;
		case R.id.imv_arrow_right:
			pageNext();
			break;
		case R.id.tv_angel:
			// Vote type 1 is sent from the view that shows flowers and type 2 from the one that
			// shows shoes, both for the current item.
			sendMsg(mNewsList.get(mCurIndex).id, 1);
			break;
		case R.id.tv_pirate:
			sendMsg(mNewsList.get(mCurIndex).id, 2);
			break;
		}
	}

	/**
	 * 加花评论
	 */
	private void sendMsg(long newsId, int type) {
		// Set before sending so that the reply, or a failure here, is handled as a vote.
		mUrl = Constants.URL_NEWS_ADD_FLOWER;
		try {
			JSONObject obj = new JSONObject();
			obj.put("type", type);
			obj.put("newsId", newsId);
			urlRequest(Constants.URL_NEWS_ADD_FLOWER, obj.toString());
		} catch (Exception e) {
			e.printStackTrace();
			error();
		}
	}

	/**
	 * 获取花评论数
	 */
	private void getMsg(long newsId) {
		mUrl = Constants.URL_NEWS_GET_FLOWER;
		try {
			JSONObject obj = new JSONObject();
			obj.put("newsId", newsId);
			urlRequest(Constants.URL_NEWS_GET_FLOWER, obj.toString());
		} catch (Exception e) {
			e.printStackTrace();
			error();
		}
	}

	/**
	 * 设置当前页面
	 */
	private void setView() {
		int len = mNewsList.size();
		if (mCurIndex >=0&&mCurIndex<len) {
			NewsDataVo vo = mNewsList.get(mCurIndex);
			// Items of type 5 hide the vote bar and fetch no counts.
			if (vo.type!=5) {
				getMsg(vo.id);
				mLayDisc.setVisibility(View.VISIBLE);
			}else {
				mLayDisc.setVisibility(View.INVISIBLE);
			}
			// Arrows are hidden and the loading layer shown until the web client reports that the
			// page is done.
			mLeftArrow.setVisibility(View.GONE);
			mRightArrow.setVisibility(View.GONE);
			mLayLoading.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.INVISIBLE);
			mLayBtm.setVisibility(View.INVISIBLE);
			mWebView.loadUrl(vo.contentURL);
		}
	}

	/**
	 * 设置箭头
	 */
	private void setArrow() {
		int len = mNewsList.size();
		// Example with 3 items: at index 2 the right arrow hides, and at index 0 the left one
		// hides.
		if (mCurIndex + 1 >= len) {
			mRightArrow.setVisibility(View.GONE);
		} else {
			mRightArrow.setVisibility(View.VISIBLE);
		}

		if (mCurIndex - 1 < 0) {
			mLeftArrow.setVisibility(View.GONE);
		} else {
			mLeftArrow.setVisibility(View.VISIBLE);
		}
	}

	/** 监听 */
	private class Monitor extends AsyncTask<Void, Void, Void> {

		private static final int MAXTIME = 2000;

		public Monitor() {
			super();
		}

		private Monitor monitor;

		public void startThread() {
			// Cancels any earlier timer so that only the latest touch-up can hide the arrows.
			stopThread();
			monitor = new Monitor();
			try {
				monitor.execute(new Void[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void stopThread() {
			try {
				if (monitor != null) {
					if (!monitor.isCancelled()) {
						monitor.cancel(true);
					}
					monitor = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(MAXTIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mLeftArrow.setVisibility(View.GONE);
			mRightArrow.setVisibility(View.GONE);
		}
	}

}
