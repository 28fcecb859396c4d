/*
 * Runs a keyword download at most once per getSecondsInMonth() seconds and reports its state
 * through Handler messages to the stations management screen. onPreExecute reads the last
 * successful sync time, in epoch seconds, from shared preferences. It cancels the task when that
 * sync is recent enough or another instance is marked running. runInBackground fetches and applies
 * keywords through KeywordHandler. runOnPostExecute records a success in preferences; on a failure
 * it starts one retry task, and if that retry also fails it sends an error message.
 */
package com.solrotix.radio.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solrotix.radio.ui.mystations.MyStationsManageFragment;
import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;
import com.solrotix.radio.util.TimeUtils;

/**
 * sIsRunning, hasRetried and sHandler are static, so they are shared by every instance, including
 * the retry task.
 */
public class KeywordSyncTask extends ApiSyncTask<Void, Void, Boolean> {

	private final String TAG = "KeywordSyncTask";
	
	private static Handler sHandler;
	private static Boolean sIsRunning; 
	private static boolean hasRetried;

	public static final String IS_RUNNING = "is_running";
	public static final String HAS_FINISHED = "has_finished";
	public static final String LAST_KEYWORD_SYNC = "last_keyword_sync";
	
	/**
	 * This constructor leaves sHandler, sIsRunning and hasRetried as they were; only the
	 * two-argument constructor sets them.
	 */
	public KeywordSyncTask(Context context, Handler handler, PullToRefreshListView ptrLv) {
		super(context);
	}
	
	public KeywordSyncTask(Context context, Handler handler) {	
		this(context, handler, null);
		sHandler = handler;
		// sIsRunning starts as null, so it is set to false here before onPreExecute unboxes it.
		if (sIsRunning == null) sIsRunning = false;
		hasRetried = false;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		SharedPreferences prefs = mContext.getSharedPreferences("espnPreferences", Context.MODE_PRIVATE);
		// The default of -1 for a device that never synced makes the difference equal to the
		// current epoch seconds plus one, far above the window, so the sync goes ahead.
		long lastKeywordSync = prefs.getLong(LAST_KEYWORD_SYNC, -1);
		boolean hasFinished = prefs.getBoolean(HAS_FINISHED, false);
		
		// Example: a sync that succeeded 1,000 seconds ago falls inside the window, so the task
		// cancels itself without sending any message.
		if (( TimeUtils.getEpochInSeconds() - lastKeywordSync) <= TimeUtils.getSecondsInMonth() ) {
			cancel(true);
		} else if (sIsRunning || hasFinished) {
			// A second instance started while one is running shows the running state and cancels
			// itself. A finished sync older than the window runs again.
			if (sIsRunning) {
				sHandler.sendEmptyMessage(MyStationsManageFragment.RUNNING_KEYWORD_SYNC);
				cancel(true);
			} else {
				sHandler.sendEmptyMessage(MyStationsManageFragment.RUNNING_KEYWORD_SYNC);
			}
		} else {
			sHandler.sendEmptyMessage(MyStationsManageFragment.RUNNING_KEYWORD_SYNC);
		}
	}
	
	@Override
	protected Boolean runInBackground(Void... params) {
		// Marks a sync as in progress, so a task started before this one finishes cancels itself
		// in onPreExecute.
		sIsRunning = true;
		boolean success = false;
		
		// running turns false once onCancelled has run, and the request is then skipped.
		if (running) {
			try {
				mHttpExecutor.executeGet(
						mApiManager.buildUrl("http://proxy.radio-api.example/cmspartnertool/users/jdoe/ccDump", null, false, false), new KeywordHandler());
				// Set whenever executeGet returns. A malformed body throws from KeywordHandler, so
				// it counts as a failure.
				success = true;
			} catch (Exception e) { }  
		}
		
		return success;
	}
	
	@Override
	protected void runOnPostExecute(Boolean successValue) {
		// Cleared on both success and failure before any retry starts, so the retry's onPreExecute
		// does not treat it as already running.
		sIsRunning = false;
		// A null result means the task ran without a connection
		if (successValue != null && successValue) {
			sHandler.sendEmptyMessage(MyStationsManageFragment.DISMISS_KEYWORD_SYNC);
            SharedPreferences prefs = mContext.getSharedPreferences("espnPreferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(IS_RUNNING, false);
            edit.putBoolean(HAS_FINISHED, true);
            edit.putLong(LAST_KEYWORD_SYNC, TimeUtils.getEpochInSeconds());
            edit.commit();            
    	} else {
    		if (hasRetried == false) {
    			// A null result from a missing connection also leads here. The retry's constructor
    			// resets hasRetried to false, so the flag is set only afterwards; a second failure
    			// then sends the error message instead of another retry.
    			new KeywordSyncTask(mContext, sHandler).execute();
    			hasRetried = true;
    		} else {
    			sHandler.sendEmptyMessage(MyStationsManageFragment.KEYWORD_SYNC_ERROR);
    		}
    	}
	}

	

}
