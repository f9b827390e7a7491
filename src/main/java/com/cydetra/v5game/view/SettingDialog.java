/*
 * Builds one prompt from the setting_dialog layout; init chooses the title, body and button texts
 * by an int type, and an explicit content string overrides the body. On a click the dialog
 * dismisses itself and saves the type-6 checkbox choice. It then runs the type's ok action (open
 * an update url, exit, dial, open network settings or start a download) and last tells the
 * listener which button was pressed. exitPlatform is static, so it can run without a dialog.
 */
package com.cydetra.v5game.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.v5game.GameService;
import com.cydetra.v5game.MainContainerActivityGroup;
import com.cydetra.v5game.R;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.utils.SystemUtil;
import com.cydetra.v5game.utils.Utils;
import com.cydetra.v5game.vo.GameDataVo;
import com.cydetra.v5game.vo.PlatformUpdateVo;

/** Two-button prompt whose texts and ok action depend on its type; a button dismisses it, then calls the listener. */
public class SettingDialog extends Dialog implements View.OnClickListener {

	public static interface OnClickListenner {
		public void doOk();

		public void doCancel();
	}

	/**
	 * The flow-limit constructor passes this value, and the ok path for it reads game, so only
	 * that constructor supplies what type 1 needs.
	 */
	private static final int TYPE_FLOW_LIMIT = 1;

	private Context mContext;
	private int type;
	private PlatformUpdateVo update;
	private GameDataVo game;
	/**
	 * Shown only for type 6; onClick reads its state on either button.
	 */
	private CheckBox remenber;
	private OnClickListenner mListenner;

	public SettingDialog(Context context, int type) {
		this(context, type, (String) null);
	}

	public SettingDialog(Context context, int type, String content) {
		super(context, R.style.dialog_transparent);
		init(context, type, content);
	}

	public SettingDialog(Context context, int type, PlatformUpdateVo update) {
		super(context, R.style.dialog_transparent);
		this.update = update;
		// The body is the two version lines joined by a newline; the type 3 ok path reads
		// update.url, so an update dialog is built through this constructor.
		init(context, type, context.getString(R.string.version_update_content1, update.versionName)
				+ "\n" + context.getString(R.string.version_update_content2, update.renewal));
	}

	/** Download-size warning: ok lets the download start past the flow limit. */
	public SettingDialog(Context context, GameDataVo game) {
		super(context, R.style.dialog_transparent);
		this.game = game;
		init(context, TYPE_FLOW_LIMIT, null);
	}

	public void setmListenner(OnClickListenner listenner) {
		this.mListenner = listenner;
	}

	private void init(Context context, int type, String content) {
		this.mContext = context;
		this.type = type;
		setContentView(R.layout.setting_dialog);
		TextView title = (TextView) findViewById(R.id.title);
		TextView text = (TextView) findViewById(R.id.context_text);
		Button ok = (Button) findViewById(R.id.ok);
		Button cancel = (Button) findViewById(R.id.cancel);
		remenber = (CheckBox) findViewById(R.id.remenber_cb);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		// Types with no case here keep the layout's own texts.
		switch (type) {
		case 3:
			title.setText(R.string.version_update_title);
			break;
		case 4:
			title.setText(R.string.exit_title);
			text.setText(R.string.exit_content);
			break;
		case 5:
			title.setText(R.string.help_cell_service);
			text.setText(R.string.service_phone);
			break;
		case 6:
			title.setText(R.string.network_wifi_title);
			text.setText(R.string.network_wifi_content_1);
			ok.setText(R.string.network_setting);
			cancel.setText(R.string.network_setting_wait);
			remenber.setVisibility(View.VISIBLE);
			break;
		case 7:
			title.setText(R.string.network_wifi_title);
			text.setText(R.string.network_wifi_content_0);
			ok.setText(R.string.network_setting);
			cancel.setText(R.string.network_setting_wait);
			break;
		case 8:
			title.setText(R.string.dialog_register_title);
			ok.setText(R.string.dialog_register_bt);
			cancel.setText(R.string.dialog_register_know);
			break;
		case 9:
			title.setText(R.string.dialog_user_delete);
			text.setText(R.string.dialog_user_content);
			break;
		case 11:
			title.setText(R.string.dialog_msg_title);
			text.setText(R.string.dialog_msg_content);
			break;
		case 12:
			title.setText(R.string.dialog_agreement_title);
			text.setText(R.string.dialog_agreement_content);
			ok.setText(R.string.dialog_agreement_bt);
			// A type 12 dialog cannot be left with back or an outside touch, only through a
			// button.
			setCancelable(false);
			break;
		case TYPE_FLOW_LIMIT:
			title.setText(R.string.dialog_flow_limit_title);
			text.setText(R.string.dialog_flow_limit_content);
			break;
		}
		// This runs after the switch, so it replaces any type's default body, for example with the
		// version lines for type 3.
		if (content != null) {
			text.setText(content);
		}
	}

	@Override
	public void onClick(View v) {
		// Dismissing first means the type action and the listener run with the dialog already
		// closing.
		dismiss();
		boolean isOk = v.getId() == R.id.ok;
		// The value is saved whichever button was pressed, as long as the box is ticked.
		if (type == 6 && remenber.isChecked()) {
			// GameActivity shows the mobile-network warning only while this sysfile value is not "1".
			SharedPreferencesUtils.setValueByKey(mContext, Constants.IS_SHOW_WIFI_DIALOG, "1");
		}
		if (isOk) {
			switch (type) {
			case 3:
				// An empty or missing url gives an error toast instead of a VIEW intent.
				if (TextUtils.isEmpty(update.url)) {
					Toast.makeText(mContext, R.string.version_update_err, Toast.LENGTH_SHORT).show();
				} else {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.url)));
				}
				break;
			case 4:
				exitPlatform(mContext);
				break;
			case 5:
				// Dials the same number resource that type 5 shows as its body.
				mContext.startActivity(new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + mContext.getString(R.string.service_phone))));
				break;
			case 6:
			case 7:
				SystemUtil.openNetSetting(mContext);
				break;
			case TYPE_FLOW_LIMIT:
				// The flag is set before startDownload, so the download starts with it already
				// raised.
				game.isCheckLimit = true;
				game.startDownload(mContext);
				break;
			}
		}
		// The listener hears of every click, after any type action, and may be null.
		if (mListenner != null) {
			if (isOk) {
				mListenner.doOk();
			} else {
				mListenner.doCancel();
			}
		}
	}

	/**
	 * Leaves the platform: saves the exit time that the next auto-login sends as lastExit, stops GameService and
	 * finishes the activity group.
	 */
	public static void exitPlatform(Context context) {
		// The order is: exit time, user count reset, service stop, then finishing the group
		// activity through its static mContext.
		SharedPreferencesUtils.setValueByKey(context, "exitTime", Utils.getCurrentTimeString());
		Constants.userCount = 0;
		context.stopService(new Intent(context, GameService.class));
		MainContainerActivityGroup.mContext.finish();
	}
}
