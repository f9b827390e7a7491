/*
 * Callbacks for a scroll view reaching its bottom, reaching its top, or scrolling.
 */
package com.cydetra.v5game.view;

public interface OnScrollListener {
	/**当scrollview滚动到底部时，内置调用*/
	public void onBottom();
	/**当scrollview滚动到顶部时，内置调用*/
	public void onTop();
	/**当scrollview滚动过程中，内置调用*/
	public void onScroll();
}
