/*
 * Adds optional multi-select to a synced list fragment. Subclasses set mAdapter and
 * contextualMenuResId before onActivityCreated; the adapter is then attached to the list view, a
 * selection helper is created when the menu id is non-zero, and onStart sets up the helper's
 * action mode with that menu.
 */
package com.solrotix.radio.ui;

import android.os.Bundle;
import android.view.MenuItem;

import com.solrotix.radio.adapters.MultiSelectListAdapter;
import com.solrotix.radio.util.ListFragmentMultiSelectHelper;

/**
 * For Fragments that need a {@link ListView} to support multi-select
 */
public abstract class BaseMultiSelectListFragment extends BaseSyncListFragment {
	
	@SuppressWarnings("unused")
	private static final String TAG = "BaseMultiSelectListFragment";
	
	protected int contextualMenuResId;
	protected MultiSelectListAdapter mAdapter;
	protected ListFragmentMultiSelectHelper mMultiSelectListHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		
		// A null adapter leaves the list view's current adapter in place.
		if (mAdapter != null)
			getListView().setAdapter(mAdapter);
		
		// A menu id of 0 disables multi-select and leaves the helper null.
		if (contextualMenuResId != 0)
			mMultiSelectListHelper = ListFragmentMultiSelectHelper.createInstance(this, mAdapter);
	}
	@Override
	public void onStart() {
		super.onStart();
		// Guarded by the same check as its creation; if the id went from 0 to non-zero between
		// these calls, the helper would be null here.
		if (contextualMenuResId != 0)
			mMultiSelectListHelper.setupActionMode(contextualMenuResId);
	}
	
	@Override
	public abstract boolean onContextItemSelected(MenuItem item);
	
	public abstract void addExtraViews();
	
	public abstract void removeExtraViews();
}
