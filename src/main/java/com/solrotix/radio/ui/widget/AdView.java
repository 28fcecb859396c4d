/*
 * An ImageView that, as it is built, fetches an XML ad description over HTTP in the background,
 * picks the click-through URL, image URL and alt text out of MobileCreative elements, then loads
 * that image into itself through a cached image fetcher. The inner task owns the HTTP client: it
 * is created in onPreExecute, used in doInBackground and closed in onPostExecute. The three parsed
 * fields are written on the background thread and read only after completion on the UI thread. A
 * click on the ad starts a tracking service and then opens the click-through URL.
 */
package com.solrotix.radio.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.solrotix.radio.R;
import com.solrotix.radio.io.bitmaps.BitmapUtils;
import com.solrotix.radio.io.bitmaps.ImageCache;
import com.solrotix.radio.io.bitmaps.ImageFetcher;
import com.solrotix.radio.io.bitmaps.ImageResizer;
import com.solrotix.radio.service.OmnitureService;
import com.solrotix.radio.ui.BaseActivity;
import com.solrotix.radio.util.EspnHttpClient;
import com.solrotix.radio.util.IntentHelper;
import com.solrotix.radio.util.ParserUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdView extends ImageView {
	
	protected ImageResizer mImageWorker;
	
	private static final String TAG = "AdView";

	interface Tags {
		String MOBILE_CREATIVE = "MobileCreative";
		String CLICK_THROUGH = "ClickThroughUrl";
		String IMAGE = "Image";
		String URL = "Url";
		String ALT = "AltText";
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);

		final String url = context.getResources().getString(R.string.DoubleClick);
		new DoubleClickAdTask(context).execute(url);
	}
	
	private class DoubleClickAdTask extends AsyncTask<String, Void, Bitmap> {
		protected EspnHttpClient mHttpClient;
		private String mClickUrl;
		private String mImageUrl;
		private String mImageAlt;

		private final Context mContext;

		public DoubleClickAdTask(Context context) {
			mContext = context;

			setScaleType(ScaleType.FIT_XY);
			
	        // building the async ImageWorker that will download the sponsor image
	        ImageCache.PngCacheParams cacheParams =
	                        new ImageCache.PngCacheParams("thumbs");
	        // Memory class is in megabytes, so a 32 MB class gives 1024 * 1024 * 32 / 16, a 2 MB
	        // memory cache.
	        cacheParams.memCacheSize = 1024 * 1024 * BitmapUtils.getMemoryClass(mContext) / 16;
	        mImageWorker = new ImageFetcher(mContext, 300, 50);
	        mImageWorker.setLoadingImage(null);
	        // The cast means the view's context must be a BaseActivity, or construction throws
	        // ClassCastException.
	        mImageWorker.setImageCache(ImageCache.findOrCreateCache(
	        		(BaseActivity)context, cacheParams));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Built on the UI thread before the background work starts, and paired with the close
			// in onPostExecute.
			mHttpClient = EspnHttpClient.newInstance(buildUserAgent(mContext));
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			final String url = params[0];

			// If we don't have an ad url, return
			if (params[0] == null) return null;

			final HttpUriRequest request = new HttpGet(url);
			try {
				final HttpResponse response = mHttpClient.execute(request);

				response.getStatusLine().getStatusCode();
				final HttpEntity entity = response.getEntity();
				final InputStream in = entity.getContent();

				final XmlPullParser parser = ParserUtils.newPullParser(in);
				// Scans to the end of the document and hands each MobileCreative start tag to
				// parseAd, so a later creative overwrites any fields set by an earlier one.
				while (true) {
					final int type = parser.next();
					if (type == XmlPullParser.END_DOCUMENT) break;

					String tagName = parser.getName();
					if (type == XmlPullParser.START_TAG && 
							Tags.MOBILE_CREATIVE.equals(tagName)) {

						parseAd(parser);
					}
				}

				if (in != null) in.close();

			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			mHttpClient.close();
    		// If no creative was parsed, mImageUrl and mImageAlt are still null here.
    		mImageWorker.loadImage(mImageUrl, AdView.this);
			setContentDescription(mImageAlt);

			// The click handler is attached only when a click-through URL was found.
			if (mClickUrl != null) {
				OnClickListener adClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						final Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(mClickUrl));
						// The banner-click tracking service is started before the browser
						// activity.
						mContext.startService(IntentHelper.generateOmnitureIntent(mContext,
								OmnitureService.TRACK_BANNER_CLICK, mImageAlt));

						mContext.startActivity(intent);
					}
				};
				AdView.this.setOnClickListener(adClickListener);
			}
		}


		/**
		 * Reads until the end tag that closes the creative, found when depth falls back to
		 * outerDepth, and stores text by the name of the innermost open tag. For example, in Image
		 * containing Url holding x, innerTagName is Url when text x arrives, so x becomes
		 * mImageUrl. The enclosing Image tag is not checked, so any Url element inside the
		 * creative sets the image URL.
		 */
		private void parseAd(XmlPullParser parser) throws XmlPullParserException,
		IOException {
			final int outerDepth = parser.getDepth();
			String innerTagName = null;
			while (true) {
				final int type = parser.next();

				if ((type == XmlPullParser.END_TAG && parser.getDepth() <= outerDepth)
						|| type == XmlPullParser.END_DOCUMENT) {
					break;
				}
				if(type == XmlPullParser.START_TAG) {
					innerTagName = parser.getName();
				}
				else if (type == XmlPullParser.END_TAG) {
					// Clearing the name on each end tag keeps whitespace text between sibling tags
					// from overwriting a stored value.
					innerTagName = null;
				}
				else if(type == XmlPullParser.TEXT) {
					String text = parser.getText();
					if (Tags.CLICK_THROUGH.equals(innerTagName))
						mClickUrl = text;
					else if (Tags.URL.equals(innerTagName))
						mImageUrl = text;
					else if (Tags.ALT.equals(innerTagName))
						mImageAlt = text;
				}
			}
		}

		private String buildUserAgent(Context context) {
			return "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_2) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.63 Safari/535.7";
		}
	}

	public static String ReadInputStream(InputStream in) throws IOException { 
		StringBuffer stream = new StringBuffer(); 
		byte[] b = new byte[4096]; 
		// Reads 4096-byte chunks until read returns -1, decoding each chunk with the platform
		// default charset.
		for (int n; (n = in.read(b)) != -1;) { 
		    stream.append(new String(b, 0, n)); 
		} 
		return stream.toString(); 
	}
}
