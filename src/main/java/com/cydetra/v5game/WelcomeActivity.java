/*
 * Starts the app on either a swipeable guide or a welcome screen with an agreement checkbox. The
 * guide appears when the stored isGuide preference is still true, which is its default on a first
 * launch, or when the launching intent sets the "flag" extra; showing it writes false back. On the
 * welcome screen, a timer started in onResume fires after a fixed delay. It then either opens the
 * main container or, if the agreement is unchecked, shows a dialog; onPause, onBackPressed and the
 * terms link cancel that timer. Both paths into the main container forward the intent's "index"
 * extra, defaulting to -1.
 */
package com.cydetra.v5game;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;

import com.cydetra.v5game.adapter.ViewPagerAdapter;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.DefaultExceptionHandler;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.view.SettingDialog;
import com.cydetra.v5game.view.SettingDialog.OnClickListenner;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends BaseActivity implements OnClickListener {
	/**
	 * Guide pages by position; the image of the last entry is never shown, because the final page
	 * is replaced by the guide_last_pager layout with its button.
	 */
	private int[] ids = { R.drawable.guide_01, R.drawable.guide_02,
			R.drawable.guide_03, R.drawable.guide_04 };
	private ViewPagerAdapter adapter;
	private ViewPager mpager;
	/**
	 * Set from the "flag" intent extra; it forces the guide and makes the final guide button just
	 * close this screen.
	 */
	private boolean flag = false;
	private boolean isGuide = false;
	private Timer timer;
	private CheckBox agreement;
	private SettingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to true, so a missing preference counts as a first launch.
		isGuide = SharedPreferencesUtils.getValueByKey(this,
				"sysfile", "isGuide", true);
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(
				getApplicationContext()));
		flag = getIntent().getBooleanExtra("flag", false);
		// 准备切换到画廊
		if (isGuide || flag) {
			setContentView(R.layout.guide);
			mpager = (ViewPager) findViewById(R.id.viewpager);
			ArrayList<View> views = new ArrayList<View>();
			for (int i = 0; i < ids.length; i++) {
				// The last page is inflated with a null parent, and its button routes to onClick.
				if (i == ids.length - 1) {
					View lastView = getLayoutInflater().inflate(
							R.layout.guide_last_pager, null);
					lastView.findViewById(R.id.guide_bt).setOnClickListener(
							this);
					views.add(lastView);
					continue;
				}
				int id = ids[i];
				ImageView img = new ImageView(this);
				LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
				img.setBackgroundResource(id);
				img.setLayoutParams(params);
				views.add(img);
			}
			adapter = new ViewPagerAdapter(views);
			mpager.setAdapter(adapter);
			// 不是第一次启动
			SharedPreferencesUtils.setValueByKey(this,
					"sysfile", "isGuide", Boolean.valueOf(false));
		} else { // 欢迎按钮处理
			setContentView(R.layout.welcome);
			agreement = (CheckBox) findViewById(R.id.agreement);
			setAgreementText();
		}

		// Tied to the stored preference rather than to flag, so opening the guide only through the
		// extra does not reread the SD card.
		if (isGuide) {
			// 从sd卡读取用户信息的
			ManagerCenter.getInstance(this).readUserinfoFromSDCard(this);
		}
		ManagerCenter.getInstance(this).initPlatform(this);
	}

	private void setAgreementText() {
		SpannableString ss = new SpannableString(
				getString(R.string.welcome_agreement));
		agreement.setMovementMethod(LinkMovementMethod.getInstance());
		agreement.setLinkTextColor(Color.RED);
		// Characters 5 to 8 of the agreement string become the link, since the end index is
		// exclusive.
		int start = 5;
		int end = 9;
		// Opening the terms page cancels the timeout so it cannot fire while that page is in
		// front; onResume schedules a fresh one on return as long as no dialog was created.
		ss.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				agreement.toggle();
				Intent mIntent = new Intent(WelcomeActivity.this,
						TermsOfServiceActivity.class);
				mIntent.putExtra("flag", true);
				startActivity(mIntent);
				if (timer != null)
					timer.cancel();
			}

			// Uses the red link color set above and drops this span's own underline; the
			// UnderlineSpan added next covers the same range.
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(ds.linkColor);
				ds.setUnderlineText(false);
			}
		}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new UnderlineSpan(), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		agreement.setText(ss);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the welcome screen gets the timeout, and not once the dialog exists. Returning from
		// the terms page therefore restarts it, but a dialog already shown is never followed by a
		// second one.
		if (!flag && !isGuide && dialog == null) {
			timer = new Timer();
			timer.schedule(new WelcomeTimer(), Constants.WELCOME_DELAY_TIME);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the welcome timeout while the screen is away; onResume starts a fresh one.
		if (timer != null)
			timer.cancel();
	}

	@Override
	protected void onDestroy() {
		// mpager is set only in guide mode, so the welcome screen skips this cleanup.
		if (mpager != null) {
			mpager.removeAllViews();
			mpager = null;
			adapter = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Reached only from the button on the last guide page.
		if (flag) {
			finish();
		} else {
			Intent intent = new Intent();
			intent.setClass(this, MainContainerActivityGroup.class);
			intent.putExtra("index", getIntent().getIntExtra("index", -1));
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Cancelling first keeps a pending timeout from opening the main screen after this one has
		// closed.
		if (timer != null)
			timer.cancel();
		finish();
	}

	/**
	 * Runs on the Timer's own thread after Constants.WELCOME_DELAY_TIME milliseconds; it is
	 * scheduled only on the welcome screen, where agreement is set.
	 */
	class WelcomeTimer extends TimerTask {
		@Override
		public void run() {
			if (agreement != null && agreement.isChecked()) {
				Intent intent = new Intent();
				intent.setClass(WelcomeActivity.this,
						MainContainerActivityGroup.class);
				intent.putExtra("index", getIntent().getIntExtra("index", -1));
				startActivity(intent);
				finish();
			} else {
				// The dialog is built on the UI thread and cannot be dismissed with back, so the
				// user must press OK to open the main container or cancel to close this screen.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog = new SettingDialog(WelcomeActivity.this, 12);
						dialog.setmListenner(new OnClickListenner() {

							@Override
							public void doOk() {
								Intent intent = new Intent();
								intent.setClass(WelcomeActivity.this,
										MainContainerActivityGroup.class);
								intent.putExtra("index", getIntent().getIntExtra("index", -1));
								startActivity(intent);
								finish();
							}

							@Override
							public void doCancel() {
								finish();
							}

						});
						dialog.setCancelable(false);
						dialog.show();
					}
				});
			}
		}
	}
}
