/*
 * Shows the signed-in user's saved stations, newest first, from the user stations content URI,
 * next to a fixed list of built-in stations from a string array. Tapping either list opens the
 * station screen with a STATION_TYPE that MyStationClipsFragment reads: user stations also pass
 * their URI, title and clip JSON, built-in entries only a title. The loader restarts on each
 * resume, refresh runs a sync task, and the contextual trash item sends the selected ids to a
 * delete task. Connection changes swap both lists for a no-connection image.
 */
package com.solrotix.radio.ui.mystations;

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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solrotix.radio.R;
import com.solrotix.radio.adapters.MyStationsAdapter;
import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.api.ApiManager;
import com.solrotix.radio.io.UserStationDeleteTask;
import com.solrotix.radio.io.UserStationSyncTask;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.service.authentication.AuthenticationService;
import com.solrotix.radio.ui.BaseActivity;
import com.solrotix.radio.ui.BaseMultiSelectListFragment;
import com.solrotix.radio.ui.EspnDialogFragment;
import com.solrotix.radio.ui.widget.HeaderLayout;
import com.solrotix.radio.ui.widget.MultiSelectListView;

import java.util.HashMap;

public class MyStationsFragment extends BaseMultiSelectListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Shadowed in onActivityCreated by a local of the same name holding the full class name.
     */
    private final String              TAG = "MyStationsFragment";
    private ListView                  mEspnStations;
    private HeaderLayout              mHeaderLayout;
    private LinearLayout              mContentWrapper;
    private LinearLayout              mEspnStationsWrapper;
    /**
     * Supplies the first name shown in the list header.
     */
    private AuthenticationService     mAuthService;
    private ProgressBar               mProgressIndicator;

    @Override
    public void runRefreshTask() {
        // The list is passed along so the task can work with the pull-to-refresh view.
        final UserStationSyncTask userStationSyncTask = new UserStationSyncTask(getActivity(), mList);
        userStationSyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mAuthService = AuthenticationService.getInstance(getActivity());
        this.mAdapter = new MyStationsAdapter(getActivity());
        // Every user station is deletable, so the delete contextual menu is always set.
        this.contextualMenuResId = R.menu.contextual_delete;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is the user's first name followed by a fixed string, upper-cased when set.
        String personalizeStationsHeading = this.mAuthService.getFirstName()
                + getString(R.string.my_stations_header);
        // Inflated against the container without attaching, as a fragment's view must be returned
        // unattached.
        this.mRoot = inflater.inflate(R.layout.fragment_my_stations, container, false);
        this.mContentWrapper = (LinearLayout) this.mRoot.findViewById(R.id.my_stations_list_container);
        this.mNoConnection = (ImageView) this.mRoot.findViewById(R.id.no_connection);
        this.mList = (MultiSelectListView) this.mRoot.findViewById(R.id.user_stations_list);
        this.mEspnStationsWrapper = (LinearLayout) this.mRoot.findViewById(R.id.espn_stations_wrapper);
        this.mEspnStations = (ListView) this.mRoot.findViewById(R.id.espn_stations);
        this.mHeaderLayout = (HeaderLayout) this.mRoot.findViewById(R.id.my_stations_header);
        this.mHeaderLayout.setText(personalizeStationsHeading.toUpperCase());
        this.mProgressIndicator = (ProgressBar) this.mRoot.findViewById(android.R.id.empty);
        
        // The built-in stations are plain strings, so a tap has only the position and the text to
        // go on.
        this.mEspnStations.setAdapter(new ArrayAdapter<String>(
                getActivity(),
                R.layout.list_item_simple,
                getActivity().getResources().getStringArray(R.array.espn_stations)));

        this.mEspnStations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
                Intent intent = new Intent(MyStationsFragment.this.getActivity(), MyStationActivity.class);
                intent.putExtra(Intent.EXTRA_TITLE, (String) list.getItemAtPosition(pos));
                
                // Position 0 opens trending and every other position opens editors' pick, so the
                // order of the string array matters. No data URI is set, so the clip screen has no
                // station key.
                if (pos == 0) {
                    intent.putExtra(MyStationClipsFragment.STATION_TYPE,
                            MyStationClipsFragment.TRENDING_NOW_TYPE);
                }
                else {
                    intent.putExtra(MyStationClipsFragment.STATION_TYPE,
                            MyStationClipsFragment.EDITORS_PICK_TYPE);
                }

                ((BaseActivity) MyStationsFragment.this.getActivity()).openActivityOrFragment(intent);
            }
        });

        // hide the lists if we aren't connected
        if (!this.isConnected) {
            this.mNoConnection.setVisibility(View.VISIBLE);
            this.mContentWrapper.setVisibility(View.GONE);
            this.mEspnStationsWrapper.setVisibility(View.GONE);
        }

        return mRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This local TAG holds the class name and shadows the field. It keys the first-run flag,
        // so the MY_STATION_DIALOG opens only on the first run.
        final String TAG = this.getClass().getName();
        
        // The dialog is opened and the flag set before the base class runs its own setup.
        if (this.getFirstRun(TAG)) {
            ((BaseActivity) getActivity()).openDialog(EspnDialogFragment.MY_STATION_DIALOG);
            this.setRunned(TAG);
        }
        
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting on every resume re-queries the stations after returning from a station or
        // edit screen.
        getLoaderManager().restartLoader(9, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_trash:                
                // Unlike the clips screen, the rows are not removed from the adapter here; the
                // list changes only when the loader delivers new data.
                HashMap<Integer, Integer> ids = this.mAdapter.getSelectedItems();
                final String formattedIds = ApiManager.formatMultipleIds(ids);
                final UserStationDeleteTask userStationDeleteTask = new UserStationDeleteTask(getActivity(), false);
                userStationDeleteTask.execute(formattedIds);
                return true;
            default:
                return false;
        }
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] projection = Queries.UserStationQuery.PROJECTION;
        
        // All user stations, unfiltered, newest creation_date first.
        final CursorLoader loader = new CursorLoader(getActivity(), EspnRadioContract.UserStations.CONTENT_URI, projection,
                null, null, "creation_date DESC");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The list and its inner refreshable view are made visible only once data has arrived; the
        // progress bar is hidden at the same time.
        this.mAdapter.swapCursor(cursor);
        this.mProgressIndicator.setVisibility(View.GONE);
        this.mList.setVisibility(View.VISIBLE);
        this.mList.getRefreshableView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        this.mAdapter.swapCursor(null);
    }    
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getAdjustedPosition maps the list position to an adapter position; -1 means there is no
        // station row there and the tap is ignored.
        final int adjustedPosition = this.mAdapter.getAdjustedPosition(position);
        if (adjustedPosition != -1) {
            final Cursor cursor = (Cursor) this.mAdapter.getItem(adjustedPosition);
            // Columns 1, 2 and 3 give the station key, title and clip JSON that the clip screen
            // reads from the intent.
            final String key = cursor.getString(1);
            final Uri showUri = EspnRadioContract.UserStations.buildUserStationUri(key);
            final String stationTitle = cursor.getString(2);
            final String clipData = cursor.getString(3);
            
            Intent intent = new Intent(Intent.ACTION_VIEW, showUri);
            intent.putExtra(Intent.EXTRA_TITLE, stationTitle);
            intent.putExtra(MyStationClipsFragment.CLIP_DATA_KEY, clipData);
            intent.putExtra(MyStationClipsFragment.STATION_TYPE,
                    MyStationClipsFragment.USER_STATION_TYPE);
            ((BaseActivity) getActivity()).openActivityOrFragment(intent);
        }        
    }
    
    @Override
    public void removeExtraViews() {
        // Tabs and header are looked up in the activity and may be absent, so both are
        // null-checked; addExtraViews shows them again.
        View tabs = getActivity().findViewById(android.R.id.tabs);
        if (tabs != null) {
            tabs.setVisibility(View.GONE);
        }

        View header = getActivity().findViewById(R.id.my_stations_header);
        if (header != null) {
            header.setVisibility(View.GONE);
        }

        View espnStations = getActivity().findViewById(R.id.espn_stations_wrapper);
        espnStations.setVisibility(View.GONE);
        
        this.mList.setPullToRefreshEnabled(false);
    }    

    @Override
    public void addExtraViews() {
        View tabs = getActivity().findViewById(android.R.id.tabs);
        if (tabs != null) {
            tabs.setVisibility(View.VISIBLE);
        }

        View header = getActivity().findViewById(R.id.my_stations_header);
        if (header != null) {
            header.setVisibility(View.VISIBLE);
        }

        View espnStations = getActivity().findViewById(R.id.espn_stations_wrapper);
        espnStations.setVisibility(View.VISIBLE);
        
        this.mList.setPullToRefreshEnabled(true);
    }
    
    @Override
    public void onConnectionChange(boolean hasConnection) {
        // The guard skips updates while the fragment is detached; the disconnected branch matches
        // what onCreateView does at creation, and reconnecting shows both lists again.
        if (this.isAdded()) {
            if (!hasConnection) {
                this.mNoConnection.setVisibility(View.VISIBLE);
                this.mContentWrapper.setVisibility(View.GONE);
                this.mEspnStationsWrapper.setVisibility(View.GONE);
            }
            else {
                this.mNoConnection.setVisibility(View.GONE);
                this.mContentWrapper.setVisibility(View.VISIBLE);
                this.mEspnStationsWrapper.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public String getOmniTag() {
        // Uses the same tag as the station clips screen.
        return "my_stations";
    }
    
}
