/*
 * Binds news records to rows that show a picture on the left, a tag label, a title, and a line
 * made of a bracketed type name followed by the tips text. The picture and text areas are sized
 * once in the constructor from the device width. Pictures load through AsyncBitmapLoader, whose
 * callback finds the target ImageView by the URL set as its tag. A row click opens the news detail
 * screen with the whole list and the clicked position.
 */
package com.cydetra.v5game.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cydetra.v5game.MainContainerActivityGroup;
import com.cydetra.v5game.NewsDetailActivity;
import com.cydetra.v5game.R;
import com.cydetra.v5game.utils.AsyncBitmapLoader;
import com.cydetra.v5game.vo.news.NewsDataVo;

import java.io.Serializable;
import java.util.List;

// ******************************************************
// 资讯列表Adapter
// ******************************************************
public class MicroNewsListAdapter extends BaseAdapter implements
		View.OnClickListener {
	private final static int PADDING = 10;
	private Context mContext;
	private LayoutInflater mInflater;
	private List<NewsDataVo> mNewsDataVo;
	private ListView mListView;
	private String mTitle;
	private boolean mHasItemBackground; // 每项是否有背景
	private AsyncBitmapLoader mLoader;
	private LinearLayout.LayoutParams mLayParams1;
	private LinearLayout.LayoutParams mLayParams2;
	private FrameLayout.LayoutParams mLayparams3;
	private int mWidth;

	public MicroNewsListAdapter(Context context, List<NewsDataVo> newDataVos,
			int deviceWidth, ListView listView) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mNewsDataVo = newDataVos;
		// The width left after four paddings is split into fifths, with two for the picture and
		// three for the text, and the picture height is 9/16 of its width. For example, a width of
		// 720 gives (720-40)/5 = 136, so the picture is 272 by 2448/16 = 153 and the text column
		// is 408 wide.
		mWidth = (deviceWidth - 4 * PADDING) / 5;
		mListView = listView;
		mLoader = new AsyncBitmapLoader(context);
		mLayParams1 = new LinearLayout.LayoutParams(mWidth * 2,
				mWidth * 2 * 9 / 16);
		// 配置图片区域的边距
		mLayParams1.setMargins(PADDING, 0, PADDING, 0);
		mLayParams2 = new LinearLayout.LayoutParams(mWidth * 3,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mLayParams2.setMargins(PADDING, 0, PADDING, 0);
		// The ImageView inside the picture frame uses the same size, without margins.
		mLayparams3 = new FrameLayout.LayoutParams(mWidth * 2,
				mWidth * 2 * 9 / 16);
	}

	// 设置每项是否有背景
	public void setItemBackground(boolean flag) {
		mHasItemBackground = flag;
	}

	/**
	 * The title is passed unchanged to the detail screen on click.
	 */
	public void setTitle(String titile) {
		this.mTitle = titile;
	}

	public int getCount() {
		return mNewsDataVo.size();
	}

	public Object getItem(int position) {
		return mNewsDataVo.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.micro_news_list_item, null);
			// 条目
			holder.lay_item = (LinearLayout) convertView.findViewById(R.id.lay_item);
			// 图片
			holder.lay1 = (FrameLayout) convertView.findViewById(R.id.lay1);
			// 文字
			holder.lay2 = (LinearLayout) convertView.findViewById(R.id.lay2);
			// 标签
			holder.imv_icon = (ImageView) convertView.findViewById(R.id.imv_icon);
			holder.imv_pic = (ImageView) convertView.findViewById(R.id.imv_pic);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (mHasItemBackground) {
			convertView.setBackgroundResource(R.drawable.hall_game_list_bg1); // 背景
		}

		// 图片
		holder.lay1.setLayoutParams(mLayParams1);
		// 图片
		holder.imv_pic.setLayoutParams(mLayparams3);
		// 文字
		holder.lay2.setLayoutParams(mLayParams2);

		NewsDataVo vo = mNewsDataVo.get(position);
		// 标签
		switch (vo.wrapType) {
		case 1:
			holder.imv_icon.setVisibility(View.VISIBLE);
			holder.imv_icon.setImageResource(R.drawable.wrap_new); // 标签
			break;
		case 2:
			holder.imv_icon.setVisibility(View.VISIBLE);
			holder.imv_icon.setImageResource(R.drawable.wrap_hot); // 标签
			break;
		default:
			holder.imv_icon.setVisibility(View.GONE);
			break;
		}

		// The URL tag lets the load callback find this ImageView only while the row still shows
		// the same picture.
		holder.imv_pic.setTag(vo.imgs);
		Bitmap bitmap = mLoader.loadBitmap(vo.imgs, new AsyncBitmapLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				ImageView imageViewByTag = (ImageView) mListView
						.findViewWithTag(imageUrl);
				if (imageViewByTag != null
						&& imageBitmap != null) {
					imageViewByTag.setImageBitmap(imageBitmap);
					imageViewByTag
							.setScaleType(ImageView.ScaleType.FIT_XY);
					imageViewByTag
							.setBackgroundResource(R.drawable.img_default_load_bg2);
				}
			}
		});

		// 图片
		if (bitmap != null) {
			holder.imv_pic.setImageBitmap(bitmap);
			holder.imv_pic.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			holder.imv_pic.setScaleType(ImageView.ScaleType.CENTER);
			holder.imv_pic.setImageResource(R.drawable.img_load2);
		}
		holder.lay1.setBackgroundResource(R.drawable.img_default_load_bg2);

		// 标题
		holder.tv_title.setText(vo.title);
		// 内容
		if (TextUtils.isEmpty(vo.childTypeCn)) {
			holder.tv_content.setText("【" + vo.typeCn + "】" + vo.tips);
		} else {
			holder.tv_content.setText("【" + vo.childTypeCn + "】" + vo.tips);
		}

		// The position, not the record, goes on the tag, and onClick passes it on as mCurIndex.
		holder.lay_item.setTag(R.id.view_tag1, position);
		holder.lay_item.setOnClickListener(this);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.lay_item:
			try{
			Intent intent = new Intent(MainContainerActivityGroup.mContext,
					NewsDetailActivity.class);
			intent.putExtra("title", mTitle);
			intent.putExtra("mCurIndex", (Integer) v.getTag(R.id.view_tag1)); // 当前值
			// The whole list goes as one Serializable extra, so the list object must be
			// serializable at run time. If it is not, the cast throws and the catch below only
			// prints the error.
			intent.putExtra("NewsDataVo", (Serializable) mNewsDataVo);
			MainContainerActivityGroup.mContext.startActivity(
					NewsDetailActivity.class.getSimpleName(), intent);
			}catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	final class ViewHolder {
		// 条目
		LinearLayout lay_item;
		// 图片
		FrameLayout lay1;
		// 文字
		LinearLayout lay2;
		// 标签
		ImageView imv_icon; 
		ImageView imv_pic;   //图片
		TextView tv_title; //标题
		TextView tv_content; //内容
	}
}
