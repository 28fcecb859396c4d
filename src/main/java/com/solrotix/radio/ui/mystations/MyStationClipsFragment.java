/*
 * Shows the clips of one station in a list that a CursorLoader fills from the clips content URI,
 * limited to a set of clip keys. onCreate reads the station URI, title, type and optional clip
 * JSON from the fragment arguments. The type decides which endpoint a refresh calls and whether
 * rows can be deleted. Each refresh task parses clip keys into mIdList and restarts the loader,
 * and onCreateLoader rebuilds the IN selection from them. onLoadFinished turns the rows into a
 * now-playing queue of play intents and switches the secondary menu and the no-audio tooltip.
 */
package com.solrotix.radio.ui.mystations;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solrotix.radio.R;
import com.solrotix.radio.adapters.MyStationsClipsAdapter;
import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.api.ApiManager;
import com.solrotix.radio.io.ApiSyncTask;
import com.solrotix.radio.io.EspnStationClipHandler;
import com.solrotix.radio.io.UserStationClipHandler;
import com.solrotix.radio.io.UserStationGenomeTask;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.service.DownloadService;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.service.OmnitureService;
import com.solrotix.radio.ui.BaseActivity;
import com.solrotix.radio.ui.BaseMultiSelectListFragment;
import com.solrotix.radio.ui.BaseOrientationActivity;
import com.solrotix.radio.ui.widget.MultiSelectListView;
import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;
import com.solrotix.radio.util.IntentHelper;
import com.solrotix.radio.util.JsonHelper;
import com.solrotix.radio.util.SimpleMenu;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyStationClipsFragment extends BaseMultiSelectListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnLongClickListener {

    private static final String TAG = MyStationClipsFragment.class.getSimpleName();
    /**
     * Station kinds passed under STATION_TYPE; they pick the refresh endpoint, the contextual menu
     * and the page name.
     */
    public static final int    USER_STATION_TYPE  = 0;
    public static final int    TRENDING_NOW_TYPE  = 1;
    public static final int    EDITORS_PICK_TYPE  = 2;
    public static final String STATION_TYPE       = "station_type";
    public static final String CLIP_DATA_KEY      = "clip_data";
    
    private ImageView          mNoAudioTooltip;
    private ViewGroup          mSecondaryMenu;
    private Uri mStationUri;
    private String mStationKey;
    private String mStationTitle;
    private int                mStationType;
    /**
     * Clip keys that limit the query; stays null until clip JSON or a refresh supplies them.
     */
    private ArrayList<String>  mIdList;
    /**
     * Built together with mArguments by formatSelection; both stay null while mIdList is null, so
     * the loader then passes no filter.
     */
    private String mSelection;
    private String[] mArguments;

    @Override
    public void runRefreshTask() {
        // User stations are refreshed by station key and get the list so pull-to-refresh can be
        // ended; the other task reads the fragment's own mList and mStationType.
        if (mStationType == USER_STATION_TYPE) {
            UserStationClipTask userStationClipTask = new UserStationClipTask(mStationKey, getActivity(), mList);
            userStationClipTask.execute();
        }
        else {
            EspnStationClipTask espnStationClipTask = new EspnStationClipTask(getActivity());
            espnStationClipTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turning the arguments back into an Intent lets the data URI and extras be read as if the
        // screen had been launched directly.
        Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mStationUri = intent.getData();
        mStationTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (mStationUri != null) {
            // The key exists only when a URI was given; the trending and editors' pick entries
            // from MyStationsFragment set no URI, so their key stays null.
            mStationKey = EspnRadioContract.Shows.getShowKey(mStationUri);
        }
        // A missing type gives -1, which matches no constant: refresh then takes the non-user
        // branch and getOmniPage returns mStationKey.
        mStationType = intent.getIntExtra(MyStationClipsFragment.STATION_TYPE, -1);
        // User stations opened from MyStationsFragment carry their clip JSON, so the first load is
        // already filtered before any refresh.
        if (intent.getStringExtra(MyStationClipsFragment.CLIP_DATA_KEY) != null) {
            mIdList = JsonHelper.getClipIdList(intent.getStringExtra(MyStationClipsFragment.CLIP_DATA_KEY), mStationType);
        }
        mAdapter = new MyStationsClipsAdapter(getActivity(), this);
        // Only user stations get the delete contextual menu.
        if (mStationType == USER_STATION_TYPE) {
            this.contextualMenuResId = R.menu.contextual_delete;
        }
        else {
            this.contextualMenuResId = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_station_clips, null);
        mSecondaryMenu = (ViewGroup) root.findViewById(R.id.secondary_actionbar);
        this.mNoAudioTooltip = (ImageView) root.findViewById(R.id.tooltip_no_audio_available);
        mList = (MultiSelectListView) root.findViewById(R.id.my_station_clips_list);
        // The listener receives row views; onLongClick maps each view back to its list position.
        getListView().setOnLongClickListener(this);
        // The progress bar sits in the empty-view slot and is hidden in onLoadFinished.
        mProgressIndicator = (ProgressBar) root.findViewById(android.R.id.empty);
        // Must run after mSecondaryMenu is found, because the menu is rendered into that view.
        onCreateSecondaryMenu();
        
        return root;
    }

    @Override
    public boolean onListItemLongClick(ListView l, View v, int position, long id) {            
        return super.onListItemLongClick(l, v, position, id);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }
    
    @Override
    public boolean onLongClick(View v) {
        // Rows take their own clicks, so the list never sees a long press: a row's long press
        // toggles its check, and the first check starts the delete mode.
        int position = getListView().getPositionForView(v);
        getListView().setItemChecked(position, !getListView().isItemChecked(position));
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_action_menu_items, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;        
        switch (item.getItemId()) {
            case R.id.menu_manage_station:
                // Opens the station editor for this station's URI and title in edit mode.
                Intent intent = new Intent(Intent.ACTION_EDIT, mStationUri);
                intent.putExtra(Intent.EXTRA_TITLE, mStationTitle);
                intent.putExtra(MyStationsManageFragment.EXTRA_MODE, MyStationsManageFragment.EDIT_MODE);
                ((BaseActivity) getActivity()).openActivityOrFragment(intent);
                handled = true;
                break;
            case R.id.menu_download_all:
                // Reuses the selection and arguments from the last loader creation, so the
                // download covers the same clips the list shows.
                Intent downloadAll = new Intent(getActivity(), DownloadService.class);
                downloadAll.setData(EspnRadioContract.Clips.CONTENT_URI)
                        .putExtra("selection", mSelection)
                        .putExtra("arguments", mArguments)
                        .putExtra("projection", Queries.ClipDownloads.PROJECTION)
                        .putExtra("msg_id", 2);
                getActivity().startService(downloadAll);
                
                // The download-all tracking event is sent only after the download service has been
                // started.
                getActivity().startService(IntentHelper.generateOmnitureIntent(getActivity(), OmnitureService.TRACK_DOWNLOAD_ALL, null));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }    

    public void onCreateSecondaryMenu() {
        // Items from both menu resources collect in one SimpleMenu; user stations get their own
        // items first, and download-all is always added. The cast requires a
        // BaseOrientationActivity host.
        Menu menu = new SimpleMenu(getActivity());
        if (mStationType == USER_STATION_TYPE) {
            getActivity().getMenuInflater().inflate(R.menu.secondary_user_station, menu);
        }
        getActivity().getMenuInflater().inflate(R.menu.secondary_download_all, menu);
        ((BaseOrientationActivity) getActivity()).getActivityHelper().onSecondaryMenuCreate(mSecondaryMenu, menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] projection = Queries.ClipDownloads.PROJECTION;
        // The selection is rebuilt on every loader creation, so restartLoader after a refresh
        // picks up the new keys.
        if (mIdList != null) {
            mSelection = formatSelection();
        }
        final CursorLoader loader = new CursorLoader(getActivity(), EspnRadioContract.Clips.CONTENT_URI, projection,
                mSelection, mArguments, "rating ASC");
        return loader;
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The queue is built before the swap, from the same cursor the adapter will show.
        buildQueue(cursor);
        // Every result is swapped in, since the loader closes the cursor it replaces. An empty
        // result shows the no-audio tooltip and leaves the secondary menu's visibility as it was.
        mAdapter.swapCursor(cursor);
        if (cursor.getCount() > 0) {
            mSecondaryMenu.setVisibility(View.VISIBLE);
            mNoAudioTooltip.setVisibility(View.GONE);
        }
        else {
            mNoAudioTooltip.setVisibility(View.VISIBLE);
        }
        mProgressIndicator.setVisibility(View.GONE);        
    }
    
    /**
     * One play intent per row, in cursor order, with the row index as queue position; three rows
     * give positions 0, 1 and 2. Column 1 supplies the clip key for the clip URI.
     */
    private void buildQueue(Cursor cursor) {
        ArrayList<Intent> nowPlayingQueue = new ArrayList<Intent>();
        // On an empty cursor isAfterLast is already true, so the loop is skipped and an empty
        // queue is set.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final Uri requestedUri = EspnRadioContract.Clips.buildClipUri(cursor.getString(1));
            Intent playIntent = IntentHelper.generateNowPlayingIntent(getActivity(), cursor.getString(4),
                    MediaPlayerService.PLAY_MY_STATIONS, requestedUri, null, cursor.getPosition(), cursor.getString(2));
            nowPlayingQueue.add(playIntent);
            cursor.moveToNext();
        }
        ((MyStationsClipsAdapter)mAdapter).setNowPlayingQueue(nowPlayingQueue);
        
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * For keys [a, b, c] this gives "clip_key IN (?,?,?) " and mArguments {a, b, c}; keys are
     * bound as arguments and never written into the SQL text.
     */
    private String formatSelection() {
        StringBuilder sb = new StringBuilder();

        // Replaces mArguments as a side effect, so it must be paired with assigning mSelection to
        // keep the two in step.
        this.mArguments = new String[mIdList.size()];

        sb.append("clip_key");
        sb.append(" IN (");
        for (int i = 0; i < mIdList.size(); i++) {
            this.mArguments[i] = mIdList.get(i);
            sb.append("?");
            if (i != mIdList.size() - 1) {
                sb.append(",");
            }
        }
        sb.append(") ");

        return sb.toString();
    }
    
    public void resetLoader() {
        // The refresh tasks end asynchronously and may finish after the fragment is detached;
        // restarting the loader calls onCreateLoader again.
        if (this.isAdded()) {
            getLoaderManager().restartLoader(4, null, this);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_trash:                
                // The delete request is sent and the selected rows are removed from the adapter at
                // once, without waiting for the task's result.
                HashMap<Integer, Integer> ids = mAdapter.getSelectedItems();
                final String formattedIds = ApiManager.formatMultipleIds(ids);
                final UserStationGenomeTask userStationClipDeleteTask = new UserStationGenomeTask(getActivity(), mList, 2);
                userStationClipDeleteTask.execute(formattedIds);
                mAdapter.removeSelectedItems();
                return true;
            default:
                return false;
        }
    }
   
    @Override
    public void removeExtraViews() {
        // Hides the secondary menu and turns off pull-to-refresh; addExtraViews reverses both.
        if (this.mSecondaryMenu != null) {
            this.mSecondaryMenu.setVisibility(View.GONE);
        }
        this.mList.setPullToRefreshEnabled(false);
    }    

    @Override
    public void addExtraViews() {
        if (this.mSecondaryMenu != null) {
            this.mSecondaryMenu.setVisibility(View.VISIBLE);
        }        
        this.mList.setPullToRefreshEnabled(true);
    }
    
    /**
     * Fetches genome recommendations for one user station and reloads the list from the returned
     * clip keys. Its mList shadows the fragment's; the two-argument constructor leaves it null, so
     * no refresh is ended.
     */
    public class UserStationClipTask extends ApiSyncTask<Void, Void, String> {

        private String                  mStationId;
        private String                  mJsonResponse;
        private PullToRefreshListView   mList;

        public UserStationClipTask(String stationId, Context context) {
            this(stationId, context, null);
        }

        public UserStationClipTask(String stationId, Context context, PullToRefreshListView list) {
            super(context);
            this.mStationId = stationId;
            this.mList = list;
        }

        @Override
        protected String runInBackground(Void... params) {
            // urlParams comes from ApiSyncTask and is filled before the URL is built.
            urlParams.put("id", this.mStationId);

            String url = mApiManager.buildUrl("http://api.radio.example/radio/genome/genome/recommendations?",
                    this.urlParams, true);
            // If the task is no longer running, no request is made and null is returned.
            if (running) {
                try {
                    // Exceptions are swallowed, so a failed request leaves mJsonResponse null and
                    // the post-execute step treats it as a failure.
                    mJsonResponse = mHttpExecutor.executeGet(url, new UserStationClipHandler(this.mStationId));
                } catch (Exception e) {

                }
                return mJsonResponse;
            }
            return null;
        }

        @Override
        protected void runOnPostExecute(String result) {
            if (result != null) {
                try {
                    // Expects an object shaped {"data": {"clips": [...]}}; on a JSONException
                    // mIdList keeps its old keys, yet the loader is still restarted.
                    JSONObject json = new JSONObject(result);

                    JSONObject data = json.getJSONObject("data");
                    JSONArray clipJson = data.getJSONArray("clips");     
                    
                    mIdList = JsonHelper.getClipIdList(clipJson.toString(), mStationType);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                resetLoader();

                if (mList != null) {
                    mList.onRefreshComplete();
                }
            }
            else if (mList != null) {
                // A null result only ends the pull-to-refresh and leaves the list as it was.
                mList.onRefreshComplete();
            }
        }

    }

    /**
     * Loads trending or recommended episodes for the non-user station types; the response is a
     * top-level JSON array of clips.
     */
    public class EspnStationClipTask extends ApiSyncTask<Void, Void, String> {

        private String mJsonResponse;

        public EspnStationClipTask(Context context) {
            super(context);
        }        

        @Override
        protected String runInBackground(Void... params) {            
            String url;
            // Only TRENDING_NOW_TYPE uses the trending endpoint; editors' pick and a missing type
            // (-1) both use recommended.
            if (mStationType == TRENDING_NOW_TYPE) {
                url = mApiManager.buildUrl("http://api.radio.example/radio/podcasts/episodes/trending?", urlParams,
                        false, true);
            }
            else {
                url = mApiManager.buildUrl("http://api.radio.example/radio/podcasts/episodes/recommended?", urlParams,
                        false, true);
            }
            if (running) {
                try {
                    mJsonResponse = mHttpExecutor.executeGet(url, new EspnStationClipHandler());                    
                } catch (Exception e) {

                }
                return mJsonResponse;
            }
            return null;
        }

        @Override
        protected void runOnPostExecute(String result) {
            // isEmpty covers both null and an empty body; either only ends the pull-to-refresh.
            if (TextUtils.isEmpty(result)) {
                if (mList != null) {
                    mList.onRefreshComplete();
                }
            }
            else {
                try {
                    JSONArray clipJson = new JSONArray(result);

                    mIdList = JsonHelper.getClipIdList(clipJson.toString(), mStationType);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                resetLoader();

                if (mList != null) {
                    mList.onRefreshComplete();
                }
            }
        }

    }
    
    @Override
    public String getOmniTag() {
        return "my_stations";
    }
    
    @Override
    public String getOmniPage() {
        // Editors' pick gives "editors_pick"; a user station gives its key, which is null when no
        // station URI was passed.
        return mStationType == TRENDING_NOW_TYPE ? "trending_now" :
                mStationType == EDITORS_PICK_TYPE ? "editors_pick" : mStationKey;
    }
    
}
