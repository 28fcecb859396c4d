/*
 * Sends a station update request built from optional keywords, station id and name, then shows the
 * returned seed list. runInBackground adds only the non-null values as parameters and returns the
 * raw reply without a handler, so nothing is written to the database here. runOnPostExecute parses
 * data.station.seeds into an added-keyword adapter for the list, reports failures through the
 * activity's error dialog and dismisses the loading dialog. The context must be a BaseActivity,
 * because both dialogs are reached through a cast.
 */
package com.solrotix.radio.io;

import android.content.Context;
import android.widget.ListView;

import com.solrotix.radio.R;
import com.solrotix.radio.adapters.AddedKeywordAdapter;
import com.solrotix.radio.api.ApiManager;
import com.solrotix.radio.ui.BaseActivity;
import com.solrotix.radio.ui.EspnDialogFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStationUpdateTask extends ApiSyncTask<Void, Void, String> {
	private static final String TAG = "UserStationUpdateTask";
	private ListView mList;
	private String mStationId;
	private String mResponse;
	private Context mContext;
	private ArrayList<String> mKeywords;
	private String mName;

	private interface Columns {
		public static final String SUCCESS = "success";
		public static final String DATA = "data";
		public static final String ID = "id";
		public static final String STATION = "station";
		public static final String CREATED = "created";
		public static final String NAME = "name";
		public static final String SEEDS = "seeds";
	}

	public UserStationUpdateTask(ArrayList<String> keywords, String name, String stationId, Context context, ListView list) {
		super(context);
		mContext = context;
		mKeywords = keywords;
		mStationId = stationId;
		mName = name;
		mList = list;
	}

	@Override
	protected String runInBackground(Void... params) {
		String response = null;
		// Each parameter is optional; a null station id means no id parameter is sent at all,
		// rather than an empty one.
		if (mKeywords != null){
			urlParams.put("seeds", ApiManager.formatStringKeys(mKeywords));
		}
		if (mStationId != null) {
			urlParams.put("id", mStationId);
		}
		if (mName != null) {
			urlParams.put("name", mName);
		}

		if (running) {
			try {
				String url = mApiManager.buildUrl("https://api.radio.example/radio/genome/stations/update?", urlParams, true);
				// No handler is passed, so the reply comes back as text for the post step to
				// parse.
				mResponse = mHttpExecutor.executeGet(url, null);
			} catch (Exception e) {
			}
			// A request that throws leaves mResponse null on a fresh task, and the post step
			// reports that as the unknown error.
			response = mResponse;
		}
		return response;
	}

	@Override
	protected void runOnPostExecute(String result) {
		// The loading dialog is dismissed whatever the outcome. A null result (no connection or a
		// failed request) or a malformed response shows the unknown error.
		if (result != null) {
			try {
				JSONObject jsonObject = new JSONObject(result);

				// populate list with keywords from json retrieval
				if (jsonObject.getBoolean(Columns.SUCCESS)) {
					JSONObject dataObject = jsonObject.getJSONObject(Columns.DATA);
					JSONObject userStationObject = dataObject.getJSONObject(Columns.STATION);

					// Expects the path data.station.seeds; a missing level shows the unknown error.
					JSONArray seeds = userStationObject.getJSONArray("seeds");

					// create a new array adapter for the seed/keywords list
					AddedKeywordAdapter adapter = new AddedKeywordAdapter(seeds, mContext);
					// The list is optional; without one the seeds are parsed but not shown.
					if (mList != null) {
						mList.setAdapter(adapter);
					}
				}

			} catch (JSONException e) {
				((BaseActivity)mContext).openDialog(EspnDialogFragment.ERROR_MESSAGE, R.string.unkown_error);
			}
			((BaseActivity)mContext).dismissLoadingDialog();
		} else {
			((BaseActivity)mContext).openDialog(EspnDialogFragment.ERROR_MESSAGE, R.string.unkown_error);
			((BaseActivity)mContext).dismissLoadingDialog();
		}
	}
}
