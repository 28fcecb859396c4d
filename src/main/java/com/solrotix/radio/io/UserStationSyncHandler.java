/*
 * Mirrors the server's list of user stations into the local user-stations table. parseJSON walks
 * data.stations; for each station, getItemUri builds its row URI and
 * getContentProviderOperationForKey emits an update if the row exists or an insert if it does not,
 * recording the id in mCurrentStations. After the loop, getDeleteOperation builds a delete whose
 * selection comes from those recorded ids. The order matters: the delete must be built only after
 * every station has been seen.
 */
package com.solrotix.radio.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.util.Lists;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStationSyncHandler extends ApiHandler {
	private static final String TAG = "UserStationSyncHandler";
	/**
	 * Grows with each call to getContentProviderOperationForKey on this instance and is never
	 * cleared, so one instance serves a single sync.
	 */
	private ArrayList<String> mCurrentStations = Lists.newArrayList();

	private interface Columns {
		public static final String SUCCESS = "success";
		public static final String DATA = "data";
		public static final String ID = "id";
		public static final String STATIONS = "stations";
		public static final String CREATED = "created";
		public static final String MODIFIED = "modified";
		public static final String NAME = "name";
		public static final String SEEDS = "seeds";
	}

	public UserStationSyncHandler() {
		super("com.solrotix.radio");
	}

	@Override
	public Uri getItemUri(JSONObject obj) throws JSONException {
		return EspnRadioContract.UserStations.buildUserStationUri(obj.getString(Columns.ID));
	}

	@Override
	public Builder getDeleteOperation() {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(EspnRadioContract.UserStations.CONTENT_URI);
		// The selection string comes from the inherited buildIdList over user_station_id and the
		// ids gathered during parseJSON, and it has no selection arguments.
		String stationIds = buildIdList("user_station_id", mCurrentStations);
		builder.withSelection(stationIds, null);
		return builder;
	}

	@Override
	public Builder getContentProviderOperationForKey(Uri uri, JSONObject obj, ContentResolver resolver) {
		Cursor cursor = resolver.query(uri, Queries.UserStationQuery.PROJECTION, null, null, null);
		Builder builder = null;
		try {
			// The id is recorded before the name is read, so it still counts toward the delete
			// selection when a missing name makes this method return null.
			mCurrentStations.add(obj.getString(Columns.ID));
			// Example: a station with id 7 that is already stored yields an update of id and title
			// at its own URI; an unknown id yields an insert at the table URI.
			if (cursor.moveToFirst()) {
				builder = ContentProviderOperation.newUpdate(uri);
				builder.withValue("user_station_id", obj.getString(Columns.ID));
				builder.withValue("title", obj.getString(Columns.NAME));
			} else {
				builder = ContentProviderOperation.newInsert(EspnRadioContract.UserStations.CONTENT_URI);
				builder.withValue("user_station_id", obj.getString(Columns.ID));
				builder.withValue("title", obj.getString(Columns.NAME));
			}
		} catch (JSONException e) {
			return null;
		} finally {
			// The finally block closes the cursor on both the normal return and the null return.
			cursor.close();
		}
		return builder;
	}

	@Override
	public ArrayList<ContentProviderOperation> parseJSON(String json, ContentResolver resolver) throws HandlerException, JSONException {
		JSONObject jsonObject = new JSONObject(json);
		// If success is false, the empty batch leaves the table untouched, and no delete is added
		// either.
		boolean success = jsonObject.getBoolean(Columns.SUCCESS);
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		if (success) {
			JSONObject dataResults = jsonObject.getJSONObject(Columns.DATA);
			JSONArray data = dataResults.getJSONArray(Columns.STATIONS);

			for (int i = 0; i < data.length(); i++) {
				try {
					JSONObject obj = data.getJSONObject(i);
					Uri itemUri = getItemUri(obj);
					Builder builder = getContentProviderOperationForKey(itemUri, obj, resolver);
					if (builder != null) {
						batch.add(builder.build());
					}
				} catch (JSONException e) {
					// A malformed station entry is logged and skipped; the other entries and the
					// final delete still go into the batch.
					e.printStackTrace();
				}
			}
			Builder deleteBuilder = getDeleteOperation();
			if (deleteBuilder != null) {
				batch.add(deleteBuilder.build());
			}
		}
		return batch;
	}
}
