package com.cydetra.v5game.view;

import android.view.View;

/**
 * Single-method callback fired for a click on one child view.
 */
public interface OnChildClickListener {
	/**
	 * 点击某一子项时调用
	 * @param child 当点击某一子项时所触发的view对象
	 */
	public void onChildClick(View child);
}
