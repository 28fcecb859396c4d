package com.solrotix.radio.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solrotix.radio.R;
import com.solrotix.radio.ui.BaseSyncListFragment;
import com.solrotix.radio.ui.TabManager;
import com.solrotix.radio.ui.widget.HeaderLayout;

/**
 * Helper class for handling Search in the Pre-Honeycomb devices
 * See ListFragmentSearchHelperICS for Honeycomb and above
 *
 */
public class ListFragmentSearchHelper {
    private static String TAG = ListFragmentSearchHelper.class.getSimpleName();

    protected View mTabs;
    protected HeaderLayout mHeader;
    protected BaseSyncListFragment mFragment;
    private final FragmentManager mFragmentManager;
    protected ListView mListView;
    protected TabManager.CustomViewPager mViewPager;
    protected CursorAdapter mBaseAdapter;
    private final SearchCallback mCallbacks;
    /**
     * The last cursor a search swapped into the adapter, closed once the next search's replaces
     * it. The loader's cursor is never kept here, so it stays open.
     */
    protected Cursor mSearchCursor;

    /**
     * Single Instance to be used by the caller
     * @param adapter The adapter this fragment uses. Should have a FilterQueryProvider set
     */
    public static ListFragmentSearchHelper createInstance(BaseSyncListFragment fragment, CursorAdapter adapter, SearchCallback callback) {
        // SDK 11 and above get the SearchView-based subclass; older devices get this class, which
        // builds its own search field in the compat action bar.
        return UIUtils.isPostHoneycomb() ?
                new ListFragmentSearchHelperICS(fragment, adapter, callback) : new ListFragmentSearchHelper(fragment, adapter, callback);
    }

    /**
     * The fragment must already be attached and have its list view, because both are read here,
     * not looked up later.
     */
    protected ListFragmentSearchHelper(BaseSyncListFragment fragment, CursorAdapter adapter, SearchCallback callback) {
        mFragment = fragment;
        mListView = fragment.getListView();
        mFragmentManager = mFragment.getActivity().getSupportFragmentManager();
        mBaseAdapter = adapter;
        mCallbacks = callback;
    }

    /**
     * Blank, for backwards compatibility failover
     */
    public void onCreateOptionsMenu(Menu menu) {}

    /**
     * Handle the item selection.
     * Should be called from all onOptionsItemSelected for each related fragment
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only menu_search is handled; any other id returns false so the caller can handle it.
        switch (item.getItemId()) {
            case R.id.menu_search:
                setupSearchView();
                result = true;
            break;
        }

        return result;
    }

    /**
     * Setup the SearchView to be displayed in the ActionBarCompat.
     * Also calls to hide extra views
     */
    private void setupSearchView() {

        // Nothing happens, back stack included, unless the layout contains the compat action bar.
        ViewGroup actionbar = (ViewGroup) mFragment.getActivity().findViewById(R.id.actionbar_compat);

        if (actionbar != null) {
            // The caller hides its views before the action bar is emptied, so the search field
            // becomes the only content there.
            hideExtraViews();
            actionbar.removeAllViews();

            // This button is the visible way out of search: tapping it runs closeSearch.
            ImageButton soundBars = new ImageButton(mFragment.getActivity(), null, R.attr.actionbarCompatSoundBarStyle);
            soundBars.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            soundBars.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSearch();
                }
            });
            //ImageButton sound bars
            actionbar.addView(soundBars);

            LayoutInflater inf = (LayoutInflater) mFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout searchView = (LinearLayout) inf.inflate(R.layout.search_view, null);
            // The background is drawn as enabled and focused from the start, even though focus
            // goes to the clear button below.
            searchView.getBackground().setState(new int[] {android.R.attr.state_enabled, android.R.attr.state_focused});
            searchView.setEnabled(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 0, 10, 0);
            searchView.setLayoutParams(params);
            searchView.setPadding(5, 0, 5, 7);
            ((ImageView)searchView.findViewById(R.id.search_icon)).setPadding(0, 0, 0, 1);
            final EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
            searchText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    onQueryTextChange(s);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ImageView clearSearch = (ImageView) searchView.findViewById(R.id.search_close_btn);
            clearSearch.setPadding(0, 17, 12, 0);
            clearSearch.requestFocus();
            clearSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blank text lists everything again, as the adapter's provider answers it.
                    searchText.setText("");
                    onQueryTextChange("");
                }
            });

            // Paging is disabled and the screen held in portrait while search is open; closeSearch
            // undoes both.
            disableViewPager();
            mFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            actionbar.addView(searchView);
            // Added last, so a back press from here on closes search through the back stack
            // listener.
            addFragmentToBackStack();
        }
    }

    /**
     * Filters the adapter with the given text; blank text gets what the provider answers for it.
     */
    public boolean onQueryTextChange(CharSequence newText) {
        // The adapter must have a FilterQueryProvider, because runQuery is called on it directly.
        FilterQueryProvider fq = mBaseAdapter.getFilterQueryProvider();
        final Cursor cursor = fq.runQuery(newText);
        // The activity manages each query cursor over its lifecycle; swapCursor does not close
        // the cursor it replaces, so the previous search's cursor is released here.
        mFragment.getActivity().startManagingCursor(cursor);
        mFragment.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mBaseAdapter.swapCursor(cursor);
                if (mSearchCursor != null) {
                    mFragment.getActivity().stopManagingCursor(mSearchCursor);
                    mSearchCursor.close();
                }
                mSearchCursor = cursor;
            }
        });
        return true;
    }

    /**
     * Does nothing with the submitted query.
     */
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    /**
     * Close the search: show the extra views, re-enable paging and reset the orientation
     */
    public boolean closeSearch() {
        // Safe to reach from both the sound-bars button and a back press. The marker lookup in
        // removeFragmentFromBackstack keeps a back press from causing a second pop.
        showExtraViews();
        enableViewPager();
        removeFragmentFromBackstack();
        mFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        return true;
    }

    /**
     * Callback to the caller to hide the views
     */
    public void hideExtraViews() {
        mCallbacks.hideExtraViews();
    }

    /**
     * Callback to the caller to show the views
     */
    public void showExtraViews() {
        mCallbacks.showExtraViews();
    }
    /**
     * Disable the Viewpage so to not be able to swipe while search is expanded
     */
    private void disableViewPager() {
        TabManager.CustomViewPager cvp = (TabManager.CustomViewPager)mFragment.getActivity().findViewById(R.id.viewpager);
        if (cvp != null) {
            cvp.setPagingEnabled(false);
        }

    }
    /**
     * Enable the Viewpage to swipe
     */
    private void enableViewPager() {
        TabManager.CustomViewPager cvp = (TabManager.CustomViewPager)mFragment.getActivity().findViewById(R.id.viewpager);
        if (cvp != null) {
            cvp.setPagingEnabled(true);
        }
    }

    /**
     * Add a fragment to the backStack. This is so we know when the user presses the back button.
     * We will then be able to drive the close based on when users presses back
     */
    public void addFragmentToBackStack(){
        // A view-less fragment serves only as a back stack marker. Its tag must match the lookups
        // in removeFragmentFromBackstack and mBackStackListener.
        final Fragment newFragment = new Fragment();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.add(newFragment, "emptyFragment");
        transaction.addToBackStack("emptyFragment");
        transaction.commit();
        // The commit is queued. When it runs, the listener fires but finds the marker, so search
        // stays open.
        mFragmentManager.addOnBackStackChangedListener(mBackStackListener);
    }

    /**
     * Pop the backStack and remove the New Fragment before the back button is pressed.
     */
    public void removeFragmentFromBackstack() {

        // Pops only while the marker exists, so no unrelated back stack entry is popped once back
        // has already removed it.
        final Fragment f = mFragmentManager.findFragmentByTag("emptyFragment");
        if( f != null) {
            mFragmentManager.popBackStack();
            // Unregistered right after the pop is queued, so the pop does not call closeSearch a
            // second time.
            mFragmentManager.removeOnBackStackChangedListener(mBackStackListener);
        }
    }

    private final FragmentManager.OnBackStackChangedListener mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
        public void onBackStackChanged()
        {
            final Fragment f = mFragmentManager.findFragmentByTag("emptyFragment");
            // A missing marker means the user pressed back. Search closes and the listener removes
            // itself, so later back stack changes are ignored.
            if( f == null) {
                closeSearch();
                mFragmentManager.removeOnBackStackChangedListener(this);
            }
        }
    };

    /**
     * Interface for the callbacks to hide and show the views when searching in fragments
     */
    public static interface SearchCallback {
        public void hideExtraViews();
        public void showExtraViews();
    }
}
