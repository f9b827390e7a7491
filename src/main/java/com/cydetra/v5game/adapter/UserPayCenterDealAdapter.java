/*
 * Lists recharge options from a ChargeRewardVo, showing per row an icon, the money amount, a
 * derived vSpice amount and a lottery value. Icons load through AsyncBitmapLoader, and a finished
 * load is routed back by finding the ImageView in the given ListView whose tag equals the URL. The
 * vSpice figure is computed from the row's money and the reward's vSpeciePrice when the row is
 * bound.
 */
package com.cydetra.v5game.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydetra.v5game.R;
import com.cydetra.v5game.utils.AsyncBitmapLoader;
import com.cydetra.v5game.utils.ImageScaleUtil;
import com.cydetra.v5game.vo.user.ChargeRewardListVo;
import com.cydetra.v5game.vo.user.ChargeRewardVo;

import java.util.ArrayList;
import java.util.List;

public class UserPayCenterDealAdapter extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<ChargeRewardListVo> mList;
	private ChargeRewardVo rewardVo;
	private AsyncBitmapLoader mLoader;
	private ListView mListView;
	
	/**
	 * rewardVo is dereferenced immediately, so it must be non-null.
	 */
	public UserPayCenterDealAdapter(Context context,
			ChargeRewardVo rewardVo , ListView listView) {
		this.mContext = context;
		this.rewardVo = rewardVo;
		this.mListView = listView;
		this.mLoader = new AsyncBitmapLoader(mContext);
		// A missing reward list is replaced by an empty one so the adapter shows zero rows rather
		// than failing.
		if (rewardVo.chargeRewardList == null) {
			mList = new ArrayList<ChargeRewardListVo>();
		}else {
			mList = rewardVo.chargeRewardList;
		}
		
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		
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
		if ( convertView == null) {
			convertView = mInflater.inflate(R.layout.user_pay_charge_item, null);
			holder = new ViewHolder();
			//充值类型的Log图标
			holder.dealTypeLogoIV = (ImageView)convertView.findViewById(R.id.user_pay_center_item_iv_deal_type_logo);
			
			//充值金额 vSpice votes
			holder.payMoney = (TextView)convertView.findViewById(R.id.user_pay_charge_msg_txt_money);
			holder.payVSpice = (TextView)convertView.findViewById(R.id.user_pay_charge_msg_txt_money_3);
			holder.payLottery = (TextView)convertView.findViewById(R.id.user_pay_charge_msg_txt_lottery);
			
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ChargeRewardListVo vo = mList.get(position);
		String url = vo.showIcon;
		if (url != null) {
			// The tag is what the callback's findViewWithTag matches against; a recycled row
			// rebound to another URL no longer matches the old load.
			holder.dealTypeLogoIV.setTag(url);
			Bitmap bitmap = mLoader.loadBitmap(url, new AsyncBitmapLoader.ImageCallback() {

				@Override
				public void imageLoaded(Bitmap Bitmap, String imageUrl) {
					
					ImageView imageViewByTag = (ImageView)mListView.findViewWithTag(imageUrl);
					if ((imageViewByTag != null) && (Bitmap != null)) {
						imageViewByTag.setImageBitmap(Bitmap);
					}
					
				}
			});
			if (bitmap == null) {
				holder.dealTypeLogoIV.setImageResource(R.drawable.icon_no);
			}else {
				// The bitmap is scaled to 72 by 72 and applied only while the loader reports it is
				// not loading; otherwise the view is left as it was, and an image delivered
				// through the callback is applied unscaled.
				if (!mLoader.isLoading) {
					Bitmap newbitmap = ImageScaleUtil.zoomImage(72, 72, bitmap);
					holder.dealTypeLogoIV.setImageBitmap(newbitmap);
				}

			}
		}
		holder.payMoney.setText(vo.money + "");
		if (rewardVo != null) {
			// Scales money by 100 and divides by vSpeciePrice; with integer fields, money 10 and
			// price 30 give 1000 / 30 = 33, the remainder dropped.
			holder.payVSpice.setText((100*vo.money/rewardVo.vSpeciePrice)+"");
		}
		// Empty string concatenation turns the numeric value into its text form.
		holder.payLottery.setText(vo.lottery + "");
		
		return convertView;
	}
	
	class ViewHolder {
		TextView payLottery;
		TextView payMoney;
		TextView payVSpice;
		ImageView dealTypeLogoIV;
	}

}
