/*
 * Binds rows of the downloads list from a clips cursor, showing title, dek, length and download
 * state. Column 7 marks a clip as downloading (1) or queued (2), and column 6 marks it as
 * downloaded. A downloading row registers a DownloadReceiver with DownloadService under the clip's
 * download URI, so the service's progress updates reach that row's bar and text. The first values
 * shown come from the cursor's byte counts. Every row's cancel button sends DownloadService an
 * intent for its clip, and the checkbox follows the selection kept in MultiSelectListAdapter.
 */
package com.solrotix.radio.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrotix.radio.R;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.service.DownloadReceiver;
import com.solrotix.radio.service.DownloadService;
import com.solrotix.radio.util.UIUtils;

public class DownloadsAdapter extends MultiSelectListAdapter{

	public DownloadsAdapter (Context context) {
		super(context);
		// Downloads offer no pull-to-refresh; the flag is inherited from MultiSelectListAdapter.
		mPullToRefreshEnabled = false;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The tag is set in newView, so only views made there can be bound here.
		final ViewHolder viewHolder = (ViewHolder) view.getTag();

		// Downloads
		final String clipId = cursor.getString(1);
		// This URI keys the progress receiver and is also the data of the cancel intent.
		final Uri downloadUri = EspnRadioContract.Clips.buildClipDownloadUri(clipId);

		// Download state of the clip
		boolean isQueued = cursor.getInt(7) == 2;
		// Any other value in column 7 falls through to the downloaded check on column 6. A row
		// matching none of the three states gets no state-specific changes.
		boolean isDownloading = cursor.getInt(7) == 1;
		boolean isDownloaded = cursor.getInt(6) == 1;
		
		// Text values
		viewHolder.title.setText(cursor.getString(13));
		viewHolder.dek.setText(cursor.getString(15));
		viewHolder.length.setText(cursor.getString(14));
		// The bar is made visible first; the queued branch then turns it invisible.
		viewHolder.progressBar.setVisibility(View.VISIBLE);
		
		if(isDownloading){

			// Downloading
			int totalBytes = cursor.getInt(3);
			int currentBytes = cursor.getInt(2);

			// Download progress
			viewHolder.progressBar.setVisibility(View.VISIBLE);
			viewHolder.listItem.setBackgroundColor(context.getResources().getColor(R.color.list_view_light_gray));
			viewHolder.downloadQueued.setVisibility(View.GONE);
			viewHolder.downloadWrapper.setVisibility(View.VISIBLE);
			viewHolder.downloadedData.setVisibility(View.VISIBLE);
			viewHolder.downloadPercent.setVisibility(View.VISIBLE);
			
			// In multi-select mode the download controls are hidden again, overriding the VISIBLE
			// set just above.
			if(!mIsMultiSelect ){
				viewHolder.downloadWrapper.setVisibility(View.VISIBLE);
			} else {
				viewHolder.downloadWrapper.setVisibility(View.GONE);
			}

			// Set the receiver before we can update the download progress
			DownloadReceiver downloadReceiver = new DownloadReceiver(
					new Handler(),
					viewHolder.progressBar,
					viewHolder.downloadedData,
					viewHolder.downloadPercent,
					clipId);

			// Each bind of a downloading row hands the service a receiver that holds this row's
			// current views, keyed by the clip's URI.
			DownloadService.setReceiver(downloadUri, downloadReceiver);

			// With totalBytes 2000000 and currentBytes 500000, the bar gets max 2000000 and
			// progress 500000, so it is a quarter full; UIUtils formats the percent and byte-count
			// text from the same pair.
			viewHolder.progressBar.setMax(totalBytes);
			viewHolder.progressBar.setProgress(currentBytes);
			viewHolder.downloadPercent.setText(UIUtils.humanReadablePercent(totalBytes, currentBytes));
			viewHolder.downloadedData.setText(UIUtils.buildDownloadString(totalBytes, currentBytes));

		} else {

			// A queued row keeps the download area and shows the queued label but no byte text.
			// INVISIBLE keeps the bar's space in the layout, and the reset to 0 clears any
			// progress left by a recycled view.
			if(isQueued) {

				// In a queue
				viewHolder.listItem.setBackgroundColor(context.getResources().getColor(R.color.list_view_light_gray));
				viewHolder.downloadWrapper.setVisibility(View.VISIBLE);
				viewHolder.downloadWrapper.setVisibility(View.VISIBLE);
				viewHolder.downloadedData.setVisibility(View.GONE);
				viewHolder.downloadPercent.setVisibility(View.GONE);
				viewHolder.downloadQueued.setVisibility(View.VISIBLE);
				viewHolder.progressBar.setVisibility(View.INVISIBLE);
				viewHolder.progressBar.setProgress(0);

			} else if (isDownloaded) {

				// Hide the progress bar
				viewHolder.downloadWrapper.setVisibility(View.GONE);
				// A finished row drops the gray background for the normal list selector.
				viewHolder.listItem.setBackgroundResource(R.drawable.list_selector);
			}
		}

		// The listener is set again on every bind so that it captures this row's clipId and URI,
		// not those of the row the view last showed.
		viewHolder.downloadCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ask the download service to remove the clip
				Intent cancelIntent = new Intent(mContext, DownloadService.class);
				// The clip id must be numeric text; otherwise parseInt throws when the button is
				// tapped.
				int id = Integer.parseInt(clipId);
				cancelIntent.setData(downloadUri).putExtra("clip_id", id).putExtra("msg_id", 6);
				mContext.startService(cancelIntent);
			}
		});

		// The checkbox is updated last, from the selection map and the cursor's current position.
		setCheckbox(viewHolder.checkbox, cursor);
	}

	@Override
	public View newView(Context c, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false so that the list, not the inflater, adds the row to its parent.
		View newView = mInflater.inflate(R.layout.list_item_downloads, parent, false);

		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.listItem = (LinearLayout) newView.findViewById(R.id.download_layout_wrapper);
		viewHolder.title = (TextView) newView.findViewById(R.id.list_view_title);
		viewHolder.dek = (TextView) newView.findViewById(R.id.list_view_dek);
		viewHolder.length = (TextView) newView.findViewById(R.id.list_view_length);
		viewHolder.checkbox = (CheckBox) newView.findViewById(R.id.list_checkbox);
		viewHolder.downloadWrapper = (RelativeLayout) newView.findViewById(R.id.download_wrapper);
		viewHolder.progressBar = (ProgressBar) newView.findViewById(R.id.download_progress);
		// Updated by the download receiver
		viewHolder.downloadedData = (TextView) newView.findViewById(R.id.downloaded_data);
		viewHolder.downloadPercent = (TextView) newView.findViewById(R.id.download_percent);
		viewHolder.downloadCancel = (ImageButton) newView.findViewById(R.id.download_cancel);
		viewHolder.downloadQueued = (TextView) newView.findViewById(R.id.download_queued);
		// Storing the holder as the tag lets bindView reach the child views without searching for
		// them again.
		newView.setTag(viewHolder);

		return newView;
	}

	/**
	 * Filled once in newView and reused for every bind of that view.
	 */
	static class ViewHolder {
		LinearLayout listItem;
		TextView title;
		TextView dek;
		TextView length;
		CheckBox checkbox;
		RelativeLayout downloadWrapper;

		// Download specific
		ProgressBar progressBar;
		TextView downloadedData;
		TextView downloadPercent;
		ImageButton downloadCancel;
		TextView downloadQueued;
	}
}
