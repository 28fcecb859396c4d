/*
 * Lists live stations with a thumbnail, name and now-playing line, and filters them for search.
 * The adapter is its own filter query provider, so CursorAdapter's filtering calls runQuery.
 * Non-blank text goes to the provider's search URI, and blank text reloads the full list.
 * Thumbnails load through an ImageFetcher whose cache is found or created for the hosting
 * BaseActivity.
 */
package com.solrotix.radio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

public class LiveStationsAdapter extends MultiSelectListAdapter implements FilterQueryProvider {

	private ImageResizer mImageWorker;
	private int mImageThumbSize;

	public LiveStationsAdapter(Context context) {
		super(context);
		// Live stations support pull-to-refresh; the flag is inherited from
		// MultiSelectListAdapter.
		mPullToRefreshEnabled = true;
		
		// Once a provider is set, CursorAdapter's background filter query delegates to runQuery
		// below.
		setFilterQueryProvider(this);

		// Live Stations thumbnails
		mImageThumbSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_image_thumbnail_size);
		ImageCache.PngCacheParams cacheParams = new ImageCache.PngCacheParams("thumbs");
		// The memory cache gets one sixteenth of the memory class scaled to bytes: a memory class
		// of 32 gives 1024 * 1024 * 32 / 16 = 2097152 bytes.
		cacheParams.memCacheSize = 1024 * 1024 * BitmapUtils.getMemoryClass(mContext) / 16;
		mImageWorker = new ImageFetcher(mContext, mImageThumbSize);
		mImageWorker.setLoadingImage(R.drawable.ic_launcher_90x90);
		// The context must be a BaseActivity; any other context makes this cast throw
		// ClassCastException.
		mImageWorker.setImageCache(ImageCache.findOrCreateCache((BaseActivity)context, cacheParams));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final ViewHolder viewHolder = (ViewHolder) view.getTag();

		// The columns used are 2 for the station name, 9 for the current track and 3 for the image
		// key.
		viewHolder.title.setText(cursor.getString(2));
		// The current track is appended to the localized "now playing" label.
		viewHolder.nowPlaying.setText(
				new StringBuilder(mContext.getString(R.string.now_playing_live_stations)).
				append(cursor.getString(9)).toString()
		);
		setCheckbox(viewHolder.checkbox, cursor);
		// Every bind sends the row's ImageView to the shared fetcher with that row's image key.
		mImageWorker.loadImage(cursor.getString(3), viewHolder.image);
	}

	@Override
	public View newView(Context c, Cursor cursor, ViewGroup parent) {

		View newView = mInflater.inflate(R.layout.list_item_live_stations, parent, false);

		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.nowPlaying = (TextView) newView.findViewById(R.id.list_view_dek);
		viewHolder.title = (TextView) newView.findViewById(R.id.list_view_title);
		viewHolder.image = (ImageView) newView.findViewById(R.id.list_view_image);
		viewHolder.checkbox = (CheckBox) newView.findViewById(R.id.list_checkbox);
		newView.setTag(viewHolder);

		return newView;
	}

	/**
	 * Searches the live stations for the given text, or lists them all when it is blank
	 */
	@Override
	public Cursor runQuery(CharSequence constraint) {
		String[] projection = Queries.LiveStationsList.PROJECTION;
		Cursor cursor;
		// The constraint must not be null. Blank or whitespace-only text lists every station.
		if (constraint.toString().trim().length() > 0) {
			// The text is trimmed before searching, so "  espn " searches for "espn".
			Uri searchUri = EspnRadioContract.LiveStations.buildSearchUri(constraint.toString().trim());

			cursor = mContext.getContentResolver().query(
					searchUri,
					projection, // Projection to return
					null, // No selection clause
					null, // No selection arguments
					null // Default sort order
			);
		} else {
			// Only the full listing asks for DEFAULT_SORT; the search query leaves the order to
			// the provider.
			cursor = mContext.getContentResolver().query(EspnRadioContract.LiveStations.CONTENT_URI, projection,
					null, null, EspnRadioContract.LiveStations.DEFAULT_SORT);
		}
		return cursor;
	}

	static class ViewHolder {
		ImageView image;
		TextView title;
		TextView nowPlaying;
		CheckBox checkbox;
	}

}
