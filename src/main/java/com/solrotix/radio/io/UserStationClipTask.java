/*
 * Background task that requests recommendations for one user station, chosen by the id given to
 * the constructor. It passes the reply to a UserStationClipHandler for that same station.
 * Exceptions from the request are caught, and afterwards the pull-to-refresh on the given list, if
 * any, is marked complete.
 */
package com.solrotix.radio.io;

import android.content.Context;

import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;

public class UserStationClipTask extends ApiSyncTask<Void, Void, Void> {
	private static String TAG = UserStationClipTask.class.getSimpleName();
	private String mStationId;
	/**
	 * Null when the task is built through the two-argument constructor, and then no refresh is
	 * completed.
	 */
	private PullToRefreshListView mList;
	
	public UserStationClipTask(String id, Context context) {
		this(id, context, null);

	}
	
	public UserStationClipTask(String id, Context context, PullToRefreshListView list) {
		super(context);
		mStationId = id;
		mList = list;
	}
	
	@Override
	protected Void runInBackground(Void... params) {
		urlParams.put("id", mStationId);
		if(running) {
			try {
				String url = mApiManager.buildUrl("https://api.radio.example/radio/genome/genome/recommendations?", urlParams, true);
				mHttpExecutor.executeGet(url, new UserStationClipHandler(mStationId));
			} catch (Exception e) {}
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
