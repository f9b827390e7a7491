package com.cydetra.v5game.view.hall;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.cydetra.v5game.HallActivity;
import com.cydetra.v5game.R;
import com.cydetra.v5game.adapter.GameListAdapter;
import com.cydetra.v5game.base.PagerBaseView;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.SystemUtil;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.GameDataVo;
import com.cydetra.v5game.vo.ResponseResultVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HallGameView extends PagerBaseView implements AbsListView.OnScrollListener,
		View.OnClickListener {
	private static final String TAG = "HallGameView";
	private ListView mListView;
	private List<GameDataVo> mGameList;
	private LinearLayout mLayoutFooter;
	private LinearLayout mLayLoading, mLayNetErr;
	private GameListAdapter mGameListAdapter;
	private Button mBtnNetSet, mBtnRefresh;
	private static final int COUNTER = 20; // 每次请求的条数
	private static final int PAGE_TYPE_FIRT = 1;// 首次加载
	private static final int PAGE_TYPE_MID = 2;// 中间加载
	private static final int PAGE_TYPE_LAST = 3;// 末尾加载
	private int mCurPage;
	private int mCurPageType;
	private boolean mIsLoading;
	private String mUrl;
	private static final int VIEW_TYPE_STRATEGY = 0; // 攻略
	private static final int VIEW_TYPE_ROLE = 1; // 角色
	private static final int VIEW_TYPE_SPORT = 2; // 竞技
	private static final int VIEW_TYPE_OTHRER = 3; // 其他
	private int mCategoryId;
	private HallActivity mHallActivity;

	public HallGameView(HallActivity hallActivity, int layoutId) {
		super(hallActivity, layoutId);
		mHallActivity = hallActivity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		init();
		gameList(mCategoryId, mCurPage + 1);
	}

	private void init() {
		mListView = (ListView) view.findViewById(R.id.listView);
		mLayoutFooter = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.hall_list_footer, null);
		mLayLoading = (LinearLayout) view.findViewById(R.id.lay_loading);
		mLayNetErr = (LinearLayout) view.findViewById(R.id.lay_net_err);
		mBtnNetSet = (Button) view.findViewById(R.id.network_err_setting);
		mBtnRefresh = (Button) view.findViewById(R.id.network_err_refresh);

		mListView.addFooterView(mLayoutFooter);
		mGameList = new ArrayList<GameDataVo>();

		switch (mHallActivity.mPager.getCurrentItem()) {
		case VIEW_TYPE_STRATEGY:
			mGameListAdapter = new GameListAdapter(context, mGameList,
					2, mListView);
			mUrl = Constants.URL_GAME_STRATEGY_LIST;
			mCategoryId = 1;
			break;
		case VIEW_TYPE_ROLE:
			mGameListAdapter = new GameListAdapter(context, mGameList,
					2, mListView);
			mUrl = Constants.URL_GAME_ROLE_LIST;
			mCategoryId = 2;
			break;
		case VIEW_TYPE_SPORT:
			mGameListAdapter = new GameListAdapter(context, mGameList,
					2, mListView);
			mUrl = Constants.URL_GAME_SPORT_LIST;
			mCategoryId = 3;
			break;
		case VIEW_TYPE_OTHRER:
			mGameListAdapter = new GameListAdapter(context, mGameList,
					2, mListView);
			mUrl = Constants.URL_GAME_OTHRER_LIST;
			mCategoryId = 4;
			break;
		}
		mListView.setAdapter(mGameListAdapter);
		mListView.setOnScrollListener(this);

		mBtnNetSet.setOnClickListener(this);
		mBtnRefresh.setOnClickListener(this);

		mCurPage = 0;
		mCurPageType = PAGE_TYPE_FIRT;
		mListView.setVisibility(View.INVISIBLE);
		mLayLoading.setVisibility(View.VISIBLE);
		mLayNetErr.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.network_err_setting:
			SystemUtil.openNetSetting(context);
			break;
		case R.id.network_err_refresh:
			gameList(mCategoryId, mCurPage + 1);
			break;
		}
	}

	@Override
	public void urlRequestStart(Object result) {
		super.urlRequestStart(result);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void urlRequestEnd(CallBackResult result) {
		mIsLoading = false;
		try {
			if (result.obj == null) {
				listError();
				return;
			}

			ResponseResultVO responseVo = (ResponseResultVO) result.obj;

			if (!responseVo.isSuccess) {
				Toast.makeText(context, responseVo.msg, Toast.LENGTH_SHORT)
						.show();
				listError();
				return;
			}

			int totalcount = responseVo.totalCnt;
			if (totalcount <= 0) {
				alert();
				return;
			}
			if (responseVo.obj == null) {
				listError();
				return;
			}

			List<GameDataVo> list = (ArrayList<GameDataVo>) responseVo.obj;
			int size = list.size();
			if (size == 0 || totalcount < size) {
				listError();
				return;
			}
			mCurPage++;
			if (mCurPage * COUNTER < totalcount && size == COUNTER) {
				mCurPageType = PAGE_TYPE_MID;
			} else {
				mCurPageType = PAGE_TYPE_LAST;
			}
			mGameList.addAll(list);
			listFinished();

		} catch (Exception ex) {
			ex.printStackTrace();
			listError();
		}
	}

	@Override
	public void urlRequestException(Object result) {
		mIsLoading = false;
		mLayNetErr.setVisibility(View.VISIBLE);
		mLayLoading.setVisibility(View.GONE);
		mListView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& !mIsLoading && mCurPageType != PAGE_TYPE_LAST
				&& mGameList.size() > 0) {
			gameList(mCategoryId, mCurPage + 1);
		}

	}

	private void gameList(int categoryId, int page) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("ps", COUNTER);
			obj.put("pn", page);
			obj.put("categoryId", categoryId);
			mIsLoading = true;
			urlRequest(mUrl, obj.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			mIsLoading = false;
			listError();
		}
	}

	private void alert() {
		mLayLoading.setVisibility(View.GONE);
		mLayNetErr.setVisibility(View.GONE);
		mListView.setVisibility(View.INVISIBLE);
		switch (mCurPageType) {
		case PAGE_TYPE_FIRT:
			break;
		}
	}

	private void listError() {
		mLayLoading.setVisibility(View.GONE);
		switch (mCurPageType) {
		case PAGE_TYPE_FIRT:
			mLayNetErr.setVisibility(View.VISIBLE);
			break;
		case PAGE_TYPE_MID:
			break;
		case PAGE_TYPE_LAST:
			mListView.removeFooterView(mLayoutFooter);
			break;
		}
	}

	private void listFinished() {
		mGameListAdapter.notifyDataSetChanged();
		mLayLoading.setVisibility(View.GONE);
		mLayNetErr.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		switch (mCurPageType) {
		case PAGE_TYPE_FIRT:
			break;
		case PAGE_TYPE_MID:
			break;
		case PAGE_TYPE_LAST:
			mListView.removeFooterView(mLayoutFooter);
			break;
		}
	}

}
