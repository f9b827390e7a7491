/*
 * Declares one no-argument callback, onMoreClick, for listeners to implement.
 */
package com.cydetra.v5game.adapter;

public interface OnMoreClickListener {
	public void onMoreClick();
}
