/*
 * Supplies a dialog list whose rows come from an array of string resource ids, one row per id,
 * each showing the resolved text and a checked or unchecked circle. The checked row is the one
 * whose resolved text equals the string passed in, and rows are recycled through a ViewHolder
 * stored as the view tag with alternating backgrounds by position.
 */
package com.cydetra.v5game.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydetra.v5game.R;

public class UserLcdDialogAdapter extends BaseAdapter {
	
	private static final String TAG = "UserAgeDialogAdapter";
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * String resource ids; getItem returns the raw id boxed as an Integer, not the resolved text.
	 */
	private int[] mResources;
	/**
	 * Matched by equals against resolved text, so it must be non-null when rows are bound.
	 */
	private String checkedLcd;

	public UserLcdDialogAdapter(Context context, int[] resources,String checkedLcd) {
		this.mContext = context;
		this.mResources = resources;
		this.checkedLcd = checkedLcd;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// A null array gives an empty list.
		return mResources != null ? mResources.length : 0;
	}

	public Object getItem(int position) {
		
		return mResources[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if ( convertView == null) {
			convertView = mInflater.inflate(R.layout.user_lcd_dialog_item, null);
			holder = new ViewHolder();
			holder.lcd = (TextView) convertView.findViewById(R.id.user_age_dialog_text_lcd);
			holder.checkedResource = (ImageView) convertView.findViewById(R.id.user_age_dialog_iv_age_checked);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The id is resolved here and again for the comparison below; both use the same Resources,
		// so they yield the same text.
		holder.lcd.setText(mContext.getResources().getString(mResources[position]));
		if (checkedLcd.equals(mContext.getResources().getString(mResources[position]))) {
			// Both branches set the image because a recycled row would otherwise keep the previous
			// row's checked state.
			holder.checkedResource.setImageResource(R.drawable.raffle_yuan_checked);
		}else {
			holder.checkedResource.setImageResource(R.drawable.raffle_yuan_not_checked);
		}
		// Even positions use the drawable background, odd positions plain white.
		if (position%2 == 0) {
			convertView.setBackgroundResource(R.drawable.dialog_listview_white_bg);
		}else {
			convertView.setBackgroundResource(R.color.white);
		}
		return convertView;
	}
	
	
	
	class ViewHolder {
		TextView lcd;
		ImageView checkedResource;
	}

}
