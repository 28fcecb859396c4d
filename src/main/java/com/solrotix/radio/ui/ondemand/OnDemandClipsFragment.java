/*
 * Shows the clips of one on-demand show, named by the data URI in the fragment arguments; onCreate
 * derives the show key and the clips URI from it. Each onResume restarts loader 6, which queries
 * the clips newest first. Every result is turned into a play queue of now-playing intents for the
 * adapter and swapped into the adapter, and its first row sets the favorite state. The options
 * menu toggles the show's favorite flag through add or remove tasks and can start DownloadService
 * for every clip, while runRefreshTask runs OnDemandClipSyncTask for the show key.
 */
package com.solrotix.radio.ui.ondemand;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solrotix.radio.R;
import com.solrotix.radio.adapters.OnDemandClipsAdapter;
import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.io.OnDemandAddFavoriteTask;
import com.solrotix.radio.io.OnDemandClipSyncTask;
import com.solrotix.radio.io.OnDemandRemoveFavoriteTask;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.service.DownloadService;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.service.OmnitureService;
import com.solrotix.radio.ui.BaseActivity;
import com.solrotix.radio.ui.BaseOrientationActivity;
import com.solrotix.radio.ui.BaseSyncListFragment;
import com.solrotix.radio.ui.widget.MultiSelectListView;
import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshGridView;
import com.solrotix.radio.util.IntentHelper;
import com.solrotix.radio.util.SimpleMenu;

import java.util.ArrayList;

public class OnDemandClipsFragment extends BaseSyncListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final String TAG = "OnDemandClipFragment";

	@SuppressWarnings("unused")
    private PullToRefreshGridView mGridView;
	private Uri mShowUri;
	private Uri mClipsUri;
	private String mShowKey;
	private ViewGroup mSecondaryMenu;
	private ProgressBar mProgressIndicator;
	private boolean mIsFavorite;

	@Override
	public void runRefreshTask() {
		new OnDemandClipSyncTask(mShowKey, getActivity(), mList).execute();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		mShowUri = intent.getData();

		// Without a data URI, mShowKey, mClipsUri and mAdapter stay null, and the later loader and
		// adapter calls use them.
		if (mShowUri != null) {
			mShowKey = EspnRadioContract.Shows.getShowKey(mShowUri);
			mClipsUri = EspnRadioContract.Shows.buildClipsUri(mShowKey);
			mAdapter = new OnDemandClipsAdapter(getActivity());
		}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the layout root's layout parameters are not applied.
		mRoot = inflater.inflate(R.layout.fragment_on_demand_clips, null);
		
		mSecondaryMenu = (ViewGroup) mRoot.findViewById(R.id.secondary_actionbar);
		mList = (MultiSelectListView) mRoot.findViewById(R.id.on_demand_clips_list);
		mList.getRefreshableView().setItemsCanFocus(true);
		
		mNoConnection = (ImageView) mRoot.findViewById(R.id.no_connection);
		mProgressIndicator = (ProgressBar) mRoot.findViewById(android.R.id.empty);

		onCreateSecondaryMenu();
		
		return mRoot;
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

    @Override
	public void onPause() {
		super.onPause();
	}
    
    @Override
	public void onResume() {
		super.onResume();
		// Restarting rather than initing drops any earlier loader and queries again, so clips
		// changed while paused show on return.
		getLoaderManager().restartLoader(6, null, this);
	}
    
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) { }


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_action_menu_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;

    	BaseOrientationActivity base = (BaseOrientationActivity) getActivity();
        switch (item.getItemId()) {
	        case R.id.menu_favorite:
	        	// The flag flips before the task runs, so the favorite button shows the new state
	        	// at once; the item then also goes to the superclass, whose result is returned.
	        	mIsFavorite = !mIsFavorite;

	        	if (mIsFavorite) {
	        		new OnDemandAddFavoriteTask(getActivity()).execute(mShowKey);
	        	} else {
	        		new OnDemandRemoveFavoriteTask(getActivity()).execute(mShowKey);
	        	}
	        	
	            base.getActivityHelper().setFavoriteButtonState(mIsFavorite);
	            handled = super.onOptionsItemSelected(item);
	            break;
	            
	        case R.id.menu_download_all:
	        	Intent download = new Intent(getActivity(), DownloadService.class);
	        	// DownloadService gets the clips URI and the same projection the loader uses, so
	        	// it can query every clip of the show itself.
	        	download.setData(mClipsUri).putExtra("projection", Queries.DownloadQuery.PROJECTION).putExtra("msg_id", 2);
	        	getActivity().startService(download);
	        	
				getActivity().startService(IntentHelper.generateOmnitureIntent(getActivity(), OmnitureService.TRACK_DOWNLOAD_ALL, null));
	        	break;
	            
	        default:
	        	handled = super.onOptionsItemSelected(item);
	        	break;
        }
        
        return handled;
    }
    
    public void onCreateSecondaryMenu() {
    	Menu menu = new SimpleMenu(getActivity());
    	getActivity().getMenuInflater().inflate(R.menu.secondary_on_demand, menu);
    	((BaseOrientationActivity) getActivity()).getActivityHelper().onSecondaryMenuCreate(mSecondaryMenu, menu);
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] proj = Queries.DownloadQuery.PROJECTION;
		// Newest broadcast first; buildQueue numbers the queue positions in this order.
		String sortOrder = "broadcast_date DESC";

        return new CursorLoader(getActivity(), mClipsUri, proj, null, null, sortOrder);	
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		buildQueue(data);
		// Every result is swapped in, since the loader closes the cursor it replaces.
		mAdapter.swapCursor(data);

		// On an empty result the progress indicator stays visible.
		if (data.getCount() > 0) {
			// buildQueue left the cursor past the last row, so it is moved back before the
			// favorite column is read.
			data.moveToFirst();
			mSecondaryMenu.setVisibility(View.VISIBLE);
			mProgressIndicator.setVisibility(View.GONE);
			
			// Column 17 of the first row is read as the favorite flag; any nonzero value counts as
			// favorite.
			mIsFavorite = data.getInt(17) != 0;
			((BaseOrientationActivity) getActivity()).getActivityHelper().setFavoriteButtonState(mIsFavorite);
		}
	}
	
	private void buildQueue(Cursor data) {
		ArrayList<Intent> queue = new ArrayList<Intent>();
		// On an empty cursor, moveToFirst leaves it after the last row, so the loop never runs and
		// an empty queue is set.
		data.moveToFirst();
		while (!data.isAfterLast()) {
			Uri clipUri = EspnRadioContract.Clips.buildClipUri(data.getString(1));
			// One intent per row, carrying the clip URI from column 1, the values of columns 11
			// and 13, and the row position; three rows give positions 0, 1 and 2.
			Intent intent = IntentHelper.generateNowPlayingIntent(getActivity(), data.getString(11), 
					MediaPlayerService.PLAY_ON_DEMAND, clipUri, null, data.getPosition(), data.getString(13));
			queue.add(intent);
			
			data.moveToNext();
		}
		((OnDemandClipsAdapter) mAdapter).setNowPlayingQueue(queue);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clearing the cursor drops the adapter's hold on data the loader is about to release.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onConnectionChange(boolean hasConnection) {
		if (isAdded()) {
		}
	}

	@Override
	public String getOmniTag() {
		// A show key of "abc" gives the tag "on_demand:abc".
		return String.format("on_demand:%s", mShowKey);
	}
}
