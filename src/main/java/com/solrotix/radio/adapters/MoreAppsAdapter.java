/*
 * Shows a list of other apps from a JSON array, each row with a title, description and image. Rows
 * come from JSONAdapter items cast to JSONObject and read by the key names in Columns. Images load
 * through an ImageFetcher whose cache is found or created for the hosting BaseActivity.
 */
package com.solrotix.radio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrotix.radio.R;
import com.solrotix.radio.io.bitmaps.ImageCache;
import com.solrotix.radio.io.bitmaps.ImageFetcher;
import com.solrotix.radio.io.bitmaps.ImageResizer;
import com.solrotix.radio.ui.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreAppsAdapter extends JSONAdapter{
	
	private ImageResizer mImageWorker;
	private int mImageThumbSize;
	
	public MoreAppsAdapter(JSONArray data, Context context) {
		super(data, context);
		
		// Initialize thumbnail sizing and cache
		mImageThumbSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_image_thumbnail_size);
		// Unlike the live stations list, no memory cache size is set on these parameters.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("thumbs");
		mImageWorker = new ImageFetcher(mContext, mImageThumbSize);
		mImageWorker.setLoadingImage(R.drawable.ic_launcher_90x90);
		// mContext must be a BaseActivity, or the cast throws ClassCastException.
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(((BaseActivity)mContext), cacheParams));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled view is reused; a new one is inflated with no parent.
		if(v == null){
			LayoutInflater vi = LayoutInflater.from(mContext);
			v = vi.inflate(R.layout.list_item_on_demand, null);
		}
		
		// Each item is assumed to be a JSONObject; any other item type makes this cast throw.
		JSONObject obj = (JSONObject) this.getItem(position);
		
		TextView title = (TextView) v.findViewById(R.id.list_view_title);
		TextView description = (TextView) v.findViewById(R.id.list_view_dek);
		ImageView image = (ImageView) v.findViewById(R.id.list_view_image);
		
		// A missing key throws and the rest of the row is skipped. If "description" is absent, the
		// title is set, but the description and image keep whatever a recycled view last showed.
		try {
			title.setText(obj.getString(Columns.TITLE));
			description.setText(obj.getString(Columns.DESCRIPTION));						
			mImageWorker.loadImage(obj.getString(Columns.IMAGE_URI), image);
		} catch (JSONException e) {}
		
		return v;
	}
	
	/**
	 * Key names read from each app's JSON object.
	 */
	private interface Columns {
		String TITLE = "title";
		String DESCRIPTION = "description";
		String IMAGE_URI = "imgURI";
	}
}
