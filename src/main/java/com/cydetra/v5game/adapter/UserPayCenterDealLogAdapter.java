/*
 * Lists recharge records, each row showing the record's charge description and its date
 * reformatted for display. Rows are recycled through a ViewHolder kept in the view tag, and every
 * bind parses the stored compact timestamp and formats it as month, day, hour and minute.
 */
package com.cydetra.v5game.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydetra.v5game.R;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.vo.user.RechargeVo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UserPayCenterDealLogAdapter extends BaseAdapter{

	private static final String TAG = "UserPayCenterDealLogAdapter";
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<RechargeVo> mRechargeList;

	public UserPayCenterDealLogAdapter(Context context , List<RechargeVo> rechargeList) {
		this.mContext = context;
		this.mRechargeList = rechargeList;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list yields an empty list view.
		return mRechargeList != null ? mRechargeList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mRechargeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if ( convertView == null) {
			convertView = mInflater.inflate(R.layout.user_pay_center_deal_log_item, null);
			holder = new ViewHolder();
			holder.userPayCenterDealLog = (TextView) convertView.findViewById(R.id.user_pay_center_item_text_deal_log);
			holder.userPayCenterDealLogDate = (TextView) convertView.findViewById(R.id.user_center_item_text_deal_log_date);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		Mlog.d(TAG, "Pay Deal Log position: " + mRechargeList.size() + " count: " + getCount());
		
		String dStr = "";
		// Both formatters are built per bind and use the default locale and time zone, so parsing
		// and formatting agree and the clock time is not shifted.
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss"); 
        try { 
            // rechargeDate is expected as fourteen digits: year, month, day, hour, minute, second
            // with no separators.
            Date d = format.parse(mRechargeList.get(position).rechargeDate); 
            // Keeps only month-day and hour:minute; year and seconds are discarded.
            DateFormat f = new SimpleDateFormat("MM-dd HH:mm");               
            dStr = f.format(d); 
        } catch (ParseException e) { 
            e.printStackTrace();
        }
		holder.userPayCenterDealLog.setText(mRechargeList.get(position).chargeInfo);
		holder.userPayCenterDealLogDate.setText(dStr);
		
		return convertView;
	}
	
	class ViewHolder {
		TextView userPayCenterDealLog;
		TextView userPayCenterDealLogDate;
	}

}
