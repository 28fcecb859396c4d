/*
 * Fetches the live station list from the radio API in the background and hands the response to a
 * LiveStationsHandler. When the run ends, it stops the pull-to-refresh animation of the list view,
 * if one was given.
 */
package com.solrotix.radio.io;

import android.content.Context;

import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;

public class LiveStationsSyncTask extends ApiSyncTask<Void, Void, Void> {

    private final String TAG = "LiveStationsSyncTask";
    private PullToRefreshListView mList;


    public LiveStationsSyncTask(Context context){
        // Passes a null list, so runOnPostExecute has no refresh indicator to stop.
        this(context, null);
    }

    public LiveStationsSyncTask(Context context, PullToRefreshListView list){
        super(context);
        mList = list;
    }

    @Override
	protected void runOnPostExecute( Void result ) {
		if ( mList != null ) 
			mList.onRefreshComplete();
	}

	@Override
	protected Void runInBackground( Void... params ) {
		 // The request is sent only while the inherited running flag is set; otherwise the task
		 // just returns null.
		 if (running) {
	            try {

	                final String url = mApiManager.buildUrl( "http://api.sportsradio.example/radio/stations?", null, false, true );
	                mHttpExecutor.executeGet( url, new LiveStationsHandler() );
	            } catch ( Exception e ) {
            }
		 }
	        return null;
	}
}
