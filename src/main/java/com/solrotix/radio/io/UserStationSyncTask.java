package com.solrotix.radio.io;

import android.content.Context;

import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;

/**
 * Fetches the full station list with no parameters. UserStationSyncHandler reconciles the local
 * rows.
 */
public class UserStationSyncTask extends ApiSyncTask<Void, Void, Void> {
	private final String TAG = "UserStationSyncTask";
	/**
	 * The list whose refresh this task completes; the one-argument constructor leaves it null.
	 */
	private PullToRefreshListView mList;

	public UserStationSyncTask(Context context) {
		this(context, null);
	}

	public UserStationSyncTask(Context context, PullToRefreshListView list) {
		super(context);
		mList = list;
	}

	@Override
	protected Void runInBackground(Void... nothing) {
		if (running) {
			try {
				String url = mApiManager.buildUrl("https://api.radio.example/radio/genome/stations/?", null, true);
				// A new handler is built for each request because it accumulates the ids it has
				// seen.
				mHttpExecutor.executeGet(url, new UserStationSyncHandler());
			} catch (Exception e) {
			}
		}
		return null;
	}

	@Override
	protected void runOnPostExecute(Void result) {
		// finish the pull-to-refresh of the list, if one was given
		if (mList != null) {
			mList.onRefreshComplete();
		}
	}
}
