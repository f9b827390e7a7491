/*
 * Measures every row unconstrained and sums their heights plus a divider between each pair; three
 * 40-pixel rows with 1-pixel dividers give 122. The list is then fixed at that height, so the
 * surrounding ScrollView does the scrolling. Every row is built fresh without a recycled view.
 */
package com.cydetra.v5game.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes a ListView inside a ScrollView to show all of its rows.
 */
public class ListViewUtil {

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// A spec of 0 means UNSPECIFIED, so each row reports its natural height.
			item.measure(0, 0);
			height += item.getMeasuredHeight() + (i > 0 ? listView.getDividerHeight() : 0);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height;
		listView.setLayoutParams(params);
	}
}
