/*
 * Shows one shared bottom popup menu with five entries: account, settings, help, about and exit.
 * getInstance or show builds the popup once from the menu_data layout and wires each entry to
 * onClick. onMenuOpened toggles the popup, anchoring it to whatever view has focus in
 * GameActivity.instance. Picking an entry first closes the popup. It then either opens a screen
 * through MainContainerActivityGroup.mContext or, for exit, stops GameService and shows a
 * SettingDialog.
 */
package com.cydetra.v5game.view;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.cydetra.v5game.AboutActivity;
import com.cydetra.v5game.GameActivity;
import com.cydetra.v5game.GameService;
import com.cydetra.v5game.HelpActivity;
import com.cydetra.v5game.MainContainerActivityGroup;
import com.cydetra.v5game.R;
import com.cydetra.v5game.SettingActivity;
import com.cydetra.v5game.UserLoginActivity;
import com.cydetra.v5game.utils.Mlog;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomMenuView extends PopupWindow implements View.OnClickListener{
	private static final String TAG = "CustomMenuView";
	/**
	 * The shared popup is created once and kept, so the context given on the first call is the one
	 * every later click uses.
	 */
	private static CustomMenuView instance;
	private View custom_menu;
	private Context context;
	int[] titleNames = { 
            R.string.menu_user, R.string.menu_setting, R.string.menu_help,  R.string.menu_about,R.string.menu_exit};
	private int[] icons={R.drawable.menu_login,R.drawable.menu_login,R.drawable.menu_login,R.drawable.menu_login,R.drawable.menu_login};
	@SuppressWarnings("deprecation")
	private CustomMenuView(Context context,View v) {
		super(context);
		// Kept for building intents and for the service stop in onClick.
		this.context=context;
		LayoutInflater inflater=LayoutInflater.from(context);
		custom_menu=inflater.inflate(R.layout.menu_data, null);
		// All five entries route to this class's onClick, which tells them apart by view id.
		custom_menu.findViewById(R.id.mene_item_account).setOnClickListener(this);
		custom_menu.findViewById(R.id.mene_item_setting).setOnClickListener(this);
		custom_menu.findViewById(R.id.mene_item_help).setOnClickListener(this);
		custom_menu.findViewById(R.id.mene_item_about).setOnClickListener(this);
		custom_menu.findViewById(R.id.mene_item_exit).setOnClickListener(this);
		this.setContentView(custom_menu);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	    this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	    // With a background drawable set, setOutsideTouchable(true) lets a tap outside the popup
	    // close it, and setFocusable(true) lets the popup take key events such as back.
	    this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.mn_bg));
	    this.setFocusable(true);
	    this.setAnimationStyle(R.style.PopupAnimation);
	    this.setOutsideTouchable(true);
	    this.update();
	}

	/**
	 * Creates the popup lazily; a context passed after the first call is ignored.
	 */
	public static  CustomMenuView getInstance(Context context){
		if(instance==null){
			instance = new CustomMenuView(context, null);
		}
		return instance;
	}
	
	private ListAdapter getMenuAdapter(int[] titleIds,int[] iconIds){
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<iconIds.length;i++){
			HashMap<String, Object> map=new HashMap<String, Object>();
			map.put("itemImage", iconIds[i]);
			map.put("itemText", context.getString(titleIds[i]));
			data.add(map);
		}
		SimpleAdapter simperAdapter=new SimpleAdapter(
				context,
				data,
				R.layout.item_menu,
				new String[]{"itemImage","itemText"},
				new int[]{R.id.item_image,R.id.item_text}
		);
		return simperAdapter;
	}
	
	public static boolean show(Context context) {
		if (instance == null) {
			instance = getInstance(context);
		}
		return instance.onMenuOpened();
	}

	/**
	 * Toggles the menu. It returns true after dismissing an open popup and false on the branch
	 * that opens it, including when no view has focus and nothing is shown.
	 */
	public boolean onMenuOpened() {
		Mlog.e(TAG, "------->onMenuOpened");
		if (this != null) {
			if (this.isShowing()) {
				this.dismiss();
			} else {
				// The anchor only supplies a window; Gravity.BOTTOM with zero offsets pins the
				// full-width popup to the bottom of that window.
				View view = GameActivity.instance.getCurrentFocus();
				if(view != null) {
					this.showAtLocation(view, Gravity.BOTTOM, 0, 0);
				}
				return false;
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Closes the menu before acting so it does not stay over the screen being opened or over
		// the exit dialog.
		if(this.isShowing()){
			this.dismiss();
		}
		switch (v.getId()) {
		case R.id.mene_item_account://点击账户管理
			Intent userIntent = new Intent(MainContainerActivityGroup.mContext,UserLoginActivity.class);
			// The "flag" extra set to true goes only with the account entry.
			userIntent.putExtra("flag", true);
			MainContainerActivityGroup.mContext.startActivity("userLogin",userIntent);
			break;
		case R.id.mene_item_setting://点击设置
			Intent setIntent=new Intent(context, SettingActivity.class);
			MainContainerActivityGroup.mContext.startActivity("setting",setIntent);
			break;
		case R.id.mene_item_help://点击帮助
			Intent helpIntent = new Intent(context, HelpActivity.class);
			MainContainerActivityGroup.mContext.startActivity("help",helpIntent);
			break;
		case R.id.mene_item_about://点击关于微游梦空间
			Intent aboutIntent = new Intent(context, AboutActivity.class);
			MainContainerActivityGroup.mContext.startActivity("about",aboutIntent);
			break;
		case R.id.mene_item_exit://退出微游梦空间
			// Exit stops GameService before the dialog shows; the dialog is built on
			// MainContainerActivityGroup.mContext rather than on the stored context.
			Intent service = new Intent(context, GameService.class);
			context.stopService(service);
			SettingDialog dialog = new SettingDialog(MainContainerActivityGroup.mContext,4);
			dialog.show();
			break;
		}
	}
	
}
