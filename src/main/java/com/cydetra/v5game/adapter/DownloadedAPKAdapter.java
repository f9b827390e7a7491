/*
 * Binds the downloaded-games list of DownManegeActivity. Each row shows a game's icon, name,
 * category, version, size and status label, plus an action bar that is visible only for the one
 * expanded row. Tapping a row's upper layout changes which row is expanded, through
 * current_position and a full rebind. The bar's buttons share, delete or open details, and the
 * progress bar starts installing the downloaded APK. The row-view fields are overwritten by every
 * getView call, so they only hold the most recently bound row; click handlers find their game
 * through view tags instead.
 */
package com.cydetra.v5game.adapter;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydetra.v5game.DownManegeActivity;
import com.cydetra.v5game.MainContainerActivityGroup;
import com.cydetra.v5game.MicroDetailActivity;
import com.cydetra.v5game.R;
import com.cydetra.v5game.utils.SoftManage;
import com.cydetra.v5game.utils.Utils;
import com.cydetra.v5game.vo.GameDataVo;

import java.io.File;
import java.util.List;

/**
 * 已下载游戏
 */

public class DownloadedAPKAdapter extends BaseAdapter implements
		OnClickListener {
	private List<GameDataVo> mGames;
	private DownManegeActivity mContext;
	private ListView mListview;
	private static final String TAG = "DownloadedAPKAdapter";

	private ProgressBar mBt;
	private ImageView mIcon;
	private TextView mTitle;
	private TextView mType;// 类型
	private TextView mSize;// 大小
	private TextView mVersion;// 版本

	private LinearLayout llayout_01;
	private LinearLayout llayout_02;

	private View down_manager;
	private TextView down_manager_text;

	private View down_open;
	private TextView down_open_text;

	private View down_detail;

	/**
	 * Index of the expanded row, or -1 when no row is expanded.
	 */
	private int current_position = -1;
	/**
	 * Action bar of the row last bound as expanded, kept so hidePopoView can hide it without a
	 * rebind.
	 */
	private View current_popu;

	private ImageView d_imv_lable;

	public DownloadedAPKAdapter(DownManegeActivity context,
			ListView listview, List<GameDataVo> games) {
		mContext = context;
		mListview = listview;
		mGames = games;
	}

	@Override
	public int getCount() {
		// mGames is the list handed to the constructor, so removals made in onClick change this
		// count.
		return mGames != null ? mGames.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are rebound fully: every visibility and text is set on each pass, so
		// nothing carries over from the row a view last showed.
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.down_installed_item,
					null);
		}
		GameDataVo gm = mGames.get(position);

		llayout_01 = (LinearLayout) view.findViewById(R.id.ll_01);
		llayout_02 = (LinearLayout) view.findViewById(R.id.ll_02);

		mIcon = (ImageView) view.findViewById(R.id.d_i_icon);
		mTitle = (TextView) view.findViewById(R.id.d_i_title);
		mType = (TextView) view.findViewById(R.id.d_i_type);
		mSize = (TextView) view.findViewById(R.id.d_i_size);
		mVersion = (TextView) view.findViewById(R.id.d_i_version);
		d_imv_lable = (ImageView) view.findViewById(R.id.d_imv_lable);

		down_open = view.findViewById(R.id.down_open);
		down_manager = view
				.findViewById(R.id.down_manager);
		down_detail = view
				.findViewById(R.id.down_detail);

		down_open_text = (TextView) view.findViewById(R.id.down_open_text);
		down_manager_text = (TextView) view
				.findViewById(R.id.down_manager_text);

		down_open_text.setText(R.string.down_bt_share);
		down_open_text.setCompoundDrawablesWithIntrinsicBounds(
				null,
				mContext.getResources().getDrawable(
						R.drawable.down_list_share),
				null, null);

		down_manager_text.setText(R.string.down_bt_delete);
		down_manager_text.setCompoundDrawablesWithIntrinsicBounds(
				null,
				mContext.getResources().getDrawable(
						R.drawable.down_list_delete),
				null, null);

		// Tags carry what onClick needs: positions for share, delete and the row toggle, the game
		// id for details, and the whole game object for install.
		down_open.setTag(position);
		down_manager.setTag(gm.packageName);
		down_detail.setTag(gm._id);

		down_open.setOnClickListener(this);
		down_manager.setOnClickListener(this);
		down_detail.setOnClickListener(this);
		// This replaces the packageName tag set above, so the delete handler reads an Integer
		// position.
		down_manager.setTag(position);

		if (TextUtils.isEmpty(gm._id)) {
			down_detail.setVisibility(View.GONE);
		} else {
			down_detail.setVisibility(View.VISIBLE);
		}

		// Without a cached icon, the APK file's icon is requested and gm.icon is read again. Any
		// exception there, including a null downloadVo, falls back to icon_no.
		if (gm.icon != null) {
			mIcon.setBackgroundDrawable(gm.icon);
		} else {
			try {
				SoftManage
						.showUninstallAPKIcon(
								mContext,
								gm.downloadVo.fileDirectory,
								gm);
				mIcon.setBackgroundDrawable(gm.icon);
			} catch (Exception e) {
				e.printStackTrace();
				mIcon.setBackgroundResource(R.drawable.icon_no);
			}
		}
		mTitle.setText(orUnknown(gm.name));
		if (TextUtils.isEmpty(gm.categoryName)) {
			mType.setVisibility(View.GONE);
		} else {
			mType.setVisibility(View.VISIBLE);
			mType.setText(gm.categoryName);
		}
		// Only a null versionName shows the unknown text; an empty one leaves just the label.
		mVersion.setText(new StringBuilder(mContext
				.getString(R.string.hall_down_version))
				.append(gm.versionName == null ? mContext
						.getString(R.string.unkown)
						: gm.versionName).toString());
		mSize.setText("|" + Utils.paresAppSize(gm.size) + "M");
		// Status 1, 2 and 3 each pick a label image; any other value hides the label.
		switch (gm.tagStatus) {
		case 1:
			d_imv_lable.setVisibility(View.VISIBLE);
			d_imv_lable.setImageResource(R.drawable.wrap_new);
			break;
		case 2:
			d_imv_lable.setVisibility(View.VISIBLE);
			d_imv_lable.setImageResource(R.drawable.wrap_hot);
			break;
		case 3:
			d_imv_lable.setVisibility(View.VISIBLE);
			d_imv_lable.setImageResource(R.drawable.wrap_action);
			break;
		default:
			d_imv_lable.setVisibility(View.GONE);
			break;
		}

		mBt = (ProgressBar) view.findViewById(R.id.d_i_bt);
		mBt.setOnClickListener(this);
		mBt.setTag(gm);

		llayout_01.setOnClickListener(this);
		llayout_01.setTag(position);

		llayout_02.setTag(String.valueOf(position));

		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Only the row at current_position shows its action bar. For example, with
		// current_position 3, row 3 shows ll_02 and records it in current_popu, while every other
		// row hides its bar and centers ll_01.
		if (current_position == position) {
			llayout_02.setVisibility(View.VISIBLE);
			layout.addRule(RelativeLayout.ALIGN_TOP);
			llayout_01.setLayoutParams(layout);
			current_popu = llayout_02;
		} else {
			llayout_02.setVisibility(View.GONE);
			layout.addRule(RelativeLayout.CENTER_IN_PARENT);
			llayout_01.setLayoutParams(layout);
		}
		view.setBackgroundResource(R.drawable.hall_game_list_bg1);
		return view;
	}

	/**
	 * Tapping the expanded row collapses it, and tapping any other row moves the expansion there,
	 * so at most one row is open. With current_position 2, tapping row 2 sets -1 and tapping row 5
	 * sets 5; then all rows rebind.
	 */
	private void setPopoTager(View view) {
		int position = (Integer) view.getTag();
		if (current_position == position) {
			current_position = -1;
		} else {
			current_position = position;
		}
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Opens the stored file with the APK MIME type through ACTION_VIEW. A missing file shows
		// file_noexist instead, and any exception is only printed.
		case R.id.d_i_bt:
			try {
				GameDataVo gm = (GameDataVo) v.getTag();
				Intent installIntent = new Intent();
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				installIntent.setAction(Intent.ACTION_VIEW);
				String type = "application/vnd.android.package-archive";

				final File file = new File(gm.downloadVo.fileDirectory);
				if (!file.exists()) {
					mContext.showMsg(R.string.file_noexist);

				} else {
					installIntent.setDataAndType(Uri.fromFile(file), type);
					mContext.startActivity(installIntent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.down_open:
			/** 分享 **/
			int position = (Integer) v.getTag();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT,
					mContext.getString(R.string.down_bt_share));
			try {
				GameDataVo app = mGames.get(position);
				intent.putExtra(
						Intent.EXTRA_TEXT,
						mContext.getResources().getString(
								R.string.game_info_share, app.name, app.url));
				mContext.startActivity(Intent.createChooser(intent, "分享"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.down_manager:
			try {
				// After removing the download, the game is dropped from the list and the expansion
				// is cleared. Later rows shift up one index, so the old index would otherwise
				// expand a different game.
				position = (Integer) v.getTag();
				GameDataVo app = mGames.get(position);
				app.removeDownload(mContext);
				mGames.remove(app);
				current_position = -1;
				notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.down_detail:
			/** 游戏详情 **/
			try {
				// Opens MicroDetailActivity with the game id through the main container group's
				// two-argument startActivity, passing "downdetail"; the button is hidden for rows
				// with an empty id.
				String gameId = (String) v.getTag();
				Intent intentD = new Intent();
				intentD.setClass(MainContainerActivityGroup.mContext,
						MicroDetailActivity.class);
				intentD.putExtra("gameId", gameId);
				MainContainerActivityGroup.mContext.startActivity(
						"downdetail", intentD);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.ll_01:
			setPopoTager(v);
			break;
		}
	}

	/**
	 * Null or empty values show the shared unknown string.
	 */
	private String orUnknown(String value) {
		if (TextUtils.isEmpty(value)) {
			return mContext.getString(R.string.unkown);
		} else {
			return value;
		}
	}

	/**
	 * Collapses without notifyDataSetChanged: it hides only the bar stored in current_popu, and
	 * with current_position at -1 the next rebind keeps every bar closed.
	 */
	public void hidePopoView() {
		current_position = -1;
		if (current_popu != null) {
			current_popu.setVisibility(View.GONE);
		}
	}

}
