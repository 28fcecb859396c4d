/*
 * Applies a favorites response to the live stations table. parseJSON replaces the base loop: it
 * checks the success flag, then reads station ids from data.updatedObjects. For each id it builds
 * an update that sets favorite to 1, or to 0 when the handler was made for a removal. getItemUri
 * and getDeleteOperation return null because the URIs come from the ids and nothing is deleted.
 */
package com.solrotix.radio.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.util.Lists;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveStationsFavoriteHandler extends ApiHandler {


	private static final String TAG = "FavoritesHandler";
	/**
	 * Selects the value written to favorite: true writes 0 and false writes 1.
	 */
	private boolean mIsDelete;
	
	public LiveStationsFavoriteHandler(boolean isDelete) {
		super( "com.solrotix.radio" );
		mIsDelete = isDelete;
	}
	
	@Override
	public ContentProviderOperation.Builder getContentProviderOperationForKey(Uri itemUri, JSONObject jsonObject, ContentResolver resolver) {
	    ContentProviderOperation.Builder builder = null;
	    // jsonObject is not read here, and parseJSON passes null. The query only checks whether
	    // the station row exists.
	    Cursor query = resolver.query(itemUri, StationQuery.PROJECTION, null, null, null);
	    
		builder = ContentProviderOperation.newUpdate(itemUri);
		
		if (query.moveToFirst()) {
		    		
		    if (mIsDelete) {
		    	builder.withValue("favorite", 0);
		    } else {
		    	builder.withValue("favorite", 1);
		    }
		} else {
			// With no row for the id there is no operation, so ids the table does not hold add
			// nothing to the batch.
			builder = null;
		}
		query.close();
		return builder;
	}

	@Override
	public ContentProviderOperation.Builder getDeleteOperation() {
		return null;
	}

	@Override
	public Uri getItemUri(JSONObject jsonObject) throws JSONException {
		return null;
	}
	
	private Uri getStationUri(int id) {
		return EspnRadioContract.LiveStations.buildLiveStationUri( Integer.toString(id) );
	}
	
	@Override
	public ArrayList<ContentProviderOperation> parseJSON(String jsonString, ContentResolver resolver) throws HandlerException, JSONException {
	    final JSONObject jsonObj = new JSONObject( jsonString );
	    final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
	    boolean success = jsonObj.getBoolean("success");
	    // A response with success false gives an empty batch, which parseAndApply still applies
	    // without changing anything. Missing success or data keys throw JSONException, and the
	    // base parseAndApply swallows it.
	    if (!success) return batch;
	    final JSONArray json = jsonObj.getJSONObject("data").getJSONArray("updatedObjects");

	    // Walk through the updated station ids, updating their favorite flag
	    for ( int i = 0; i < json.length(); i++ ) {
	        try {

	            // An entry that is not an integer throws JSONException, which is caught below, so
	            // only that entry is skipped.
	            final Uri itemUri = getStationUri(json.getInt(i));
	            final ContentProviderOperation.Builder builder = 
	            		getContentProviderOperationForKey( itemUri, null, resolver ); 
	            if ( builder != null ) {
	                batch.add( builder.build() );
	            }
	        } catch ( JSONException e ) {
	            e.printStackTrace();
	        }
	    }

	    return batch;
	}



	/**
	 * Constants related to a parsed json response.
	 */
	private interface Columns {
		String DATA = "data";
		String SUCCESS = "success";
		String UPDATED_OBJECTS = "updatedObjects";
	}
	
	private interface StationQuery {
		/**
		 * STATION_KEY and STATION_IS_FAVORITE below index into this column order.
		 */
		String[] PROJECTION = { "station_key", "favorite" };

		int STATION_KEY = 0;
		int STATION_IS_FAVORITE = 1;
	}

}
