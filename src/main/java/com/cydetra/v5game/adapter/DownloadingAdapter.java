/*
 * Binds a list of GameDataVo downloads to ListView rows. Each row shows title, category, version,
 * size, download progress and a pause/continue button, plus an action strip (ll_02) with cancel
 * and detail buttons that is open on at most one row at a time. Each bound item gets this adapter
 * as its change listener. onChange finds the row through ll_02, which is tagged with the item, and
 * redraws only that row's progress while the list is idle; on "finish" it refreshes this list and
 * the activity's downedAdapter. Row clicks all come back to onClick, which tells controls apart by
 * view id and reads the item or position from tags set at bind time.
 */
package com.cydetra.v5game.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydetra.v5game.DownManegeActivity;
import com.cydetra.v5game.MainContainerActivityGroup;
import com.cydetra.v5game.MicroDetailActivity;
import com.cydetra.v5game.R;
import com.cydetra.v5game.utils.AsyncBitmapLoader;
import com.cydetra.v5game.utils.Utils;
import com.cydetra.v5game.vo.DownloadController;
import com.cydetra.v5game.vo.GameDataVo;

import java.util.List;

public class DownloadingAdapter extends BaseAdapter implements
        DownloadController.OnChangeListenner, AbsListView.OnScrollListener,
        View.OnClickListener
{
    private static final String TAG = "DownloadingAdapter";

    private List<GameDataVo> mGames; // 游戏列表

    private DownManegeActivity mContext;

    /**
     * The ll_02 view last shown open by getView, kept so hidePopoView can hide it directly without
     * waiting for a rebind.
     */
    private View current_popu; // 当前显示的pop

    /**
     * Position of the row whose action strip is open; -1 means none. setPopoTager toggles it and
     * hidePopoView clears it.
     */
    private int current_position = -1; // 保存当前的position

    /**
     * Last scroll state reported by the ListView; onChange only touches rows while this equals
     * SCROLL_STATE_IDLE.
     */
    private int scrollState;

    private ListView mListview;

    /**
     * Holder of the row bound by the latest getView call; it is overwritten on every call, so it
     * describes the current row only inside getView.
     */
    private ViewHolder holder;

    private AsyncBitmapLoader asyncBitMap;

    /**
     * Registers this adapter as the ListView's scroll listener, which replaces any listener set
     * earlier, so scrollState follows that list; it starts as idle.
     */
    public DownloadingAdapter(DownManegeActivity context, ListView listview,
            List<GameDataVo> mGame)
    {
        this.scrollState = SCROLL_STATE_IDLE;
        this.mContext = context;
        this.mListview = listview;
        this.mGames = mGame;
        mListview.setOnScrollListener(this);
        asyncBitMap = new AsyncBitmapLoader(context);
    }

    /**
     * Returns 0 when no list was given.
     */
    public int getCount()
    {
        int count = 0;
        if (mGames != null)
        {
            count = mGames.size();
        }
        return count;
    }

    public Object getItem(int index)
    {
        return null;
    }

    public long getItemId(int index)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated and its child views are cached in a ViewHolder kept as the row's
        // tag; a recycled row brings its holder back through that tag.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.down_list_item, null);
            holder.mIcon = (ImageView) convertView
                    .findViewById(R.id.d_i_icon);
            holder.mTitle = (TextView) convertView
                    .findViewById(R.id.d_i_title);
            holder.mType = (TextView) convertView
                    .findViewById(R.id.d_i_type);
            holder.mSize = (TextView) convertView
                    .findViewById(R.id.d_i_size);
            holder.mVersion = (TextView) convertView
                    .findViewById(R.id.d_i_version);
            holder.mbt = (ImageButton) convertView
                    .findViewById(R.id.d_i_bt);
            holder.mbt_text = (TextView) convertView
                    .findViewById(R.id.d_i_bt_text);
            holder.percent_text = (TextView) convertView
                    .findViewById(R.id.pbpercent_text);

            holder.pbpercent = (ProgressBar) convertView
                    .findViewById(R.id.pbpercent);
            holder.mpercent = (TextView) convertView
                    .findViewById(R.id.mpercent);
            holder.ll_01 = convertView.findViewById(R.id.ll_01);
            holder.ll_02 = convertView.findViewById(R.id.ll_02);
            holder.down_cancel = convertView
                    .findViewById(R.id.down_cancel);
            holder.down_detail = convertView
                    .findViewById(R.id.down_detail);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // The list can shrink before the ListView lays out again. In that case this asks for a
        // refresh and returns the row, recycled or new, without binding it.
        if (mGames.size() <= position)
        {
            notifyDataSetChanged();
            return convertView;
        }

        // ll_01 carries the position for setPopoTager, and ll_02 carries the item itself so
        // onChange can find this row with findViewWithTag(item).
        holder.ll_01.setTag(position);
        GameDataVo gdata = mGames.get(position);
        holder.ll_02.setTag(gdata);
        holder.gdata = gdata;

        holder.mTitle.setText(orUnknown(gdata.name));
        holder.mType.setText(orUnknown(gdata.categoryName));

        holder.mVersion.setText(mContext.getString(R.string.hall_down_version)
                + (gdata.versionName == null ? mContext
                        .getString(R.string.unkown) : gdata.versionName));

        // The size is shown in megabytes as converted by Utils.paresAppSize, with a leading "|"
        // and a trailing "M".
        holder.mSize.setText("|" + Utils.paresAppSize(gdata.size) + "M");
        /* 设置数据 */
        updateItemView(gdata, convertView);

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The open row shows ll_02 and pins ll_01 to the top; every other row hides ll_02 and
        // centres ll_01. New LayoutParams are built on each call so a recycled row does not keep
        // the previous rule.
        if (current_position == position)
        {
            holder.ll_02.setVisibility(View.VISIBLE);
            layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            holder.ll_01.setLayoutParams(layout);

            current_popu = holder.ll_02;
        }
        else
        {
            holder.ll_02.setVisibility(View.GONE);
            layout.addRule(RelativeLayout.CENTER_IN_PARENT);
            holder.ll_01.setLayoutParams(layout);
        }

        // The app's own package gets the launcher icon and the update category label instead of a
        // loaded logo.
        if ("com.cydetra.v5game".equals(gdata.packageName)) {
            holder.mIcon.setBackgroundResource(R.drawable.ic_launcher);
            // No late logo load may land on this row.
            holder.mIcon.setTag(null);
            holder.mType.setText(R.string.version_update_category);
        }
        /* 加载icon */
        else {
            // The icon view is tagged with the logo string so a callback whose imageTag matches it
            // can find this view with findViewWithTag. The keyed tag holds the item, so the
            // callback can store the drawable in gdata.icon.
            holder.mIcon.setTag(gdata.logo);
            holder.mIcon.setTag(R.id.d_i_icon, gdata);
            if (!TextUtils.isEmpty(gdata.logo))
            {
                // 注意bitmap为null的情况
                Bitmap bitmap = asyncBitMap.loadBitmap(gdata.logo,
                        new AsyncBitmapLoader.ImageCallback() {
                            @Override
                            public void imageLoaded(Bitmap bitmap,
                                    String imageTag) {
                                // Once the row has been recycled for another logo, no view carries
                                // this tag, so the result is dropped; on a match the drawable is
                                // shown and also kept in the item's icon.
                                ImageView imageview = (ImageView) mListview
                                        .findViewWithTag(imageTag);
                                if (imageview != null) {
                                    Drawable d = new BitmapDrawable(bitmap);
                                    imageview.setBackgroundDrawable(d);
                                    Object obj = imageview
                                            .getTag(R.id.d_i_icon);
                                    if (obj != null) {
                                        ((GameDataVo) obj).icon = d;
                                    }
                                }
                            }
                        });
                // A non-null return is shown at once; otherwise the background is only set later,
                // by the callback.
                if (bitmap != null)
                {
                    Drawable d = new BitmapDrawable(bitmap);
                    holder.mIcon.setBackgroundDrawable(d);
                }
            }
            else
            {
                holder.mIcon.setBackgroundResource(R.drawable.icon_no);
            }
        }

        convertView.setBackgroundResource(R.drawable.hall_game_list_bg1);

        /* 设置游戏更新数据回调 */
        gdata.addChangeListenner(this);
        // Every row control shares this adapter as its click listener, and onClick tells them
        // apart by view id.
        holder.ll_01.setOnClickListener(this);

        holder.down_cancel.setOnClickListener(this);
        // The cancel button carries the item and the detail button carries its _id; onClick reads
        // both back from the tags.
        holder.down_cancel.setTag(gdata);

        holder.down_detail.setOnClickListener(this);
        holder.down_detail.setTag(gdata._id);
        // The detail button is hidden when the item has no _id, because the detail screen is
        // opened by that id.
        if (TextUtils.isEmpty(gdata._id))
        {
            holder.down_detail.setVisibility(View.GONE);
        }
        else
        {
            holder.down_detail.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Falls back to the "unknown" string for null or empty text.
     */
    private String orUnknown(String str)
    {
        if (TextUtils.isEmpty(str))
        {
            return mContext.getString(R.string.unkown);
        }
        else
        {
            return str;
        }
    }

    /**
     * 更新下载Item状态;
     */
    private void updateItemView(GameDataVo gdata, View view)
    {
        /* 设置下载进度 */
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // With a download record, the bar and percent come from downloadVo.percent and the text
        // shows downloaded/total in M. The button follows downSwitch: "downing" shows pause,
        // "pause" shows continue and "wait" shows wait. Any other value leaves the label as it
        // was.
        if (gdata.downloadVo != null)
        {
            // Returns without change when the view carries no holder tag.
            if (viewHolder == null)
            {
                return;
            }
            viewHolder.pbpercent.setProgress(gdata.downloadVo.percent);
            viewHolder.mpercent.setText(gdata.downloadVo.percent + "%");
            // 转化为M单位
            viewHolder.percent_text.setText(Utils
                    .paresAppSize(gdata.downloadVo.downloadSize)
                    + "M/"
                    + Utils.paresAppSize(gdata.size)
                    + "M");
            if ("downing".equals(gdata.downSwitch))
            {
                viewHolder.mbt_text.setText(R.string.hall_down_pause);
                viewHolder.mbt_text.setCompoundDrawablesWithIntrinsicBounds(
                        mContext.getResources().getDrawable(
                                R.drawable.hall_list_pause), null, null, null);
            }
            else if ("pause".equals(gdata.downSwitch))
            {
                viewHolder.mbt_text.setText(R.string.hall_down_continue);
                viewHolder.mbt_text
                        .setCompoundDrawablesWithIntrinsicBounds(mContext
                                .getResources().getDrawable(
                                        R.drawable.hall_list_continue), null,
                                null, null);
            }
            else if ("wait".equals(gdata.downSwitch))
            {
                viewHolder.mbt_text.setText(R.string.hall_down_wait);
                viewHolder.mbt_text.setCompoundDrawablesWithIntrinsicBounds(
                        mContext.getResources().getDrawable(
                                R.drawable.hall_list_wait), null, null, null);
            }

        }
        else
        {
            // With no download record, the row shows 0% and a continue button.
            viewHolder.pbpercent.setProgress(0);
            viewHolder.mpercent.setText("0%");

            viewHolder.percent_text
                    .setText(Utils.paresAppSize(0L) + "M/"
                            + Utils.paresAppSize(gdata.size) + "M");
            {
                viewHolder.mbt_text.setText(R.string.hall_down_continue);
                viewHolder.mbt_text
                        .setCompoundDrawablesWithIntrinsicBounds(mContext
                                .getResources().getDrawable(
                                        R.drawable.hall_list_continue), null,
                                null, null);
            }
        }

        // The button's tag is the holder, whose gdata onClick reads; because the holder moves with
        // the recycled row, a click acts on the item bound most recently.
        viewHolder.mbt.setOnClickListener(this);
        viewHolder.mbt.setTag(viewHolder);
    }

    /**
     * Toggles the strip by position and redraws all rows: with current_position 3, tapping row 3
     * gives -1 (closed), and tapping row 5 gives 5, which closes row 3.
     */
    private void setPopoTager(View v)
    {
        int position = (Integer) v.getTag();
        if (current_position == position)
        {
            current_position = -1;
        }
        else
        {
            current_position = position;
        }
        notifyDataSetChanged();
    }

    /**
     * Clears the open row and hides only the remembered strip, without a redraw; callers add
     * notifyDataSetChanged when rows must rebind.
     */
    public void hidePopoView()
    {
        current_position = -1;
        if (current_popu != null)
        {
            current_popu.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChange(DownloadController app, String typeString)
    {
        // While idle with items, the view tagged with the item (ll_02) is found and its parent is
        // passed to updateItemView. That method reads the holder from the parent's tag and returns
        // if there is none.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && mGames != null && mGames.size() > 0)
        {
            View tempView = mListview.findViewWithTag(app);
            if (tempView != null)
            {
                tempView = (View) tempView.getParent();
                if (tempView != null)
                {
                    updateItemView((GameDataVo) app, tempView);
                    /* 下载完毕后刷新列表 */
                    if ("finish".equals(typeString))
                    {
                        ((GameDataVo) app).icon = ((ImageView) tempView
                                .findViewById(R.id.d_i_icon)).getBackground();

                        // 隐藏popuWin
                        hidePopoView();
                        // On finish, the row's current icon drawable has been saved to the item
                        // and the strip closed; the full refresh rebinds every row.
                        notifyDataSetChanged();

                        // The activity's downedAdapter, when present, is also closed and
                        // refreshed.
                        if (mContext.downedAdapter != null)
                        {
                            // 隐藏popuWin
                            mContext.downedAdapter.hidePopoView();
                            mContext.downedAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && "finish".equals(typeString))
        {
            // 隐藏popuWin
            hidePopoView();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Stored for onChange, which skips row updates unless this is idle.
        this.scrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount)
    {

    }

    @Override
    public void onClick(View v)
    {
        int vid = v.getId();
        // "downing" pauses and "pause" resumes; other states, such as "wait", ignore the click.
        if (vid == R.id.d_i_bt)
        {
            GameDataVo gdata = ((ViewHolder) v.getTag()).gdata;
            if ("downing".equals(gdata.downSwitch))
            {
                gdata.pauseDownload(mContext);
            }
            else if ("pause".equals(gdata.downSwitch))
            {
                gdata.startDownload(mContext);
            }
        }
        else if (vid == R.id.ll_01)
        {
            setPopoTager(v);
        }
        else if (vid == R.id.down_cancel)
        {
            // The item was set at bind time, so a change of the list between bind and click
            // cannot make it point at a different item.
            GameDataVo gdata = (GameDataVo) v.getTag();
            // After removal, the strip is closed and all rows rebind, so the removed item's row is
            // redrawn.
            gdata.removeDownload(mContext);
            // 隐藏popuWin
            hidePopoView();
            notifyDataSetChanged();
        }
        else if (vid == R.id.down_detail)
        {
            try
            {
                // Opens MicroDetailActivity for the tagged _id inside the container group under
                // "downdetail"; any exception is printed and the click does nothing more.
                String gameId = (String) v.getTag();
                Intent intent = new Intent();
                intent.setClass(MainContainerActivityGroup.mContext,
                        MicroDetailActivity.class);
                intent.putExtra("gameId", gameId);
                MainContainerActivityGroup.mContext.startActivity("downdetail",
                        intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Child views of one row, cached as the row's tag; gdata is the item last bound into it.
     */
    class ViewHolder
    {
        public ImageButton mbt;

        public View ll_01;

        public View ll_02;

        public View down_cancel;

        public View down_detail;

        public TextView mbt_text;

        public ImageView mIcon;

        public TextView mTitle;

        public TextView mType;

        public TextView mSize;

        public TextView mVersion;

        public ProgressBar pbpercent;

        public TextView mpercent;

        public TextView percent_text;

        public GameDataVo gdata;
    }
}
