/*
 * Builds the settings screen. Four rows each hold a check box, and each box is bound by position
 * to a preference key. The other two rows open the flow-limit chooser or empty the icon cache.
 * Every box carries its key as its tag, so the single onCheckedChanged can write any switch to the
 * right key without knowing which row fired. Tapping anywhere on a switch row toggles its box, and
 * the change then goes through that same listener.
 */
package com.cydetra.v5game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.SharedPreferencesUtils;

import java.io.File;

/** Settings screen: each switch is written to the "setting" file under the key its reader uses. */
public class SettingActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * ROWS and KEYS are parallel arrays: ROWS[i] is the row whose check box stores KEYS[i], so
	 * both must keep the same length and order.
	 */
	private static final int[] ROWS = { R.id.param_01, R.id.param_02, R.id.param_05, R.id.param_06 };

	private static final String[] KEYS = { Constants.SETTING_ISUPDATE, Constants.SETTING_ISSOFTUPDATE,
			Constants.SETTING_ISPUSH, Constants.SETTING_ISSHOWPIC };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		for (int i = 0; i < ROWS.length; i++) {
			View row = findViewById(ROWS[i]);
			CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox);
			// A key that was never written reads as true, so every switch starts on.
			checkBox.setChecked(SharedPreferencesUtils.getValueByKey(this, Constants.SETTING_FILE_NAME, KEYS[i], true));
			checkBox.setTag(KEYS[i]);
			// The listener is attached after setChecked, so loading the saved value does not fire
			// a write back into the preferences.
			checkBox.setOnCheckedChangeListener(this);
			row.setOnClickListener(this);
		}
		findViewById(R.id.param_03).setOnClickListener(this);
		findViewById(R.id.param_04).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.param_03:
			chooseFlowLimit();
			break;
		case R.id.param_04:
			// The cached icons; the loader fetches them again when they are next shown.
			File[] files = new File(Constants.CONFIG_ICONPATH).listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
			showMsg(R.string.clearsucc);
			break;
		// Any other clicked view is one of the ROWS rows. Toggling its box fires onCheckedChanged,
		// which saves the new value.
		default:
			((CheckBox) v.findViewById(R.id.checkBox)).toggle();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Written through the shared "setting" preferences, so GameListAdapter's listener hears isShowPic.
		SharedPreferencesUtils.setValueByKey(this, Constants.SETTING_FILE_NAME, (String) buttonView.getTag(),
				Boolean.valueOf(isChecked));
	}

	/** Download limit in MB over mobile data; 0 turns the check off. */
	private void chooseFlowLimit() {
		final int[] values = getResources().getIntArray(R.array.setting_flow_limit_arr);
		// When no limit has been saved yet, 7 is used as the current value.
		int current = SharedPreferencesUtils.getValueByKey(this, Constants.SETTING_FILE_NAME,
				Constants.SETTING_FLOW_LIMIT, 7);
		String[] labels = new String[values.length];
		// Stays -1 when the saved limit is not one of the array values, and the list then shows
		// with nothing selected.
		int checked = -1;
		for (int i = 0; i < values.length; i++) {
			// For example, a value of 10 is labelled "10MB", while 0 or less takes the string
			// resource for the off choice.
			labels[i] = values[i] > 0 ? values[i] + "MB" : getString(R.string.setting_flow_limit_0);
			if (values[i] == current) {
				checked = i;
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.setting_flow_limit_text1)
				.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped label, so values[which] is the limit
						// stored. values is final so that this anonymous listener can read it.
						SharedPreferencesUtils.setValueByKey(SettingActivity.this, Constants.SETTING_FILE_NAME,
								Constants.SETTING_FLOW_LIMIT, values[which]);
						dialog.dismiss();
					}
				}).show();
	}
}
