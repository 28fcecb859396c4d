/*
 * Marks one live station as a favorite on the server, taking the station id from the first
 * parameter. LiveStationsFavoriteHandler(false) then sets the favorite flag on the stations the
 * response lists as updated. Errors are swallowed and the result is always null.
 */
package com.solrotix.radio.io;

import android.content.Context;

public class LiveStationsAddFavoriteTask extends ApiSyncTask<String, Void, Void> {	

	private static String TAG = "LiveStationsAddFavoriteTask";
	
	public LiveStationsAddFavoriteTask(Context context) {
		super(context);
	}
	
	@Override
	protected Void runInBackground(String... params) {
		final String id = params[0];
		
		urlParams.put("ids", id);
		if (running) {
			try {
				mHttpExecutor.executeGet( 
						mApiManager.buildUrl("https://api.radio-api.example/radio/genome/favorites/stations/add?", urlParams, true), 
						new LiveStationsFavoriteHandler(false));
			} catch (Exception e) { }
		}
		
		return null;
	}

}
