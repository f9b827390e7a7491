/*
 * Sends HTTP POST requests off the main thread and reports their progress to an
 * IUrlRequestCallBack. Each doPost overload packs a form map or a string body into an
 * HttpRequestAsyncTask, along with an optional Context or int token, and runs it with the URL. In
 * the background the task posts through CustomerHttpClient and parses the reply with JsonParse. A
 * parsed list of GameDataVo is first merged by setGameData with the dictionaries held by
 * ManagerCenter. The callback then gets a start call through onProgressUpdate, followed by either
 * an end or an exception call from onPostExecute.
 */
package com.cydetra.v5game.net;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cydetra.v5game.ManagerCenter;
import com.cydetra.v5game.utils.JsonParse;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.GameDataVo;
import com.cydetra.v5game.vo.ResponseResultVO;

import java.util.List;
import java.util.Map;

/**
 * 网络请求类
 * 
 */
public class HttpUtil {
	/**
	 * Created on the first getInstance call and reused for every later request.
	 */
	private static HttpUtil instance;

	private HttpUtil() {
	};

	public static HttpUtil getInstance() {
		if (instance == null) {
			instance = new HttpUtil();
		}
		return instance;
	}

	/**
	 * 请求网络方法
	 * 
	 * @param url
	 *            地址URL
	 * @param iUrlRequestCallBack
	 *            请求返回回调接口
	 */
	public void doPost(String url, IUrlRequestCallBack iUrlRequestCallBack,
			Map<String, String> post) {
		// A null or empty URL returns at once: no task runs and the callback is never called.
		if (!TextUtils.isEmpty(url)) {
			HttpRequestAsyncTask httpRequestAsyncTask = new HttpRequestAsyncTask(
					iUrlRequestCallBack, post);
			// The URL becomes params[0] in doInBackground.
			httpRequestAsyncTask.execute(url);
		}
	}

	/**
	 * 请求网络方法
	 * 
	 * @param url
	 *            地址URL
	 * @param iUrlRequestCallBack
	 *            请求返回回调接口
	 */
	public void doPost(String url, String postString,
			IUrlRequestCallBack iUrlRequestCallBack) {
		if (!TextUtils.isEmpty(url)) {
			HttpRequestAsyncTask httpRequestAsyncTask = new HttpRequestAsyncTask(
					iUrlRequestCallBack, postString);
			httpRequestAsyncTask.execute(url);
		}
	}

	/**
	 * 请求网络方法
	 * 
	 * @param url
	 *            地址URL
	 * @param iUrlRequestCallBack
	 *            请求返回回调接口
	 */
	public void doPost(String url, String postString,
			IUrlRequestCallBack iUrlRequestCallBack, Context mContext) {
		if (!TextUtils.isEmpty(url)) {
			HttpRequestAsyncTask httpRequestAsyncTask = new HttpRequestAsyncTask(
					iUrlRequestCallBack, postString, mContext);
			httpRequestAsyncTask.execute(url);
		}
	}

	/**
	 * 请求网络方法
	 * 
	 * @param url
	 *            地址URL
	 * @param iUrlRequestCallBack
	 *            请求返回回调接口
	 */
	public void doPost(int token, String url, String postString,
			IUrlRequestCallBack iUrlRequestCallBack) {
		// The token ends up in CallBackResult.tag and makes urlRequestStart receive the whole
		// result instead of the bare URL.
		if (!TextUtils.isEmpty(url)) {
			HttpRequestAsyncTask httpRequestAsyncTask = new HttpRequestAsyncTask(
					token, iUrlRequestCallBack, postString);
			httpRequestAsyncTask.execute(url);
		}
	}

	/**
	 * Runs on the task's background thread and changes gameList in place. Games with no package
	 * name or a versionCode of -1 are skipped. The rest are keyed as "package,version", for
	 * example "a.b,12". When a game is already cached, the cached object takes its place in the
	 * list, keeping the fresh _id and hasOfficialSite. Otherwise the new object is cached.
	 */
	public void setGameData(List<GameDataVo> gameList) {
		Map<String, GameDataVo> appDictionary = ManagerCenter.getInstance(null).appDictionary;

		Map<String, String> appState = ManagerCenter.getInstance(null).appState;
		List<GameDataVo> downing = ManagerCenter.getInstance(null)
				.getManage_apkDowningList();
		int size = gameList.size();
		for (int i = 0; i < size; i++) {
			GameDataVo gdo = gameList.get(i);
			if (TextUtils.isEmpty(gdo.packageName) || gdo.versionCode == -1) {
				continue;
			}
			String packageversion = gdo.packageName + "," + gdo.versionCode;
			String id = gdo._id;
			boolean hasOfficialSite = gdo.hasOfficialSite;
			if (appDictionary.containsKey(packageversion)) {
				// Removing and then adding at index i keeps the list's size and order, so i and
				// size stay valid for the loop.
				gameList.remove(i);
				gdo = appDictionary.get(packageversion);
				gdo._id = id;
				gdo.hasOfficialSite = hasOfficialSite;
				gameList.add(i, gdo);
			} else {
				appDictionary.put(packageversion, gdo);
			}
			// This is applied after the swap so the state lands on the object that is now in the
			// list.
			if (appState.containsKey(packageversion)) {
				gdo.downSwitch = appState.get(packageversion);
			}
			// A matching in-progress download is applied last, so its downSwitch overrides the
			// value taken from appState. Only the first match is used.
			for (int j = 0; j < downing.size(); j++) {
				GameDataVo downGdo = downing.get(j);
				if (downGdo.packageName.equals(gdo.packageName)
						&& downGdo.versionCode == gdo.versionCode) {
					gdo.downloadVo = downGdo.downloadVo;
					gdo.downSwitch = downGdo.downSwitch;
					break;
				}
			}

		}

	}

	/**
	 * 后台异步请求任务类
	 * 
	 */
	class HttpRequestAsyncTask extends AsyncTask<String, Integer, CallBackResult> {
		private static final String TAG = "HttpRequestAsyncTask";
		private Map<String, String> post;
		private IUrlRequestCallBack callback;
		private String url = null;
		/**
		 * -2 marks a task built without a token; onProgressUpdate checks for it.
		 */
		private int token = -2;
		private String postString;
		private CallBackResult result;
		private Context mContext;

		public HttpRequestAsyncTask(int token, IUrlRequestCallBack callback,
				String postString) {
			this.token = token;
			this.callback = callback;
			this.postString = postString;
		}

		public HttpRequestAsyncTask(IUrlRequestCallBack callback, String postString) {
			this.callback = callback;
			this.postString = postString;
		}

		public HttpRequestAsyncTask(IUrlRequestCallBack callback, String postString,
				Context mContext) {
			this.callback = callback;
			this.postString = postString;
			this.mContext = mContext;
		}

		public HttpRequestAsyncTask(IUrlRequestCallBack callback, Map<String, String> post) {
			this.callback = callback;
			this.post = post;
		}

		@Override
		protected CallBackResult doInBackground(String... params) {
			String res = null;
			if (params != null && params.length > 0) {
				url = params[0];
			}
			// The result is built before publishProgress so that onProgressUpdate, on the main
			// thread, can pass it to urlRequestStart.
			result = new CallBackResult();
			result.url = url;
			result.tag = token;
			result.param = postString;
			publishProgress(-1);
			// A form map takes precedence. Otherwise the string body is posted, with mContext,
			// which is null unless the Context constructor was used.
			if (post != null) {
				res = CustomerHttpClient.post(url, post);
			} else {
				res = CustomerHttpClient.postByString(url, postString, mContext);
			}
			// An empty reply overwrites tag with -1, and onPostExecute reports that as an
			// exception.
			if (TextUtils.isEmpty(res)) {
				result.tag = -1;
				return result;
			}

			long start = System.currentTimeMillis();
			Mlog.e(TAG, "------>" + start);
			ResponseResultVO parseJesonByUrl = JsonParse
					.parseJesonByUrl(res, url);
			Mlog.e(TAG, "------>" + (System.currentTimeMillis() - start));
			// Only a non-empty list whose first element is a GameDataVo goes through setGameData.
			// Any other parsed object is passed on unchanged.
			if (parseJesonByUrl.obj instanceof List) {
				if (((List) parseJesonByUrl.obj).size() > 0
						&& (((List) parseJesonByUrl.obj).get(0) instanceof GameDataVo)) {
					setGameData((List<GameDataVo>) parseJesonByUrl.obj);
				}
			}
			Mlog.e(TAG, "------>" + (System.currentTimeMillis() - start));
			result.obj = parseJesonByUrl;
			return result;
		}

		@Override
		protected void onPostExecute(CallBackResult result) {
			if (callback != null) {
				// A tag of -1 marks a failed request; any other tag counts as a completed one.
				if (result.tag == -1) {
					callback.urlRequestException(result);
				} else {
					callback.urlRequestEnd(result);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (callback != null) {
				// The value -1 is the start signal sent from doInBackground.
				if (values != null && values.length > 0 && values[0] == -1) {
					if (token != -2) {
						callback.urlRequestStart(result);
					} else {
						callback.urlRequestStart(url);
					}
				}
			}
		}
	}

}
