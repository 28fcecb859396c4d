package com.solrotix.radio.io.bitmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A size-limited cache of files in one directory. When a new file takes it past its limit, the
 * least recently used files are deleted.
 */
public class DiskLruCache {
	private static final String TAG = "DiskLruCache";

	private final File mCacheDir;
	private final long mMaxByteSize;
	private long mByteSize;
	// File path to file size, the least recently used first.
	private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<String, Long>(32, 0.75f, true);
	private CompressFormat mCompressFormat = CompressFormat.JPEG;
	private int mCompressQuality = 70;

	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		mMaxByteSize = maxByteSize;
		// Files left by earlier runs count too, the oldest first.
		final File[] files = cacheDir.listFiles();
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
			}
		});
		for (File file : files) add(file);
	}

	/**
	 * Opens a cache in the given directory, creating it if needed.
	 *
	 * @return the cache, or null if the directory cannot be written or has less than maxByteSize free
	 */
	public static DiskLruCache openCache(File cacheDir, long maxByteSize) {
		cacheDir.mkdirs();
		if (cacheDir.isDirectory() && cacheDir.canWrite() && BitmapUtils.getUsableSpace(cacheDir) > maxByteSize) {
			return new DiskLruCache(cacheDir, maxByteSize);
		}
		return null;
	}

	/**
	 * Get a cache directory: in the external app cache when external storage is mounted or built
	 * in, in the internal cache otherwise.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !BitmapUtils.isExternalStorageRemovable() ? BitmapUtils.getExternalCacheDir(context) : null;
		if (dir == null) dir = context.getCacheDir();
		return new File(dir, uniqueName);
	}

	public void setCompressParams(CompressFormat compressFormat, int quality) {
		mCompressFormat = compressFormat;
		mCompressQuality = quality;
	}

	/**
	 * The path of the file that holds (or would hold) the given key.
	 */
	public String createFilePath(String key) {
		return new File(mCacheDir, UUID.nameUUIDFromBytes(key.getBytes()).toString()).getPath();
	}

	public synchronized boolean containsKey(String key) {
		// get, not containsKey, so that the entry counts as used.
		return mEntries.get(createFilePath(key)) != null;
	}

	public Bitmap get(String key) {
		return containsKey(key) ? BitmapFactory.decodeFile(createFilePath(key)) : null;
	}

	/**
	 * Stores the bitmap compressed with the format and quality set by setCompressParams.
	 */
	public void put(String key, Bitmap bitmap) {
		final File file = new File(createFilePath(key));
		try {
			final OutputStream out = new BufferedOutputStream(new FileOutputStream(file), BitmapUtils.IO_BUFFER_SIZE);
			final boolean written;
			try {
				written = bitmap.compress(mCompressFormat, mCompressQuality, out);
			} finally {
				out.close();
			}
			if (written) add(file);
			else file.delete();
		} catch (IOException e) {
			Log.e(TAG, "Error in put: " + e.getMessage());
			file.delete();
		}
	}

	/**
	 * Stores everything the stream gives; a file left incomplete by an error is deleted.
	 *
	 * @return the file
	 */
	public File put(String key, InputStream in) throws IOException {
		final File file = new File(createFilePath(key));
		final OutputStream out = new FileOutputStream(file);
		try {
			final byte[] buffer = new byte[BitmapUtils.IO_BUFFER_SIZE];
			for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
		} catch (IOException e) {
			file.delete();
			throw e;
		} finally {
			out.close();
		}
		add(file);
		return file;
	}

	private synchronized void add(File file) {
		final Long old = mEntries.put(file.getPath(), file.length());
		mByteSize += file.length() - (old == null ? 0 : old);
		// Delete the least recently used files, never the one just added, until the cache fits.
		final Iterator<Map.Entry<String, Long>> it = mEntries.entrySet().iterator();
		while (mByteSize > mMaxByteSize && mEntries.size() > 1) {
			final Map.Entry<String, Long> eldest = it.next();
			new File(eldest.getKey()).delete();
			mByteSize -= eldest.getValue();
			it.remove();
		}
	}
}
