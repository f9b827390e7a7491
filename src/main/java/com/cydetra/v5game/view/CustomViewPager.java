/*
 * Extends ViewPager with references to an advert view and a tab pager, so it can show or hide the
 * advert and restyle the tabs to match. Touch interception keeps ViewPager's own decision. The
 * extra handling only records the vertical drag from the down point into the advert view's top
 * margin, and only while isEnableScroll is true.
 */
package com.cydetra.v5game.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cydetra.v5game.R;
import com.cydetra.v5game.utils.Mlog;

public class CustomViewPager extends ViewPager {
	private static final String TAG = "CustomViewPager";
	private View advView;
	private ViewPager tabView;
	private boolean isEnableScroll = false;
	private float ry;
	private ViewGroup.LayoutParams params;
	private int tabHeight;
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public View getAdvView() {
		return advView;
	}

	public void setAdvView(View advView) {
		this.advView = advView;
	}

	public View getTabView() {
		return tabView;
	}

	public void setTabView(ViewPager tabView) {
		this.tabView = tabView;
		this.tabHeight = tabView.getMeasuredHeight();
	}
	
	/**
	 * Only View.GONE selects navigate_tab_bg for the tab pager's second child; any other value
	 * selects navigate_tab_bg1. An exception, such as a missing second child, is printed and
	 * swallowed after the advert visibility has already changed.
	 */
	public void setADVVisible(int visible){
		this.advView.setVisibility(visible);
		try {
			if(View.GONE == visible){
				tabView.getChildAt(1).setBackgroundResource(R.drawable.navigate_tab_bg);
			} else {
				tabView.getChildAt(1).setBackgroundResource(R.drawable.navigate_tab_bg1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(isEnableScroll){
			float y = 0;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				ry = event.getRawY();
				Mlog.e(TAG, "ry--->"+ry);
				break;
			case MotionEvent.ACTION_MOVE:
				y = event.getRawY();
				Mlog.e(TAG, "y--->"+y);
				LinearLayout.LayoutParams advParams = (LinearLayout.LayoutParams)advView.getLayoutParams();
				// Example: a down at raw y 300 and a move to 340 give a top margin of 40. Raw
				// screen coordinates keep the offset steady even if this view moves.
				advParams.topMargin = (int)(y-ry);
				break;
			case MotionEvent.ACTION_UP:
				Mlog.e(TAG, "ACTION_UP--->");
				break;
			}
		}
		// The result always comes from ViewPager, so the tracking above never claims the gesture
		// itself.
		return super.onInterceptTouchEvent(event);
	}
	
}
