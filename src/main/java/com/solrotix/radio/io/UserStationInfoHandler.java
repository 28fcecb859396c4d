/*
 * Loads a station's seed list straight into an on-screen list instead of the database. parseJSON
 * always returns an empty batch. When the reply's success flag is true, it replaces the data of
 * the list's adapter with the array at data.station.seeds. The provider hooks all return null.
 */
package com.solrotix.radio.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.net.Uri;
import android.widget.ListView;

import com.solrotix.radio.adapters.JSONAdapter;
import com.solrotix.radio.util.Lists;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStationInfoHandler extends ApiHandler {
	private static final String TAG = "UserStationInfoHandler";
	private String mStationId;
	private ListView mList;

	private interface Columns {
		public static final String SUCCESS = "success";
		public static final String DATA = "data";
		public static final String ID = "id";
		public static final String STATION = "station";
		public static final String CREATED = "created";
		public static final String NAME = "name";
		public static final String SEEDS = "seeds";
	}

	public UserStationInfoHandler(String id, ListView list) {
		super("com.solrotix.radio");
		mStationId = id;
		// The list must already have a JSONAdapter set, because parseJSON casts its adapter to
		// that type.
		mList = list;
	}

	@Override
	public Uri getItemUri(JSONObject obj) throws JSONException {
		return null;
	}

	@Override
	public Builder getDeleteOperation() {
		return null;
	}

	@Override
	public Builder getContentProviderOperationForKey(Uri uri, JSONObject obj, ContentResolver resolver) {
		return null;
	}

	public Builder getContentProviderOperationForStation(Uri uri, JSONObject obj, ContentResolver resolver) {
		return null;
	}

	@Override
	public ArrayList<ContentProviderOperation> parseJSON(String json, ContentResolver resolver) throws HandlerException, JSONException {
		JSONObject jsonObject = new JSONObject(json);
		boolean success = jsonObject.getBoolean(Columns.SUCCESS);
		// data is read before success is checked, so a reply without a data object throws
		// JSONException even when success is false.
		JSONObject dataResults = jsonObject.getJSONObject(Columns.DATA);
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		if (success) {
			JSONAdapter adapter = (JSONAdapter) mList.getAdapter();
			// A missing station or seeds level throws JSONException out of parseJSON before
			// setJsonArray runs, leaving the adapter's data unchanged.
			JSONArray clips = dataResults.getJSONObject(Columns.STATION).getJSONArray(Columns.SEEDS);
			adapter.setJsonArray(clips);
		}
		return batch;
	}
}
