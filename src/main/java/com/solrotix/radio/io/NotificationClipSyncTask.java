/*
 * Fetches one podcast episode by its id in the background and passes the response to a
 * NotificationClipHandler. It returns whatever string executeGet yields, or null when the task is
 * not running or the request throws.
 */
package com.solrotix.radio.io;

import android.content.Context;

import com.solrotix.radio.api.ApiManager;

public class NotificationClipSyncTask extends ApiSyncTask<String, Void, String> {

    private static final String TAG = "NotificationClipSyncTask";

    public NotificationClipSyncTask(Context context) {
        super(context);
    }

    @Override
    protected String runInBackground(String... params) {
    	String data = null;
        // The caller must supply the clip id as the first argument. Executing with no arguments
        // throws here, before the running check.
        final String clipId = params[0];

        if (running) {
            try {

                // formatUrl places the clip id into the episode path before buildUrl is called
                // with no extra parameters.
                final String url = mApiManager.buildUrl( ApiManager.formatUrl( "http://api.sportsradio.example/radio/podcasts/episodes/%s?", clipId ), null, false, true );
                data = mHttpExecutor.executeGet(url, new NotificationClipHandler( clipId, mHttpExecutor ));
            } catch ( final ApiHandler.HandlerException e){
            } catch ( final Exception ex ) {
            }
        }
        return data;
    }
}
