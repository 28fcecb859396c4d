package com.solrotix.radio.io;

import android.content.Context;

import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;

public class OnDemandSyncTask extends ApiSyncTask<Void, Void, Void> {
	private final String TAG = OnDemandSyncTask.class.getSimpleName();

	/**
	 * Static, so each new task replaces the list for every instance. The one-argument constructor
	 * sets it to null, so a task still pending then skips onRefreshComplete.
	 */
	protected static PullToRefreshListView mList;
	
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
