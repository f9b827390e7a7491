/*
 * Shows one news category as a list that loads more items as it is scrolled. The category arrives
 * as a serialized NewsDataVo extra; init builds the views and asks for the first page, and each
 * reply reaches urlRequestEnd, which appends the rows and either calls finished or listError.
 * onScroll asks for the next page, keyed by the createTime of the last row, once the list bottom
 * is visible. mIsLoading keeps to one request at a time, and isFinished stops paging once the
 * server has no more.
 */
package com.cydetra.v5game;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.v5game.adapter.MicroNewsListAdapter;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.SystemUtil;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.news.NewsDataVo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 新闻列表
 */
public class MicroNewsActivity extends BaseActivity implements AbsListView.OnScrollListener, View.OnClickListener {

	/**
	 * Page size sent as "ps". A reply shorter than this ends paging: 10 rows back from a request
	 * for 16 sets isFinished.
	 */
	private static final int COUNTER=16; 
	/** Intent传输数据key */
	public static final String EXTRA_NAME = "NewsDataVo";

	private TextView mTvTitle;

	private ListView mListView;
	private List<NewsDataVo> mNewsList;
	private MicroNewsListAdapter mNewsListAdapter;

	private LinearLayout mLayLoading;
	private LinearLayout mLayNetErr;
	private Button mBtnNetSet;
	private Button mBtnRefresh;

	/** 是否加载中 */
	private boolean mIsLoading;

	/**
	 * Time key of the latest request, kept so the refresh button can resend exactly the request
	 * that failed.
	 */
	private String mCurTime;
	/**
	 * Once set, onScroll stops asking, and finished or listError removes the footer.
	 */
	private boolean isFinished;
	private LinearLayout mLayoutFooter;
	
	private NewsDataVo mNewsDataVo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.micro_news_list);
		
		Intent intent=getIntent();
		
		// With no category there is nothing to request, so the activity closes before init can
		// read mNewsDataVo.
		if (!intent.hasExtra(EXTRA_NAME)) {	finishedAction();  return;}
		mNewsDataVo=(NewsDataVo) intent.getSerializableExtra(EXTRA_NAME);
		if (mNewsDataVo==null) {	finishedAction();  return;}

		init();
	}

	private void init() {
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mListView = (ListView) findViewById(R.id.listview);
		mLayLoading = (LinearLayout) findViewById(R.id.lay_loading);
		mLayNetErr = (LinearLayout) findViewById(R.id.lay_net_err);
		mBtnNetSet = (Button) findViewById(R.id.network_err_setting);
		mBtnRefresh = (Button) findViewById(R.id.network_err_refresh);
		
		mNewsList = new ArrayList<NewsDataVo>();
		
		mNewsListAdapter = new MicroNewsListAdapter(this, mNewsList, getWindowManager().getDefaultDisplay().getWidth(), mListView);
		mNewsListAdapter.setItemBackground(false);
		mNewsListAdapter.setTitle(mNewsDataVo.childTypeCn);
		mLayoutFooter = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.hall_list_footer, null);	
		// The footer is added before setAdapter, as older ListView versions require for footer
		// views.
		mListView.addFooterView(mLayoutFooter);
		mListView.setOnScrollListener(this);
		mListView.setAdapter(mNewsListAdapter);
		mBtnNetSet.setOnClickListener(this);
		mBtnRefresh.setOnClickListener(this);
		
		

		// Until the first page arrives only the loading layer is shown.
		mListView.setVisibility(View.INVISIBLE);
		mLayLoading.setVisibility(View.VISIBLE);
		mLayNetErr.setVisibility(View.GONE);

		mTvTitle.setText(mNewsDataVo.childTypeCn);

		// The first page is asked for with "-1"; every later page uses the createTime of the last
		// loaded row.
		newsList("-1");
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
		// Cleared before any branch, so that a failed or thrown reply still lets onScroll or
		// refresh send again.
		mIsLoading = false;
		try {
			if (result.obj == null) {
				listError();
			} else {
				ResponseResultVO resultVo = (ResponseResultVO) result.obj;
				if (!resultVo.isSuccess) {
					Toast.makeText(this, resultVo.msg, Toast.LENGTH_SHORT).show();
					listError();
				} else {
					
					int totalCnt=resultVo.totalCnt;
					
					if (totalCnt<=0) {listError(); return;}
					
					if (resultVo.obj == null) { listError(); return; }
					
					@SuppressWarnings("unchecked")
					List<NewsDataVo> newsData=(ArrayList<NewsDataVo>) resultVo.obj;
					int len=newsData.size();
					if (len==0) {{ listError(); return; }}
                    
					mNewsList.addAll(newsData);
					// Example: with totalCnt 40, pages of 16, 16 and 8 give 40 rows; 40 >= 40 (and
					// 8 < 16) marks the list finished.
					if (mNewsList.size()>=totalCnt||len<COUNTER) {isFinished=true;}
					
					finished();
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			listError();
		}
	}

	@Override
	public void urlRequestException(Object result) {
		// A network failure hides the list even when pages are already loaded, leaving only the
		// error layer and its refresh button.
		mIsLoading = false;
		mLayLoading.setVisibility(View.GONE);
		mLayNetErr.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.network_err_setting:
			SystemUtil.openNetSetting(this);
			break;
		case R.id.network_err_refresh:
			// Resends the last time key, so a failed first page is retried with "-1" and a failed
			// later page with the same createTime.
			newsList(mCurTime);
			break;
		}
	}
	
	/***
	 * 新闻列表
	 */
	private void newsList(String time) {
		mCurTime=time;
		
		try {
			JSONObject obj = new JSONObject();
			obj.put("gameId",mNewsDataVo.gameId);
			obj.put("type",mNewsDataVo.type);
			obj.put("childType",mNewsDataVo.childType);
			obj.put("ps", COUNTER);
			obj.put("requestTime",time);
			obj.put("direct", 1);
			// Set before urlRequest so that scroll events during the call cannot start a second
			// page.
			mIsLoading = true;
			urlRequest(Constants.URL_NEWS_LIST, obj.toString());
		} catch (Exception e) {
			e.printStackTrace();
			mIsLoading = false;
			listError();
		}
	}

	/**
	 * Hides loading but leaves the list as it is, so rows already shown stay visible after a later
	 * page fails.
	 */
	private void listError() {
		mLayLoading.setVisibility(View.GONE);
		// Without a first page the list stays hidden, so the error layer offers its refresh.
		if (mNewsList.size()==0) {mLayNetErr.setVisibility(View.VISIBLE);}
		
		if (isFinished) {
			//移除footer
			mListView.removeFooterView(mLayoutFooter);
		}
	}

	private void finished() {
		mLayLoading.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mLayNetErr.setVisibility(View.GONE);
		// The adapter was built on mNewsList, and rows added to it with addAll appear only after
		// this notify.
		mNewsListAdapter.notifyDataSetChanged();
		
		if (isFinished) {
			//移除footer
			mListView.removeFooterView(mLayoutFooter);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the footer row, so this fires when the footer comes into view:
		// with 16 rows plus the footer, 10 + 7 == 17.
		if (((firstVisibleItem + visibleItemCount) == totalItemCount) && !mIsLoading && !isFinished) {
			int len=mNewsList.size();
			// An empty list has no createTime to page from.
			if (len>0) {
				newsList(mNewsList.get(len-1).createTime);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
