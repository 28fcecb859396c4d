package com.solrotix.radio.io;

import android.content.Context;

/**
 * Removes a list of comma separated station keys from user favorites via the radio API.
 * <p>This task should be executed as:<pre>new LiveStationsRemoveFavoriteTask(getActivity()).execute(keys)</pre>
 */
public class LiveStationsRemoveFavoriteTask extends ApiSyncTask<String, Void, Void> {
	
	private static String TAG = "LiveStationsAddFavoriteTask";
    public LiveStationsRemoveFavoriteTask(Context context) {
        super(context);
    }

    @Override
    protected Void runInBackground(String... params) {
    	// At least one argument is required. params[0] is read outside the try, so a call with no
    	// arguments throws. The comma-separated keys are sent as-is in the "ids" parameter.
    	String ids = params[0];
    	// The parameter is set before the running check, so a cancelled task still fills urlParams
    	// but sends nothing.
    	urlParams.put("ids", ids);
    	// Bail out early if cancel has been called
		if (running) {
			try {
				String url = mApiManager
						.buildUrl(
								"https://api.radio.example/radio/genome/favorites/stations/delete?",
								urlParams, true);
				mHttpExecutor.executeGet(url,
						new LiveStationsFavoriteHandler(true));
    		} catch (Exception e) {
                // failures are ignored
            }
        }
        return null;
    }
}
