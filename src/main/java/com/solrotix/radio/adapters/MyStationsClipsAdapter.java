/*
 * Binds clip rows from a cursor into list items that start playback when tapped and show each
 * clip's download state, with multi-select behaviour taken from MultiSelectListAdapter. newView
 * inflates each row once and caches its child views in a ViewHolder tag. bindView runs for every
 * recycled row: it reads fixed cursor column indexes, resets the row, then picks one of four
 * download layouts. Taps build a now-playing intent from the queue given through
 * setNowPlayingQueue, and the download and cancel buttons send start-service intents to
 * DownloadService. Long presses go to the fragment held weakly in mFragment.
 */
package com.solrotix.radio.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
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
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.service.OmnitureService;
import com.solrotix.radio.ui.mystations.MyStationClipsFragment;
import com.solrotix.radio.util.IntentHelper;
import com.solrotix.radio.util.TimeUtils;
import com.solrotix.radio.util.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MyStationsClipsAdapter extends MultiSelectListAdapter {
	private final LayoutInflater mInflater;
	private final Context mContext;
	/**
	 * Queue passed to every row's now-playing intent; it is read when a row is tapped, not at bind
	 * time, and is null until setNowPlayingQueue is called.
	 */
	private ArrayList<android.content.Intent> mNowPlayingQueue;
	/**
	 * Held weakly so the adapter does not keep the fragment reachable; get() returns null once the
	 * fragment has been collected.
	 */
	private WeakReference<MyStationClipsFragment> mFragment;

	/**
	 * Caches a row's child views so bindView does not repeat findViewById on every rebind.
	 */
	static class ViewHolder {
		TextView title;
		TextView dek;
		TextView length;
		TextView date;
		ImageButton downloadButton;
		LinearLayout buttonWrapper;
		CheckBox checkbox;
		View divider;
		ResultReceiver downloadReceiver;
		RelativeLayout downloadWrapper;
		ProgressBar progressBar;
		TextView downloadedData;
		TextView downloadQueued;
		TextView downloadPercent;
		ImageButton downloadCancel;
	}

	public MyStationsClipsAdapter(Context context, MyStationClipsFragment fragment) {
		super(context);
		mContext = context;
		this.mFragment = new WeakReference<MyStationClipsFragment>(fragment);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View retView = mInflater.inflate(R.layout.list_item_my_stations_clips, parent, false);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.title = (TextView) retView.findViewById(R.id.list_view_title);
		viewHolder.dek = (TextView) retView.findViewById(R.id.list_view_dek);
		viewHolder.length = (TextView) retView.findViewById(R.id.list_view_length);
		viewHolder.date = (TextView) retView.findViewById(R.id.list_view_date);
		viewHolder.downloadButton = (ImageButton) retView.findViewById(R.id.list_view_download);
		viewHolder.buttonWrapper = (LinearLayout) retView.findViewById(R.id.download_btn_wrapper);
		viewHolder.checkbox = (CheckBox) retView.findViewById(R.id.list_checkbox);
		viewHolder.divider = retView.findViewById(R.id.list_view_divider);
		viewHolder.downloadWrapper = (RelativeLayout) retView.findViewById(R.id.download_wrapper);
		viewHolder.progressBar = (ProgressBar) retView.findViewById(R.id.download_progress);
		viewHolder.downloadedData = (TextView) retView.findViewById(R.id.downloaded_data);
		viewHolder.downloadQueued = (TextView) retView.findViewById(R.id.download_queued);
		viewHolder.downloadPercent = (TextView) retView.findViewById(R.id.download_percent);
		viewHolder.downloadCancel = (ImageButton) retView.findViewById(R.id.download_cancel);
		retView.setTag(viewHolder);

		return retView;
	}

	@Override
	public void bindView(final View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		// Columns are read by fixed index: 1 clip id, 2 title, 3 date, 4 stream URL, 5 dek, 6
		// length, 7 downloaded flag, 8 download status, 9 current bytes, 10 total bytes. The
		// cursor's projection must keep this order.
		final String clipId = cursor.getString(1);
		final String streamUrl = cursor.getString(4);
		final Uri clipUri = EspnRadioContract.Clips.buildClipUri(clipId);
		final Uri downloadUri = EspnRadioContract.Clips.buildClipDownloadUri(clipId);

		// Captured at bind time; the tap handler passes it with the queue into the now-playing
		// intent.
		final int position = cursor.getPosition();
		final String title = cursor.getString(2);

		// Status 1 means downloading and 2 means queued. The chain below tests downloading first,
		// then queued, then the downloaded flag, so a row with status 1 shows progress even if
		// column 7 is also 1.
		final boolean isDownloaded = cursor.getInt(7) == 1;
		final boolean isQueued = cursor.getInt(8) == 2;
		final boolean isDownloading = cursor.getInt(8) == 1;

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				android.content.Intent nowPlayingIntent = IntentHelper.generateNowPlayingIntent(
						mContext, streamUrl, MediaPlayerService.PLAY_MY_STATIONS, clipUri,
						mNowPlayingQueue, position, title);
				IntentHelper.startNowPlayingActivity(mContext, nowPlayingIntent);
			}
		});

		// If the fragment has been collected, get() yields null and null is passed as the
		// long-click listener.
		view.setOnLongClickListener(mFragment.get());
		setCheckbox(holder.checkbox, cursor);

		// A recycled view still shows the previous clip's state, so the wrapper and button are
		// reset before the branches below set them again.
		holder.downloadWrapper.setVisibility(View.GONE);
		holder.downloadButton.setSelected(false);
		holder.downloadButton.setEnabled(true);

		holder.title.setText(title);
		holder.dek.setText(cursor.getString(5));
		holder.length.setText(cursor.getString(6));
		holder.date.setText(TimeUtils.reFormatDate(cursor.getString(3), TimeUtils.NOW_PLAYING_CLIP_FORMAT, TimeUtils.CLIP_LIST_FORMAT));

		// In multi-select mode the download controls are hidden. The tap listener set above is
		// also replaced, so a tap performs a long click and reaches the fragment's handler instead
		// of starting playback; this must come after that listener is set.
		if (mIsMultiSelect) {
			holder.buttonWrapper.setVisibility(View.GONE);
			holder.divider.setVisibility(View.GONE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					view.performLongClick();
				}
			});
		} else {
			holder.buttonWrapper.setVisibility(View.VISIBLE);
		}

		// Restored here because the queued branch hides the bar on whatever view it binds, and
		// that view may be reused for another row.
		holder.progressBar.setVisibility(View.VISIBLE);
		if (isDownloading) {
			int totalBytes = cursor.getInt(10);
			int currentBytes = cursor.getInt(9);
			holder.downloadQueued.setVisibility(View.GONE);
			holder.downloadWrapper.setVisibility(View.VISIBLE);
			holder.downloadedData.setVisibility(View.VISIBLE);
			holder.downloadPercent.setVisibility(View.VISIBLE);
			holder.downloadButton.setSelected(true);
			holder.downloadButton.setEnabled(false);
			
			if (!mIsMultiSelect) {
				holder.downloadWrapper.setVisibility(View.VISIBLE);
			}
			// Max comes from total bytes and progress from current bytes; for example, 2,000,000
			// total with 500,000 done draws the bar a quarter full.
			holder.progressBar.setMax(cursor.getInt(10));
			holder.progressBar.setProgress(cursor.getInt(9));

			// A new receiver bound to this row's bar and text views is passed to DownloadService,
			// keyed by the clip's download URI.
			DownloadReceiver downloadReceiver = new DownloadReceiver(new Handler(), holder.progressBar,
					holder.downloadedData, holder.downloadPercent, clipId);
			DownloadService.setReceiver(downloadUri, downloadReceiver);
			holder.downloadPercent.setText(UIUtils.humanReadablePercent(totalBytes, currentBytes));
            holder.downloadedData.setText( UIUtils.buildDownloadString(totalBytes, currentBytes) );
		} else if (isQueued) {
			holder.downloadButton.setSelected(true);
			holder.downloadButton.setEnabled(false);
			holder.downloadWrapper.setVisibility(View.VISIBLE);
			holder.downloadedData.setVisibility(View.GONE);
			holder.downloadPercent.setVisibility(View.GONE);
			holder.downloadQueued.setVisibility(View.VISIBLE);
			// A queued row shows the queued label in place of byte counts, with the bar zeroed and
			// INVISIBLE so it keeps its layout space.
			holder.progressBar.setProgress(0);
			holder.progressBar.setVisibility(View.INVISIBLE);
		} else if (isDownloaded) {
			holder.downloadButton.setSelected(true);
			holder.downloadButton.setEnabled(false);
			holder.downloadWrapper.setVisibility(View.GONE);
		} else {
			holder.downloadWrapper.setVisibility(View.GONE);
			holder.downloadButton.setSelected(false);
		}

		holder.downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				android.content.Intent i = new android.content.Intent(mContext,
						DownloadService.class);
				// The request carries message id 1, the download URI as data and the stream URL as
				// remote_uri; the tracking intent is sent afterwards as a separate service start.
				i.setData(downloadUri)
						.putExtra("remote_uri", streamUrl)
						.putExtra("msg_id", 1);
				mContext.startService(i);

				// Track the clip download
				mContext.startService(IntentHelper.generateOmnitureIntent(mContext,
						OmnitureService.TRACK_DOWNLOAD_SINGLE, clipId));
			}
		});

		holder.downloadCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				android.content.Intent i = new android.content.Intent(mContext,
						DownloadService.class);
				// parseInt throws NumberFormatException if the clip id is not a decimal integer.
				// The cancel request carries message id 6 with the numeric id as clip_id.
				int intClipId = Integer.parseInt(clipId);
				i.setData(downloadUri).putExtra("clip_id", intClipId)
						.putExtra("msg_id", 6);
				mContext.startService(i);
			}
		});
	}

	@Override
	public void removeItem(Integer key) {
    }
	
	/**
	 * Stores the caller's list itself, not a copy, so later changes to it are seen by tap handlers
	 * that are already bound.
	 */
	public void setNowPlayingQueue(ArrayList<android.content.Intent> intents) {
		this.mNowPlayingQueue = intents;
	}
}
