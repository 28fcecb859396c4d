/*
 * Syncs a user station's recommended clips from a JSON reply into the provider. When success is
 * true, parseJSON first writes the raw clips array onto the station's row as clip_data. It then
 * walks the array, unwraps each element's audio object, and asks getContentProviderOperationForKey
 * for an insert or a field-level update of that clip. A running order counter becomes each clip's
 * rating; it is set to 0 only in the constructor, so a second parseJSON on the same instance keeps
 * counting from where the first stopped. getDeleteOperation returns null, so no stored clip is
 * removed.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStationClipHandler extends ApiHandler {
	private static final String TAG = "UserStationClipHandler";
	/**
	 * The station whose row receives clip_data; parseJSON builds its URI from this id.
	 */
	private String mStationId;
	/**
	 * Position of the next accepted clip in the reply, stored as that clip's rating.
	 */
	private int order;
	
	private interface Columns {
		String SUCCESS = "success";
		String DATA = "data";
		
		// Station type values
		String CLIPS = "clips";
		
		// Clip type values
		String AUDIO = "audio";
		String CLIP_KEY = "id";
		String CLIP_NAME = "name";
		String CLIP_DEK = "description";
		String CLIP_DATE = "date";
		String CLIP_URL = "enclosureUrl";
		String CLIP_DURATION = "duration";
		String CLIP_IMAGES = "images";
		String CLIP_IMAGE = "image300";
		String CLIP_SHORT_DEK = "shortDescription";
	}
	
	private interface ClipQuery {
		String[] PROJECTION = {
				"clips.clip_key",
				"clips.broadcast_date",
				"clips.title",
				"clips.image_url",
				"clips.creation_date",
				"clips.summary",
				"clips.audio_stream_url",
				"clips.audio_length",
				"clips.rating"
		};
		
		int CLIP_KEY = 0;
		int CLIP_BROADCAST_DATE = 1;
		int CLIP_TITLE = 2;
		int	CLIP_IMAGE_URL = 3;
		int CLIP_CREATION_DATE = 4;
		int CLIP_SUMMARY = 5;
		int CLIP_AUDIO_URL = 6;
		int CLIP_AUDIO_LENGTH = 7;
		int CLIP_RATING = 8;
	}

	public UserStationClipHandler(String stationId) {
		super("com.solrotix.radio");
		mStationId = stationId;
		order = 0;
	}
	
	@Override
	public Uri getItemUri(JSONObject data) throws JSONException {
		return EspnRadioContract.Clips.buildClipUri(data.getString(Columns.CLIP_KEY));
	}
	
	@Override
	public ContentProviderOperation.Builder getDeleteOperation() {
		return null;
	}
	
	@Override
	public ContentProviderOperation.Builder getContentProviderOperationForKey(Uri refUri, JSONObject entry, ContentResolver resolver) {
		ContentProviderOperation.Builder builder = null;
		Cursor dbCursor = resolver.query(refUri, ClipQuery.PROJECTION, null, null, null);
		boolean entryUpdated = false;
		try {
			JSONObject imageObj = entry.getJSONObject(Columns.CLIP_IMAGES);
			if (dbCursor.moveToFirst()) {
				builder = ContentProviderOperation.newUpdate(refUri);
				
				if (!entry.getString(Columns.CLIP_DATE).equals(dbCursor.getString(ClipQuery.CLIP_BROADCAST_DATE))) {
					builder.withValue("broadcast_date", entry.getString(Columns.CLIP_DATE));
					entryUpdated = true;
				}
				if (!entry.getString(Columns.CLIP_NAME).equals(dbCursor.getString(ClipQuery.CLIP_TITLE))) {
					builder.withValue("title", entry.getString(Columns.CLIP_NAME));
					entryUpdated = true;
				}	
				if (!entry.getString(Columns.CLIP_DEK).equals(dbCursor.getString(ClipQuery.CLIP_SUMMARY))) {
					builder.withValue("summary", entry.getString(Columns.CLIP_DEK));
					entryUpdated = true;
				}
				if (!entry.getString(Columns.CLIP_URL).equals(dbCursor.getString(ClipQuery.CLIP_AUDIO_URL))) {
					builder.withValue("audio_stream_url", entry.getString(Columns.CLIP_URL));
					entryUpdated = true;
				}	
				if (!entry.getString(Columns.CLIP_DURATION).equals(dbCursor.getString(ClipQuery.CLIP_AUDIO_LENGTH))) {
					builder.withValue("audio_length", entry.getString(Columns.CLIP_DURATION));
					entryUpdated = true;
				}	
				if (!imageObj.getString(Columns.CLIP_IMAGE).equals(dbCursor.getString(ClipQuery.CLIP_IMAGE_URL))) {
					builder.withValue("image_url", imageObj.get(Columns.CLIP_IMAGE));
					entryUpdated = true;
				}
				// The stored rating is compared with the clip's position, so a clip that moves in
				// the list gets a new rating even when nothing else changed.
				if (dbCursor.getInt(ClipQuery.CLIP_RATING) != order) {
					builder.withValue("rating", order);
					entryUpdated = true;
				}
			}
			else {
				builder = ContentProviderOperation.newInsert(EspnRadioContract.Clips.CONTENT_URI);
				builder.withValue("clip_key", entry.getString(Columns.CLIP_KEY));
				builder.withValue("broadcast_date", entry.getString(Columns.CLIP_DATE));
				builder.withValue("title", entry.getString(Columns.CLIP_NAME));
				builder.withValue("summary", entry.getString(Columns.CLIP_DEK));
				builder.withValue("audio_stream_url", entry.getString(Columns.CLIP_URL));
				builder.withValue("audio_length", entry.getString(Columns.CLIP_DURATION));
				builder.withValue("image_url", imageObj.getString(Columns.CLIP_IMAGE));
				builder.withValue("rating", order);
				entryUpdated = true;
			}
		}
		catch (JSONException e) {
			return null;
		}
		finally {
			dbCursor.close();
		}
		
		// The rating follows the clip's position in the response
		order++;
		// Null means the stored clip already matches, including its rating.
		if (entryUpdated) {
			return builder;
		}
		else	
			return null;
	}
	
	/**
	 * Writes the whole clips array as a JSON string into clip_data, but only when the station row
	 * already exists; otherwise it returns null. If the array is missing, the update builder is
	 * still returned, with no value set.
	 */
	public ContentProviderOperation.Builder getContentProviderOperationForStation (Uri refUri, JSONObject data, ContentResolver resolver) {
		ContentProviderOperation.Builder builder = null;
		Cursor dbCursor = resolver.query(refUri, Queries.UserStationQuery.PROJECTION, null, null, null);
		if (dbCursor.moveToFirst()) {
			builder = ContentProviderOperation.newUpdate(refUri);
			try {
				builder.withValue("clip_data", data.getJSONArray(Columns.CLIPS).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		dbCursor.close();
		return builder;
	}

	@Override
	public ArrayList<ContentProviderOperation> parseJSON(String JSONString, ContentResolver resolver)
			throws HandlerException, JSONException {
		
		String clipType = "";
		JSONArray clipJsonArray = null;
		JSONObject clipJSON = null;
		
		JSONObject jsonResponse = new JSONObject(JSONString);
  	boolean success = jsonResponse.getBoolean(Columns.SUCCESS);		
  	// success and data are read before the success check, so a reply without data throws even when
  	// success is false.
  	JSONObject jsonData = jsonResponse.getJSONObject(Columns.DATA);			
  	ContentProviderOperation.Builder batchItem = null;
  	
  	ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
  	
  	if (success) {
  		// The station update is placed first in the batch, ahead of the clip operations.
  		ContentProviderOperation.Builder stationBuilder = getContentProviderOperationForStation(
  				EspnRadioContract.UserStations.buildUserStationUri(mStationId), 
  				jsonData, 
  				resolver);
  		if(stationBuilder != null) {
  			batch.add(stationBuilder.build());
  		}
  		
  		clipType = Columns.CLIPS;
		  // A missing clips array here throws out of parseJSON, unlike a bad element inside the
		  // loop.
		  clipJsonArray = jsonData.getJSONArray(clipType);
		  
		  // Each clip entry wraps its data in an audio object
		  for(int i = 0; i < clipJsonArray.length(); i++) {
		  	try {
		  		// An element without an audio object or an id is logged and skipped, and the loop
		  		// moves on to the next element without advancing order.
		  		clipJSON = clipJsonArray.getJSONObject(i).getJSONObject(Columns.AUDIO);
				  Uri refUri = getItemUri(clipJSON);
				  batchItem = getContentProviderOperationForKey(refUri, clipJSON, resolver);
				  if (batchItem != null)
				  	batch.add(batchItem.build());
			  } catch (JSONException e) {
			  	e.printStackTrace();
			  }
		  }
		  
		  ContentProviderOperation.Builder deleteBuilder = getDeleteOperation();
	    if(deleteBuilder != null) {
	    	batch.add(deleteBuilder.build());
	    }
		  return batch;
  	}
		return batch;
	}
}
