/*
 * Shows the terms layout; the "flag" extra read in onCreate decides whether back only finishes
 * this activity or takes the default back handling.
 */
package com.cydetra.v5game;

import android.os.Bundle;

/** The terms text; started on its own from the welcome screen (extra flag=true), where back finishes it. */
public class TermsOfServiceActivity extends BaseActivity {

	private boolean flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);
		flag = getIntent().getBooleanExtra("flag", false);
	}

	@Override
	public void onBackPressed() {
		if (flag) {
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
