/*
 * Fetches one station's details in the background through an info handler that fills the given
 * list's adapter, then makes the list visible and redraws it. Errors in the background step are
 * swallowed, so the list is shown even when the request failed.
 */
package com.solrotix.radio.io;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class UserStationInfoTask extends ApiSyncTask<Void, Void, Void> {

	private static String TAG = "UserStationInfoTask";
	private ListView mList;
	private String mStationId;
	private Context mContext;

	public UserStationInfoTask(String id, ListView list, Context context) {
		super(context);
		mList = list;
		mStationId = id;
	}

	@Override
	protected Void runInBackground(Void... params) {
		urlParams.put("id", mStationId);
		if (running) {
			try {
				String url = mApiManager.buildUrl("https://api.radio.example/radio/genome/stations/?", urlParams, true);
				mHttpExecutor.executeGet(url, new UserStationInfoHandler(mStationId, mList));
			} catch (Exception e) {
			}
		}
		return null;
	}

	@Override
	protected void runOnPostExecute(Void v) {
		mList.setVisibility(View.VISIBLE);
		mList.invalidate();
	}
}
