/*
 * Downloads the episode list for one show key in the background and gives it to an
 * OnDemandClipsHandler. That handler maps each listed clip to an insert or update and builds a
 * delete for the show's clips that are not listed. When the run ends, the task stops the refresh
 * animation of the optional list.
 */
package com.solrotix.radio.io;

import android.content.Context;

import com.solrotix.radio.api.ApiManager;
import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;

public class OnDemandClipSyncTask extends ApiSyncTask<Void, Void, Void> {

    private static final String TAG = "ClipSyncTask";

    private String mShowKey;
    private PullToRefreshListView mList;

    public OnDemandClipSyncTask(String showKey, Context context) {
    	// With no list, runOnPostExecute has nothing to notify.
    	this(showKey, context, null);
    }

    public OnDemandClipSyncTask(String showKey, Context context, PullToRefreshListView list) {
        super(context);
        mShowKey = showKey;
        mList = list;
    }

    @Override
	protected Void runInBackground(Void... params) {
        if (running) {
            try {

                // formatUrl puts the show key into the episodes path. The same key goes to the
                // handler, so the rows it writes and deletes are limited to this show.
                final String url = mApiManager.buildUrl( ApiManager.formatUrl( "http://api.sportsradio.example/radio/podcasts/%s/episodes?", mShowKey ), null, false, true );
                mHttpExecutor.executeGet(url, new OnDemandClipsHandler( mShowKey, mHttpExecutor ));
            } catch ( final ApiHandler.HandlerException e){
            } catch ( final Exception ex ) {
            }
        }
        return null;
    }



    @Override protected void runOnPostExecute( Void result ) {
        if ( mList != null ) mList.onRefreshComplete();
    }
}
