/*
 * Supplies square logo thumbnails, 54 dp per side, for a Gallery from a GameDataVo list. Logos
 * load only after isShowImage(true); until then every cell shows the placeholder icon. An async
 * result is applied to whichever Gallery child is tagged with the matching logo, so it lands only
 * on a cell still showing that game.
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
import com.cydetra.v5game.vo.GameDataVo;

import java.util.List;

public class GameDetailGalleryAdapter extends BaseAdapter
{
    /**
     * Side length in dp, turned into pixels with the screen density and rounded: at density 1.5,
     * 54 × 1.5 + 0.5 = 81.5, which becomes 81 px.
     */
    private static final int WIDTH = 54;

    private static final int HEIGHT = 54;

    private Context mContext;

    private List<GameDataVo> mGameList;

    private AsyncBitmapLoader mAsynLoader;

    private float mDensity;

    private boolean mIsShowImage;

    private Gallery mGallery;

    public GameDetailGalleryAdapter(Context context, List<GameDataVo> gameList,
            Gallery gallery)
    {
        mContext = context;
        mGameList = gameList;
        this.mGallery = gallery;
        mDensity = context.getResources().getDisplayMetrics().density;

        mAsynLoader = new AsyncBitmapLoader(context);
    }

    /**
     * Read only in getView, so a change affects each cell the next time it is bound.
     */
    public void isShowImage(boolean isShow)
    {
        this.mIsShowImage = isShow;
    }

    public int getCount()
    {
        return mGameList.size();
    }

    public Object getItem(int position)
    {
        return mGameList.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = new ImageView(mContext);
        }
        ImageView imageView = (ImageView) convertView;
        GameDataVo gDataVo = mGameList.get(position);
        
        // A recycled cell retagged with another logo no longer matches the callback's tag, so a
        // late result for the old logo is ignored.
        imageView.setTag(gDataVo.logo);
        Bitmap bitmap = null;
        if(mIsShowImage)
        {
            bitmap = mAsynLoader.loadBitmap(
                    gDataVo.logo,
                    new AsyncBitmapLoader.ImageCallback()
                    {
                        @Override
                        public void imageLoaded(Bitmap bitmap, String imageTag)
                        {
                            ImageView imageview = (ImageView) mGallery
                                    .findViewWithTag(imageTag);
                            // Null results are skipped, so the cell keeps its placeholder.
                            if (imageview != null && bitmap != null)
                            {
                                imageview.setImageBitmap(bitmap);
                            }
                        }
                    });
        }
        
        // The bitmap is null when loading is off or the image is not yet available, and the
        // placeholder is shown in that case.
        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
        }
        else
        {
            imageView.setImageResource(R.drawable.icon_no);
        }

        imageView.setLayoutParams(new Gallery.LayoutParams(
                (int) (WIDTH * mDensity + 0.5f), (int) (HEIGHT * mDensity + 0.5f)));
        return imageView;
    }
}
