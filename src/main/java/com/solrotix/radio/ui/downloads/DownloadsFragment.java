/*
 * Shows the clips from the contract's downloads URI in a multi-select list ordered by download
 * start time, loaded through a CursorLoader with id 6. Each finished load rebuilds mQueue, a list
 * of now-playing intents for rows whose column 6 equals 1. A list click hands that queue, plus the
 * clicked clip's index in it, to the now-playing screen. Requests go to DownloadService as intents
 * carrying a "msg_id" extra: 7 is sent on every onCreate, and 4, with the selected ids, from the
 * contextual trash action. onLoadFinished reads the views found in onCreateView, so it depends on
 * that having run first.
 */
package com.solrotix.radio.ui.downloads;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solrotix.radio.R;
import com.solrotix.radio.adapters.DownloadsAdapter;
import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.service.DownloadService;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.ui.BaseMultiSelectListFragment;
import com.solrotix.radio.ui.widget.MultiSelectListView;
import com.solrotix.radio.util.IntentHelper;

import java.util.ArrayList;

public class DownloadsFragment extends BaseMultiSelectListFragment 
                               implements LoaderManager.LoaderCallbacks<Cursor>
{
	private String TAG = "DownloadsFragment";
	
    /**
     * Playback queue, replaced on every load; it starts empty, so a click before the first load
     * finds no match and passes index -1.
     */
    private ArrayList<Intent> mQueue;

	private ImageView mTooltip;
	private ProgressBar mProgressIndicator;
    /**
     * Use default constructor
     */
    public DownloadsFragment()
	{
        mQueue = new ArrayList<Intent>();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        // The adapter is created before the loader is started because every loader callback swaps
        // its cursor into mAdapter.
        mAdapter = new DownloadsAdapter(getActivity());
        contextualMenuResId = R.menu.contextual_delete;
        // restartLoader discards any earlier loader with id 6, so each onCreate queries afresh
        // instead of reusing old results.
        getLoaderManager().restartLoader(6, null, this);

        // restart the notification queue when the user visits the downlaods list
        Intent rebuildDownlaodQueue = new Intent(getActivity(), DownloadService.class);
        // The service reads the request type from the "msg_id" extra; this file sends 7 here and 4
        // for deletion.
        rebuildDownlaodQueue.putExtra("msg_id", 7);
        getActivity().startService(rebuildDownlaodQueue);
	}

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_downloads, container, false);
        
        mList = (MultiSelectListView) view.findViewById(R.id.download_list);
        // Pull-to-refresh stays off for this list, which matches the empty runRefreshTask.
        mList.setPullToRefreshEnabled(false);
        mTooltip = (ImageView) view.findViewById(R.id.tooltip);
        mProgressIndicator = (ProgressBar) view.findViewById(R.id.downloads_empty);
        
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	switch (item.getItemId()) {
	    	case R.id.menu_trash:
	    		Intent deleteIntent = new Intent(getActivity(), DownloadService.class);
	    		// The adapter's selected items go to the service under "clip_ids" together with
	    		// msg_id 4.
	    		deleteIntent.putExtra("clip_ids", mAdapter.getSelectedItems())
	    				    .putExtra("msg_id", 4);
	    		getActivity().startService(deleteIntent);
	    		break;
    	}
        // Returns false on every path, including after the trash action, so the menu event is
        // never reported as consumed here.
        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) 
    {
    	// The raw ListView position is converted by the adapter first; the cursor is read at that
    	// adjusted row, with column 1 the clip id that builds the clip URI, column 4 the stream
    	// URL and column 13 the description.
    	int adjPosition = mAdapter.getAdjustedPosition(position);
    	Cursor cursor = (Cursor) mAdapter.getItem(adjPosition);
		String uid = cursor.getString(1);
		String url = cursor.getString(4);
		Uri uri = EspnRadioContract.Clips.buildClipUri(uid);
        String description = cursor.getString(13);
		// The queue holds only finished downloads, so the start index is the clip's place in it.
		int queuePosition = -1;
		// Matches the clip URI against each queued intent's data; the loop keeps the last match
		// and leaves -1 when the row is not queued, such as a row whose column 6 is not 1.
		// Example: with clips A, B, C queued, clicking B gives 1.
		for (int i = 0; i < mQueue.size(); i++)
			if (uri.equals(mQueue.get(i).getData())) queuePosition = i;
		// The clicked clip plays as PLAY_MY_STATIONS with the whole queue attached, while the
		// queued intents themselves were built as PLAY_ON_DEMAND.
		Intent intent = IntentHelper.generateNowPlayingIntent(getActivity(), url, 
			MediaPlayerService.PLAY_MY_STATIONS, uri, mQueue, queuePosition, description);
		IntentHelper.startNowPlayingActivity(getActivity(), intent);
    }
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		// Oldest download first; this order also fixes the order of mQueue.
		String sortOrder = "download_start_time ASC";
		String[] projection = Queries.DownloadQuery.PROJECTION;
    	CursorLoader cursorLoader = new CursorLoader(getActivity(),
                                                     EspnRadioContract.Clips.DOWNLOADS_URI,
                                                     projection,
                                                     null,
                                                     null,
                                                     sortOrder);
    	return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
	    // Build the playback queue from the downloads
	    mQueue = new ArrayList<Intent>();
	    // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
	    // runs and mQueue stays empty.
	    cursor.moveToFirst();
	    while (! cursor.isAfterLast())
	    {
	        // Only queue clips whose status column is 1
	        if (cursor.getInt(6) == 1)
	        {
                // Each queued intent carries its cursor row, not its index in mQueue, and no queue
                // of its own. With three rows where only rows 0 and 2 qualify, queue indexes 0 and
                // 1 carry positions 0 and 2.
                String cid = cursor.getString(1);
                Uri clipUri = EspnRadioContract.Clips.buildClipUri(cid);
                mQueue.add(IntentHelper.generateNowPlayingIntent(getActivity(),
                                                                 cursor.getString(4),
                		                                         MediaPlayerService.PLAY_ON_DEMAND,
                                                                 clipUri,
                                                                 null,
                                                                 cursor.getPosition(),
                                                                 cursor.getString(13)));
	        }
	        cursor.moveToNext();
	    }

        // The progress bar is hidden after every load, whether or not rows came back.
        mProgressIndicator.setVisibility(ListView.GONE);
		// The row count, not the queue size, decides what is shown, so rows that are all unqueued
		// still show the list.
		if (cursor.getCount() > 0)
		{
			mAdapter.swapCursor(cursor);
			mTooltip.setVisibility(ImageView.GONE);
			mList.setVisibility(MultiSelectListView.VISIBLE);
			mList.getRefreshableView().setVisibility(MultiSelectListView.VISIBLE);
		}
		else
		{
			// With no rows the adapter gets null, and the tooltip image replaces both the list and
			// its inner refreshable view.
			mAdapter.swapCursor(null);
			mTooltip.setVisibility(ImageView.VISIBLE);
			mList.setVisibility(MultiSelectListView.GONE);
			mList.getRefreshableView().setVisibility(MultiSelectListView.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
        // Drops the adapter's reference to the cursor the loader is about to release.
        mAdapter.swapCursor(null);
	}

    /**
     * Hide tab layout while in multiselect mode
     */
    @Override
    public void removeExtraViews()
    {
        // Both views are looked up in the host activity and null-checked, so a host lacking either
        // one is skipped.
        View tabs = getActivity().findViewById(android.R.id.tabs);
        if (tabs != null)
        {
            tabs.setVisibility(View.GONE);
        }

        View headerLayout = getActivity().findViewById(R.id.list_header);
        if (headerLayout != null)
        {
            headerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Show tab layout while exit multiselect mode
     */
    @Override
    public void addExtraViews()
    {
        // Reverses removeExtraViews for the same two views, with the same null checks.
        View tabs = getActivity().findViewById(android.R.id.tabs);
        if (tabs != null)
        {
            tabs.setVisibility(View.VISIBLE);
        }
        View headerLayout = getActivity().findViewById(R.id.list_header);
        if (headerLayout != null)
        {
            headerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No-op: this list keeps its state whatever the connection.
     */
    @Override
	public void onConnectionChange(boolean connectionState)
	{
    }

    /**
     * No-op; pull-to-refresh is disabled for this list in onCreateView.
     */
    @Override
	public void runRefreshTask() 
	{
	}

    @Override
	public String getOmniTag()
	{
		return "downloads";
	}
}
