/*
 * Runs multi-select on Honeycomb and later with the platform's modal multiple-choice list mode and
 * ActionMode, in place of the hand-built bar. The list itself tracks the checked rows, and the
 * listener copies each change into the MultiSelectListAdapter and the fragment. setupActionMode is
 * overridden, so the inherited mContextualMode stays null in this class.
 */
package com.solrotix.radio.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solrotix.radio.adapters.MultiSelectListAdapter;
import com.solrotix.radio.ui.BaseMultiSelectListFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ListFragmentMultiSelectHelperICS extends ListFragmentMultiSelectHelper {
	
	private static final String TAG = "ListFragmentHelperICS";
	public final MultiChoiceModeICS mMultiChoiceMode;
	
	protected ListFragmentMultiSelectHelperICS(
			BaseMultiSelectListFragment fragment, CursorAdapter adapter) {
		super(fragment, adapter);
		// super must have stored mBaseAdapter first, because the listener's constructor casts it.
		mMultiChoiceMode = new MultiChoiceModeICS();
	}

	@Override
	public void setupActionMode(int menu) {
		// In MULTIPLE_MODAL mode, the list starts the action mode on a long press by itself.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mListView.setMultiChoiceModeListener(mMultiChoiceMode);
		mMenuRes = menu;
	}
	
	@Override
	public void startContextualMode(AdapterView<?> list, View view, int position, long id) {
		mListView.startActionModeForChild(list, mMultiChoiceMode);		
	}

	protected class MultiChoiceModeICS implements AbsListView.MultiChoiceModeListener{
		
		private final MultiSelectListAdapter mMultiAdapter;

		public MultiChoiceModeICS() {
			mMultiAdapter = (MultiSelectListAdapter) mBaseAdapter;
		}
		
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// The title uses the list's own checked count, while the adapter's selection is
			// updated separately for row drawing.
			int totalSelection = mListView.getCheckedItemCount();
			mode.setTitle(totalSelection + " Selected");	
			mMultiAdapter.setItemSelection(mMultiAdapter.getAdjustedPosition(position));
			mListView.invalidateViews();
			if(mMultiAdapter.getMultiSelectInit())
				mMultiAdapter.setMultiSelectInit(false);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			mFragment.onContextItemSelected(item);
			// Finishing the mode leads to onDestroyActionMode, which clears the selections after
			// the fragment has acted on them.
			mode.finish();
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
		    // Uses the menu resource stored by setupActionMode.
		    inflater.inflate(mMenuRes, menu);
		    mFragment.removeExtraViews();
		    mMultiAdapter.setMultiSelect(true);
		    return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mFragment.addExtraViews();
			mMultiAdapter.setMultiSelect(false);
			mMultiAdapter.clearSelections();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the platform the menu was not changed.
			return false;
		}
		
	}

}
