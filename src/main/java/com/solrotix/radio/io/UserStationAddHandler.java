/*
 * Stores the station from a station-add reply as a row in the user stations table. parseJSON reads
 * success and data, and only on success does it build the URI from data.station.id. It then asks
 * getContentProviderOperationForKey for an insert or update carrying the station id and name.
 * getDeleteOperation returns null, so a successful reply yields at most one operation and a failed
 * one an empty batch.
 */
package com.solrotix.radio.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.util.Lists;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStationAddHandler extends ApiHandler {
	private static final String TAG = "AddUserStationHandler";

	public UserStationAddHandler() {
		super("com.solrotix.radio");
	}

	private interface Columns {
		String ID = "id";
		String DATA = "data";
		String SUCCESS = "success";
		String NAME = "name";
		String STATION = "station";
		String CREATED = "created";
		String MODIFIED = "modified";
		String SEEDS = "seeds";
	}
	
	@Override
	public ContentProviderOperation.Builder getContentProviderOperationForKey(Uri refUri, JSONObject entry, ContentResolver resolver) {
		
		Cursor dbCursor = resolver.query(refUri, Queries.UserStationQuery.PROJECTION,
				null, null, null);
		ContentProviderOperation.Builder builder = null;
		
		try {
			JSONObject stationJSON = entry.getJSONObject(Columns.STATION);
			
			// An existing row is updated in place and keeps its creation_date; only a new row gets
			// one, in milliseconds.
			if (dbCursor.moveToFirst()) {
				builder = ContentProviderOperation.newUpdate(refUri);
			}
			else {
				builder = ContentProviderOperation.newInsert(
						EspnRadioContract.UserStations.CONTENT_URI);
				builder.withValue("creation_date", 
						System.currentTimeMillis());
			}
			// Both branches write the same id and title, so an update rewrites them even when they
			// are unchanged.
			builder.withValue("user_station_id", stationJSON.getString(Columns.ID));
			builder.withValue("title", stationJSON.getString(Columns.NAME));
			dbCursor.close();
		}
		catch (JSONException e) {
			dbCursor.close();
			e.printStackTrace();
			builder = null;
		}
		return builder;
	}

	@Override
	public ContentProviderOperation.Builder getDeleteOperation() {
		return null;
	}

	@Override
	public Uri getItemUri(JSONObject data) throws JSONException {
		return EspnRadioContract.UserStations.buildUserStationUri(data.getJSONObject(Columns.STATION).getString(Columns.ID));
	}

	@Override
	public ArrayList<ContentProviderOperation> parseJSON(String JSONString, ContentResolver resolver)
			throws HandlerException, JSONException {
		JSONObject jsonResponse = new JSONObject(JSONString);
		// success and data are both read before the check, so a reply missing either throws
		// JSONException even when success would be false.
		boolean success = jsonResponse.getBoolean(Columns.SUCCESS);
  	JSONObject jsonData = jsonResponse.getJSONObject(Columns.DATA);
  	ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
  	
  	if (success) {  		  		  		
  		
	  	Uri refUri = getItemUri(jsonData);
	  	// jsonData is passed as the entry because getContentProviderOperationForKey reads the
	  	// station object directly under data.
	  	ContentProviderOperation.Builder stationBuilder = getContentProviderOperationForKey(refUri, jsonData, resolver);
	
	    if (stationBuilder != null) {
	    	batch.add(stationBuilder.build());
	    }
	    
	    ContentProviderOperation.Builder deleteBuilder = getDeleteOperation();
	    if (deleteBuilder != null) {
	    	batch.add(deleteBuilder.build());
	    }	    
  	}
		return batch;
	}
}
