/*
 * Asks the search service for terms related to a list of keywords and shows them in a list.
 * runInBackground sends the formatted keywords without a handler and keeps the raw reply.
 * runOnPostExecute parses its relatedTerms array into a new JSON-backed adapter for the list and
 * hides the progress bar.
 */
package com.solrotix.radio.io;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solrotix.radio.adapters.JSONAdapter;
import com.solrotix.radio.api.ApiManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStationRecommendedKeywordsTask extends ApiSyncTask<Void, Void, String> {
	private static final String TAG = "UserStationRecommendedKeywordsTask";
	private ListView mList;
	private ProgressBar mProgress;
	private ArrayList<String> mKeywords;
	private String mResponse;

	private interface Columns {
		public static final String SUCCESS = "success";
		public static final String DATA = "data";
		public static final String ID = "id";
		public static final String STATION = "station";
		public static final String CREATED = "created";
		public static final String RELATED_TERMS = "relatedTerms";
		public static final String SEEDS = "seeds";
	}

	public UserStationRecommendedKeywordsTask(ArrayList<String> keywords, Context context, ListView list, ProgressBar progress) {
		super(context);
		mKeywords = keywords;
		mList = list;
		mProgress = progress;
	}

	@Override
	protected String runInBackground(Void... params) {
		String response = null;
		// The API manager's formatter joins the keywords into one termStr value; this happens
		// before the running check, so the parameter is set even on a stopped task.
		urlParams.put("termStr", ApiManager.formatStringKeys(mKeywords));
		if (running) {
			try {
				String url = mApiManager.buildUrl("http://search.radio.example/searchapi/radioapp/getRelatedTerms?", urlParams, false);
				mResponse = mHttpExecutor.executeGet(url, null);
			} catch (Exception e) {
			}
			// When the request throws, mResponse keeps its previous value, which is null on a
			// fresh task, so the post step does nothing.
			response = mResponse;
		}
		return response;
	}

	@Override
	protected void runOnPostExecute(String result) {
		// With a null result, or a reply without a relatedTerms array, the progress bar stays
		// visible and the list keeps its current adapter.
		if (result != null) {
			try {
				JSONObject jsonObject = new JSONObject(result);

				JSONArray relTerms = jsonObject.getJSONArray(Columns.RELATED_TERMS);

				// display recommended keywords
				JSONAdapter adapter = new JSONAdapter(relTerms, mContext);
				mList.setAdapter(adapter);
				mProgress.setVisibility(View.GONE);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
