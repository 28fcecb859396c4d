/*
 * Background task that fetches the podcast list and passes the reply to OnDemandHandler, which
 * turns it into show rows. It then ends the pull-to-refresh on the given list, if any. Exceptions
 * from the request are caught inside runInBackground.
 */
package com.solrotix.radio.io;

import android.content.Context;

import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;

public class OnDemandSyncTask extends ApiSyncTask<Void, Void, Void> {
	private final String TAG = OnDemandSyncTask.class.getSimpleName();

	/**
	 * The list whose refresh this task completes; the one-argument constructor leaves it null.
	 */
	protected PullToRefreshListView mList;
	
	public OnDemandSyncTask(Context context, PullToRefreshListView list) {
		super(context);
		mList = list;
	}
	
	public OnDemandSyncTask(Context context) {
		this(context, null);
	}
	
	@Override
	protected Void runInBackground(Void... params) {
		if (running) {
			try {
				String url = mApiManager.buildUrl("http://api.radio.example/radio/podcasts?", 
																					 null,
																					 false,
																					 true);
				mHttpExecutor.executeGet(url, new OnDemandHandler());
			}
			catch (Exception e) {}
		}
		return null;
	}
	
	@Override
	protected void runOnPostExecute(Void result) {
		if (mList != null) {
			mList.onRefreshComplete();
		}
	}
}
