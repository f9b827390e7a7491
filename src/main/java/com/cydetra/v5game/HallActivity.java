/*
 * Game hall screen built on NavigateBaseActiviy. With a true "flag" extra it builds four category
 * pages under four tab labels; otherwise it shows the advert area and a single recommendation
 * page. On resume it reads the navigation index left in GameActivity.instance, jumps to the
 * requested tab and page, and resets the index to -1. On destroy it releases each page's list
 * adapter.
 */
package com.cydetra.v5game;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.cydetra.v5game.adapter.GameListAdapter;
import com.cydetra.v5game.base.NavigateBaseActiviy;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.view.hall.HallGameView;
import com.cydetra.v5game.view.hall.HallRecommendView;

public class HallActivity extends NavigateBaseActiviy {
	private boolean flag=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a true "flag" extra selects the four-category layout; a missing intent or extra
		// shows the advert and recommendation view.
		if(getIntent()!=null&&getIntent().getBooleanExtra("flag", false)){
			flag=true;
		}else{
			setADVVisible();
		}
		isHaveMenue=true;
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The index is a one-shot navigation request shared through GameActivity.instance. Each
		// handled branch resets it to -1 so later resumes do not jump again.
		int index=GameActivity.instance.index;
		if(Constants.PAGE_INDEX_GAME_1==index){//2001是到策略馆
			GameActivity.instance.index=-1;
			mPager.setCurrentItem(0);//策略在位子0
		}else if(Constants.PAGE_INDEX_GAME_3==index){//2003是到游戏大厅的角色区去
			GameActivity.instance.index=-1;
			tabPager.setCurrentItem(0);
			mPager.setCurrentItem(2);
		}else if(Constants.PAGE_WIDGET_INDEX==index){
			tabPager.setCurrentItem(0);
			mPager.setCurrentItem(0);
			GameActivity.instance.index=-1;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// Each page's list adapter registered its receivers on this activity, so they end with it.
		for(View page:pager_views){
			// Each page must hold a listView whose adapter, when wrapped, wraps a GameListAdapter.
			// An unwrapped adapter is skipped without being released.
			ListAdapter adapter=((ListView)page.findViewById(R.id.listView)).getAdapter();
			if(adapter instanceof WrapperListAdapter){
				((GameListAdapter)((WrapperListAdapter)adapter).getWrappedAdapter()).onDestroy();
			}
		}
		super.onDestroy();
	}
	
	private void initView(){
		if(flag){
			// The four labels pair with the four HallGameView pages added below. The single-page
			// layout passes null instead.
			setNavigateTabText(new int[]{R.string.nvg_tab_strategy,R.string.nvg_tab_role,R.string.nvg_tab_sports,R.string.nvg_tab_other});
			addViews(new HallGameView(this, R.layout.hall_game));
			addViews(new HallGameView(this, R.layout.hall_game));
			addViews(new HallGameView(this, R.layout.hall_game));
			addViews(new HallGameView(this, R.layout.hall_game));
		}else{
			setNavigateTabText(null);
			addViews(new HallRecommendView(this, R.layout.hall_game));
		}
		// initPagerViews runs only after every page has been added through addViews.
		initPagerViews();
	}
	
}
