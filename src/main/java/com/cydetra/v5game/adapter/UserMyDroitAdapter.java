package com.cydetra.v5game.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydetra.v5game.R;
import com.cydetra.v5game.vo.user.DroitVo;
import com.cydetra.v5game.vo.user.UserMyDroitVo;

import java.util.List;

/**
 * Lists the rights found in myDroitVo.accountPriorityVo.droitList as dialog rows.
 */
public class UserMyDroitAdapter extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<DroitVo> mDroitList;
	private UserMyDroitVo myDroitVo;


	/**
	 * myDroitVo and its accountPriorityVo must both be non-null, since both are dereferenced here.
	 * A null droitList only makes the list empty.
	 */
	public UserMyDroitAdapter(Context context, UserMyDroitVo myDroitVo) {
		this.mDroitList = myDroitVo.accountPriorityVo.droitList;
		this.myDroitVo = myDroitVo;
		this.mContext = context;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mDroitList != null ? mDroitList.size() : 0;
	}

	public Object getItem(int position) {
		
		return mDroitList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if ( convertView == null) {
			convertView = mInflater.inflate(R.layout.user_mydroit_dialog_item, null);
			holder = new ViewHolder();
			holder.droitHead = (ImageView) convertView.findViewById(R.id.user_mydroit_iv_pic);
			holder.context = (TextView) convertView.findViewById(R.id.user_mydroit_text_context);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A right of type 0 is shown without its picture.
		if (mDroitList.get(position).type == 0) {
			holder.droitHead.setVisibility(View.GONE);
		}else {
			holder.droitHead.setVisibility(View.VISIBLE);
		}
		holder.context.setText(mDroitList.get(position).context);
		if (position%2 == 0) {
			convertView.setBackgroundResource(R.drawable.dialog_listview_white_bg);
		}else {
			convertView.setBackgroundResource(R.color.white);
		}
		
		return convertView;
	}
	
	
	
	class ViewHolder {
		ImageView droitHead;
		TextView context;
	}

}
