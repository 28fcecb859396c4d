package com.solrotix.radio.io.bitmaps;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Now Playing image handler for ESPNRadio
 *
 */
public class NowPlayingImageFetcher extends ImageFetcher {
    private static final String TAG = "NowPlayingImageFetcher";
	
	/**
	 * Initialize providing a single target image size (used for both width and height);
	 * 
	 * @param context
	 * @param imageSize
	 */
    public NowPlayingImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
    }

    /**
     * The bitmap is downloaded to a file, sampled down to the fetcher's size, and then given the
     * Now Playing effects.
     */
    private Bitmap processBitmap(String data) {
        File f = downloadBitmap(mContext, data);
        if (f != null) {
            // Resample the file to get image of correct size
            final Bitmap bitmap = decodeSampledBitmapFromFile(f.toString(), mImageWidth, mImageHeight);
            if (bitmap != null) {
            	// Add the shine and reflection
            	return BitmapUtils.createNowPlayingImage(mContext, bitmap);
            } 
        }
        // Returns null when either the download or the decode fails.
        return null;
    }

	@Override
	protected Bitmap processBitmap(Object data) {
		// String.valueOf turns null into "null". The String argument picks the private overload
		// rather than this method.
		return this.processBitmap(String.valueOf(data));
	}

}
