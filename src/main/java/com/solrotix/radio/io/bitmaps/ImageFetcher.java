package com.solrotix.radio.io.bitmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageResizer that downloads images over HTTP into a file cache shared by all fetchers, then
 * decodes them sampled to the requested size.
 */
public class ImageFetcher extends ImageResizer {
	private static final String TAG = "ImageFetcher";
	private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024;
	private static final String HTTP_CACHE_DIR = "http";

	private static DiskLruCache sHttpCache;

	/**
	 * Initialize providing a single target image size (used for both width and height).
	 */
	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize, imageSize);
	}

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		final File file = downloadBitmap(mContext, String.valueOf(data));
		return file == null ? null : super.processBitmap(file.getPath());
	}

	/**
	 * Downloads the URL into the HTTP file cache, unless it is there already.
	 *
	 * @return the cached file, or null on failure
	 */
	public static File downloadBitmap(Context context, String urlString) {
		final DiskLruCache cache = getHttpCache(context);
		if (cache == null) return null;
		if (cache.containsKey(urlString)) return new File(cache.createFilePath(urlString));

		BitmapUtils.disableConnectionReuseIfNecessary();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urlString).openConnection();
			return cache.put(urlString, connection.getInputStream());
		} catch (IOException e) {
			Log.e(TAG, "Error in downloadBitmap - " + e);
		} finally {
			if (connection != null) connection.disconnect();
		}
		return null;
	}

	private static synchronized DiskLruCache getHttpCache(Context context) {
		if (sHttpCache == null) {
			sHttpCache = DiskLruCache.openCache(DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR), HTTP_CACHE_SIZE);
		}
		return sHttpCache;
	}
}
