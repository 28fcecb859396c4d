package com.solrotix.radio.io.bitmaps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads images into ImageViews off the main thread, through an optional ImageCache. Each view
 * gets its own task, and a view reused for other data cancels its old task. This class decodes
 * local image files, sampled down to the requested size; subclasses fetch from elsewhere by
 * overriding processBitmap.
 */
public class ImageResizer {
	private static final int FADE_IN_TIME = 200;

	protected Context mContext;
	protected int mImageWidth;
	protected int mImageHeight;
	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap;

	public ImageResizer(Context context, int imageWidth, int imageHeight) {
		mContext = context;
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	/**
	 * Set the placeholder shown while an image loads, and for null data; null shows nothing.
	 */
	public void setLoadingImage(Bitmap bitmap) {
		mLoadingBitmap = bitmap;
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	/**
	 * If true, a loaded image fades in instead of replacing the placeholder at once.
	 */
	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * Shows the image for the data (a URL or path): at once when it is in the memory cache,
	 * otherwise the placeholder until a background task has loaded it.
	 */
	@SuppressLint("NewApi")
	public void loadImage(Object data, ImageView imageView) {
		if (data == null) {
			imageView.setImageBitmap(mLoadingBitmap);
			return;
		}
		final Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(String.valueOf(data));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
			imageView.setImageDrawable(new AsyncDrawable(mContext.getResources(), mLoadingBitmap, task));
			// From Honeycomb execute() runs tasks one at a time, so slow downloads would hold
			// up every other AsyncTask of the app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}

	/**
	 * Makes the bitmap for the data; runs on a background thread.
	 *
	 * @return the bitmap, or null if it could not be made
	 */
	protected Bitmap processBitmap(Object data) {
		return decodeSampledBitmapFromFile(String.valueOf(data), mImageWidth, mImageHeight);
	}

	/**
	 * Decodes an image file, subsampled by the largest power of two that keeps both sides at least
	 * the requested size.
	 *
	 * @return the bitmap, or null if the file cannot be decoded
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
				&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	/**
	 * Cancels the view's task if it loads other data.
	 *
	 * @return false if the view's task already loads this data
	 */
	private static boolean cancelPotentialWork(Object data, ImageView imageView) {
		final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			if (data.equals(task.mData)) return false;
			// Not interrupted: the task still finishes and caches its image, which it no longer shows.
			task.cancel(false);
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		final Drawable drawable = imageView == null ? null : imageView.getDrawable();
		return drawable instanceof AsyncDrawable ? ((AsyncDrawable) drawable).mTaskReference.get() : null;
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mContext.getResources(), bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * The placeholder a view shows while its task runs; it also ties the view to the task.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> mTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			mTaskReference = new WeakReference<BitmapWorkerTask>(task);
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final Object mData;
		private final WeakReference<ImageView> mImageViewReference;

		public BitmapWorkerTask(Object data, ImageView imageView) {
			mData = data;
			mImageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			final String key = String.valueOf(mData);
			Bitmap bitmap = null;
			if (mImageCache != null && !isCancelled() && getAttachedImageView() != null) {
				bitmap = mImageCache.getBitmapFromDiskCache(key);
			}
			if (bitmap == null && !isCancelled() && getAttachedImageView() != null) {
				bitmap = processBitmap(mData);
			}
			// A disk hit goes to the memory cache only; the disk cache already holds it.
			if (bitmap != null && mImageCache != null) mImageCache.addBitmapToCache(key, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			final ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) setImageBitmap(imageView, bitmap);
		}

		/**
		 * The view, while it still belongs to this task.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = mImageViewReference.get();
			return getBitmapWorkerTask(imageView) == this ? imageView : null;
		}
	}
}
