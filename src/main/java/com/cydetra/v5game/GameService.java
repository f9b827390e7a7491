/*
 * Runs as a service that cannot be bound and receives URL request callbacks. A finished request
 * counts only when urlMap maps its URL to URL_NOTICE. Its payload is then read as a list of
 * NoticationVo and written, one insert per notice, to the notication path of the content provider
 * in a single batch.
 */
package com.cydetra.v5game;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.cydetra.v5game.net.IUrlRequestCallBack;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.NoticationVo;
import com.cydetra.v5game.vo.ResponseResultVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameService extends Service implements IUrlRequestCallBack{

	private static final String TAG = "GameService";
	private static final int URL_NOTICE = 0;
	
	private String n_lasttime;
	
	/**
	 * Maps a request URL to the kind of reply expected from it; URL_NOTICE marks notice lists.
	 */
	private Map<String,Integer> urlMap=new HashMap<String,Integer>();

	@Override
	public void onCreate() {
		
		super.onCreate();
		
	}

	@Override
	public void onStart(Intent intent, int startId) {

		Mlog.d(TAG, "---->onStart");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Mlog.d(TAG, "---->onBind");
		return null;
	}

	@Override
	public void onDestroy() {
		Mlog.d(TAG, "---->onDestroy");
		super.onDestroy();
	}

	@Override
	public void urlRequestStart(Object result) {
		
	}
	
	@Override
	public void urlRequestEnd(CallBackResult result) {
		
		// Testing for null first keeps the Integer unboxing in the comparison from throwing on a
		// URL that has no entry.
		if(urlMap.get(result.url)!=null&&urlMap.get(result.url)==URL_NOTICE){
			if(result.obj!=null){
				Mlog.d(TAG, "");
				ResponseResultVO obj=(ResponseResultVO) result.obj;
				@SuppressWarnings("unchecked")
				ArrayList<NoticationVo> infoList=(ArrayList<NoticationVo>) obj.obj;
				insertNewsToDatabase(infoList);//add into database
			}
		}
		
	}

	@Override
	public void urlRequestException(Object result) {
	}
	
	private void insertNewsToDatabase(List<NoticationVo> list){
		// Rows go to the "notication" path of the com.cydetra.v5gameprovider provider. The column
		// keys must match that provider's table.
		Uri uri=Uri.withAppendedPath(Uri.parse("content://com.cydetra.v5gameprovider"),"notication");//解析uri路径
		ArrayList<ContentProviderOperation> operations=new ArrayList<ContentProviderOperation>();
		
		try{
			// Each notice becomes one insert operation, and all of them go to applyBatch together.
			// The authority passed there must match the URI's authority.
			for(int i=0;i<list.size();i++){
				NoticationVo vo=list.get(i);
				ContentProviderOperation.Builder build = ContentProviderOperation.newInsert(uri);
				build.withValue("_id", vo.id);
				build.withValue("accountId", vo.accountId);
				build.withValue("childType", vo.childType);
				build.withValue("createTime", vo.createTime);
				build.withValue("sendId", vo.sendId);
				build.withValue("state", vo.state);
				build.withValue("type", vo.type);
				build.withValue("text", vo.text);
				operations.add(build.build());
			}
			getContentResolver().applyBatch("com.cydetra.v5gameprovider", operations);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
