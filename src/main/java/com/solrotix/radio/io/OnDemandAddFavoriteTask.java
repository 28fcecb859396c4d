/*
 * Adds the podcasts named in the first argument to the user's favorites through the API. The
 * response goes to an OnDemandFavoriteHandler created for adding, which sets the favorite flag to
 * 1 on each returned show that exists locally.
 */
package com.solrotix.radio.io;

import android.content.Context;

public class OnDemandAddFavoriteTask extends ApiSyncTask<String, Void, Void> {

    private static String TAG = "OnDemandAddFavoriteTask";

    public OnDemandAddFavoriteTask(Context context) {
        super(context);
    }


    @Override
    protected Void runInBackground(String... params) {

        String idString = params[0];

        // The argument is sent unchanged as the ids parameter. It is put before the running check.
        urlParams.put("ids", idString);

        if (running) {
            try {
                final String url = mApiManager.buildUrl("https://api.sportsradio.example/radio/genome/favorites/podcasts/add?", urlParams, true);
                mHttpExecutor.executeGet(url, new OnDemandFavoriteHandler(false));
            } catch (final Exception ex) {
            }
        }
        return null;
    }
}
