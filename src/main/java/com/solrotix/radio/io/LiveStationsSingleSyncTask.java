package com.solrotix.radio.io;

import android.content.Context;

import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;

/**
 * Background API task to refresh a single live station in
 * {@link com.solrotix.radio.provider.EspnRadioContract.LiveStations} from the radio API
 */
public class LiveStationsSingleSyncTask extends ApiSyncTask<String, Void, Void> {

    private final String TAG = "LiveStationsSyncTask";
    /**
     * The list whose refresh this task completes; the one-argument constructor leaves it null.
     */
    private PullToRefreshListView mList;
    public LiveStationsSingleSyncTask(Context context, PullToRefreshListView list) {
        super(context);
        mList = list;
    }    
    public LiveStationsSingleSyncTask(Context context) {
        this(context,null);
    }
    
    @Override
    protected void runOnPostExecute(Void result) {
    	// Without a list there is nothing to notify.
    	if(mList != null) {
    		mList.onRefreshComplete();
    	}
    }

    @Override
    protected Void runInBackground(String... params) {
    	String stationId;
    	// A null id ends the task without a request. params[0] itself must still exist.
    	if(params[0] != null) {
    		stationId = params[0];
	        // Bail out early if cancel has been called
	        if(running) {
	            try {
	            	// The station id is placed into the path of the URL. Failures are ignored, so
	            	// the list is still notified in runOnPostExecute.
	            	mHttpExecutor.executeGet(
	            			mApiManager.buildUrl(String.format("https://api.radio.example/radio/stations/%s?", stationId), null, false, true),
	            			new LiveStationsSingleHandler());
	            } catch (Exception e) {
	                // failures are ignored
	            }
	        }
    	}else  {
    		cancel(true);
    	}
        return null;
    }
    
}
