/*
 * Gives a list fragment a multi-select mode on older platforms. A long click enters the mode, and
 * after that, taps change the selection in a MultiSelectListAdapter. While the mode is active, the
 * action bar and view-pager paging are switched off, the orientation is held at portrait, and a
 * hand-built contextual bar shows a done button, the count and one button per menu item.
 * createInstance returns the ICS subclass on newer platforms. setupActionMode must run first,
 * because it creates mContextualMode and saves the click listener that closing restores. The back
 * button is caught through an invisible back-stack fragment tagged "emptyFragment".
 */
package com.solrotix.radio.util;

import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.CursorAdapter;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrotix.radio.R;
import com.solrotix.radio.adapters.MultiSelectListAdapter;
import com.solrotix.radio.ui.BaseMultiSelectListFragment;
import com.solrotix.radio.ui.TabManager;
import com.solrotix.radio.ui.widget.HeaderLayout;

public class ListFragmentMultiSelectHelper{

	/**
	 * Null until setupActionMode runs; the ICS subclass never sets it.
	 */
	public MultiChoiceMode mContextualMode;
	protected BaseMultiSelectListFragment mFragment;
	protected ListView mListView;
	protected View mTabs;
	protected TabManager.CustomViewPager mViewPager;
	protected HeaderLayout mHeader;
	protected int mMenuRes;
	/**
	 * The list's click listener from before the mode, put back by closeMultiChoiceMode.
	 */
	protected AdapterView.OnItemClickListener mOldClickListener;
	private static final String TAG = "ListFragmentHelper";
	protected CursorAdapter mBaseAdapter;

	public static ListFragmentMultiSelectHelper createInstance(
			BaseMultiSelectListFragment fragment, CursorAdapter adapter) {
		
		return UIUtils.isPostHoneycomb() ? new ListFragmentMultiSelectHelperICS(fragment, adapter) : new ListFragmentMultiSelectHelper(fragment, adapter);
	}

	protected ListFragmentMultiSelectHelper(BaseMultiSelectListFragment fragment, CursorAdapter adapter) {
		mFragment = fragment;
		// The list view is read once here, so the fragment's list must exist when the helper is
		// built.
		mListView = fragment.getListView();
		mBaseAdapter = adapter;
	}



	/**
	 * Only the long-click listener is installed here. The mode takes over item clicks only once it
	 * starts.
	 */
	public void setupActionMode(int menu) {
		mOldClickListener = mListView.getOnItemClickListener();
		mContextualMode = new MultiChoiceMode();
		mListView.setOnItemLongClickListener(mContextualMode);
		mMenuRes = menu;
	}

	/**
	 * Does nothing in this class, since the mode here is entered only by a long click. The ICS
	 * subclass overrides it.
	 */
	public void startContextualMode(AdapterView<?> list, View view, int position, long id) {
	
	}
	
	/**
	 * Adds the done button, a 1-pixel separator, the title and a spring, in that order. Menu
	 * buttons from setupContextualMenu are appended after them.
	 */
	public void setupContextualActionbar(String title){
		ViewGroup contextualBar = getContextualBarCompat();
		if (contextualBar != null) {
			
			contextualBar.setVisibility(View.VISIBLE);
			
			View.OnClickListener cancelActionListener = new View.OnClickListener() {
				public void onClick(View v) {
					mContextualMode.closeMultiChoiceMode();
				}
			};

			
			View separator;
			TextView text;
			
			// The title and the spring share these weight-1 params, so they split the spare width
			// equally and push the menu buttons to the right end.
			LinearLayout.LayoutParams springLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT);
			springLayoutParams.weight = 1;
			
			ImageButton checkButton = new ImageButton(mFragment.getActivity(), null,
					R.attr.contextualActionbarCompatDoneStyle);
			checkButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			// The done button only closes the mode and runs no menu action.
			checkButton.setOnClickListener(cancelActionListener);
			contextualBar.addView(checkButton);
			
			separator = new ImageView(mFragment.getActivity(), null, R.attr.contextualActionbarCompatSeparatorStyle);
			separator.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.FILL_PARENT));
			contextualBar.addView(separator);
			
			text = new TextView(mFragment.getActivity(), null, R.attr.contextualActionbarCompatTextStyle);
			
			text.setLayoutParams(springLayoutParams);
			text.setText(title);
			contextualBar.addView(text);
			
			View spring = new View(mFragment.getActivity());
			spring.setLayoutParams(springLayoutParams);
			contextualBar.addView(spring);
			
		}
	}

	/**
	 * Each item of the inflated menu becomes one bar button, in menu order.
	 */
	public void setupContextualMenu(){
		SimpleMenu contextBarMenu = new SimpleMenu(mFragment.getActivity());
		MenuInflater inflater = mFragment.getActivity().getMenuInflater();
		inflater.inflate(mMenuRes, contextBarMenu);
     
        for (int i = 0; i < contextBarMenu.size(); i++) {
         MenuItem item = contextBarMenu.getItem(i);
         addContextualButtonCompatFromMenuItem(item);
        }
	}
	
	public void setContextualBarTitle(CharSequence title) {
		ViewGroup contextualBar = getContextualBarCompat();
		if (contextualBar != null) {
			TextView text = (TextView) contextualBar
					.findViewById(R.id.actionbar_compat_text);
			if (text != null) {
				text.setText(title);
			}
		}
	}
	
	/**
	 * Returns null when the activity has no contextual bar; the callers check for that.
	 */
	public ViewGroup getContextualBarCompat() {
		return (ViewGroup) mFragment.getActivity().findViewById(R.id.contextual_actionbar);
	}
	
	public View addContextualButtonCompatFromMenuItem(
			final MenuItem item) {
		View actionButton = null;

		ViewGroup contextualBar = getContextualBarCompat();
		if (contextualBar != null) {
			actionButton = new ImageButton(mFragment.getActivity(), null,
					R.attr.actionbarCompatButtonStyle);
			actionButton.setId(item.getItemId());
			// The width uses the action-bar height dimension, so the buttons are as wide as the
			// bar is tall.
			actionButton.setLayoutParams(new ViewGroup.LayoutParams((int) mFragment
					.getActivity().getResources()
					.getDimension(R.dimen.actionbar_compat_height),
					ViewGroup.LayoutParams.FILL_PARENT));
			((ImageButton) actionButton).setImageDrawable(item.getIcon());
			((ImageButton) actionButton).setScaleType(ImageView.ScaleType.CENTER);
			actionButton.setContentDescription(item.getTitle());
			actionButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The fragment handles the item before the mode closes. Closing clears
							// the adapter's selections, so reversing the two calls would run the
							// action on an empty selection.
							mFragment.onContextItemSelected(item);
							mContextualMode.closeMultiChoiceMode();
						}
					});

		
			contextualBar.addView(actionButton);
		}
		return actionButton;
	}
	
	/**
	 * Stores the tabs, header and pager so addNavigationViews can show them again.
	 * addNavigationViews therefore needs this method to have run first.
	 */
	public void removeNavigationViews(){
		mTabs = mFragment.getActivity().findViewById(android.R.id.tabs);
		mHeader = (HeaderLayout) mFragment.getActivity().findViewById(R.id.list_header);
		mViewPager = (TabManager.CustomViewPager) mFragment.getActivity().findViewById(R.id.viewpager);
		mTabs.setVisibility(View.GONE);
		mHeader.setVisibility(View.GONE);
		mViewPager.setPagingEnabled(false);
	}
	
	public void addNavigationViews(){
		mTabs.setVisibility(View.VISIBLE);
		mHeader.setVisibility(View.VISIBLE);
		if(mViewPager != null)
			mViewPager.setPagingEnabled(true);
	}
	
	/**
	 * Serves as both the long-click listener and, while active, the item-click listener. isActive
	 * decides whether a long click starts a new mode.
	 */
	public class MultiChoiceMode implements AdapterView.OnItemLongClickListener,
			AdapterView.OnItemClickListener {

		private boolean isActive = false;
		private MultiSelectListAdapter mMultiAdapter;
		private final FragmentManager mFragmentManager;

		public MultiChoiceMode() {
			mFragmentManager = mFragment.getActivity().getSupportFragmentManager();
		}
		
		/**
		 * Fires on every back-stack change. Once the invisible fragment is gone while the mode is
		 * active, the mode closes and the listener unregisters itself.
		 */
		private final FragmentManager.OnBackStackChangedListener
	    mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
	        public void onBackStackChanged() {
	        // If the user has removed our fragment from the back stack
	        // (by using the system BACK button, most likely) then cancel
	        // the ActionMode.
	            final Fragment f = mFragmentManager.findFragmentByTag("emptyFragment");
	            if (f == null && mContextualMode.isActive()) {
	            	mContextualMode.closeMultiChoiceMode();
	            	mFragmentManager.removeOnBackStackChangedListener(this);
	            }
	        }
		};		
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if(!isActive){
				// Only the first long click pushes the marker fragment and builds the bar. Later
				// long clicks just change the selection.
				addFragmentToBackStack();
				createMultiChoiceMode();
			}
			mListView.invalidateViews();
			// The long-pressed row is passed through the normal click path, so it is counted like
			// a tap. Returning true keeps a plain click from following.
			onItemClick(parent, view, position, id);
			return true;
		}

		@Override
		public void onItemClick(AdapterView<?> listView, View view,
				int position, long id) {
			// The list position is turned into the adapter's own position before the selection is
			// changed. If the count then drops to 0, the mode closes.
			mMultiAdapter.setItemSelection(mMultiAdapter.getAdjustedPosition(position));
			int numSelections = mMultiAdapter.getSelectedCount();
			if (numSelections == 0) {
				closeMultiChoiceMode();
			}
			setContextualBarTitle(numSelections + " Selected");
			// The init flag set in createMultiChoiceMode is cleared after the first click.
			if (mMultiAdapter.getMultiSelectInit()) {
				mMultiAdapter.setMultiSelectInit(false);
			} 
		}

		public void createMultiChoiceMode() {
			// The adapter passed at construction must be a MultiSelectListAdapter, or this cast
			// throws.
			mMultiAdapter = (MultiSelectListAdapter) mBaseAdapter;
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			mListView.setOnItemClickListener(this);
			mMultiAdapter.setMultiSelect(true);
			mMultiAdapter.setMultiSelectInit(true);
			disableViewPager();

			mFragment.removeExtraViews();
			hideActionbar();
			// "1 Selected" matches the single row the entering long click is about to select.
			setupContextualActionbar("1 Selected");
			setupContextualMenu();
			mFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// Set last, so a failure partway through leaves the mode marked inactive.
			isActive = true;
		}

		public void closeMultiChoiceMode() {
			// Undoes createMultiChoiceMode. The adapter null check lets this run before the mode
			// was ever created.
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setOnItemClickListener(mOldClickListener);
			if (mMultiAdapter != null) {
				mMultiAdapter.setMultiSelect(false);
				mMultiAdapter.clearSelections();
			}
		
			enableViewPager();
			mFragment.addExtraViews();
			restoreActionbar();
			hideContextualBar();
			// When back-button handling triggered the close, the marker fragment is already gone
			// and this step does nothing.
			removeFragmentFromBackstack();
			mListView.invalidateViews();
			mFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			isActive = false;
		}
		
		private void hideActionbar(){
			LinearLayout compat = ((LinearLayout)mFragment.getActivity().findViewById(R.id.actionbar_compat));
			compat.setVisibility(View.GONE);
		}
		
		private void restoreActionbar(){
			LinearLayout compat = ((LinearLayout)mFragment.getActivity().findViewById(R.id.actionbar_compat));
			if(compat != null){
				compat.setVisibility(View.VISIBLE);
			}
		}
		
		private void hideContextualBar(){
			LinearLayout compat = ((LinearLayout)mFragment.getActivity().findViewById(R.id.contextual_actionbar));
			if(compat != null){
				compat.setVisibility(View.GONE);
				// Clearing the children lets the next setupContextualActionbar start from an empty
				// bar rather than appending duplicates.
				compat.removeAllViews();
			}
		}
		
		private void disableViewPager() {
			TabManager.CustomViewPager cvp = (TabManager.CustomViewPager) mFragment.getActivity().findViewById(R.id.viewpager);
			if(cvp != null) {
				cvp.setPagingEnabled(false);
			}			
		}

		private void enableViewPager() {
			TabManager.CustomViewPager cvp = (TabManager.CustomViewPager) mFragment.getActivity().findViewById(R.id.viewpager);
			if (cvp != null) {
				cvp.setPagingEnabled(true);
			}
		}

		public boolean isActive() {
			return isActive;
		}

		public void addFragmentToBackStack() {
            // Add a non-visible fragment to the back stack. When this fragment pops, we will
            // know that the user has hit the back button and can cancel the ActionMode.
			Fragment newFragment = new Fragment();
            final FragmentTransaction xaction = mFragmentManager.beginTransaction();
            xaction.add(newFragment, "emptyFragment");
            xaction.addToBackStack("emptyFragment");
            xaction.commit();
            // Registered on each entry; it is removed either here on close or by the listener
            // itself.
            mFragmentManager.addOnBackStackChangedListener(mBackStackListener);
		}
		
		public void removeFragmentFromBackstack() {
            Fragment f = mFragmentManager.findFragmentByTag("emptyFragment");
            if (f != null) {
            	// Pops the top back-stack entry, which is the marker as long as nothing was pushed
            	// after it.
            	mFragmentManager.popBackStack();
            	mFragmentManager.removeOnBackStackChangedListener(mBackStackListener);
            }
		}
	}

}
