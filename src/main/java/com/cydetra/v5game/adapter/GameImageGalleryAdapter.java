/*
 * Supplies the gallery's screenshot views. getView reuses or creates an ImageView, tags it with
 * its url, and shows either the cached bitmap or the placeholder; when images are on, it asks
 * AsyncBitmapLoader for anything not yet loaded. The loader's callback arrives later, so it finds
 * the view again by its url tag in mGallery rather than holding on to it. By then that view may
 * have been recycled for another url. mIsShowImage starts false, so isShowImage(true) must be
 * called before any image loads.
 */
package com.cydetra.v5game.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.cydetra.v5game.R;
import com.cydetra.v5game.utils.AsyncBitmapLoader;

import java.util.List;

/** Gallery of game screenshots, one ImageView per url, each tagged with its url. */
public class GameImageGalleryAdapter extends BaseAdapter {

	private static final int WIDTH = 120;

	private static final int HEIGHT = 180;

	private Context mContext;

	private List<String> mUrls;

	private AsyncBitmapLoader mAsynLoader;

	private float mDensity;

	/** While false, getView starts no loads and shows only the placeholder. */
	private boolean mIsShowImage;

	private Gallery mGallery;

	public GameImageGalleryAdapter(Context context, List<String> urls, Gallery gallery) {
		mContext = context;
		mUrls = urls;
		mGallery = gallery;
		mDensity = context.getResources().getDisplayMetrics().density;
		mAsynLoader = new AsyncBitmapLoader(context);
	}

	public void isShowImage(boolean isShow) {
		this.mIsShowImage = isShow;
	}

	public int getCount() {
		return mUrls.size();
	}

	public Object getItem(int position) {
		return mUrls.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new ImageView(mContext);
		}
		ImageView imageView = (ImageView) convertView;
		String url = mUrls.get(position);
		// The click handler opens the tag as the image url, and the callback finds the view by it.
		imageView.setTag(url);
		Bitmap bitmap = null;
		if (mIsShowImage) {
			bitmap = mAsynLoader.loadBitmap(url, new AsyncBitmapLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap bitmap, String imageUrl) {
					// A view that has scrolled away or been retagged with another url is not
					// found, so the late bitmap is dropped instead of landing on the wrong item.
					ImageView view = (ImageView) mGallery.findViewWithTag(imageUrl);
					if (view != null) {
						view.setImageBitmap(bitmap);
					}
				}
			});
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.img_default_load_bg2);
		}
		// Sizes are density-independent values turned into pixels and rounded; at density 1.5, 120
		// x 180 becomes 180 x 270.
		imageView.setLayoutParams(new Gallery.LayoutParams(
				(int) (WIDTH * mDensity + 0.5f), (int) (HEIGHT * mDensity + 0.5f)));
		return imageView;
	}
}
