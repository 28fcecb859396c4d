package com.solrotix.radio.util;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FilterQueryProvider;
import android.widget.SearchView;

import com.solrotix.radio.R;
import com.solrotix.radio.ui.BaseSyncListFragment;

/**
 * Helper class for handling Search in the Honeycomb and above devices.
 * @see ListFragmentSearchHelper for Pre Honeycomb devices
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ListFragmentSearchHelperICS extends ListFragmentSearchHelper {

    protected SearchView mSearchView;

    protected ListFragmentSearchHelperICS(BaseSyncListFragment fragment, CursorAdapter adapter, SearchCallback callback) {
        super(fragment, adapter, callback);
    }

    /**
     * Handle the item selection.
     * Should be called from all onOptionsItemSelected for each related fragment
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int action = item.getItemId();
        if (action == R.id.menu_search) {
            // This calls the private setupSearchView below, not the base class one, so the compat
            // action bar code never runs on SDK 11 and above.
            setupSearchView();
            result = true;
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        // Must run before the search item is selected: setupSearchView needs this SearchView, and
        // the menu must have menu_search with a SearchView action view.
        mSearchView = (SearchView)menu.findItem(R.id.menu_search).getActionView();
    }

    /**
     * Attaches the query and close listeners to the SearchView.
     */
    private void setupSearchView() {
        // Any exception, such as mSearchView still being null, is dropped, and the item is still
        // reported as handled.
        try {
            mSearchView.setOnQueryTextListener(new QueryListener());
            mSearchView.setOnCloseListener(new SearchCloseListener());
        } catch (Exception e) {
        }
    }

    private class QueryListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextChange(String newText) {
            if (!TextUtils.isEmpty(newText.toString().trim())) {
                // Keeps the SearchView expanded while a non-blank query is typed.
                mSearchView.setIconified(false);
            }
            // Blank text too, so that clearing the search brings back the provider's whole list.
            final FilterQueryProvider fq = mBaseAdapter.getFilterQueryProvider();
            // Unlike the base class, this cursor is not passed to startManagingCursor.
            final Cursor cursor = fq.runQuery(newText);
            mFragment.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mBaseAdapter.swapCursor(cursor);
                    // The previous search's cursor is closed; the loader's is never kept in mSearchCursor.
                    if (mSearchCursor != null) {
                        mSearchCursor.close();
                    }
                    mSearchCursor = cursor;
                }
            });

            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // True tells SearchView the submit was handled, so it does not run its default action.
            return true;
        }
    }

    private class SearchCloseListener implements SearchView.OnCloseListener {
        public boolean onClose() {
            final FilterQueryProvider fq = mBaseAdapter.getFilterQueryProvider();
            // On close the provider gets an empty query, and the list then shows whatever it
            // returns.
            final Cursor cursor = fq.runQuery("");
            mFragment.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mBaseAdapter.swapCursor(cursor);
                    if (mSearchCursor != null) {
                        mSearchCursor.close();
                    }
                    mSearchCursor = cursor;
                }
            });
            // True overrides SearchView's default close behaviour of clearing and collapsing the
            // field.
            return true;
        }
    }

}
