/*
 * Loads images for list and gallery views without blocking the UI thread. loadBitmap answers at
 * once from the memory cache, or queues a fetch on one shared daemon worker and later posts the
 * result to the main looper. The worker checks the cache again before fetching, so repeat requests
 * queued for one url download it only once. pending counts the queued fetches of this loader and
 * drives isLoading. loadImageFromUrl is a separate blocking path that caches to files instead of
 * memory.
 */
package com.cydetra.v5game.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cydetra.v5game.net.CustomerHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images off the UI thread into a memory cache; callbacks run on the UI thread.
 */
public class AsyncBitmapLoader {

	/**
	 * One thread serves every loader, so fetches run one at a time in request order. It is a
	 * daemon thread so it does not keep the process alive.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncBitmapLoader");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Synchronized because the worker writes to it while callers read it. Entries stay until
	 * cleanAll.
	 */
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int pending;
	/** True while this loader has a fetch in flight. */
	public boolean isLoading;

	public interface ImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}

	public AsyncBitmapLoader(Context context) {
	}

	/**
	 * Returns the cached bitmap, or null and later calls back on the UI thread with a non-null bitmap.
	 */
	public Bitmap loadBitmap(final String imageUrl, final ImageCallback callback) {
		if (TextUtils.isEmpty(imageUrl)) {
			return null;
		}
		Bitmap bitmap = cache.get(imageUrl);
		if (bitmap != null) {
			return bitmap;
		}
		pending++;
		isLoading = true;
		WORKER.execute(new Runnable() {
			@Override
			public void run() {
				// An earlier queued task for the same url may already have filled the cache.
				Bitmap loaded = cache.get(imageUrl);
				if (loaded == null) {
					loaded = CustomerHttpClient.getBitmapFromUrl(imageUrl);
					if (loaded != null) {
						cache.put(imageUrl, loaded);
					}
				}
				final Bitmap result = loaded;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// With three queued fetches, isLoading stays true until the third result
						// arrives. A failed fetch still counts down.
						isLoading = --pending > 0;
						// A failed fetch calls nothing, so the caller keeps showing its
						// placeholder.
						if (result != null) {
							callback.imageLoaded(result, imageUrl);
						}
					}
				});
			}
		});
		return null;
	}

	public void cleanAll() {
		cache.clear();
	}

	/**
	 * Blocking load through a file cache in dirPath; null when the image can't be had.
	 */
	public Bitmap loadImageFromUrl(Context context, String url, String dirPath) throws IOException {
		// The file is named by the url's hash in hex; a hash of 255 gives "ff".
		File file = new File(dirPath, Integer.toHexString(url.hashCode()));
		if (!file.exists()) {
			Bitmap bitmap = CustomerHttpClient.getBitmapFromUrl(url);
			if (bitmap == null) {
				return null;
			}
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// Stored re-encoded as PNG, whatever the source format was.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return bitmap;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}
}
