/*
 * Sends one show id to the favorites add endpoint in the background and passes the response to an
 * OnDemandFavoritesSyncHandler created for that same id. The task returns nothing, and the request
 * is skipped when the running flag is not set.
 */
package com.solrotix.radio.io;

import android.content.Context;

public class OnDemandFavoriteSyncTask extends ApiSyncTask<Void, Void, Void> {
    private static String TAG = "OnDemandFavoriteSyncTask";

    private String mShowKey;

    public OnDemandFavoriteSyncTask(String id, Context context) {
        super(context);
        mShowKey = id;
    }

    @Override
    protected Void runInBackground(Void... params) {

        // The handler is built before the running check, whether or not a request follows.
        OnDemandFavoritesSyncHandler favoritesHandler = new OnDemandFavoritesSyncHandler(mShowKey);
        // The id given to the constructor is sent as the ids parameter.
        urlParams.put("ids", mShowKey);

        if (running) {
            try {
                final String url = mApiManager.buildUrl("https://api.sportsradio.example/radio/genome/favorites/podcasts/add?", urlParams, true);
                mHttpExecutor.executeGet(url, favoritesHandler);
            } catch (final Exception ex) {
            }
        }
        return null;
    }
}
