/*
 * Shows a transparent dialog that loads one image from a URL through AsyncBitmapLoader. A loading
 * layout stays visible until the bitmap arrives, and tapping the image closes the dialog.
 */
package com.cydetra.v5game.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydetra.v5game.R;
import com.cydetra.v5game.utils.AsyncBitmapLoader;

public class ImageDialog extends AlertDialog {

	private Context mContext;
	private ImageView mImvPic;
	private LinearLayout mLayLoad;
	private AsyncBitmapLoader mAsynLoader;

	public ImageDialog(Context context) {
		super(context, R.style.dialog_transparent);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_load_image);

		mLayLoad = (LinearLayout) findViewById(R.id.lay_load);
		mImvPic = (ImageView) findViewById(R.id.imv_pic);

		mAsynLoader = new AsyncBitmapLoader(mContext);
	}

	/**
	 * Calls show() first because onCreate, which binds the views and creates the loader, runs on
	 * the first show; before that these fields are null. A bitmap returned at once is shown
	 * directly. Otherwise the callback swaps the loading layout for the image when it is ready.
	 */
	public void show(String url) {
		this.show();
		mLayLoad.setVisibility(View.VISIBLE);
		mImvPic.setVisibility(View.GONE);

		Bitmap cachedImage = mAsynLoader.loadBitmap(url,
				new AsyncBitmapLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						mLayLoad.setVisibility(View.GONE);
						mImvPic.setVisibility(View.VISIBLE);
						mImvPic.setImageBitmap(imageBitmap);
					}
				});
		if (cachedImage != null) {
			mLayLoad.setVisibility(View.GONE);
			mImvPic.setVisibility(View.VISIBLE);
			mImvPic.setImageBitmap(cachedImage);
		}

		mImvPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageDialog.this.dismiss();
			}
		});

	}
}
