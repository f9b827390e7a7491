/*
 * Keeps app-wide state for a game store client. It tracks which local games are installed,
 * downloaded or upgradable, keyed by "packageName,versionCode", along with the account session
 * value lkey. Background threads scan installed apps and downloaded files through SoftManage,
 * record a state per key in appState, patch any matching appDictionary entry, then broadcast a
 * game list update. updateGameData waits for the matching scan thread before asking the server
 * which games have upgrades. autoLoginThread logs in with the account stored in the content
 * provider or registers a new one, and the account table is mirrored to and restored from us.data
 * on external storage, with the channel id written to ch.data beside it.
 */
package com.cydetra.v5game;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.cydetra.v5game.net.CustomerHttpClient;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.DESUtil;
import com.cydetra.v5game.utils.JsonParse;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.utils.SimResolve;
import com.cydetra.v5game.utils.SoftManage;
import com.cydetra.v5game.vo.GameDataVo;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.user.AccountVo;
import com.cydetra.v5game.vo.user.UserRegisterVo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerCenter {

	protected static final String TAG = "ManagerCenter";
	private List<GameDataVo> manage_apkDowningList;
	private List<GameDataVo> manage_apkDownloadedList;
	private List<GameDataVo> manage_apkInstallList;
	/**
	 * Loaded from the "LKEY" preference when autoLoginThread starts, and replaced by the server's
	 * LKEY after a successful login or a register reply that carries one.
	 */
	public String lkey = "";
	private static ManagerCenter instance;
	private Context mContext;
	/**
	 * Keyed "packageName,versionCode"; the scans here only update entries that are already present
	 * and never add any.
	 */
	public Map<String, GameDataVo> appDictionary = Collections.synchronizedMap(new HashMap<String, GameDataVo>());
	/**
	 * Same key as appDictionary, with values "install", "finish" or "update"; a later put for the
	 * same key overwrites the earlier state.
	 */
	public Map<String, String> appState = Collections.synchronizedMap(new HashMap<String, String>());	
	
	public final static int MAX_DOWN = 3;
	
	/**
	 * Each thread is created once and stays non-null after it finishes, so later calls to
	 * getInstalledAppInfo or getDownloadedAppInfo do not rescan; updateGameData calls isAlive on
	 * them, so the matching scan must have been started first.
	 */
	public Thread installedThread;
	public Thread downloadedThread;
	
	private ManagerCenter() {
		
	}
	
	/**
	 * Creates the single instance on first use; every call then replaces mContext with the
	 * caller's context, so the last caller's context wins.
	 */
	public static ManagerCenter getInstance(Context mContext) {
		if (instance == null) {
			instance = new ManagerCenter();
		}
		instance.mContext = mContext;
		return instance;
	}

	public List<GameDataVo> getManage_apkDownloadedList() {
		return manage_apkDownloadedList;
	}

	public void setManage_apkDownloadedList(List<GameDataVo> manage_apkDownloadedList) {
		this.manage_apkDownloadedList = manage_apkDownloadedList;
	}
	
	public List<GameDataVo> getManage_apkInstallList() {
		return manage_apkInstallList;
	}

	public void setManage_apkInstallList(List<GameDataVo> manage_apkInstallList) {
		this.manage_apkInstallList = manage_apkInstallList;
	}
	
	/**
	 * Unlike the other two getters, this one lazily creates an empty list so callers never receive
	 * null.
	 */
	public List<GameDataVo> getManage_apkDowningList() {
		if(manage_apkDowningList == null){
			manage_apkDowningList = new ArrayList<GameDataVo>();
		}
		return manage_apkDowningList;
	}

	public void setManage_apkDowningList(List<GameDataVo> manage_apkDowningList) {
		this.manage_apkDowningList = manage_apkDowningList;
	}
	
	/**
	 * Runs the installed-app scan at most once per process; the given context is used for both the
	 * scan and the broadcast.
	 */
	public void getInstalledAppInfo(final Context mContext){
		if(installedThread == null){
			installedThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Replaces the whole list, so readers see null or the previous list until the
					// scan returns.
					manage_apkInstallList = SoftManage.getInstalledApps(mContext);
					if(manage_apkInstallList != null){
						
						for (GameDataVo game : manage_apkInstallList) {
							// For example, packageName "a.b" with versionCode 3 gives the key
							// "a.b,3", matching the keys used by appDictionary and
							// compareGameData.
							String key = game.packageName + "," + game.versionCode;
							appState.put(key, "install");
							game.downSwitch = "install";
							if (appDictionary.containsKey(key)) {
								appDictionary.get(key).downSwitch = "install";
							}
						}
						
						// Sent only when the scan returned a list, even if that list is empty.
						Intent mIntent = new Intent();
						mIntent.setAction("com.cydetra.v5game.gamelist_update");
						mContext.sendBroadcast(mIntent);
					}
				}
			});
			installedThread.start();
		}
	}
	
	public void getDownloadedAppInfo(final Context mContext){
		if(downloadedThread == null){
			downloadedThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Appends the results of both getDownloadedFile calls into one list before
					// marking them.
					manage_apkDownloadedList = SoftManage.getDownloadedFile(mContext, 1);
					manage_apkDownloadedList.addAll(SoftManage.getDownloadedFile(mContext, 2));
					
					Mlog.e(TAG, "getDownloadedAppInfo------>"+manage_apkDownloadedList.size());
					// Broadcasts only when at least one downloaded file was found, unlike the
					// installed scan.
					if(manage_apkDownloadedList != null && manage_apkDownloadedList.size() > 0){
						
						for (GameDataVo game : manage_apkDownloadedList) {
							String key = game.packageName + "," + game.versionCode;
							appState.put(key, "finish");
							game.downSwitch = "finish";
							if (appDictionary.containsKey(key)) {
								appDictionary.get(key).downSwitch = "finish";
							}
						}
						
						Intent mIntent = new Intent();
						mIntent.setAction("com.cydetra.v5game.gamelist_update");
						mContext.sendBroadcast(mIntent);
						Mlog.e(TAG, "------->更新列表111");
					}
				}
			});
			downloadedThread.start();
		}
	}
	
	/**
	 * 
	 * @param games 本地游戏信息，提交给接口查询
	 * @param flag  0:从已安装应用中传来，哪些版本是需要更新的; 1:从已下载应用中传来，哪些版本是已经下载的
	 */
	public void updateGameData(final Context mContext, final List<GameDataVo> games, final int flag){
		// Each call starts a new worker thread; nothing stops two requests for the same list from
		// running at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
					try {
						
						//等已安装应用拿到后再比较;已下载应用也是这样
						if(flag == 0 && installedThread.isAlive()){
							// Joining matters for flag 0 because the scan writes "install" for
							// each key and compareGameData later writes "update"; without the wait
							// the scan could overwrite the "update" mark.
							installedThread.join();
						}else if(flag == 1 && downloadedThread.isAlive()){
							downloadedThread.join();
						}
						
						//开始请求接口
						String url = Constants.URL_GAME_UPDATE;
						JSONObject obj = new JSONObject();
						JSONArray lst = new JSONArray();
						// Builds a body of the form
						// {"upgradeList":[{"packageName":...,"versionCode":...}]} from the given
						// games.
						for (GameDataVo gm : games) {
							JSONObject g = new JSONObject();
							g.put("packageName", gm.packageName);
							g.put("versionCode", gm.versionCode);
							lst.put(g);
						}
						obj.put("upgradeList", lst);
						
						String json = CustomerHttpClient.postByString(url, obj.toString());
						ResponseResultVO result = JsonParse.parseJesonByUrl(json,url);
						// The reply is treated as a List<GameDataVo>; no broadcast is sent when
						// parsing yields no obj.
						if (result.obj != null) {
							List<GameDataVo> list = (List<GameDataVo>) result.obj;
							compareGameData(games, list, flag);
							Intent intent = new Intent();
							intent.setAction("com.cydetra.v5game.down_apk_broadcast");
							// With a null context the broadcast goes through GameActivity.instance
							// instead.
							if(mContext == null){
								GameActivity.instance.sendBroadcast(intent);
							}else{
								mContext.sendBroadcast(intent);
							}
						}
					} catch (Exception e) {
						// Any JSON, network or join failure is swallowed here, so callers get no
						// broadcast and games is left unchanged.
						e.printStackTrace();
					}
			}
		}).start();
	}
	
	/**
	 * 列表排序
	 * @param src  本地游戏信息
	 * @param target 远程仓库信息
	 * @param flag  0:从安装的应用中传来，哪些版本是需要更新的; 1:从已下载应用中传来，哪些版本是已经下载的
	 */
	private void compareGameData(List<GameDataVo> src, List<GameDataVo> target, int flag) {
		// Matches server entries to local games by packageName only, ignoring versionCode; the
		// first local match receives the server's id, category, tag, url and upgrade flag.
		if(src == null || target == null || src.size() < 1 || target.size() < 1){
			return;
		}
		
		for(GameDataVo game: target){
			for(GameDataVo g:src){
				if(g.packageName.equals(game.packageName)){
					g._id = game._id;
					g.categoryName = game.categoryName;
					g.tagStatus = game.tagStatus;
					g.url = game.url;
					g.needUpgrade = game.needUpgrade;
					
					//需要升级
					if(game.needUpgrade){
						g.updateGame = game.updateGame;
						if(flag == 0){  //如果是已安装应用，则标记为需要更新
							// Only the installed-app path marks a key as "update"; for flag 1 the
							// upgrade details are copied but appState is left alone.
							appState.put(g.packageName + "," + g.versionCode, "update");
						}
					}
					
					break;
				}
			}
		}
		
		// Each entry that received an _id is moved to index 0, so matched games end up before
		// unmatched ones in reverse order; for example, [A matched, B, C matched] becomes [C, A,
		// B].
		int size = src.size();
		for(int i=0;i<size;i++) {
			if(!TextUtils.isEmpty(src.get(i)._id)){
				GameDataVo vo = src.get(i);
				src.remove(vo);
				src.add(0,vo);
			}
		}
	}
	
	/**
	 * 每次应用启动时
	 * 第一步：读数据库看有没有账号，如果有账号-自动登录
	 * 第二步：没有账号，注册生成账号并保存到数据库
	 * @param mContext
	 */
	public void autoLoginThread(final Context mContext){
		// Read on the calling thread before the worker starts, so lkey holds the saved value
		// immediately.
		lkey = SharedPreferencesUtils.getValueByKey(mContext, "LKEY");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Cursor cursor = null;
				try {
					
					Uri uri = Uri.parse("content://com.cydetra.v5gameprovider/user/act");
					cursor = mContext.getContentResolver().query(uri, null, null, null, null);

					Intent intent = new Intent();
					intent.setAction("com.cydetra.v5game.user_login_broadcast");
					intent.setPackage(mContext.getPackageName());
					// The broadcast always carries flag true; type 2 marks a failed login, type 1
					// a new registration with its account details, and a successful login adds no
					// type.
					intent.putExtra("flag", true);
					if(cursor != null && cursor.getCount()>0){
						
						cursor.moveToFirst();
						String code = cursor.getString(cursor.getColumnIndex("code"));
						String password = cursor.getString(cursor.getColumnIndex("password"));
						cursor.close();
						
						String ckey = mContext.getString(R.string.ckey);
						DESUtil des = new DESUtil(ckey);
						// The stored password is encrypted with a DESUtil built from the ckey
						// string resource before it is sent.
						password = des.encrypt(password);
						
						SimResolve.getDeviceInfo(mContext);
						JSONObject obj = new JSONObject();
						obj.put("code", code);
						obj.put("password", password);
						obj.put("imei", SimResolve.imei);
						obj.put("mac", SimResolve.macAddress);
						obj.put("lastExit", SharedPreferencesUtils.getValueByKey(mContext, "exitTime"));

						String json = CustomerHttpClient.postByString(Constants.URL_USER_LOGIN, obj.toString(), mContext);
						ResponseResultVO result = JsonParse.parseJesonByUrl(json,Constants.URL_USER_LOGIN);
						// Login counts as successful only when the reply has both obj and
						// isSuccess; only then is the new LKEY saved.
						if (result.obj != null && result.isSuccess) {
							lkey = result.LKEY;
							SharedPreferencesUtils.setValueByKey(mContext, "LKEY", result.LKEY);
						}else{
							Mlog.e(TAG, "登录失败");
							intent.putExtra("type", 2);
						}
					}else{
						
						// No row in the account table, so a new account is registered from the
						// device IMEI and MAC.
						SimResolve.getDeviceInfo(mContext);
						JSONObject obj = new JSONObject();
						obj.put("imei", SimResolve.imei);
						obj.put("mac", SimResolve.macAddress);
						obj.put("act", "1");

						String json = CustomerHttpClient.postByString(Constants.URL_USER_REGISTER, obj.toString(), mContext);
						ResponseResultVO result = JsonParse.parseJesonByUrl(json, Constants.URL_USER_REGISTER);
						// The LKEY is saved whenever the register reply has one, even if no
						// account object came back.
						if(!TextUtils.isEmpty(result.LKEY)){
							lkey = result.LKEY;
							SharedPreferencesUtils.setValueByKey(mContext, "LKEY", result.LKEY);
						}
						if (result.obj != null) {
							UserRegisterVo vo = (UserRegisterVo) result.obj;
							ContentValues values = new ContentValues();
							// The server's account id becomes the row _id, with state "1" and
							// savepassword 1 fixed for a new account.
							values.put("_id", vo.account.id);
							values.put("code", vo.account.code);
							values.put("password", vo.account.password);
							values.put("name", vo.account.name);
							values.put("state", "1");
							values.put("savepassword", 1);
							mContext.getContentResolver().insert(uri, values);
							intent.putExtra("type", 1);
							intent.putExtra("username", vo.account.name);
							intent.putExtra("usercode", vo.account.code);
							intent.putExtra("password", vo.account.password);
							
							//保存到SD卡
							ManagerCenter.getInstance(mContext).saveUserinfoToSDCard(mContext);
						}
					}
					
					if(cursor != null){
						cursor.close();
					}
					// The intent is limited to this app's package; if any step throws, no
					// broadcast is sent at all.
					mContext.sendBroadcast(intent);
					
				} catch (Exception e) {
					Mlog.e(TAG,"--------->autoLoginThread");
					// Json数据解析异常 或者 网络异常
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Both files are written only when external storage is mounted; otherwise nothing happens.
	 */
	public void initPlatform(Context mContext){
		//保存用户信息到us.data文件中
		saveUserinfoToSDCard(mContext);
		//保存渠道ID到ch.data中
		saveChannelId();

	}
	
	/**
	 * 把用户的信息保存到SD卡的us.data文件，作为备份
	 * @param mContext
	 */
	public void saveUserinfoToSDCard(Context mContext){
		// When storage is not mounted the method does nothing, leaving any existing us.data as it
		// was.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			
			// Reads from the user/list path, while login and restore use user/act.
			Uri uri = Uri.parse("content://com.cydetra.v5gameprovider/user/list");
			Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			try {
				if(cursor != null){
					JSONArray arr = new JSONArray();
					String ckey = mContext.getString(R.string.ckey);
					DESUtil des = new DESUtil(ckey);
					while(cursor.moveToNext()){
						JSONObject obj = new JSONObject();
						obj.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
						obj.put("code", cursor.getString(cursor.getColumnIndex("code")));
						String password = cursor.getString(cursor.getColumnIndex("password"));
						// An empty or null password is stored as it is rather than encrypted.
						if(!TextUtils.isEmpty(password)){
							password = des.encrypt(password);
						}
						obj.put("password", password);
						// The integer columns are stored as JSON booleans, 1 becoming true;
						// savaUserInfoDB turns savepassword back into "1" or "0".
						obj.put("state", cursor.getInt(cursor.getColumnIndex("state")) == 1);
						obj.put("savepassword", cursor.getInt(cursor.getColumnIndex("savepassword")) == 1);
						arr.put(obj);
					}
					
					// An empty account table leaves any existing us.data untouched; only a null
					// cursor deletes the file.
					if(arr.length() > 0){
						File path = new File(Constants.CONFIG_USER_TEMP_PATH);
						if(!path.exists()){
							path.mkdirs();
						}
						File file = new File(Constants.CONFIG_USER_TEMP_PATH + "us.data");
						if(!file.exists()){
							file.createNewFile();
						}
						// FileOutputStream truncates the file, so us.data holds only the latest
						// array.
						OutputStream os = new FileOutputStream(file);
						BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
						bw.write(arr.toString());
						bw.close();
						os.close();
					}
				}else{ //删除文件
					File file = new File(Constants.CONFIG_USER_TEMP_PATH + "us.data");
					if(file.exists()){
						file.delete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor != null){
					cursor.close();
				}
			}
		}
	}

	/**
	 * 读取用户信息,从SD卡的us.data文件,并保存到本地数据库
	 * @param mContext
	 */
	public void readUserinfoFromSDCard(Context mContext){
		try {
			String path = Constants.CONFIG_USER_TEMP_PATH + "us.data";
			File file = new File(path);
			if(file.exists()){
				InputStream is = new FileInputStream(file);
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuffer sb = new StringBuffer();
				// 读取文件内容
				while (true) {
					String c = br.readLine();
					if (c == null) {
						break;
					}
					sb.append(c);
				}
				
				br.close();
				is.close();
				
				if(!TextUtils.isEmpty(sb.toString())){
					savaUserInfoDB(mContext, sb.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses each array element through AccountVo and queues one insert per account into user/act,
	 * decrypting passwords with the same ckey-based DESUtil. It returns true when the batch yields
	 * any result, and false for an empty array or any parse or provider failure. _id is not part
	 * of the insert.
	 */
	private boolean savaUserInfoDB(Context mContext, String info) {
		try {
			JSONArray json = new JSONArray(info);
			int length = json.length();
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			Uri uri = Uri.parse("content://com.cydetra.v5gameprovider/user/act");
			String ckey = mContext.getString(R.string.ckey);
			DESUtil des = new DESUtil(ckey);
			for (int i = 0; i < length; i++) {
				AccountVo account = new AccountVo();
				account.parseJson(json.getJSONObject(i));

				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
				builder.withValue("code", account.code);
				String password = account.password;
				if(!TextUtils.isEmpty(password)){
					password = des.decrypt(password);
				}
				builder.withValue("password", password);
				builder.withValue("savepassword", account.savepassword ? "1" : "0");
				builder.withValue("state", account.state);
				operations.add(builder.build());
			}
			ContentProviderResult[] result = mContext.getContentResolver().applyBatch("com.cydetra.v5gameprovider", operations);
			if (result.length > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Overwrites ch.data with Constants.CH whenever storage is mounted.
	 */
	private void saveChannelId(){
		try {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				File path = new File(Constants.CONFIG_USER_TEMP_PATH);
				if(!path.exists()){
					path.mkdirs();
				}
				File file = new File(Constants.CONFIG_USER_TEMP_PATH + "ch.data");
				if(!file.exists()){
					file.createNewFile();
				}
				OutputStream os = new FileOutputStream(file);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
				bw.write(Constants.CH);
				bw.close();
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first line of ch.data, or null when storage is unmounted, the file is missing,
	 * the line is empty or reading fails.
	 */
	private String readChannelId(){
		String s = null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File file = new File(Constants.CONFIG_USER_TEMP_PATH + "ch.data");
			if(file.exists()){
				try {
					FileInputStream fis = new FileInputStream(file);
					BufferedReader br = new BufferedReader(new InputStreamReader(fis));
					s = br.readLine();
					
					fis.close();
					br.close();
					
					if(!TextUtils.isEmpty(s)){
						return s;
					}else{
						s = null;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return s;
	}
	
}
