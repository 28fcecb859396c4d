/*
 * Lists live radio stations from the contract's live-stations URI in a multi-select list ordered
 * by station_order, through a CursorLoader with id 1 that is kept in mCursorLoader. A header
 * dropdown switches between all stations and favorites by changing that loader's selection and
 * forcing a reload, and onLoadFinished picks between the list and a favorites tooltip. A click
 * opens the now-playing screen with the station's stream URL. The contextual favorite action
 * starts an add-favorite task and sends one tracking intent per selected row. A search helper is
 * rebuilt on each resume and feeds the options menu, and connection changes swap a no-connection
 * image for the content.
 */
package com.solrotix.radio.ui.liveradio;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solrotix.radio.R;
import com.solrotix.radio.adapters.LiveStationsAdapter;
import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.api.ApiManager;
import com.solrotix.radio.io.LiveStationsAddFavoriteTask;
import com.solrotix.radio.io.LiveStationsFavoritesSyncTask;
import com.solrotix.radio.io.LiveStationsSyncTask;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.service.OmnitureService;
import com.solrotix.radio.ui.BaseMultiSelectListFragment;
import com.solrotix.radio.ui.BaseOrientationActivity;
import com.solrotix.radio.ui.widget.HeaderLayout;
import com.solrotix.radio.ui.widget.MultiSelectListView;
import com.solrotix.radio.util.IntentHelper;
import com.solrotix.radio.util.ListFragmentSearchHelper;
import com.solrotix.radio.util.SimpleMenuItem;

import java.util.HashMap;
import java.util.Set;

/**
 * Displays a list of live radio stations
 */
public class LiveStationsFragment extends BaseMultiSelectListFragment 
                                  implements ListFragmentSearchHelper.SearchCallback,
                                             LoaderManager.LoaderCallbacks<Cursor>
{
	@SuppressWarnings("unused")
	private static final String TAG = "LiveStationsFragment";
	
    /**
     * Arbitrary ids for the two filters; getCurrentFilterPosition and FilterClickListener
     * translate them to and from dropdown positions 1 and 0.
     */
    private static final int FILTER_FAVORITES = 151;
    private static final int FILTER_ALL = 152;

    private HeaderLayout mHeader;
    private LinearLayout mContentWrapper;
    /**
     * Starts at FILTER_ALL, so a new fragment shows every station and the header starts at
     * position 0.
     */
    private int mCurrentFilter = FILTER_ALL;
    /**
     * Set in onCreateLoader and reused by FilterClickListener to change the query, so the listener
     * depends on the loader having been created.
     */
    private CursorLoader mCursorLoader;
    
    protected ListFragmentSearchHelper mListSearchHelper;

    private final FilterClickListener mFilterClickListener = new FilterClickListener();

    private ImageView mTooltip;

    /**
     * Use default constructor
     */
    public LiveStationsFragment()
    {
    }

    @Override
	public void runRefreshTask()
	{
    	new LiveStationsSyncTask(getActivity(), mList).execute();
    	// Serial tasks: the favourites are marked once the stations are stored.
    	new LiveStationsFavoritesSyncTask(getActivity()).execute();
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter must exist before restartLoader, because the loader callbacks swap cursors
        // into it.
        mAdapter = new LiveStationsAdapter(getActivity());
        contextualMenuResId = R.menu.contextual_favorite;
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        mRoot = inflater.inflate(R.layout.fragment_live_radio, container, false);

        mList = (MultiSelectListView)mRoot.findViewById(R.id.live_stations_list);
        mHeader = (HeaderLayout)mRoot.findViewById(R.id.list_header);
        // Restores the dropdown label from mCurrentFilter, so the header matches the filter when
        // the view is recreated while this fragment instance lives on.
        mHeader.restoreDropDownText(getCurrentFilterPosition());
        mHeader.setPopupClickListener(mFilterClickListener);
        mContentWrapper = (LinearLayout) mRoot.findViewById(R.id.live_stations_list_container);
        mNoConnection = (ImageView) mRoot.findViewById(R.id.no_connection);
        mTooltip = (ImageView) mRoot.findViewById(R.id.tooltip);
        mProgressIndicator = (ProgressBar) mRoot.findViewById(R.id.live_radio_empty);

        // isConnected comes from the base class; when offline at creation, the no-connection image
        // replaces the content wrapper until onConnectionChange reports otherwise.
        if (!isConnected)
        {
            mNoConnection.setVisibility(View.VISIBLE);
            mContentWrapper.setVisibility(View.GONE);
        }

        return mRoot;
    }

    @Override
	public void onResume()
	{
		super.onResume();
		// A new search helper is created on every resume, tied to this fragment and its adapter.
		mListSearchHelper = ListFragmentSearchHelper.createInstance(LiveStationsFragment.this,
				mAdapter,LiveStationsFragment.this);
	}
    
    @Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) 
	{
        // The search item is added only while connected; the null check covers a menu created
        // before the first onResume has made the helper.
        if(isConnected)
        {
    		inflater.inflate(R.menu.search_menu_item, menu);
    		//setup search view
    		if(mListSearchHelper!=null)
    		{
    			mListSearchHelper.onCreateOptionsMenu(menu);
    		}
        }
    	super.onCreateOptionsMenu(menu,inflater);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
       // The search helper gets the item first, and the base class sees it only when the helper
       // returns false; this relies on onResume having created the helper.
       return  mListSearchHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
     }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_favorite:
                // ApiManager joins the selected ids into one string for the task, and the same
                // selection is tracked before the task starts.
                String selected = ApiManager.formatMultipleIds(mAdapter.getSelectedItems());

                // track adding a favorite
                trackSelectedItems(mAdapter.getSelectedItems());

                new LiveStationsAddFavoriteTask(getActivity()).execute(selected);
                break;
        }
        // Returns false on every path, so the event is never marked consumed here.
        return false;
    }

    @Override
    public void onPause()
    {
    	super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        int adjPosition = mAdapter.getAdjustedPosition(position);
        Cursor cursor = (Cursor) mAdapter.getItem(adjPosition);
        
        // station_key is found by column name, while the URL and title use the fixed indexes 6 and
        // 2 of the projection.
        String stationKey = cursor.getString(cursor.getColumnIndex("station_key"));
        Uri liveStationUri = EspnRadioContract.LiveStations.buildLiveStationUri(stationKey);
        
        // Live stations play without a queue: a null queue and index -1.
        Intent intent = IntentHelper.generateNowPlayingIntent(getActivity(), getStreamUrl(cursor),
            getStreamType(cursor), liveStationUri, null, -1, cursor.getString(2));
        IntentHelper.startNowPlayingActivity(getActivity(), intent);
    }

    /**
     * Get the stream url of the station at the cursor
     * 
     * @param cursor
     * @return
     */
    private String getStreamUrl(Cursor cursor)
    {
        // Column 6 of Queries.LiveStationsList.PROJECTION.
        return cursor.getString(6);
    }

    /**
     * Get the stream type of the station at the cursor
     * 
     * @param cursor
     * @return
     */
    private int getStreamType(Cursor cursor)
    {
        // Every station reports PLAY_LIVE_RADIO_SHOUTCAST, whatever the cursor holds.
        return MediaPlayerService.PLAY_LIVE_RADIO_SHOUTCAST;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        String[] projection = Queries.LiveStationsList.PROJECTION;
        // Kept in the field so the filter listener can change this loader's selection later; the
        // initial query has no selection and so returns every station.
        mCursorLoader = new CursorLoader(getActivity(),
                                         EspnRadioContract.LiveStations.CONTENT_URI,
                                         projection,
                                         null,
                                         null,
                                         "station_order ASC");
        return mCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        mAdapter.swapCursor(cursor);
        // There are three outcomes. The favorites filter with no rows shows the favorites tooltip,
        // and any non-empty result shows the list. The all-stations filter with no rows changes no
        // visibility, so the progress bar stays as it was.
        if (mCurrentFilter == FILTER_FAVORITES
            && cursor.getCount() == 0)
        {
            mList.setVisibility(MultiSelectListView.GONE);
            mList.getRefreshableView().setVisibility(MultiSelectListView.GONE);
            mTooltip.setImageResource(R.drawable.tooltip_favorites);
            mTooltip.setVisibility(ImageView.VISIBLE);
            mProgressIndicator.setVisibility(ProgressBar.GONE);
        }
        else if (cursor.getCount() != 0)
        {
            mList.setVisibility(MultiSelectListView.VISIBLE);
            mList.getRefreshableView().setVisibility(MultiSelectListView.VISIBLE);
            mTooltip.setVisibility(ImageView.GONE);
            mProgressIndicator.setVisibility(ProgressBar.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's reference to the cursor the loader is about to release.
        mAdapter.swapCursor(null);
    }

    /**
     * Get int for the filter selected in the dropdown
     * 
     * @return
     */
    private int getCurrentFilterPosition()
    {
        // FILTER_ALL and any other value map to position 0; only FILTER_FAVORITES maps to 1.
        int position = 0;
        switch (mCurrentFilter)
        {
            case FILTER_FAVORITES:
                position = 1;
                break;
        }
        return position;
    }

    @Override
    public void removeExtraViews()
    {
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

        // Pull-to-refresh is off during multi-select and turned back on in addExtraViews.
        mList.setPullToRefreshEnabled(false);
    }

    @Override
    public void addExtraViews()
    {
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
        mList.setPullToRefreshEnabled(true);
    }
    
    @Override
	public void showExtraViews() 
	{		
		// Restores the tabs, header and pull-to-refresh, then redraws the action bar through the
		// host, which must be a BaseOrientationActivity for the cast to succeed.
		addExtraViews();
		
		((BaseOrientationActivity)getActivity()).getActivityHelper().redrawActionBar(LiveStationsFragment.this, false);
	}
	
	@Override
	public void hideExtraViews() {
		// Same as removeExtraViews, with no action bar redraw.
		removeExtraViews();
	}
	
    @Override
	public void onConnectionChange(boolean connectionState)
	{
    	// Toggles the same two views that onCreateView sets when it starts offline.
    	if (!connectionState)
        {
            mNoConnection.setVisibility(View.VISIBLE);
            mContentWrapper.setVisibility(View.GONE);
        }
        else
        {
            mNoConnection.setVisibility(View.GONE);
            mContentWrapper.setVisibility(View.VISIBLE);
        }
	}
    
    @Override
	public String getOmniTag()
	{
		return "live_stations";
	}
    
    /**
     * Maps dropdown position 0 to all stations and 1 to favorites, setting the filter, the
     * selection and the unchanged station_order sort, then updates the header and reloads. Any
     * other position returns before the header or loader is touched.
     */
    private class FilterClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
        {
            switch (pos)
            {
                case 0:
                    mCurrentFilter = FILTER_ALL;
                    mCursorLoader.setSortOrder("station_order ASC");
                    mCursorLoader.setSelection(null);
                    break;

                case 1:
                    mCurrentFilter = FILTER_FAVORITES;
                    mCursorLoader.setSortOrder("station_order ASC");
                    // Restricts the query to rows whose favorite column is 1.
                    mCursorLoader.setSelection("favorite=1");
                    break;

                default:
                    return;
            }

            mHeader.postFilterClick((SimpleMenuItem)parent.getItemAtPosition(pos));
            // forceLoad reruns the query on the existing loader with the new selection, and the
            // result arrives through onLoadFinished.
            mCursorLoader.forceLoad();
        }
    }
    
    /**
     * record the user's favorites in omniture
     * @param itemIds the list of selected items
     */
    private void trackSelectedItems(HashMap<Integer, Integer> itemIds)
    {
        // track each favorite
        Set<Integer> keySet = itemIds.keySet();
        // Each key of the selection map is used as a cursor row, and the map's values are not
        // read. The adapter's shared cursor is moved to that row, and column 12 is sent as the
        // tracked value, one service start per item; for example, keys 0 and 3 start two tracking
        // intents.
        for (Integer key : keySet)
        {
            mAdapter.getCursor().moveToPosition(key);
            String cluster = mAdapter.getCursor().getString(12);
            getActivity().startService(IntentHelper.generateOmnitureIntent(getActivity(),
                                                                            OmnitureService.TRACK_FAVORITE,
                                                                            cluster));
        }
    }
    
}
