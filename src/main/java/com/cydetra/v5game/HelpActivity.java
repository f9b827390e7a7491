/*
 * Help menu with four entries: the beginner guide, the help manual, the customer-service chat, and
 * a dialog for the service phone number. Each tap is dispatched by view id in onClick.
 */
package com.cydetra.v5game;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.view.SettingDialog;

public class HelpActivity extends BaseActivity implements OnClickListener{
	private static final String TAG="HelpActivity";
	
	private View help_guide,help_manual,help_online,help_call;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.help);
		help_guide=this.findViewById(R.id.help_guide);
		help_manual=this.findViewById(R.id.help_manual);
		help_online=this.findViewById(R.id.help_online);
		help_call=this.findViewById(R.id.help_call);
		help_guide.setOnClickListener(this);
		help_manual.setOnClickListener(this);
		help_online.setOnClickListener(this);
		help_call.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch(id){
		case R.id.help_guide:
			//新手引导
			Intent mIntent=new Intent(this,WelcomeActivity.class);
			// The true "flag" extra is passed to WelcomeActivity along with the request to open
			// the guide.
			mIntent.putExtra("flag", true);
			startActivity(mIntent);

			break;
		case R.id.help_manual:
			//打开帮助手册
			openActivity("helpmanual",HelpManualsActivity.class);
			break;
		case R.id.help_online:
			//打开客服对话
			openActivity("customservice",CustomServiceChatActivity.class);
			
			
			break;
		case R.id.help_call:
			//打开客服电话
			SettingDialog cell=new SettingDialog(this, 5);
			cell.show();
			break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No request code or result is examined; returning to this screen is only logged.
		Mlog.d(TAG, "onActivityResult");
	}

}
