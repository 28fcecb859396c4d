/*
 * Background task that sends a favorites-delete request for the ids in its first argument and
 * passes the reply to OnDemandFavoriteHandler built with true. Exceptions from building or sending
 * the request are caught, and the task always returns null.
 */
package com.solrotix.radio.io;

import android.content.Context;

public class OnDemandRemoveFavoriteTask extends ApiSyncTask<String, Void, Void> {
	private static String TAG = OnDemandRemoveFavoriteTask.class.getSimpleName();

	public OnDemandRemoveFavoriteTask(Context context) {
		super(context);
	}

	@Override
	protected Void runInBackground(String... params) {
		urlParams.put("ids", params[0]);
		if (running) {
			try{
				String url = mApiManager.buildUrl("https://api.radio.example/radio/genome/favorites/podcasts/delete?", 
																						urlParams, 
																						true);
				mHttpExecutor.executeGet(url, new OnDemandFavoriteHandler(true));
			}
			catch(Exception e) {}
		}
		return null;
	}

}
