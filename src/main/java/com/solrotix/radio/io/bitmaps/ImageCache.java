package com.solrotix.radio.io.bitmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

/**
 * A memory cache in front of a disk cache of processed bitmaps, keyed by the image's URL. The
 * cache of an activity lives in a retained fragment, so it survives configuration changes.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 5;
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10;
	private static final int COMPRESS_QUALITY = 70;

	private final LruCache<String, Bitmap> mMemoryCache;
	private final DiskLruCache mDiskCache;

	private ImageCache(Context context, ImageCacheParams params) {
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return BitmapUtils.getBitmapSize(bitmap);
			}
		};
		// Null when there is no room on disk: the memory cache then works alone.
		mDiskCache = DiskLruCache.openCache(DiskLruCache.getDiskCacheDir(context, params.uniqueName), DISK_CACHE_SIZE);
		if (mDiskCache != null) mDiskCache.setCompressParams(params.compressFormat, COMPRESS_QUALITY);
	}

	/**
	 * Returns the activity's cache for params.uniqueName, creating it (and the retained fragment that
	 * keeps it) the first time.
	 */
	public static ImageCache findOrCreateCache(FragmentActivity activity, ImageCacheParams params) {
		final FragmentManager fm = activity.getSupportFragmentManager();
		final String tag = TAG + params.uniqueName;
		RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = new RetainFragment();
			// The fragment holds no state, so losing the commit after onSaveInstanceState is harmless.
			fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
		}
		if (fragment.mCache == null) fragment.mCache = new ImageCache(activity, params);
		return fragment.mCache;
	}

	void addBitmapToCache(String data, Bitmap bitmap) {
		mMemoryCache.put(data, bitmap);
		if (mDiskCache != null && !mDiskCache.containsKey(data)) mDiskCache.put(data, bitmap);
	}

	Bitmap getBitmapFromMemCache(String data) {
		return mMemoryCache.get(data);
	}

	Bitmap getBitmapFromDiskCache(String data) {
		return mDiskCache == null ? null : mDiskCache.get(data);
	}

	/**
	 * Cache settings: the directory name under the cache dir, the memory cache size in bytes and,
	 * here, JPEG on disk.
	 */
	public static class ImageCacheParams {
		final String uniqueName;
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
		CompressFormat compressFormat = CompressFormat.JPEG;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}

	/**
	 * Cache settings that keep PNG on disk, for images with transparency.
	 */
	public static class PngCacheParams extends ImageCacheParams {
		public PngCacheParams(String uniqueName) {
			super(uniqueName);
			compressFormat = CompressFormat.PNG;
		}
	}

	/**
	 * A fragment with no view, retained across configuration changes, that holds a cache.
	 */
	public static class RetainFragment extends Fragment {
		ImageCache mCache;

		public RetainFragment() {
			setRetainInstance(true);
		}
	}
}
