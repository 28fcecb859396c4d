/*
 * Binds on-demand clip rows from a cursor into list items that start playback when tapped and show
 * each clip's download state. newView inflates the row once and stores its child views in a
 * ViewHolder tag. bindView reads fixed column indexes, resets the recycled row, and chooses
 * between downloading, queued, downloaded and idle layouts. While a clip is downloading, a
 * DownloadReceiver kept in the holder is passed to DownloadService for that clip's download URI.
 * The download and cancel buttons send start-service intents, and the queue set through
 * setNowPlayingQueue goes with each playback intent.
 */
package com.solrotix.radio.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrotix.radio.R;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.service.DownloadReceiver;
import com.solrotix.radio.service.DownloadService;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.service.OmnitureService;
import com.solrotix.radio.ui.widget.RobotoTextView;
import com.solrotix.radio.util.IntentHelper;
import com.solrotix.radio.util.TimeUtils;
import com.solrotix.radio.util.UIUtils;

import java.util.ArrayList;
import java.util.Random;

public class OnDemandClipsAdapter extends CursorAdapter {
    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * Shared by every row's tap handler and read at tap time; it is null until setNowPlayingQueue
     * is called.
     */
    private ArrayList<android.content.Intent> mNowPlayingQueue;

    Random rndNumbers = new Random( );

    /**
     * Child views cached per row; downloadReceiver holds the receiver created for the row's
     * current binding, if there is one.
     */
    static class ViewHolder {
        TextView title;
        TextView dek;
        TextView length;
        RobotoTextView date;
        ImageButton downloadButton;
        DownloadReceiver downloadReceiver;
        RelativeLayout downloadWrapper;
        ProgressBar progressBar;
        TextView downloadedData;
        TextView downloadQueued;
        TextView downloadPercent;
        ImageButton downloadCancel;
    }

    public OnDemandClipsAdapter(Context context) {
        // Starts with no cursor and flags 0, so rows appear only after a cursor is supplied
        // through CursorAdapter's cursor-swapping methods.
        super(context, null, 0);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    } 

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View retView = mInflater.inflate(R.layout.list_item_on_demand_clips, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.title = (TextView) retView.findViewById(R.id.list_view_title);
        viewHolder.dek = (TextView) retView.findViewById(R.id.list_view_dek);
        viewHolder.length = (TextView) retView.findViewById(R.id.list_view_length);
        viewHolder.date = (RobotoTextView) retView.findViewById(R.id.list_view_date);
        viewHolder.downloadButton = (ImageButton) retView.findViewById(R.id.list_view_download);
        viewHolder.downloadWrapper = (RelativeLayout) retView.findViewById(R.id.download_wrapper);
        viewHolder.progressBar = (ProgressBar) retView.findViewById(R.id.download_progress);
        viewHolder.downloadedData = (TextView) retView.findViewById(R.id.downloaded_data);
        viewHolder.downloadPercent = (TextView) retView.findViewById(R.id.download_percent);
        viewHolder.downloadQueued = (TextView) retView.findViewById(R.id.download_queued);
        viewHolder.downloadCancel = (ImageButton) retView.findViewById(R.id.download_cancel);
        retView.setTag(viewHolder);

        return retView;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        // Columns are read by fixed index: 1 clip id, 2 current bytes, 3 total bytes, 6 downloaded
        // flag, 7 download status, 11 remote URL, 13 title, 14 length, 15 dek, 18 date. The
        // cursor's projection must match this order.
        final String clipId = cursor.getString(1);
        final String remoteUrl = cursor.getString(11);
        final Uri clipUri = EspnRadioContract.Clips.buildClipUri(clipId);
        final Uri downloadUri = EspnRadioContract.Clips.buildClipDownloadUri(clipId);
    
        // Captured at bind time; the tap handler passes it with the queue into the now-playing
        // intent.
        final int position = cursor.getPosition();
        final String title = cursor.getString(13);

        // Status 1 means downloading and 2 means queued. Downloading is tested first, then queued,
        // then the downloaded flag, so exactly one layout applies to each row.
        final boolean isDownloaded = cursor.getInt(6) == 1;
        final boolean isQueued = cursor.getInt(7) == 2;
        final boolean isDownloading = cursor.getInt(7) == 1;

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Playback uses PLAY_ON_DEMAND mode with the remote URL from column 11.
                android.content.Intent nowPlayingIntent = IntentHelper.generateNowPlayingIntent(mContext, remoteUrl
                    , MediaPlayerService.PLAY_ON_DEMAND, clipUri, mNowPlayingQueue, position, title); 

                IntentHelper.startNowPlayingActivity(mContext, nowPlayingIntent);
            }
        });

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(cursor.getString(13));
        holder.dek.setText(cursor.getString(15));
        holder.length.setText(cursor.getString(14));
        // The date in column 18 is parsed with NOW_PLAYING_CLIP_FORMAT and rewritten in
        // CLIP_LIST_FORMAT.
        holder.date.setText(
            TimeUtils.reFormatDate(
                cursor.getString(18), TimeUtils.NOW_PLAYING_CLIP_FORMAT, TimeUtils.CLIP_LIST_FORMAT));
        // Reset for recycled rows; downloadReceiver is cleared so a row that is no longer
        // downloading drops the receiver from its earlier binding.
        holder.downloadButton.setSelected(false);
        holder.downloadButton.setEnabled(true);
        holder.downloadReceiver = null;
        // Made visible again because the queued branch hides the bar, and this view may have been
        // bound as a queued row before.
        holder.progressBar.setVisibility(View.VISIBLE);

        if (isDownloading) {
            final int totalBytes = cursor.getInt(3);
            final int currentBytes = cursor.getInt(2);
            holder.downloadButton.setSelected(true);
            holder.downloadButton.setEnabled(false);
            holder.downloadQueued.setVisibility(View.GONE);
            holder.downloadWrapper.setVisibility(View.VISIBLE);
            holder.downloadedData.setVisibility(View.VISIBLE);
            holder.downloadPercent.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);

            // The bar's max is total bytes and its value is current bytes; for example, 3,000,000
            // total with 1,500,000 done draws it half full.
            holder.progressBar.setMax(cursor.getInt(3));
            holder.progressBar.setProgress(cursor.getInt(2));


            holder.downloadPercent.setText( UIUtils.humanReadablePercent(totalBytes, currentBytes) );
            holder.downloadedData.setText( UIUtils.buildDownloadString(totalBytes, currentBytes) );
        
            // A fresh receiver bound to this row's bar and labels is stored in the holder, then
            // handed to DownloadService keyed by this clip's download URI.
            holder.downloadReceiver = new DownloadReceiver(
                new Handler()
                , holder.progressBar, holder.downloadedData, holder.downloadPercent, clipId);
            DownloadService.setReceiver(downloadUri, holder.downloadReceiver);
        } else if (isQueued) {
            holder.downloadButton.setSelected(true);
            holder.downloadButton.setEnabled(false);

            holder.downloadWrapper.setVisibility(View.VISIBLE);
            holder.downloadedData.setVisibility(View.GONE);
            holder.downloadPercent.setVisibility(View.GONE);
            holder.downloadQueued.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the bar's space in the layout while the queued
            // label is shown.
            holder.progressBar.setVisibility(View.INVISIBLE);
        } else if (isDownloaded) {
            holder.downloadButton.setSelected(true);
            // A selected, disabled button takes no clicks, so a downloaded clip cannot be
            // requested again from this row.
            holder.downloadButton.setEnabled(false);

            holder.downloadWrapper.setVisibility(View.GONE);
        } else {
            holder.downloadWrapper.setVisibility(View.GONE);
            holder.downloadButton.setSelected(false);
        }
    
        holder.downloadButton.setOnClickListener(  new View.OnClickListener() {
            public void onClick(View v) {               
                android.content.Intent i = new android.content.Intent(mContext, DownloadService.class);
                // The request carries message id 1, the download URI as data and the remote URL as
                // remote_uri; the tracking intent below is sent as a separate service start after
                // it.
                i.setData(downloadUri).putExtra("remote_uri", remoteUrl).putExtra("msg_id", 1); 
                mContext.startService(i);

                // Track the clip download
                mContext.startService(IntentHelper.generateOmnitureIntent(mContext, OmnitureService.TRACK_DOWNLOAD_SINGLE, clipId));
            }
        });

        holder.downloadCancel.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                android.content.Intent i = new android.content.Intent(mContext, DownloadService.class);
                // parseInt throws NumberFormatException for a non-numeric clip id. The cancel
                // request sends message id 6 with the numeric id as clip_id and the same download
                // URI.
                int intClipId = Integer.parseInt(clipId);
                i.setData(downloadUri).putExtra("clip_id", intClipId).putExtra("msg_id", 6); 
                mContext.startService(i);
            }
        });
    } 

    /**
     * Keeps the caller's list by reference, so later edits to it show up in taps on rows that are
     * already bound.
     */
    public void setNowPlayingQueue(ArrayList<android.content.Intent> intents) {
        this.mNowPlayingQueue = intents;
    }
}
