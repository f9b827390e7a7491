/*
 * Blocking HTTP helpers. Every connection goes through open, which applies the cached system proxy
 * and the timeouts. post and postByString add the session key through withKey, and request then
 * sends the body and returns the response text. getBitmapFromUrl decodes an image. download
 * streams a game APK to disk with resume, writing progress to the provider through saveState and
 * to the caller's callback. Failures are logged and become null or a paused download rather than
 * exceptions.
 */
package com.cydetra.v5game.net;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.cydetra.v5game.ManagerCenter;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.vo.DownloadController;
import com.cydetra.v5game.vo.DownloadController.DownLoadTaskCallBack;
import com.cydetra.v5game.vo.DownloadVo;
import com.cydetra.v5game.vo.GameDataVo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP over HttpURLConnection; requests carry "LKEY=<session key>&CH=<channel>" in the query.
 */
public class CustomerHttpClient {

	/** The proxy from http.proxyHost/http.proxyPort, read again after a network change clears it. */
	public static Proxy cachedProxy;

	/**
	 * Milliseconds, used as both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 20000;

	private static HttpURLConnection open(String url) throws IOException {
		// Copied into a local, so a clear of cachedProxy between the null check and the use cannot
		// leave this call without a proxy.
		Proxy proxy = cachedProxy;
		if (proxy == null) {
			String host = System.getProperty("http.proxyHost");
			// A missing or empty host gives a direct connection, and a host without http.proxyPort
			// uses port 80.
			proxy = TextUtils.isEmpty(host) ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(host, Integer.getInteger("http.proxyPort", 80)));
			cachedProxy = proxy;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static String withKey(String url, Context ctx) {
		// The in-memory key is used first. The saved key is read only when that one is empty and a
		// context was given; post always passes null.
		String lkey = ManagerCenter.getInstance(null).lkey;
		if (TextUtils.isEmpty(lkey) && ctx != null) {
			lkey = SharedPreferencesUtils.getValueByKey(ctx, Constants.L_KEY);
		}
		if (TextUtils.isEmpty(lkey) || url.contains("LKEY=")) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + "LKEY=" + lkey + "&CH=" + Constants.CH;
	}

	/** POST the body as UTF-8; the response text, or null on an I/O error or a non-2xx status. */
	private static String request(String url, String body, String contentType) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Integer division maps 200 to 299 onto 2; redirects, 4xx and 5xx return null without
			// reading the body.
			if (conn.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				text.write(buf, 0, n);
			}
			in.close();
			// Always decoded as UTF-8, whatever charset the server names.
			return text.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early null returns.
				conn.disconnect();
			}
		}
	}

	public static String post(String url, Map<String, String> params) {
		StringBuilder body = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Keys and values are form-encoded and joined with "&"; for example {"a":"x y"}
				// gives "a=x+y".
				body.append(body.length() == 0 ? "" : "&")
						.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (IOException e) {
			// Catches UnsupportedEncodingException, which is a subclass of IOException.
			return null;
		}
		return request(withKey(url, null), body.toString(), "application/x-www-form-urlencoded");
	}

	public static String postByString(String url, String body) {
		return postByString(url, body, null);
	}

	public static String postByString(String url, String body, Context ctx) {
		return request(withKey(url, ctx), body, "application/json");
	}

	/** GET and decode an image; null when it can't be had. */
	public static Bitmap getBitmapFromUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (conn.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Fetch the game's url into CONFIG_DOWNLOADPATH, resuming from downloadVo.downloadSize. Reports
	 * percent below 100 while it runs and 100 once the file is complete; stops when the download
	 * leaves the "downing" state. A failure, or a connection that ends early, pauses it.
	 */
	public static void download(Context ctx, DownloadController app, DownLoadTaskCallBack cb) {
		// The cast requires app to be a GameDataVo.
		GameDataVo game = (GameDataVo) app;
		DownloadVo vo = app.downloadVo;
		HttpURLConnection conn = null;
		boolean complete = false;
		try {
			if (vo.fileDirectory == null) {
				// The file name is derived only the first time; for example, package com.x at
				// version 12 gives com.x_12.apk in the download folder.
				vo.fileName = game.packageName + "_" + game.versionCode + ".apk";
				vo.fileDirectory = Constants.CONFIG_DOWNLOADPATH + vo.fileName;
			}
			File file = new File(vo.fileDirectory);
			file.getParentFile().mkdirs();
			// Resumes only while the file still exists; if it was deleted, the saved downloadSize
			// is ignored and the fetch starts at 0.
			long start = file.exists() ? vo.downloadSize : 0;
			conn = open(game.url);
			if (start > 0) {
				// For example, 1048576 saved bytes send "Range: bytes=1048576-".
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			}
			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code);
			}
			// A server that ignores Range answers 200 with the whole file, so start goes back to 0
			// and setLength below truncates the old partial data.
			if (code != HttpURLConnection.HTTP_PARTIAL) {
				start = 0;
			}
			vo.downloadSize = start;
			// The content length covers only the remaining bytes, so the total is start plus that;
			// start 1000 with 4000 remaining gives fileSize 5000.
			vo.fileSize = start + conn.getContentLength();
			InputStream in = conn.getInputStream();
			RandomAccessFile out = new RandomAccessFile(file, "rw");
			try {
				// Cuts off anything past start left by an earlier attempt before writing resumes
				// at that offset.
				out.setLength(start);
				out.seek(start);
				byte[] buf = new byte[8192];
				int n;
				// The loop stops when the switch leaves the downing state, when the thread is
				// interrupted, or at the end of the stream.
				while (DownloadController.STATE_DOWNING.equals(app.downSwitch)
						&& !Thread.currentThread().isInterrupted() && (n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					vo.downloadSize += n;
					// Capped at 99, so 100 is reported only after the completeness check below;
					// 2500 of 5000 bytes gives 50. State is saved and reported only when the whole
					// percent changes.
					int percent = (int) Math.min(99, vo.downloadSize * 100 / vo.fileSize);
					if (percent != vo.percent) {
						vo.percent = percent;
						saveState(ctx, game);
						cb.onProgressUpdate(percent);
					}
				}
				// Complete only when the download is still in the downing state and every byte has
				// arrived. A stop by the user is neither complete nor an error.
				complete = DownloadController.STATE_DOWNING.equals(app.downSwitch)
						&& vo.downloadSize == vo.fileSize;
				if (!complete && DownloadController.STATE_DOWNING.equals(app.downSwitch)) {
					// Thrown so the catch below pauses the download, the same as for a network
					// failure.
					throw new IOException("connection ended at " + vo.downloadSize + " of " + vo.fileSize);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A download the user has already switched away from keeps the state it was given.
			if (DownloadController.STATE_DOWNING.equals(app.downSwitch)) {
				app.downSwitch = DownloadController.STATE_PAUSE;
				vo.isRunning = false;
				cb.onProgressUpdate(vo.percent);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// 100 reaches the callback only here, after the file and the connection are closed.
		if (complete) {
			vo.percent = 100;
			cb.onProgressUpdate(100);
		}
	}

	/** Keep the provider's game/down row current so Utils.queryGameData can restore the download. */
	private static void saveState(Context ctx, GameDataVo game) {
		DownloadVo vo = game.downloadVo;
		// Holds every column that Utils.queryGameData reads back, so a download can be rebuilt
		// from this row alone.
		ContentValues values = new ContentValues();
		values.put("_id", game._id);
		values.put("name", game.name);
		values.put("logo", game.logo);
		values.put("categoryName", game.categoryName);
		values.put("url", game.url);
		values.put("size", game.size);
		values.put("versionCode", game.versionCode);
		values.put("versionName", game.versionName);
		values.put("packageName", game.packageName);
		values.put("stars", game.stars);
		values.put("downSwitch", game.downSwitch);
		values.put("fileName", vo.fileName);
		values.put("fileSize", vo.fileSize);
		values.put("downloadSize", vo.downloadSize);
		values.put("percent", vo.percent);
		values.put("fileDirectory", vo.fileDirectory);
		ctx.getContentResolver().insert(
				Uri.parse("content://com.cydetra.v5gameprovider/game/down"), values);
	}
}
