/*
 * Base class for a page of the content pager. getView inflates the layout resource passed in,
 * onCreate marks the page created so the host creates it only once, and onResume focuses the view,
 * so getView must come first. The openActivity helpers start screens through the activity group
 * when its context is set and otherwise through the given context. urlRequest posts through
 * HttpUtil and makes this page the receiver of the callbacks, which do nothing by default.
 */
package com.cydetra.v5game.base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.cydetra.v5game.MainContainerActivityGroup;
import com.cydetra.v5game.net.HttpUtil;
import com.cydetra.v5game.net.IUrlRequestCallBack;
import com.cydetra.v5game.vo.CallBackResult;

public class PagerBaseView implements IUrlRequestCallBack{
   protected Context context;
   protected View view;
   protected int resid=-1;
   
   public boolean isInit=false;
   
   
   public PagerBaseView() {}
   public PagerBaseView(Context context,int res) {
	   this.context=context;
	   this.resid=res;
   }
   protected void openActivity(Context pContext, Class<?> pClass) {
		Intent _Intent = new Intent();
		_Intent.setClass(pContext, pClass);
		_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(MainContainerActivityGroup.mContext!=null){
			MainContainerActivityGroup.mContext.startActivity("we", _Intent);
		}else{
			pContext.startActivity(_Intent);
		}
	}
   protected void openActivity(Context pContext, Class<?> pClass, Intent _Intent) {
		_Intent.setClass(pContext, pClass);
		_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(MainContainerActivityGroup.mContext!=null){
			MainContainerActivityGroup.mContext.startActivity("we", _Intent);
		}else{
			pContext.startActivity(_Intent);
		}
	}
   protected void openActivity(Context pContext,  Intent _Intent) {
		_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(MainContainerActivityGroup.mContext!=null){
			MainContainerActivityGroup.mContext.startActivity("we", _Intent);
		}else{
			pContext.startActivity(_Intent);
		}
	}
   
	/**
	 * Unlike openActivity there is no fallback here, so the activity group context must be set.
	 */
	protected void openActivityForResult(Class clazz, int requestCode){
		Intent intent= new Intent(MainContainerActivityGroup.mContext, clazz);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MainContainerActivityGroup.mContext.startActivityForResult(intent,requestCode);
	}
	
	public void urlRequest(String url,String params){
		// An empty or null URL sends nothing.
		if(!TextUtils.isEmpty(url)){
			HttpUtil.getInstance().doPost(url, params, this);
		}
	}
   
   
   public void onCreate() {
	   isInit=true;
	 
   }
   
   public View getView(){
	 // Each call inflates a new view and replaces the stored one, so the host calls it once per
	 // page.
	 view = LayoutInflater.from(context).inflate(resid, null);
	 return view;
   }
   public void onResume(){
	   view.requestFocus();
   }
   public void onPause(){
	   
   }
   public void onDestroy(){
	   
   }
	public void urlRequestStart(Object result) {
		
	}
	
	public void urlRequestEnd(CallBackResult result) {
		
	}
	public void urlRequestException(Object result) {
		
	}
	
}
