/*
 * Shows the artwork for the playing item, loading it asynchronously through a
 * NowPlayingImageFetcher backed by a "full_size" PNG cache. setImageUrl can be called at any time,
 * but loading happens only once both the URL and the image view exist. A URL set before the view
 * is inflated is loaded later in onResume. The orientation captured in onCreate decides whether,
 * in portrait, the fragment adds its menu items, redraws the action bar and can hide the info menu
 * item.
 */
package com.solrotix.radio.ui.nowplaying;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solrotix.radio.R;
import com.solrotix.radio.io.bitmaps.ImageCache;
import com.solrotix.radio.io.bitmaps.ImageResizer;
import com.solrotix.radio.io.bitmaps.NowPlayingImageFetcher;
import com.solrotix.radio.ui.BaseActivity;
import com.solrotix.radio.ui.BaseOrientationActivity;

/**
 * A fragment that represents an image in a player.
 * 
 */
public class NowPlayingImageFragment extends NowPlayingBaseFragment {

    // Logging
    private static final String TAG = "NowPlayingImageFragment";

    private ViewGroup mRoot;
    public ImageView mImage;
    /**
     * Last URL given to setImageUrl; while null, loading is skipped.
     */
    private String mImageUrl;
    private boolean mHasOptions;
    private ImageResizer mImageWorker;
    /**
     * Pixel width read from resources in onCreate and handed to the fetcher.
     */
    private int mImageSize;
    private boolean mHasImage = false;
    /**
     * Read once in onCreate and not refreshed afterwards.
     */
    private int mOrientation;

    /**
     * Used when the system restores the fragment; onCreate builds the worker.
     */
    public NowPlayingImageFragment() {
    }

    /**
     * Builds a worker straight away from the given context, which must be a BaseActivity for the
     * cache lookup. onCreate later replaces this worker with one sized from resources.
     */
    public NowPlayingImageFragment(Context context) {

        final ImageCache.PngCacheParams cacheParams = new ImageCache.PngCacheParams("full_size");
        mImageWorker = new NowPlayingImageFetcher(context, mImageSize);
        mImageWorker.setLoadingImage(R.drawable.ic_launcher_300x300);

        // The ImageWorker takes care of loading images into our ImageView
        // children asynchronously
        mImageWorker.setImageFadeIn(true);
        mImageWorker.setImageCache(ImageCache.findOrCreateCache((BaseActivity) context, cacheParams));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        mRoot = (ViewGroup) inflater.inflate(R.layout.fragment_now_playing_image, container, false);
        mImage = (ImageView) mRoot.findViewById(R.id.now_playing_image);

        return mRoot;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOrientation = getActivity().getResources().getConfiguration().orientation;

        mImageSize = getActivity().getResources().getDimensionPixelSize(R.dimen.now_playing_image_width);
        final ImageCache.PngCacheParams cacheParams = new ImageCache.PngCacheParams("full_size");
        mImageWorker = new NowPlayingImageFetcher(getActivity(), mImageSize);
        mImageWorker.setLoadingImage(R.drawable.ic_launcher_300x300);

        // The ImageWorker takes care of loading images into our ImageView
        // children asynchronously
        mImageWorker.setImageFadeIn(true);

        // findOrCreateCache looks the cache up through the activity, so fragments using the same
        // params can share it.
        ImageCache cache = ImageCache.findOrCreateCache((BaseActivity) getActivity(), cacheParams);

        mImageWorker.setImageCache(cache);

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        // Reloading here brings the image back after the view has been recreated.
        if (mImageUrl != null) {
            loadImage();
        }

        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            final BaseOrientationActivity activity = (BaseOrientationActivity) getActivity();
            activity.getActivityHelper().redrawActionBar(this, true);
        }

        super.onResume();

    }

    public void hideImage() {
        mImage.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            inflater.inflate(R.menu.now_playing_image_menu_items, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Skips the load while the view is null (before onCreateView or after onDestroy) or no URL has
     * been set.
     */
    public void loadImage() {
        if (mImage != null && mImageUrl != null) {
            mImageWorker.loadImage(mImageUrl, mImage);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the drawable drops the view's bitmap reference; afterwards loadImage does
        // nothing because mImage is null.
        mImage.setImageDrawable(null);
        mImage = null;
        mImageWorker = null;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
        loadImage();
    }

    /**
     * Works only in portrait, and a missing info view is ignored.
     */
    public void hideMenu() {
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            View v = getActivity().findViewById(R.id.menu_info);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    public boolean hasImage() {
        return mHasImage;
    }
}
