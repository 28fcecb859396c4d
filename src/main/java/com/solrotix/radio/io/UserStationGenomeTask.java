/*
 * Sends a genome update for a set of ids and an action code in the background, then stops an
 * optional pull-to-refresh list. The same action code goes both into the request parameters and
 * into the handler, so the local like, unlike or delete that the handler derives uses the code
 * sent to the server. The string returned by the executor reaches runOnPostExecute, which does not
 * read it.
 */
package com.solrotix.radio.io;

import android.content.Context;

import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;

import java.util.HashMap;

public class UserStationGenomeTask extends ApiSyncTask<String, Void, String> {
    private final String TAG = "UserStationGenomeTask";

    private int mActionCode;
    /**
     * The list whose refresh this task completes; the two-argument constructor leaves it null.
     */
    private PullToRefreshListView mList;
    private HashMap<Integer, Integer> mIds;

    public UserStationGenomeTask(Context context, int actionCode) {
        this(context, null, actionCode);
    }

    public UserStationGenomeTask(Context context, PullToRefreshListView list, int code) {
        super(context);
        mList = list;
        mActionCode = code;
    }

    @Override
    protected String runInBackground(String... ids) {
        // Stays null when the task is not running or when the request throws, because exceptions
        // are swallowed.
        String response = null;
        String idString = ids[0];
        if (running) {
            try {
                urlParams.put("actionCode", Integer.toString(mActionCode));
                urlParams.put("ids", idString);

                String url = mApiManager.buildUrl("https://api.radio.example/radio/genome/genome/update?", urlParams, true);
                response = mHttpExecutor.executeGet(url, new UserStationGenomeHandler(mActionCode));
            } catch (Exception e) {
            }
        }
        return response;
    }

    @Override
    protected void runOnPostExecute(String result) {
        // finish the pull-to-refresh of the list, if one was given
        if (mList != null) {
            mList.onRefreshComplete();
        }
    }
}
