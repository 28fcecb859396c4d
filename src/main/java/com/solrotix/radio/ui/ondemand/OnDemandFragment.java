/*
 * Lists shows from the content provider through a single CursorLoader and lets a header drop-down
 * re-sort or filter that list in place. mCurrentFilter records the chosen filter;
 * FilterClickListener changes the live loader's sort order and selection and forces a reload, and
 * onLoadFinished then decides whether the list or the favorites tooltip is shown. A pull to
 * refresh runs OnDemandSyncTask with the list. Connection changes swap the list container for a
 * no-connection image. Tapping a row opens that show's URI through the host activity. A search
 * helper bound to the same adapter is rebuilt on every resume.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solrotix.radio.R;
import com.solrotix.radio.adapters.OnDemandListAdapter;
import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.io.OnDemandSyncTask;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.ui.BaseActivity;
import com.solrotix.radio.ui.BaseOrientationActivity;
import com.solrotix.radio.ui.BaseSyncListFragment;
import com.solrotix.radio.ui.TabManager;
import com.solrotix.radio.ui.widget.HeaderLayout;
import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;
import com.solrotix.radio.util.ListFragmentSearchHelper;
import com.solrotix.radio.util.SimpleMenuItem;

public class OnDemandFragment extends BaseSyncListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ListFragmentSearchHelper.SearchCallback {
	
	private static final String TAG = "OnDemandFragment";

	/**
	 * The three filter codes are internal values only; getCurrentFilterPosition turns them into
	 * drop-down positions 0, 1 and 2.
	 */
	private static final int FILTER_FAVORITES = 151;

    private static final int FILTER_A_TO_Z = 152;

    private static final int FILTER_MOST_RECENT = 153;

    private LinearLayout mContentWrapper;

    private HeaderLayout mHeader;
    private FilterClickListener mFilterClickListener;
    private CursorLoader mCursorLoader;
    
    protected ListFragmentSearchHelper mListSearchHelper;
    
    private ImageView mTooltip;

    /**
     * Starts as most recent so it agrees with the "last_updated DESC" order that onCreateLoader
     * uses.
     */
    private int mCurrentFilter = FILTER_MOST_RECENT;
    
    @Override
	public void runRefreshTask() {
		new OnDemandSyncTask(getActivity(), mList).execute();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFilterClickListener = new FilterClickListener();
        mAdapter = new OnDemandListAdapter(getActivity());
        // Loader id 2 is the only one this fragment uses. Restarting discards any earlier loader
        // with that id, so onCreateLoader always builds a fresh mCursorLoader for the filter
        // listener to change.
        getLoaderManager().restartLoader(2, null, this);
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_on_demand, container, false);
        
        mContentWrapper = (LinearLayout) mRoot.findViewById(R.id.on_demand_list_container);
        mList = (PullToRefreshListView) mRoot.findViewById(R.id.on_demand_list);
        mNoConnection = (ImageView) mRoot.findViewById(R.id.no_connection);
        mHeader = (HeaderLayout) mRoot.findViewById(R.id.on_demand_header);
        // Sets the header label from mCurrentFilter, so a rebuilt view shows the filter the loader
        // is actually using.
        mHeader.restoreDropDownText(getCurrentFilterPosition());
        mHeader.setPopupClickListener(mFilterClickListener);
        mTooltip = (ImageView) mRoot.findViewById(R.id.tooltip);
        mProgressIndicator = (ProgressBar) mRoot.findViewById(R.id.on_demand_empty);
        // isConnected comes from the base class; when offline, the list container is hidden and
        // the no-connection image shown from the start.
        if(!isConnected)
        	hideViews();
		return mRoot;
	}
    
    private void hideViews() {
		mNoConnection.setVisibility(View.VISIBLE);
		mContentWrapper.setVisibility(View.GONE);
	}
    
	private void showViews() {
		mNoConnection.setVisibility(View.GONE);
		mContentWrapper.setVisibility(View.VISIBLE);
	}

	
    @Override
	public void onResume() {
		super.onResume();
		// A new helper is made on every resume, bound to the current mAdapter. Menu and item
		// callbacks go through whichever helper is current.
		mListSearchHelper = ListFragmentSearchHelper.createInstance(this, mAdapter, this);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The search item is only inflated while connected, and the helper only adds to the menu
		// once onResume has created it.
		if(isConnected){
			inflater.inflate(R.menu.search_menu_item, menu);
			if (mListSearchHelper != null)
				mListSearchHelper.onCreateOptionsMenu(menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The search helper gets the first chance to consume the item; the base class only sees
		// items the helper does not handle.
		return mListSearchHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// List positions are one ahead of adapter positions, so a tap at position 1 reads cursor
		// row 0.
		Cursor cursor = (Cursor) mAdapter.getItem(position - 1);
        String showId = cursor.getString(cursor.getColumnIndex("show_key"));
        String showTitle = cursor.getString(cursor.getColumnIndex("title"));
        // The show_key column identifies the show in the provider URI, and the title rides along
        // as EXTRA_TITLE for the screen that opens.
        Uri showUri = EspnRadioContract.Shows.buildShowUri(showId);
		Intent intent = new Intent(Intent.ACTION_VIEW, showUri);
		intent.putExtra(Intent.EXTRA_TITLE, showTitle);
		
		((BaseActivity) getActivity()).openActivityOrFragment(intent);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = Queries.OnDemandList.PROJECTION;
		// Queries every show with the list projection and no selection, newest update first, which
		// is the most-recent filter's setup.
		mCursorLoader = new CursorLoader(getActivity(), EspnRadioContract.Shows.CONTENT_URI, projection, null, null,"last_updated DESC");
        return mCursorLoader;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
		// An empty favorites result shows the tooltip in place of the list and hides the spinner.
		// A non-empty result of any filter shows the list. An empty result under the other two
		// filters matches neither branch, so views stay as they were, for example with the
		// progress bar still visible.
		if (mCurrentFilter == FILTER_FAVORITES && cursor.getCount() == 0) {
			mTooltip.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
			mList.getRefreshableView().setVisibility(View.GONE);
			mProgressIndicator.setVisibility(View.GONE);
		} else if (cursor.getCount() != 0) {
			mList.setVisibility(View.VISIBLE);
			mList.getRefreshableView().setVisibility(View.VISIBLE);
			mTooltip.setVisibility(View.GONE);
			mProgressIndicator.setVisibility(View.GONE);
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so no rows are read from a cursor the loader is releasing.
		mAdapter.swapCursor(null);
	}
	
	/**
	 * Maps the filter to its drop-down index: A–Z gives 1, favorites gives 2, and most recent or
	 * any other value falls to 0.
	 */
	private int getCurrentFilterPosition() {
        int filterPosition = 0;
        switch (mCurrentFilter) {
            case FILTER_A_TO_Z :
                filterPosition = 1;
                break;
            case FILTER_FAVORITES :
                filterPosition = 2;
                break;
        }
        return filterPosition;
    }
	
	/**
	 * Shows the host's tab bar and this header, re-enables swiping between pages if the host has
	 * the pager, and redraws the action bar.
	 */
	public void showExtraViews() {
		View tabs = getActivity().findViewById(android.R.id.tabs);
		TabManager.CustomViewPager viewPager = (TabManager.CustomViewPager) getActivity().findViewById(R.id.viewpager);
        tabs.setVisibility(View.VISIBLE);
        mHeader.setVisibility(View.VISIBLE);
        if(viewPager != null)
        	viewPager.setPagingEnabled(true);
		
		((BaseOrientationActivity) getActivity()).getActivityHelper().redrawActionBar(this, false);
	}
	
	/**
	 * Reverses showExtraViews, hiding tabs and header and locking paging; unlike it, the action
	 * bar is not redrawn.
	 */
	public void hideExtraViews() {
		View tabs = getActivity().findViewById(android.R.id.tabs);
		TabManager.CustomViewPager viewPager = (TabManager.CustomViewPager) getActivity().findViewById(R.id.viewpager);
		tabs.setVisibility(View.GONE);
		mHeader.setVisibility(View.GONE);
		if(viewPager != null)
			viewPager.setPagingEnabled(false);
	}
	
	@Override
	public void onConnectionChange(boolean isConnected) {
		// Only touches views while the fragment is attached, since the callback can arrive before
		// or after the views exist.
		if(isAdded()) {
			if(!isConnected) {
				hideViews();
			} else {
				showViews();
			}
		}
	}
	
	/**
	 * Each drop-down position both records the filter and reconfigures the existing loader.
	 * Position 0 is newest first with no selection, position 1 is alphabetical by title, and
	 * position 2 is newest first limited to rows with favorite=1.
	 */
	private class FilterClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
            switch (pos) {
                case 0 :
                    mCurrentFilter = FILTER_MOST_RECENT;
                    mCursorLoader.setSortOrder("last_updated DESC");
                    mCursorLoader.setSelection(null);
                    break;
                case 1 :
                    mCurrentFilter = FILTER_A_TO_Z;
                    mCursorLoader.setSortOrder("title ASC");
                    mCursorLoader.setSelection(null);
                    break;
                case 2 :
                    mCurrentFilter = FILTER_FAVORITES;
                    mCursorLoader.setSortOrder("last_updated DESC");
                    mCursorLoader.setSelection("favorite=1");
                    break;
                default :
                    // Any other position returns before the header or loader change, so an unknown
                    // click leaves everything as it was.
                    return;
            }

            // The header label is taken from the clicked menu item, so it always names the filter
            // just applied.
            mHeader.postFilterClick((SimpleMenuItem) adapterView.getItemAtPosition(pos));
            // Reruns the query with the new sort and selection; the rows come back through
            // onLoadFinished.
            mCursorLoader.forceLoad();
        }
    }

	@Override
	public String getOmniTag() {
		// Tag used by the base classes to name this screen.
		return "on_demand";
	}

}
