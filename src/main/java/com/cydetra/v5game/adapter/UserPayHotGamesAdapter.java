/*
 * Shows at most four hot games from the given list in a GridView, each cell holding a game name
 * and logo. getView reuses recycled cells through a ViewHolder stored in the view tag. It tags
 * each ImageView with its logo URL and asks AsyncBitmapLoader for the bitmap. A bitmap that comes
 * back at once is shown directly; otherwise a placeholder is shown and the callback later finds
 * the cell in the grid by that URL tag.
 */
package com.cydetra.v5game.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydetra.v5game.R;
import com.cydetra.v5game.utils.AsyncBitmapLoader;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.vo.user.UserPayHotGamesVo;

import java.util.List;

/**
 * 充值专用热门游戏Adapter
 * 
 */
public class UserPayHotGamesAdapter extends BaseAdapter{

	private Context mContext;
	
	private List<UserPayHotGamesVo> mHotGameList;
	
	private GridView mHotGameListView;
	
	private AsyncBitmapLoader mLoader;
	
	//布局加载器
	private LayoutInflater mInflater;
	
	public UserPayHotGamesAdapter(Context context, List<UserPayHotGamesVo> data, GridView mListView) {
		this.mContext = context;
		this.mHotGameList = data;
		this.mHotGameListView = mListView;
		this.mLoader = new AsyncBitmapLoader(mContext);
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		int len = mHotGameList != null ? mHotGameList.size() : 0;
		// The count is capped at four, so a list of 7 games gives 4 cells and a null list gives 0.
		return len > 4 ? 4 : len;
	}

	@Override
	public Object getItem(int position) {
		return mHotGameList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder hold;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_pay_hot_game_item, null);
			hold = new ViewHolder();
			hold.hotGameIV = (ImageView) convertView.findViewById(R.id.user_pay_iv_hot_game);
			hold.hotGameName = (TextView) convertView.findViewById(R.id.user_pay_txt_hot_game_item);
			convertView.setTag(hold);
		} else {
			hold = (ViewHolder) convertView.getTag();
		}
		//加载图片
		final UserPayHotGamesVo vo = mHotGameList.get(position);
		Mlog.d("UserPayHotGamesAdapter", "userPayHotGamesAdapter game name: "+ vo.name);
		hold.hotGameName.setText(vo.name);
		String url = vo.logo;
		if(url!=null){
			// Tagging with the URL lets the callback find the cell by URL. If the cell has since
			// been recycled for another game, its tag has changed, so findViewWithTag misses it
			// and the late bitmap is not drawn there.
			hold.hotGameIV.setTag(url);
			Bitmap bitmap = mLoader.loadBitmap(url, new AsyncBitmapLoader.ImageCallback() {

				@Override
				public void imageLoaded(Bitmap bitmap, String path) {
					ImageView imageView = (ImageView) mHotGameListView
							.findViewWithTag(path);
					if (imageView != null && bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			// A null result means the bitmap is not yet available, so the placeholder stays until
			// the callback sets the real image.
			if (bitmap == null) {
				hold.hotGameIV.setImageResource(R.drawable.icon_no);
			} else {
				hold.hotGameIV.setImageBitmap(bitmap);
			}
		}
		return convertView;
	}

	/*
	 * 用于优化显示效果，滚动时不会进行卡顿
	 */
	class ViewHolder {
		ImageView hotGameIV;
		TextView hotGameName;
	}
}
