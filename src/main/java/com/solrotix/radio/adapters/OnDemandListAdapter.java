/*
 * Lists shows from a cursor, each with a title, a time-since label and a thumbnail fetched through
 * a shared image cache. The adapter is also its own filter query provider. Filtering calls
 * runQuery, which either searches shows by text or returns the full sorted list.
 */
package com.solrotix.radio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrotix.radio.R;
import com.solrotix.radio.io.bitmaps.BitmapUtils;
import com.solrotix.radio.io.bitmaps.ImageCache;
import com.solrotix.radio.io.bitmaps.ImageFetcher;
import com.solrotix.radio.io.bitmaps.ImageResizer;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.ui.BaseActivity;
import com.solrotix.radio.util.TimeUtils;

public class OnDemandListAdapter extends CursorAdapter implements FilterQueryProvider {
	private final LayoutInflater mInflater;
	private Context mContext;
	private ImageResizer mImageWorker;
    private int mImageThumbSize;

	static class ViewHolder {
		TextView title;
		TextView date;
		ImageView image;
    }

	public OnDemandListAdapter(Context context) {
		super(context, null, 0);
		mContext = context;
		mInflater = LayoutInflater.from(context);
        // Thumbnail size in pixels from the list_image_thumbnail_size dimension; it is handed to
        // the image fetcher.
        mImageThumbSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_image_thumbnail_size);

        // Computed as a tenth of the memory class times 1024 * 1024, so a memory class of 64 gives
        // 6,710,886. The product is computed in int, so it overflows once the memory class reaches
        // 2048.
        final int cacheSize = 1024 * 1024 * BitmapUtils.getMemoryClass(mContext) / 10;
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("thumbs");
        cacheParams.memCacheSize = cacheSize;

        mImageWorker = new ImageFetcher(mContext, mImageThumbSize);
        mImageWorker.setLoadingImage(R.drawable.ic_launcher_90x90);
        // The context must be a BaseActivity, or this cast throws ClassCastException. The cache is
        // found or created using the thumbs parameters.
        mImageWorker.setImageCache(ImageCache.findOrCreateCache((BaseActivity) context, cacheParams));

		// Routes CursorAdapter filtering to runQuery below.
		this.setFilterQueryProvider(this);
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		View retView = mInflater.inflate(R.layout.list_item_on_demand, parent, false);
		ViewHolder viewHolder = new ViewHolder() ;
		viewHolder.date = (TextView) retView.findViewById(R.id.list_view_dek);
		viewHolder.title= (TextView) retView.findViewById(R.id.list_view_title);
		viewHolder.image = (ImageView) retView.findViewById(R.id.list_view_image);
		retView.setTag(viewHolder);
		return retView;
	}
	
	@Override
	public void bindView(final View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setText(cursor.getString(2));
		// Column 2 is the title; column 3 is read as a long timestamp and shown as time since.
		holder.date.setText(TimeUtils.toTimeSinceString(cursor.getLong(3)));  
		holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Column 4 holds the image location. The fetcher shows the launcher placeholder while
		// loading, and loading is requested again each time a recycled view is rebound.
		mImageWorker.loadImage(cursor.getString(4),holder.image);
	}

	@Override
    public Cursor runQuery(CharSequence constraint) {
        Cursor cursor;
        // A constraint with text queries the show search URI with the trimmed text; blank or
        // whitespace-only text lists every show, newest first. The constraint must not be null.
        if (constraint.toString().trim().length()>0) {
            final String[] projection = Queries.OnDemandList.PROJECTION;
            final Uri searchUri = EspnRadioContract.Shows.buildSearchUri(constraint.toString().trim());        
            // No sort order is given for searches, so results come back in the provider's own
            // order.
            cursor = mContext.getContentResolver().query(searchUri, projection, null, null, null);
        } else {
            cursor = mContext.getContentResolver().query(EspnRadioContract.Shows.CONTENT_URI,
                    Queries.OnDemandList.PROJECTION, null, null, EspnRadioContract.Shows.DEFAULT_SORT);
        }
        return cursor;
    }
}
