/*
 * Feeds a dialog list with one row per UserAgeVo, each row showing that entry's age string
 * resource and a checked or unchecked circle. The circle is chosen by comparing the row's resolved
 * text with the age string given to the constructor, so the selection is matched by displayed text
 * rather than by index. Rows are recycled through a ViewHolder kept in the view's tag, and
 * backgrounds alternate by position parity.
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
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.vo.user.UserAgeVo;

import java.util.List;

public class UserAgeDialogAdapter extends BaseAdapter {
	
	private static final String TAG = "UserAgeDialogAdapter";
	private Context mContext;
	private LayoutInflater mInflater;
	private List<UserAgeVo> mList;
	/**
	 * Compared with equals against each row's resolved string, so it must be non-null or every
	 * getView call throws.
	 */
	private String checkedAge;

	public UserAgeDialogAdapter(Context context, List<UserAgeVo> list,String checkedAge) {
		this.mContext = context;
		this.mList = list;
		this.checkedAge = checkedAge;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// A null list yields zero rows instead of failing, but getItem and getView still assume a
		// non-null list.
		return mList != null ? mList.size() : 0;
	}

	public Object getItem(int position) {
		
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row already carries its ViewHolder in its tag, so the lookups by id run only
		// once per inflated row.
		if ( convertView == null) {
			convertView = mInflater.inflate(R.layout.user_age_dialog_item, null);
			holder = new ViewHolder();
			holder.age = (TextView) convertView.findViewById(R.id.user_age_dialog_text_age);
			holder.checkedResource = (ImageView) convertView.findViewById(R.id.user_age_dialog_iv_age_checked);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.age.setText(mContext.getResources().getString(mList.get(position).age));
		// For example, if checkedAge is the text the age resource resolves to, that row shows the
		// checked drawable; every other row is reset to unchecked, which matters because recycled
		// rows keep their old image.
		if (checkedAge.equals(mContext.getString(mList.get(position).age))) {
			Mlog.d(TAG, "position age: " + mContext.getString(mList.get(position).age) + "checkedAge: " + checkedAge );
			holder.checkedResource.setImageResource(R.drawable.raffle_yuan_checked);
		}else {
			holder.checkedResource.setImageResource(R.drawable.raffle_yuan_not_checked);
		}
		// Positions 0, 2, 4 get the drawable background and 1, 3, 5 plain white, giving a striped
		// list.
		if (position%2 == 0) {
			convertView.setBackgroundResource(R.drawable.dialog_listview_white_bg);
		}else {
			convertView.setBackgroundResource(R.color.white);
		}
		return convertView;
	}
	
	
	
	class ViewHolder {
		TextView age;
		ImageView checkedResource;
	}

}
