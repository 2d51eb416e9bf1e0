package com.raldedex.ag.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads remote images into ImageViews off the UI thread, keeping recent bitmaps in memory. A
 * recycled view only gets the image it asked for last; view tags are left to the callers.
 */
public class ImageFetcher {

	private LoggingUtils mLoggingUtils = LoggingUtils.getSingletonObject();
	/** Daemon threads, so a pending download never keeps the process alive. */
	private ExecutorService mExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "ImageFetcher");
			thread.setDaemon(true);
			return thread;
		}
	});
	private Handler mUiHandler = new Handler(Looper.getMainLooper());
	/** The URL each view asked for last. Used on the UI thread only. */
	private Map<ImageView, String> mRequestedUrls = new WeakHashMap<ImageView, String>();
	/** Sized in kilobytes: an eighth of the heap. */
	private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	public void loadImage(final String url, final ImageView imageView) {
		mRequestedUrls.put(imageView, url);
		Bitmap cached = mMemoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageDrawable(null);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap == null) {
							return;
						}
						mMemoryCache.put(url, bitmap);
						if (url.equals(mRequestedUrls.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap download(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in = connection.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			mLoggingUtils.logE("Failed loading image " + url + ": " + e);
			return null;
		}
	}
}
