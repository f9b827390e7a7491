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
import com.cydetra.v5game.vo.user.PlayGameVo;

import java.util.List;

/**
 * Backs a grid of up to four recently played games, each cell holding a name and a logo loaded
 * through AsyncBitmapLoader. getView binds a recycled or new cell, attaches a click handler that
 * reports the cell and position to an optional OnGridViewClickListener, and requests the logo.
 * Finished loads are routed back by looking up, in the grid given at construction, the ImageView
 * tagged with the same URL, so the tag on each cell must always reflect the logo it currently
 * wants.
 */
public class UserMgrLatedGamesAdapter extends BaseAdapter {
	

	private Context mContext;
	private LayoutInflater mInflater;
	private List<PlayGameVo> mPlayGameList;
	private OnGridViewClickListener onGridViewClickListener;
	/**
	 * Overwritten on every bind, so it only ever refers to the last item shown.
	 */
	private PlayGameVo playGameVo;
	/**
	 * The grid searched in the load callback; it must be the view these cells live in.
	 */
	private GridView mGridView;
	private AsyncBitmapLoader mLoader;
	
	public UserMgrLatedGamesAdapter(Context context, List<PlayGameVo> list, GridView gridView) {
		mContext = context;
		this.mPlayGameList = list;
		this.mLoader = new AsyncBitmapLoader(context);
		this.mGridView = gridView;
		this.mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Never more than four cells: 5 or more items give 4, 2 items give 2, a null list gives 0.
		return mPlayGameList != null ? (mPlayGameList.size() > 4 ? 4 : mPlayGameList.size()) : 0;
	}

	@Override
	public Object getItem(int position) {
		return mPlayGameList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if ( convertView == null) {
			convertView = mInflater.inflate(R.layout.user_manager_late_game_item, null);
			holder = new ViewHolder();
			holder.lateGameIV = (ImageView)convertView.findViewById(R.id.user_manager_iv_lated_game_item);
			holder.lateGameName = (TextView)convertView.findViewById(R.id.user_manager_txt_lated_game_item);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Re-attached on every bind so a recycled cell reports its new position; the listener
		// itself is looked up only when the click happens.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (onGridViewClickListener != null) {
					onGridViewClickListener.onGridViewClick(arg0,position);
				}
			}
		});
		
		playGameVo = mPlayGameList.get(position);
		holder.lateGameName.setText(playGameVo.name);
		
		String url = playGameVo.logo;
		if (url != null) {
			//对于个体视图根据Tag找到对应的ImageView
			holder.lateGameIV.setTag(url);
			Bitmap bitmap = mLoader.loadBitmap(url, new AsyncBitmapLoader.ImageCallback() {

				@Override
				public void imageLoaded(Bitmap Bitmap, String imageUrl) {
					// A null result means the cell was rebound or removed, so the bitmap is not
					// applied.
					ImageView imageViewByTag = (ImageView)mGridView.findViewWithTag(imageUrl);
					if ((imageViewByTag != null) && (Bitmap != null)) {
						imageViewByTag.setImageBitmap(Bitmap);
					}
				}
			});
			// The placeholder covers the time until the loader's callback delivers the image.
			if (bitmap == null) {
				holder.lateGameIV.setImageResource(R.drawable.icon_no);				
			}else {
				holder.lateGameIV.setImageBitmap(bitmap);
			}
		}else {
			// No logo: the cell shows none, and no late load for its previous game lands here.
			holder.lateGameIV.setTag(null);
			holder.lateGameIV.setImageDrawable(null);
		}
		
		return convertView;
	}

	public void setOnGridViewClickListener(OnGridViewClickListener onGridViewClickListener) {
		this.onGridViewClickListener = onGridViewClickListener;
	}
	
	public OnGridViewClickListener getOnGridViewClickListener() {
		return onGridViewClickListener;
	}
	 
	 public interface OnGridViewClickListener {
		 public void onGridViewClick(View v, int position);
	 }
	 
	 class ViewHolder {
		 ImageView lateGameIV;
		 TextView lateGameName;
	 }

}
