/*
 * Binds a list of game records to rows that show an icon, a tag label, stars, a category, the
 * version, the size and a download button whose text follows each record's downSwitch state.
 * getView fills a recycled row through a ViewHolder, stores the record in it and registers the
 * adapter as that record's change listener, so onChange can find the visible row by identity in
 * getItemView and redraw only its button through setBtnView. A row click opens the detail screen
 * by game id, and a button click starts, pauses, installs or opens the game depending on the
 * state. A preference listener and a broadcast receiver are registered in the constructor and
 * released in onDestroy. They refresh the list when the icon setting changes, when packages are
 * installed or removed, or when the list-update broadcast arrives.
 */
package com.cydetra.v5game.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydetra.v5game.MainContainerActivityGroup;
import com.cydetra.v5game.ManagerCenter;
import com.cydetra.v5game.MicroDetailActivity;
import com.cydetra.v5game.R;
import com.cydetra.v5game.utils.AsyncBitmapLoader;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.utils.SoftManage;
import com.cydetra.v5game.utils.Utils;
import com.cydetra.v5game.vo.DownloadController;
import com.cydetra.v5game.vo.GameDataVo;

import java.io.File;
import java.util.List;

public class GameListAdapter extends BaseAdapter implements
		View.OnClickListener,DownloadController.OnChangeListenner,SharedPreferences.OnSharedPreferenceChangeListener {
	protected static final String TAG = "GameListAdapter";
	private Context mContext;
	private LayoutInflater mInflater;
	private List<GameDataVo> mGameList;
	private ListView mListView;
	/** 显示类型,为1时显示分类名 */
	private int mType;
	private AsyncBitmapLoader mLoader;
	/**
	 * Starts from the saved isShowPic setting, defaulting to true, and onSharedPreferenceChanged
	 * keeps it current. While it is false, every row gets the placeholder icon.
	 */
	private boolean isShowIcon = true;
	/**
	 * Kept so that onDestroy can unregister the same instance it registered.
	 */
	private SharedPreferences sp = null;
	private MyPackageReceiver receiver;
	
	public GameListAdapter(Context context, List<GameDataVo> gameList,
			int type, ListView listView) {
		mContext = context;
		mGameList = gameList;
		mType = type;
		this.mListView = listView;
		mInflater = LayoutInflater.from(context);
		mLoader = new AsyncBitmapLoader(context);
		isShowIcon = SharedPreferencesUtils.getValueByKey(context, "setting", "isShowPic", true);
		sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
		sp.registerOnSharedPreferenceChangeListener(this);
		
		receiver = new MyPackageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		// Package broadcasts carry a package: data URI, so the filter must name that scheme to
		// match them. The custom update action has no data, which is why it gets its own filter1.
		filter.addDataScheme("package");
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		filter.addAction("android.intent.action.PACKAGE_REMOVED");
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("com.cydetra.v5game.gamelist_update");
		mContext.registerReceiver(receiver, filter);   //注册安装和卸载的广播
		mContext.registerReceiver(receiver, filter1);  //注册列表更新广播
	}
	
	@Override
	public int getCount() {
		return mGameList.size();
	}

	@Override
	public Object getItem(int index) {
		return mGameList.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when there is no recycled view. The ViewHolder rides on the
		// view's tag, which spares repeated findViewById calls and lets getItemView read it later.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.hall_game_list_item, null);
			holder.mLayItem = (LinearLayout) convertView.findViewById(R.id.lay_item);
			holder.mImvLabel = (ImageView) convertView.findViewById(R.id.imv_lable);
			holder.mImvIcon = (ImageView) convertView.findViewById(R.id.imv_icon);
			holder.mTvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.mImvStar = (ImageView) convertView.findViewById(R.id.imv_star);
			holder.mTvType = (TextView) convertView.findViewById(R.id.tv_type);
			holder.mTvSize = (TextView) convertView.findViewById(R.id.tv_size);
			holder.mTvVersion = (TextView) convertView.findViewById(R.id.tv_version);
			holder.mPgDown = (ProgressBar) convertView.findViewById(R.id.pg_down);
			holder.mTvTop = (TextView) convertView.findViewById(R.id.tv_top);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		GameDataVo entity = mGameList.get(position);
		// The record stored in the holder lets onClick and getItemView map a row back to its
		// record. It is overwritten whenever the view is recycled for another position.
		holder.gameData = entity;
		convertView.setBackgroundResource(R.drawable.hall_game_list_bg1);
		if (entity != null) {
			try {

				// 点击条目跳转详情
				holder.mLayItem.setTag(R.id.view_tag1, entity._id);
				// The game id travels on the row's tag under view_tag1, and onClick reads it back
				// as a String.
				holder.mLayItem.setOnClickListener(this);

				// 设置标签
				switch (entity.tagStatus) {
				case 1:
					holder.mImvLabel.setVisibility(View.VISIBLE);
					holder.mImvLabel.setImageResource(R.drawable.wrap_new);
					break;
				case 2:
					holder.mImvLabel.setVisibility(View.VISIBLE);
					holder.mImvLabel.setImageResource(R.drawable.wrap_hot);
					break;
				case 3:
					holder.mImvLabel.setVisibility(View.VISIBLE);
					holder.mImvLabel.setImageResource(R.drawable.wrap_action);
					break;
				default:
					holder.mImvLabel.setVisibility(View.GONE);
					break;
				}

				String imgUrl = entity.logo;
				if (imgUrl != null && isShowIcon) {
					// The URL is set as the ImageView tag so the load callback can find the view
					// with findViewWithTag. If the row has since been rebound to another URL, the
					// lookup finds no view and the late bitmap is dropped.
					holder.mImvIcon.setTag(imgUrl);
					Bitmap bitmap = mLoader.loadBitmap(imgUrl,
							new AsyncBitmapLoader.ImageCallback() {
								@Override
								public void imageLoaded(
										Bitmap imageBitmap, String imageUrl) {
									ImageView imageViewByTag = (ImageView) mListView
											.findViewWithTag(imageUrl);
									if (imageViewByTag != null
											&& imageBitmap != null)
										imageViewByTag
												.setImageBitmap(imageBitmap);
								}
							});
					// A null return shows the placeholder until the callback supplies the image.
					if (bitmap == null) {
						holder.mImvIcon
								.setImageResource(R.drawable.icon_no);
					} else {
						holder.mImvIcon.setImageBitmap(bitmap);
					}
				} else {
					holder.mImvIcon.setImageResource(R.drawable.icon_no);
				}
				if (entity.name != null) {
					holder.mTvTitle.setText(entity.name);
				}
				
				// Only positive counts show stars, and star() maps values outside 1 to 5 to
				// star_1.
				if(entity.stars>0){
					holder.mImvStar.setImageResource(star(entity.stars));
				}else{
					holder.mImvStar.setImageDrawable(null);
				}

				// The category name shows only in type 1 lists, and only when it is present. Every
				// other case hides the view.
				if (entity.categoryName != null && mType == 1) {
					holder.mTvType.setVisibility(View.VISIBLE);
					holder.mTvType.setText(entity.categoryName);
				} else {
					holder.mTvType.setVisibility(View.GONE);
				}
				

                // A null versionName shows the unknown string after V, rather than the word null.
                holder.mTvVersion.setText("版本:V"+(entity.versionName==null?mContext.getString(R.string.unkown):entity.versionName));
				holder.mTvSize.setText("  大小:"+Utils.formatSize(entity.size)+"M");

				// 下载按钮
				holder.mPgDown.setTag(holder);
				holder.mPgDown.setOnClickListener(this);
				// 设置按钮状态
				setBtnView(entity, holder);

				// This registration is what routes the record's later download state changes to
				// onChange.
				entity.addChangeListenner(this);
               } catch (Exception exp){
				exp.printStackTrace();
			}
		}

		return convertView;
	}
	
	/**
	 * Called by the screen that owns the list as it is destroyed: the receivers registered in the
	 * constructor hold this adapter, so they end here.
	 */
	public void onDestroy() {
		sp.unregisterOnSharedPreferenceChangeListener(this);
		mContext.unregisterReceiver(receiver);
	}
	
	/**
	 * Sets the button's label, left icon and progress from the record's downSwitch and download
	 * percent. A null holder, which getItemView gives for a row off screen, leaves everything
	 * unchanged.
	 */
	private void setBtnView(GameDataVo entity, ViewHolder mHolder) {
		if (mHolder != null && entity != null) {
			TextView tv_top = mHolder.mTvTop;
			ProgressBar pg_down = mHolder.mPgDown;

			// Progress comes from downloadVo.percent, or 0 when there is none, and a value of 100
			// or more is shown as 0. For example, 45 shows 45, while 100 shows 0 unless the state
			// is finish, which sets it back to 100.
			int percent = 0;
			if (entity.downloadVo != null) {
				percent = entity.downloadVo.percent;
			}
			if (percent >= 100) {
				percent = 0;
			}
			pg_down.setProgress(percent);

			String downSwitech = entity.downSwitch;
			if ("wait".equals(downSwitech)) {
				tv_top.setText(R.string.hall_down_wait);
				tv_top
						.setCompoundDrawablesWithIntrinsicBounds(mContext
								.getResources()
								.getDrawable(R.drawable.hall_list_wait), null,
								null, null);
			} else if ("downing".equals(downSwitech)) {
				tv_top.setText(R.string.hall_down_pause);
				tv_top.setCompoundDrawablesWithIntrinsicBounds(mContext
						.getResources()
						.getDrawable(R.drawable.hall_list_pause), null, null,
						null);
			} else if ("pause".equals(downSwitech)) {
				tv_top.setText(R.string.hall_down_continue);
				tv_top.setCompoundDrawablesWithIntrinsicBounds(mContext
						.getResources().getDrawable(
								R.drawable.hall_list_continue), null, null,
						null);
			} else if ("update".equals(downSwitech)) {
				tv_top.setText(R.string.hall_down_update);
				tv_top.setCompoundDrawablesWithIntrinsicBounds(mContext
						.getResources()
						.getDrawable(R.drawable.hall_list_update), null, null,
						null);
			} else if ("finish".equals(downSwitech)) {
				tv_top.setText(R.string.hall_down_install);
				tv_top.setCompoundDrawablesWithIntrinsicBounds(mContext
						.getResources().getDrawable(
								R.drawable.hall_list_install), null, null, null);
				pg_down.setProgress(100);
			} else if ("remove".equals(downSwitech)) {
				tv_top.setText(R.string.hall_down_load);
				tv_top.setCompoundDrawablesWithIntrinsicBounds(mContext
						.getResources().getDrawable(
								R.drawable.hall_list_item_btn_down), null,
						null, null);
			} else if ("install".equals(downSwitech)) {
				tv_top.setText(R.string.hall_down_open_0);
				tv_top.setCompoundDrawablesWithIntrinsicBounds(mContext
						.getResources().getDrawable(
								R.drawable.hall_list_open), null, null, null);
		
			} else {
				// A null or unknown state, such as a record that was never downloaded, shows the
				// download label and forces progress to 0.
				tv_top.setText(R.string.hall_down_load);
				tv_top.setCompoundDrawablesWithIntrinsicBounds(mContext
						.getResources().getDrawable(
								R.drawable.hall_list_item_btn_down), null,
						null, null);
				pg_down.setProgress(0);
			}
		}
	}
     
	//星级状态
	private int star(int star) {
		int res = R.drawable.star_1;
		switch (star) {
		case 1:
			res = R.drawable.star_1;
			break;
		case 2:
			res = R.drawable.star_2;
			break;
		case 3:
			res = R.drawable.star_3;
			break;
		case 4:
			res = R.drawable.star_4;
			break;
		case 5:
			res = R.drawable.star_5;
			break;
		default:
			break;
		}
		return res;
	}
	

	/**
	 * One holder exists per inflated row and is kept in the row's tag. gameData is the record
	 * bound most recently, and getItemView compares it by reference.
	 */
	private final class ViewHolder {
		private GameDataVo gameData;
		ImageView mImvIcon;
		ImageView mImvLabel; // 标签
		TextView mTvTitle; // 标题
		ImageView mImvStar;
		TextView mTvType; // 类型
		TextView mTvSize; // 大小
		TextView mTvVersion; //版本
		LinearLayout mLayItem;
		FrameLayout mLayProgress;
		ProgressBar mPgDown;
		TextView mTvTop;

	}

	@Override
	public void onClick(View v) {
		// The two click targets are told apart by view id. The row carries the game id and the
		// button carries its ViewHolder, both set as tags in getView.
		int id = v.getId();
		switch (id) {
		case R.id.lay_item:
			try{
				// The detail screen is started inside the activity group, keyed by the detail
				// class's simple name.
				Intent intent = new Intent(MainContainerActivityGroup.mContext,
						MicroDetailActivity.class);
				intent.putExtra("gameId", (String) v.getTag(R.id.view_tag1));
				MainContainerActivityGroup.mContext.startActivity(
						MicroDetailActivity.class.getSimpleName(), intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.pg_down:
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			GameDataVo data = viewHolder.gameData;
			String swh = data.downSwitch;
			// Registering again makes this record report its state changes to this adapter even if
			// getView has not bound it since.
			data.addChangeListenner(this);
			// An empty or null state, remove, pause and wait all start the download, while downing
			// pauses it.
			if (TextUtils.isEmpty(swh) 
					|| "remove".equals(swh)
					|| "pause".equals(swh) 
					|| "wait".equals(swh)) {
				data.startDownload(mContext);
			} else if ("downing".equals(swh)) {
				data.pauseDownload(mContext);
			} else if ("finish".equals(swh) || "update".equals(swh)) {
				// 安装apk
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				String type = "application/vnd.android.package-archive";
				String fileDirectory = null;
				if(data.downloadVo == null){   //从已下载列表中查找安装包
                     // Without a downloadVo on this record, the apk path comes from the first
                     // downloaded record with the same package name and version code. If none
                     // matches, the path stays null.
                     List<GameDataVo> list = ManagerCenter.getInstance(mContext).getManage_apkDownloadedList();
                     for(GameDataVo g:list){
                    	 if(g.packageName.equals(data.packageName) && g.versionCode == data.versionCode){
                    		 fileDirectory = g.downloadVo.fileDirectory;
                    		 break;
                    	 }
                     }
                     
				}else{
					fileDirectory = data.downloadVo.fileDirectory;
				}
				File file = fileDirectory == null ? null : new File(fileDirectory);
				if (file == null || !file.exists()) {
					// A missing apk, or none found, clears the download record, and the break leaves
					// the outer switch, so setBtnView is skipped.
					data.removeDownload(mContext);
					break;
				}
				intent.setDataAndType(Uri.fromFile(file), type);
				mContext.startActivity(intent);
			} else if ("install".equals(swh)) {
				// For an installed game the package must still exist. A lookup failure or a null
				// result removes the download record instead of launching the game.
				try{
					//去尝试获应用得包信息如果错误则删除记录
					PackageInfo pi = mContext.getPackageManager().getPackageInfo(data.packageName, PackageManager.GET_GIDS);
					if(pi == null){
						data.removeDownload(mContext);
						break;
					}
				}catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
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
			// Whichever branch ran without a break, the button is redrawn at once from the
			// record's current state.
			setBtnView(data, viewHolder);
			break;
		default:
			break;
		}

	}
	
	@Override
	public void onChange(DownloadController app, String swh) {
		GameDataVo gameData = (GameDataVo) app;
		ViewHolder mItemView = getItemView(gameData);// 获取需要显示的试图
		setBtnView(gameData, mItemView);
	}

	/**
	 * 获得指定成员ViewHolder
	 * 
	 * @return 找到ViewHolder返回对象，否则返回null
	 */
	private ViewHolder getItemView(DownloadController app) {
		// Only the ListView's current children are searched, and they are matched to the record by
		// object identity rather than by position or id.
		int count = mListView.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = mListView.getChildAt(i);
			Object holder = view.getTag();
			if (holder instanceof ViewHolder) {
				if (((ViewHolder)holder).gameData == app)
				return (ViewHolder)holder;
			}
		}
		return null;
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the isShowPic key matters. A change re-reads it with a default of true, and
		// notifyDataSetChanged rebinds the rows so their icons load or switch to the placeholder.
		if(key.equals("isShowPic")){
			isShowIcon = sharedPreferences.getBoolean(key, true);
			this.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Handles the list-update broadcast and package install and removal. It rewrites downSwitch on
	 * the matching records, then refreshes the list.
	 */
	private class MyPackageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String packageName = null;
				// The data string has the form package: followed by the name, so cutting the
				// scheme prefix leaves the name; for example, package:a.b gives a.b. The update
				// broadcast has no data, so the name stays null.
				if(intent.getDataString()!=null){
					packageName = intent.getDataString().substring("package:".length(), intent.getDataString().length());
				}
				Mlog.e(TAG,"MyPackageReceiver-->"+intent.getAction());
				// An empty or missing list returns before any handling, including the list-update
				// broadcast.
				if (mGameList == null
						|| mGameList.size() == 0)
					return;
				
				//列表更新广播
				if ("com.cydetra.v5game.gamelist_update".equals(intent.getAction())) {
					Mlog.e(TAG, "------->更新列表");
					GameListAdapter.this.notifyDataSetChanged();
					return;
				}
				
                if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")){  //安装
                	//判断更新状态
                	GameDataVo gameDataVo = SoftManage.getGameDataVoByPackageName(context, packageName);
                	for(GameDataVo item:mGameList){
                		if(item.packageName.equals(gameDataVo.packageName) && item.versionCode == gameDataVo.versionCode){
                			item.downSwitch = "install";
                		}
                	}
                }else if(intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")){  //卸载
                	//判断更新状态
                	GameDataVo vo = SoftManage.getGameVoFromListByPackageName(ManagerCenter.getInstance(mContext).getManage_apkInstallList(), packageName);
                //如果在已下载里面存在则进行，下载记录显示成安装包
                	GameDataVo data = vo;
                	for(GameDataVo item:mGameList){
                		if(vo != null && item.packageName.equals(vo.packageName) && item.versionCode == vo.versionCode){
                			data = item;
                			item.downSwitch = "remove";
                			break;
                		}
                	}
                	// If the downloaded list still holds an apk of the same package and version,
                	// the state becomes finish and takes that download's data. The button then
                	// offers to install again instead of to download.
                	List<GameDataVo> list = ManagerCenter.getInstance(mContext).getManage_apkDownloadedList();
                	for(GameDataVo g:list){
                		if(data != null && g.packageName.equals(data.packageName) && g.versionCode == data.versionCode){
                			data.downSwitch = "finish";
                			data.downloadVo = g.downloadVo;
                			break;
                		}
                     }
                }
               
                // Both package branches end with a refresh, so the rows rebind from the changed
                // downSwitch values.
                GameListAdapter.this.notifyDataSetChanged();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
