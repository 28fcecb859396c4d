package com.solrotix.radio.ui;

import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshBase;
import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;

/**
 * Base for fragments built around a pull-to-refresh list. It attaches mAdapter when one is set,
 * routes row clicks and long clicks to onListItemClick and onListItemLongClick, and runs
 * runRefreshTask() once when it first starts while connected and again on every pull.
 */
public abstract class BaseSyncListFragment extends BaseFragment {
	
	/**
	 * Set by subclasses in onCreateView. Its inner ListView carries one header row, so list
	 * positions run one ahead of adapter positions.
	 */
	protected PullToRefreshListView mList;
	
	protected ProgressBar mProgressIndicator;
	
	protected CursorAdapter mAdapter;
	
	protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onListItemClick((ListView) parent, view, position, id);
		}
	};
	
	private boolean mRefreshed = false;
	
	/**
	 * Fetches the list's data from the server and ends the pull-to-refresh state when done.
	 */
	public abstract void runRefreshTask();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ListView list = getListView();
		if (mAdapter != null)
			list.setAdapter(mAdapter);
		list.setOnItemClickListener(mOnItemClickListener);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return onListItemLongClick((ListView) parent, view, position, id);
			}
		});
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				runRefreshTask();
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Once per fragment instance: a view rebuilt by the tab pager shows the stored data and
		// does not sync again.
		if (!mRefreshed && isConnected) {
			mRefreshed = true;
			runRefreshTask();
		}
	}
	
	public ListView getListView() {
		return mList.getRefreshableView();
	}
	
	public void onListItemClick(ListView l, View v, int position, long id) {
	}
	
	public boolean onListItemLongClick(ListView l, View v, int position, long id) {
		return false;
	}
}
