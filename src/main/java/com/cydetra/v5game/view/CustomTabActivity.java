/*
 * Supplies the tab host layout and builds tab indicator views that pair an icon resource with a
 * label.
 */
package com.cydetra.v5game.view;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydetra.v5game.R;

/** TabActivity on custom_tab_content whose tab indicators are custom_tab_indicator views. */
public class CustomTabActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_tab_content);
	}

	/**
	 * An indicator with the icon and label; it also holds the hidden download-count badge (lltaskcount,
	 * tvtaskcount).
	 */
	public View customIndicator(int drawable, String label) {
		// The view is inflated fresh on each call with no parent, so every tab gets its own
		// indicator view to fill in.
		View view = getLayoutInflater().inflate(R.layout.custom_tab_indicator, null);
		((ImageView) view.findViewById(R.id.icon)).setImageResource(drawable);
		((TextView) view.findViewById(R.id.title)).setText(label);
		return view;
	}
}
