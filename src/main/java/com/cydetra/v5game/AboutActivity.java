/*
 * Shows the about screen and, when the terms view is tapped, asks the hosting activity group to
 * open the terms of service screen under the "service" flag.
 */
package com.cydetra.v5game;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends BaseActivity implements View.OnClickListener{
	TextView terms;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        terms = (TextView) findViewById(R.id.terms);
        terms.setOnClickListener(this);
    }
 
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.terms:
			openActivity("service", TermsOfServiceActivity.class);
			break;
		}
	}
}
