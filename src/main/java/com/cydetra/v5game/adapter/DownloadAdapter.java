/*
 * Binds a list of games to the rows of a download-manager list, with each game's state kept as a
 * string in downSwitch, and turns row taps into downloads, pauses, installs, launches, shares and
 * deletions. getView builds or reuses a row through a ViewHolder and tags its buttons with the row
 * position, so onClick can find the game in mGames. While a download is in progress the row itself
 * is tagged with the game object, and the adapter registers as that game's change listener.
 * onChange then finds the row by that tag and refreshes its progress, or redraws the update button
 * of an installed row tagged with the game's _id. current_position marks the one row whose lower
 * panel is expanded; clicks that change it or the list call notifyDataSetChanged so getView
 * redraws.
 */
package com.cydetra.v5game.adapter;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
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
import com.cydetra.v5game.ManagerCenter;
import com.cydetra.v5game.MicroDetailActivity;
import com.cydetra.v5game.R;
import com.cydetra.v5game.utils.AsyncBitmapLoader;
import com.cydetra.v5game.utils.Utils;
import com.cydetra.v5game.vo.DownloadController;
import com.cydetra.v5game.vo.GameDataVo;

import java.io.File;
import java.util.List;

/**
 * Serves as the click listener for every button in its rows and as the download change listener,
 * so one instance handles all events. mGames is the caller's list, stored as given and changed in
 * place by clicks.
 */
public class DownloadAdapter extends BaseAdapter implements View.OnClickListener,
		DownloadController.OnChangeListenner {

	private DownManegeActivity mContext;
	/**
	 * Written by every getView call and read only there; other methods take their holder from a
	 * view tag or a parameter.
	 */
	private ViewHolder holder;
	private List<GameDataVo> mGames;
	private ListView mListview;

	/**
	 * Looked up again on each getView and used only within that call.
	 */
	private View down_detail;
	private TextView down_open_text;

	/**
	 * Position whose action panel is expanded, or -1 when none; it moves up by one when a game is
	 * inserted at the top of the list.
	 */
	private int current_position = -1;
	/**
	 * Panel last shown expanded, kept so hidePopoView can hide it without a full redraw.
	 */
	private View current_popu;
	private AsyncBitmapLoader asyncBitMap;

	public DownloadAdapter(DownManegeActivity context, ListView listview,
			List<GameDataVo> games) {
		this.mContext = context;
		this.mListview = listview;
		this.mGames = games;
		asyncBitMap = new AsyncBitmapLoader(context);
	}

	/**
	 * Besides returning the size, shows the activity's empty view for an empty list and hides it
	 * otherwise, so the empty view follows every count query. A null list counts as 0 and leaves
	 * the empty view as it was.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (mGames != null) {
			if (mGames.size() > 0) {
				mContext.setEmptyView(View.GONE);
			} else {
				mContext.setEmptyView(View.VISIBLE);
			}
			count = mGames.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Calls cleanAll on the bitmap loader when the adapter is finalized, then drops the reference.
	 */
	@Override
	protected void finalize() throws Throwable {
		asyncBitMap.cleanAll();
		asyncBitMap = null;
		super.finalize();
	}

	/**
	 * Binds icon, title, labels and the expandable panel, then picks one of three state layouts:
	 * finish (downloaded file), install (installed app, with an update button when an upgrade
	 * exists) and any other state (a download in progress).
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LinearLayout llayout_01;
		LinearLayout llayout_02;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.down_installed_item, null);
			holder = new ViewHolder();
			llayout_01 = (LinearLayout) view.findViewById(R.id.ll_01);
			llayout_02 = (LinearLayout) view.findViewById(R.id.ll_02);
			holder.llayout_01 = llayout_01;
			holder.llayout_02 = llayout_02;
			holder.mIcon = (ImageView) view.findViewById(R.id.d_i_icon);
			holder.mTitle = (TextView) view.findViewById(R.id.d_i_title);
			holder.mType = (TextView) view.findViewById(R.id.d_i_type);
			holder.mSize = (TextView) view.findViewById(R.id.d_i_size);
			holder.mVersion = (TextView) view.findViewById(R.id.d_i_version);
			holder.d_imv_lable = (ImageView) view.findViewById(R.id.d_imv_lable);
			holder.mBt = (ProgressBar) view.findViewById(R.id.d_i_bt);
			holder.mBtText = (TextView) view.findViewById(R.id.d_i_bt_text);
			holder.updatall = view.findViewById(R.id.down_update);
			holder.percent_text = (TextView) view
					.findViewById(R.id.pbpercent_text);
			holder.pbpercent = (ProgressBar) view.findViewById(R.id.pbpercent);
			holder.mpercent = (TextView) view.findViewById(R.id.mpercent);
			holder.downManagerText = (TextView) view
					.findViewById(R.id.down_manager_text);
			holder.downOpenText = (TextView) view
					.findViewById(R.id.down_manager_text);
			holder.progress_ll = view.findViewById(R.id.progress_ll);
			// Stored under the layout id as a key, because the row's plain tag is set to the game
			// or to null below, and onChange finds rows by that plain tag.
			view.setTag(R.layout.down_installed_item, holder);
		} else {
			holder = (ViewHolder) view.getTag(R.layout.down_installed_item);
			llayout_01 = holder.llayout_01;
			llayout_02 = holder.llayout_02;
		}
		// The list can shrink between getCount and getView; a position past the end triggers a
		// refresh instead of reading out of range, and the row, recycled or new, stays unbound.
		if ((mGames.size()) <= position) {
			this.notifyDataSetChanged();
			return view;
		}

		GameDataVo gm = mGames.get(position);
		// A null entry leaves the row unbound and returns the recycled view as it was given.
		if (gm == null) {
			return convertView;
		}
		holder.gameData = gm;

		// 绑定
		View down_manager;
		View down_open;

		down_open = view.findViewById(R.id.down_open);
		down_manager = view.findViewById(R.id.down_manager);
		down_detail = view.findViewById(R.id.down_detail);
		down_open_text = (TextView) view.findViewById(R.id.down_open_text);

		// The Integer position tags let onClick index mGames. They are reset on every bind because
		// a recycled row may now show another position.
		down_open.setTag(Integer.valueOf(position));
		down_manager.setTag(Integer.valueOf(position));
		down_detail.setTag(Integer.valueOf(position));

		down_open.setOnClickListener(this);
		down_manager.setOnClickListener(this);
		down_detail.setOnClickListener(this);

		// 是否更新
		if (gm.needUpgrade || !"install".equals(gm.downSwitch)) {
			holder.updatall.setVisibility(View.VISIBLE);
		} else {
			holder.updatall.setVisibility(View.GONE);
		}
		// The button carries the whole holder, and onClick reads holder.gameData, which is reset
		// on each bind.
		holder.updatall.setTag(holder);
		holder.updatall.setOnClickListener(this);

		// 应用图标
		// A logo still loading for this row's previous game must not land here.
		holder.mIcon.setTag(null);
		// A drawable cached on the game is used first. Otherwise the ImageView is tagged with the
		// logo URL, and the callback finds the ImageView by that URL among the list's views, so a
		// row since rebound to another game no longer matches. The game stored under d_i_icon
		// receives the drawable, so later binds skip the loader.
		if (gm.icon != null) {
			holder.mIcon.setBackgroundDrawable(gm.icon);
		} else if (!TextUtils.isEmpty(gm.logo)) {
			holder.mIcon.setTag(gm.logo);
			holder.mIcon.setTag(R.id.d_i_icon, gm);
			Bitmap bitmap = asyncBitMap.loadBitmap(gm.logo,
					new AsyncBitmapLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageBitmap,
								String imageUrl) {
							ImageView image = (ImageView) mListview
									.findViewWithTag(imageUrl);
							if (image != null) {
								Drawable drawable = new BitmapDrawable(
										imageBitmap);
								image.setBackgroundDrawable(drawable);
								Object obj = image.getTag(R.id.d_i_icon);
								if (obj != null) {
									((GameDataVo) obj).icon = drawable;
								}
							}
						}
					});
			// When loadBitmap returns a bitmap it is shown at once; when it returns null, the row
			// depends on the callback.
			if (bitmap != null) {
				Drawable drawable = new BitmapDrawable(bitmap);
				holder.mIcon.setBackgroundDrawable(drawable);
			}
		} else {
			holder.mIcon.setBackgroundResource(R.drawable.icon_no);
		}

		holder.mTitle.setText(gm.name);
		// Games with an _id get the small badge to the right of the title; it is cleared otherwise
		// because rows are recycled.
		if (!TextUtils.isEmpty(gm._id)) {
			holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(null, null,
					mContext.getResources().getDrawable(R.drawable.v5_icon_small), null);
		} else {
			holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(null, null,
					null, null);
		}

		// The category shows only for finished or installed games that have one.
		if (!TextUtils.isEmpty(gm.categoryName)
				&& ("install".equals(gm.downSwitch) || "finish"
						.equals(gm.downSwitch))) {
			holder.mType.setVisibility(View.VISIBLE);
			holder.mType.setText(gm.categoryName);
		} else {
			holder.mType.setVisibility(View.GONE);
		}

		// 版本与文件大小
		holder.mVersion.setText(
				mContext.getString(R.string.hall_down_version)
						+ (gm.versionName == null ? mContext
								.getString(R.string.unkown) : gm.versionName));
		holder.mSize.setText("大小:" + Utils.paresAppSize(gm.size) + "M");

		// 显示标签图标
		switch (gm.tagStatus) {
		case 1:// 1新游戏 2热门游戏 3动作游戏
			holder.d_imv_lable.setVisibility(View.VISIBLE);
			holder.d_imv_lable.setImageResource(R.drawable.wrap_new);
			break;
		case 2:

			holder.d_imv_lable.setVisibility(View.VISIBLE);
			holder.d_imv_lable.setImageResource(R.drawable.wrap_hot);
			break;
		case 3:
			holder.d_imv_lable.setVisibility(View.VISIBLE);
			holder.d_imv_lable.setImageResource(R.drawable.wrap_action);
			break;
		default:
			holder.d_imv_lable.setVisibility(View.GONE);
			break;
		}

		// 绑定
		holder.llayout_01.setOnClickListener(this);
		holder.llayout_01.setTag(Integer.valueOf(position));
		holder.llayout_02.setTag(String.valueOf(position));

		// Fresh layout params on each bind stop a recycled row from keeping old rules. For
		// example, once row 3 is tapped, current_position is 3 and only row 3 pins ll_01 to the
		// top with its panel visible below; every other row is centered with the panel gone.
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (current_position == position) {
			llayout_02.setVisibility(View.VISIBLE);
			layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			llayout_01.setLayoutParams(layout);
			current_popu = llayout_02;
		} else {
			llayout_02.setVisibility(View.GONE);
			layout.addRule(RelativeLayout.CENTER_IN_PARENT);
			llayout_01.setLayoutParams(layout);
		}
		view.setBackgroundResource(R.drawable.hall_game_list_bg1);
		// 状态布局
		if ("finish".equals(gm.downSwitch)) {// 本地已经下载完毕的
			down_open_text.setText(R.string.down_bt_share);
			holder.downManagerText.setText(R.string.down_bt_delete);

			// Without an _id the detail button is INVISIBLE, so it keeps its space but takes no
			// clicks.
			if (TextUtils.isEmpty(gm._id)) {// 判断该游戏是否有ID
				down_detail.setVisibility(View.INVISIBLE);
			} else {
				down_detail.setVisibility(View.VISIBLE);
			}
			this.setBtnView(gm, holder);
			// setBtnView's finish case reads the down_update tag, which is only cleared a few
			// lines below, so the install text is set explicitly here.
			holder.mBtText.setText(R.string.hall_down_install);
			holder.mBtText.setCompoundDrawablesWithIntrinsicBounds(mContext
					.getResources().getDrawable(R.drawable.hall_list_install),
					null, null, null);

			// Clearing the plain tag stops onChange's lookup by game object from finding this
			// finished row.
			view.setTag(null);
			holder.mBt.setTag(null);
			holder.mBt.setTag(R.id.down_update, null);
			holder.progress_ll.setVisibility(View.GONE);
			holder.mSize.setVisibility(View.VISIBLE);
			holder.mVersion.setVisibility(View.VISIBLE);
		} else if ("install".equals(gm.downSwitch)) {// 已经安装的

			holder.downManagerText.setText(R.string.down_bt_manager);
			this.setBtnView(gm, holder);

			view.setTag(null);
			// With an upgrade download, mBt is tagged with the _id and the holder, so onChange's
			// second lookup can find this button. The adapter listens on updateGame, and the
			// button is redrawn from updateGame's state over the installed state drawn just above.
			if (gm.needUpgrade && gm.updateGame != null) {
				holder.mBt.setTag(gm._id);
				holder.mBt.setTag(R.id.down_update, holder);
				gm.updateGame.addChangeListenner(this);
				setBtnView(gm.updateGame, holder);
			} else {
				holder.mBt.setTag(null);
				holder.mBt.setTag(R.id.down_update, null);
			}
			if (TextUtils.isEmpty(gm._id)) {// 判断该游戏是否有ID
				down_detail.setVisibility(View.INVISIBLE);
				down_open_text.setText(R.string.hall_down_open_1);
			} else {
				down_detail.setVisibility(View.VISIBLE);
				down_open_text.setText(R.string.hall_down_open);
			}
			holder.progress_ll.setVisibility(View.GONE);
			holder.mSize.setVisibility(View.VISIBLE);
			holder.mVersion.setVisibility(View.VISIBLE);
		} else {
			down_open_text.setText(R.string.down_bt_cancel);
			holder.downManagerText.setText(R.string.down_bt_detail);
			down_detail.setVisibility(View.INVISIBLE);

			// The row is tagged with gm after being filled; onChange receives this same object and
			// casts it back to GameDataVo.
			updateItemView(gm, view);
			view.setTag(gm);
			holder.mBt.setTag(null);
			holder.mBt.setTag(R.id.down_update, null);
			holder.progress_ll.setVisibility(View.VISIBLE);
			holder.mSize.setVisibility(View.GONE);
			holder.mVersion.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Reads the holder from the keyed tag. With a downloadVo it sets the bar and percent text (a
	 * percent of 42 gives a bar at 42 and "42%"), shows downloaded and total size, and sets the
	 * button text for the downing, pause and wait states; other states leave the text as it was.
	 * Without a downloadVo it shows 0% and the continue button.
	 */
	private void updateItemView(GameDataVo gdata, View view) {
		ViewHolder holder = (ViewHolder) view
				.getTag(R.layout.down_installed_item);
		if (gdata.downloadVo != null) {
			if (holder != null) {
				holder.mBt.setProgress(0);
				gdata.addChangeListenner(this);

				holder.pbpercent.setProgress(gdata.downloadVo.percent);

				holder.mpercent.setText(gdata.downloadVo.percent + "%");
				holder.percent_text.setText(Utils
						.paresAppSize(gdata.downloadVo.downloadSize)
						+ "M/"
						+ Utils.paresAppSize(gdata.size) + "M");
				if ("downing".equals(gdata.downSwitch)) {
					holder.mBtText.setText(R.string.hall_down_pause);
					holder.mBtText
							.setCompoundDrawablesWithIntrinsicBounds(mContext
									.getResources().getDrawable(
											R.drawable.hall_list_pause), null,
									null, null);
				} else if ("pause".equals(gdata.downSwitch)) {
					holder.mBtText.setText(R.string.hall_down_continue);
					holder.mBtText
							.setCompoundDrawablesWithIntrinsicBounds(mContext
									.getResources().getDrawable(
											R.drawable.hall_list_continue),
									null, null, null);
				} else if ("wait".equals(gdata.downSwitch)) {
					holder.mBtText.setText(R.string.hall_down_wait);
					holder.mBtText
							.setCompoundDrawablesWithIntrinsicBounds(mContext
									.getResources().getDrawable(
											R.drawable.hall_list_wait), null,
									null, null);
				}
			}

		} else {
			holder.pbpercent.setProgress(0);
			holder.mpercent.setText("0%");
			holder.percent_text.setText(Utils.paresAppSize(0L) + "M/"
					+ Utils.paresAppSize(gdata.size) + "M");
			holder.mBtText.setText(R.string.hall_down_continue);
			holder.mBtText.setCompoundDrawablesWithIntrinsicBounds(mContext
					.getResources().getDrawable(
							R.drawable.hall_list_continue), null, null, null);
		}

	}

	/**
	 * Sets mBt progress from downloadVo.percent, or 0 without one, then chooses the label and icon
	 * from downSwitch. A null downSwitch matches no literal and gets the default update label, as
	 * do remove and update.
	 */
	private void setBtnView(GameDataVo dataVo, ViewHolder holder) {
		if (holder == null || dataVo == null) {
			return;
		}

		TextView tvTop = holder.mBtText;
		ProgressBar pgDown = holder.mBt;
		String downSwitch = dataVo.downSwitch;

		if (dataVo.downloadVo != null) {
			// 设置progressbar的状态
			pgDown.setProgress(dataVo.downloadVo.percent);
		} else {
			pgDown.setProgress(0);
		}

		if ("wait".equals(downSwitch)) {// 等待下载
			tvTop.setText(R.string.hall_down_wait);
			tvTop.setCompoundDrawablesWithIntrinsicBounds(mContext
					.getResources().getDrawable(R.drawable.hall_list_wait),
					null, null, null);
		} else if ("downing".equals(downSwitch)) {// 正在下载
			tvTop.setText(R.string.hall_down_pause);
			tvTop.setCompoundDrawablesWithIntrinsicBounds(mContext
					.getResources().getDrawable(R.drawable.hall_list_pause),
					null, null, null);
		} else if ("pause".equals(downSwitch)) {// 暂停下载
			tvTop.setText(R.string.hall_down_continue);
			tvTop.setCompoundDrawablesWithIntrinsicBounds(mContext
					.getResources().getDrawable(R.drawable.hall_list_continue),
					null, null, null);

		} else if ("update".equals(downSwitch)) {// 更新到最新版本
			tvTop.setText(R.string.hall_down_update);
			tvTop.setCompoundDrawablesWithIntrinsicBounds(mContext
					.getResources().getDrawable(R.drawable.hall_list_update),
					null, null, null);
		} else if ("finish".equals(downSwitch)) {// 安装
			// A down_update tag means an installed row is showing its update download, so a
			// finished update reads update instead of install.
			Object obj = pgDown.getTag(R.id.down_update);
			if (obj != null) {
				tvTop.setText(R.string.hall_down_update);
				tvTop.setCompoundDrawablesWithIntrinsicBounds(mContext
						.getResources()
						.getDrawable(R.drawable.hall_list_update), null, null,
						null);
			} else {
				tvTop.setText(R.string.hall_down_install);
				tvTop.setCompoundDrawablesWithIntrinsicBounds(mContext
						.getResources().getDrawable(
								R.drawable.hall_list_install), null, null, null);
			}
		} else if ("remove".equals(downSwitch)) {// 重新下载
			tvTop.setText(R.string.hall_down_update);
			tvTop.setCompoundDrawablesWithIntrinsicBounds(mContext
					.getResources().getDrawable(R.drawable.hall_list_update),
					null, null, null);
		} else if ("install".equals(downSwitch)) {// 打开
			tvTop.setText(R.string.hall_down_open_0);
			tvTop.setCompoundDrawablesWithIntrinsicBounds(mContext
					.getResources().getDrawable(R.drawable.hall_list_open),
					null, null, null);
		} else {// 更新到最新版本,默认状态
			tvTop.setText(R.string.hall_down_update);
			tvTop.setCompoundDrawablesWithIntrinsicBounds(mContext
					.getResources().getDrawable(R.drawable.hall_list_update),
					null, null, null);
		}
	}

	/**
	 * Tapping the expanded row again collapses it, and tapping another row expands that row, so at
	 * most one panel is open. With current_position 2, tapping 2 gives -1 and tapping 5 gives 5.
	 */
	private void setPopoTager(View view) {
		int position = (Integer) view.getTag();
		current_position = current_position == position ? -1 : position;
		notifyDataSetChanged();
	}

	/**
	 * Hides the remembered panel directly instead of redrawing; the next bind also keeps it hidden
	 * because current_position is -1.
	 */
	public void hidePopoView() {
		current_position = -1;
		if (current_popu != null) {
			current_popu.setVisibility(View.GONE);
		}
	}

	/**
	 * Most cases read the position tag and index mGames; the down_update case reads the holder
	 * tagged on the button.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ll_01:
			setPopoTager(v);
			break;
		case R.id.down_update:
			ViewHolder holder = (ViewHolder) v.getTag();
			GameDataVo gm = holder.gameData;
			if ("finish".equals(gm.downSwitch)) {/* 安装 */
				// Opens the downloaded APK with ACTION_VIEW and the package-archive MIME type. A
				// missing file shows a message and break leaves the switch; any exception is
				// printed.
				try {
					Intent installIntent = new Intent();
					installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					installIntent.setAction(Intent.ACTION_VIEW);
					String type = "application/vnd.android.package-archive";
					File file = new File(gm.downloadVo.fileDirectory);
					if (!file.exists()) {
						mContext.showMsg(R.string.file_noexist);
						break;
					}
					installIntent.setDataAndType(Uri.fromFile(file), type);
					mContext.startActivity(installIntent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				// 点击的是更新按钮，处理update的数据应该是install的updategame
				GameDataVo data = "install".equals(gm.downSwitch) ? holder.gameData.updateGame
						: gm;
				// 再进一步判断
				if (data != null) {
					String swh = data.downSwitch;
					// Registered before any state change, so the resulting callbacks reach
					// onChange.
					data.addChangeListenner(this);
					if (TextUtils.isEmpty(swh) || "remove".equals(swh)
							|| "pause".equals(swh) || "wait".equals(swh)) {
						// 需要开始下载/继续下载进行加入队列
						data.startDownload(mContext);
						// A newly started download goes to the top of the list, but only once, so
						// repeated clicks do not add duplicates. An open panel moves down with its row.
						if (!mGames.contains(data)) {
							mGames.add(0, data);
							// For example, with panel row 2 open and the game inserted at 0, that
							// row becomes 3, so current_position becomes 3.
							if (current_position >= 0) {
								current_position++;
							}
						}
						this.notifyDataSetChanged();
					} else if ("downing".equals(swh)) {// 暂停
						data.pauseDownload(mContext);
					} else if ("finish".equals(swh) || "update".equals(swh)) {// 安装
						try {
							Intent installIntent = new Intent();
							installIntent
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							installIntent.setAction(Intent.ACTION_VIEW);
							String type = "application/vnd.android.package-archive";
							String fileDirectory = null;
							// Without a downloadVo, the file comes from the first entry in the
							// manager's downloaded list with the same package name and version
							// code.
							if (data.downloadVo == null) {
								List<GameDataVo> list = ManagerCenter
										.getInstance(mContext)
										.getManage_apkDownloadedList();
								for (GameDataVo g : list) {
									if (g.packageName
											.equals(data.packageName)
											&& g.versionCode == data.versionCode) {// 找到
										fileDirectory = g.downloadVo.fileDirectory;
										break;
									}
								}
							} else {
								fileDirectory = data.downloadVo.fileDirectory;
							}
							File file = fileDirectory == null ? null : new File(fileDirectory);
							if (file == null || !file.exists()) {
								data.removeDownload(mContext);
								// A missing file, or none found, drops the download record, and break
								// leaves the switch before setBtnView at the end of this case.
								break;
							}
							installIntent.setDataAndType(Uri.fromFile(file),
									type);
							mContext.startActivity(installIntent);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else if ("install".equals(swh)) {// 更新的
						// 运行该应用，该应用必须要存在
						try {
							// getPackageInfo confirms the package is installed before a launch
							// intent is requested.
							PackageInfo pi = mContext.getPackageManager()
									.getPackageInfo(data.packageName,
											PackageManager.GET_GIDS);
							if (pi == null) {
								data.removeDownload(mContext);
								break;
							}
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
							// No longer installed: the record is dropped as for a null PackageInfo.
							data.removeDownload(mContext);
							break;
						}
						Intent intent = mContext.getPackageManager()
								.getLaunchIntentForPackage(data.packageName);
						// A package with no launcher activity has nothing to open.
						if (intent == null) {
							break;
						}
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}
				}
				// Only installed rows redraw the button here, from updateGame's state; the break
				// statements above skip this.
				if ("install".equals(gm.downSwitch)) {
					setBtnView(data, holder);
				}
			}
			break;
		case R.id.down_open:
			// Finished games are shared through a chooser with their name and url; installed ones
			// are launched; any other state cancels the download, drops the game from the list,
			// collapses the panel and redraws.
			gm = mGames.get((Integer) v.getTag());
			if ("finish".equals(gm.downSwitch)) { // 分享
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT,
						mContext.getString(R.string.down_bt_share));
				try {
					String text = mContext.getResources().getString(
							R.string.game_info_share, gm.name, gm.url);
					intent.putExtra(Intent.EXTRA_TEXT, text);
					mContext.startActivity(Intent.createChooser(intent, "分享"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("install".equals(gm.downSwitch)) {// 打开该应用
				runApplication(gm.packageName);
			} else {
				gm.removeDownload(mContext);
				mGames.remove(gm);
				hidePopoView();
				this.notifyDataSetChanged();
			}
			break;
		case R.id.down_manager:
			// Finished games are deleted and removed from both this list and the manager's
			// downloaded list; installed ones open the system app settings; any other state opens
			// the detail screen through the activity group with the game's id.
			gm = mGames.get((Integer) v.getTag());
			if ("finish".equals(gm.downSwitch)) { // 删除包
				try {
					gm.removeDownload(mContext);
					mGames.remove(gm);
					ManagerCenter.getInstance(mContext)
							.getManage_apkDownloadedList().remove(gm);
					current_position = -1;
					this.notifyDataSetChanged();

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("install".equals(gm.downSwitch)) {// 管理
				hidePopoView();
				showAppInfo(gm.packageName);

			} else {
				try {
					Intent intent = new Intent();
					intent.setClass(MainContainerActivityGroup.mContext,
							MicroDetailActivity.class);
					intent.putExtra("gameId", gm._id);
					MainContainerActivityGroup.mContext.startActivity(
							DownloadAdapter.class.getSimpleName(), intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.down_detail:
			// Opens the detail screen for the game's _id through the activity group.
			gm = mGames.get((Integer) v.getTag());
			try {
				Intent intent = new Intent();
				intent.setClass(MainContainerActivityGroup.mContext,
						MicroDetailActivity.class);
				intent.putExtra("gameId", gm._id);
				MainContainerActivityGroup.mContext.startActivity(
						DownloadAdapter.class.getSimpleName(), intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * A package with no launch intent makes addFlags throw, and the catch absorbs it, so nothing
	 * opens.
	 */
	public void runApplication(String packageName) {
		try {
			Intent runApplicationIntent = mContext.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			runApplicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(runApplicationIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * From API 9 onward it uses the standard app details settings action with a package: URI.
	 * Older versions address the settings details activity directly, with the extra key depending
	 * on whether the API level is exactly 8.
	 */
	protected void showAppInfo(String packageName) {
		try {
			final String SCHEME = "package";
			final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
			final String APP_PKG_NAME_22 = "pkg";
			final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
			final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
			Intent intent = new Intent();
			final int apiLevel = Build.VERSION.SDK_INT;
			if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts(SCHEME, packageName, null);
				intent.setData(uri);
			} else {
				final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22
						: APP_PKG_NAME_21);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClassName(APP_DETAILS_PACKAGE_NAME,
						APP_DETAILS_CLASS_NAME);
				intent.putExtra(appPkgName, packageName);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The first lookup finds a row tagged with the download object, which only in-progress rows
	 * carry, and refreshes it. On finish it redraws the whole list so the row switches to the
	 * finished layout. Any exception, such as a failed cast, is printed and ignored.
	 */
	@Override
	public void onChange(DownloadController app, String state) {
		try {
			View view = mListview.findViewWithTag(app);
			if (view != null) {
				Object tag = view.getTag(R.layout.down_installed_item);

				if (tag != null) {
					updateItemView((GameDataVo) app, view);
					if ("finish".equals(state)) {
						this.notifyDataSetChanged();
					}
				}
			}
			// Second lookup handles installed rows whose button mirrors an update download;
			// those rows have mBt tagged with the game's _id, not the row tagged with the data
			// object, and it runs whether or not the download has a row of its own on screen.
			view = mListview.findViewWithTag(app._id);
			if (view != null) {
				Object tag = view.getTag(R.id.down_update);
				if (tag != null) {
					setBtnView((GameDataVo) app, (ViewHolder) tag);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Per-row view references plus gameData, the game last bound to the row, which the update
	 * button's click reads.
	 */
	private final class ViewHolder {
		private GameDataVo gameData;
		private ImageView mIcon;// 图标
		private TextView mTitle;// 名称
		private TextView mType;// 分类
		private TextView mSize;// 大小
		private TextView mVersion;// 版数
		private ImageView d_imv_lable; // 标签图标
		private ProgressBar mBt;// 按钮
		private TextView mBtText; // 按钮标题
		private View updatall;
		public View progress_ll;
		public TextView percent_text;
		public ProgressBar pbpercent;
		public TextView mpercent;
		public TextView downManagerText;
		public TextView downOpenText;
		private LinearLayout llayout_01;
		private LinearLayout llayout_02;
	}
}
