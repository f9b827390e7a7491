/*
 * Backs a grid of at most four enjoyed games, each cell showing a name and a logo fetched through
 * AsyncBitmapLoader. getView binds the cell, attaches a click handler that forwards the cell and
 * its position to an optional OnGridViewClickListener, and starts the logo load. The load callback
 * finds its target by searching the grid for an ImageView whose tag equals the URL, so the grid
 * passed to the constructor must be the one showing these cells and each ImageView's tag must be
 * kept in step with its current URL.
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
import com.cydetra.v5game.vo.user.EnjoyGameVo;

import java.util.List;

public class UserMgrEnjoyGamesAdapter extends BaseAdapter{

	private Context mContext;
	private LayoutInflater mInflater;
	private List<EnjoyGameVo> mEnjoyGamesList;
	private OnGridViewClickListener onGridViewClickListener;
	/**
	 * Scratch field overwritten on every getView; it holds only the last item bound.
	 */
	private EnjoyGameVo mEnjotyGamesVo;
	private AsyncBitmapLoader mLoader;
	/**
	 * Searched by tag in the load callback to locate the cell a finished image belongs to.
	 */
	private GridView mEnjoyGamesGridView;
	
	 public UserMgrEnjoyGamesAdapter(Context context, List<EnjoyGameVo> list, GridView enjoyGamesGridView) {
		this.mContext = context;
		this.mEnjoyGamesList = list;
		this.mEnjoyGamesGridView = enjoyGamesGridView;
		this.mLoader = new AsyncBitmapLoader(mContext);
		this.mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Caps the cell count at four: a list of 6 shows 4 cells, a list of 3 shows 3, and null
		// shows none.
		return mEnjoyGamesList != null ? (mEnjoyGamesList.size() > 4 ? 4 : mEnjoyGamesList.size()) : 0;
	}

	@Override
	public Object getItem(int position) {
		return mEnjoyGamesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if ( convertView == null) {
			convertView = mInflater.inflate(R.layout.user_manager_enjoy_games_item, null);
			holder = new ViewHolder();
			holder.enjoyGameItemIV = (ImageView)convertView.findViewById(R.id.user_manager_iv_enjoy_game_item);
			holder.enjoyGameName = (TextView)convertView.findViewById(R.id.user_manager_txt_enjoy_game_item);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A new handler is attached on each bind so the captured position matches the cell's
		// current item; the listener field is read at click time, so one set after binding still
		// receives clicks.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (onGridViewClickListener != null) {
					onGridViewClickListener.onGridViewClick(arg0,position);
				}
			}
		});
		
		mEnjotyGamesVo = mEnjoyGamesList.get(position);
		holder.enjoyGameName.setText(mEnjotyGamesVo.name);
		String url = mEnjotyGamesVo.logo;
		if (url != null) {
			//对于个体视图根据Tag找到对应的ImageView
			holder.enjoyGameItemIV.setTag(url);
			Bitmap bitmap = mLoader.loadBitmap(url, new AsyncBitmapLoader.ImageCallback() {

				@Override
				public void imageLoaded(Bitmap Bitmap, String imageUrl) {
					
					// Returns null when no cell in the grid carries this URL any more, in which
					// case the image is dropped.
					ImageView imageViewByTag = (ImageView)mEnjoyGamesGridView.findViewWithTag(imageUrl);
					if ((imageViewByTag != null) && (Bitmap != null)) {
						imageViewByTag.setImageBitmap(Bitmap);
					}
				}
			});
			// When no bitmap comes back right away, the placeholder icon shows until the callback
			// sets the image.
			if (bitmap == null) {
				holder.enjoyGameItemIV.setImageResource(R.drawable.icon_no);				
			}else {
				holder.enjoyGameItemIV.setImageBitmap(bitmap);
			}
		}else {
			// No logo: the cell shows none, and no late load for its previous game lands here.
			holder.enjoyGameItemIV.setTag(null);
			holder.enjoyGameItemIV.setImageDrawable(null);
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
		 ImageView enjoyGameItemIV;
		 TextView enjoyGameName;
	 }
}
