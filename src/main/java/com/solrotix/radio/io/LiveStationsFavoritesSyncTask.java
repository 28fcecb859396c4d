package com.solrotix.radio.io;

import android.content.Context;

/**
 * Background API task to refresh live station favorites in
 * {@link com.solrotix.radio.provider.EspnRadioContract.LiveStations} from the radio API
 */
public class LiveStationsFavoritesSyncTask extends ApiSyncTask<Void, Void, Void> {

    private final String TAG = LiveStationsFavoritesSyncTask.class.getSimpleName();
    public LiveStationsFavoritesSyncTask(Context context) {
        super(context);
    }

    /**
     * A fresh handler per run means its favorites list starts empty. Any exception, network errors
     * included, is swallowed and the task still returns null.
     */
    @Override
    protected Void runInBackground(Void... params) {
        // Bail out early if cancel has been called
        if(running) {
            try {
                mHttpExecutor.executeGet(
                		mApiManager.buildUrl("https://api.radio.example/radio/genome/favorites/stations/?", null, true),
                		new LiveStationsFavoritesSyncHandler());
            } catch (Exception e) {
                // failures are ignored
            }
        }
        return null;
    }
}
