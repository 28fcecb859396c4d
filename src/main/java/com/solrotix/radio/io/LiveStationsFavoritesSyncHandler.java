/*
 * Turns a favorites response into content-provider operations on the live stations table.
 * parseJSON reads the data.favorites array. For each entry, getItemUri and
 * getContentProviderOperationForKey record the entry's id in mCurrentFavorites and return an
 * update that sets favorite to 1, but only for a station already stored. After the loop,
 * getDeleteOperation builds one more update that sets favorite to 0 on the rows chosen by
 * buildIdList over the recorded ids, so it must run after every entry has been seen.
 */
package com.solrotix.radio.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.util.Lists;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process JSON from the radio API to synchronize the favorite flags of live stations in {@link com.solrotix.radio.provider.EspnRadioContract.LiveStations}.
 */
public class LiveStationsFavoritesSyncHandler extends ApiHandler {
	
	private static final String TAG = "LiveStationsFavoritesSyncHandler";
    public LiveStationsFavoritesSyncHandler() {
        super("com.solrotix.radio");
    }
    
    /**
     * Holds the id of every favorites entry this instance has read so far, including entries with
     * no local row; getDeleteOperation builds its selection from it.
     */
    private ArrayList<String> mCurrentFavorites = Lists.newArrayList();

    /** {@inheritDoc} */
    @Override
	public Uri getItemUri(JSONObject jsonObj) throws JSONException {
        return EspnRadioContract.LiveStations.buildLiveStationUri(jsonObj.getString(Columns.ID));
    }

    /** {@inheritDoc} */
    @Override
	public Builder getDeleteOperation() {
		Builder builder = ContentProviderOperation
				.newUpdate(EspnRadioContract.LiveStations.CONTENT_URI);
		
		// The selection depends on mCurrentFavorites as filled by the loop in parseJSON, so
		// calling this earlier gives a selection built from fewer ids or none.
		String selection = buildIdList(
				"station_key", mCurrentFavorites);
		
		builder.withValue("favorite", 0);
		builder.withSelection(selection,null);
		
        return builder;
    }
    
    
    /**
     * Determine if a {@link ContentProviderOperation} should be built for the given JSON object.
     */
    /** {@inheritDoc} */
    @Override
	public Builder getContentProviderOperationForKey(Uri itemUri, JSONObject jsonObj, ContentResolver resolver) {
        final ContentProviderOperation.Builder builder;
        Cursor cursor = resolver.query(itemUri, StationQuery.PROJECTION, null, null, null);
        try {
        	// The id is recorded before the existence check, so an entry whose station is missing
        	// locally still reaches the selection used by getDeleteOperation.
        	mCurrentFavorites.add(jsonObj.getString(Columns.ID));
        	boolean exists = cursor.moveToFirst();
            if (exists) {
                builder = ContentProviderOperation.newUpdate(itemUri);
                builder.withValue("favorite",1);
            } else {
                // Don't insert new stations here, handled by LiveStationsHandler
                return null;
            }
        } catch(JSONException ex) {
        	// An entry without an id records nothing and yields no operation; the finally block
        	// still closes the cursor.
        	return null;
        } finally {
            cursor.close();
        }
        
        return builder;
    }
    
    /** {@inheritDoc} */
    @Override
	public ArrayList<ContentProviderOperation> parseJSON(String response, ContentResolver resolver)
            throws HandlerException,JSONException {
    	
    	JSONObject jsonObj = new JSONObject(response);
        Builder builder;
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        // When success is false the batch stays empty, so neither the favorite updates nor the
        // reset operation are produced.
        boolean success = jsonObj.getBoolean(Columns.SUCCESS);
        if(success) {
        	// Parse favorites
        	JSONObject data = jsonObj.getJSONObject(Columns.DATA);
        	JSONArray json = data.getJSONArray(Columns.FAVORITES);
            for (int i = 0; i < json.length(); i++) {
            	try {
            		// A malformed entry throws here or in getItemUri and is skipped by the empty
            		// catch, and later entries are still processed. Example: entries {"id":"A"}
            		// and {"id":"B"} with only A stored give one update for A, and both A and B go
            		// into the selection of the final operation.
            		JSONObject jsonObject = json.getJSONObject(i);
            		Uri itemUri = getItemUri(jsonObject);
            		builder = getContentProviderOperationForKey(itemUri, jsonObject, resolver);
            		if (builder != null) {
            			batch.add(builder.build());
            		}
            	} catch (JSONException e) {  }
            }
            
            // handle deletions after additions/updates
            builder = getDeleteOperation();
            if (builder != null) {
                batch.add(builder.build());
            }	
        }
        
        return batch;
    }

    private interface StationQuery {
        String[] PROJECTION = {
                "station_key",
                "favorite",
        };

        int STATION_KEY = 0;
        int STATION_IS_FAVORITE = 1;
    }

    private interface Columns {
        String SUCCESS = "success";
        String DATA = "data";
        String FAVORITES = "favorites";
        String ID = "id";
    }
    
}
