/*
 * Turns a favorites reply into at most one provider update that marks a show as a favorite.
 * parseJSON takes the show id from the reply's data object and gets the show URI through
 * getItemUri. It then asks getContentProviderOperationForKey for a builder, and that method
 * returns an update setting favorite to 1 only when a row already exists at that URI.
 * getDeleteOperation returns null, so the batch holds zero or one operation.
 */
package com.solrotix.radio.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.util.Lists;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OnDemandFavoritesSyncHandler extends ApiHandler {

  private static final String TAG = "FavoritesHandler";
  private ArrayList<String> mCurrentClips = Lists.newArrayList();
  
  public OnDemandFavoritesSyncHandler(String showKey) {
		super("com.solrotix.radio");
	}

  private interface OnDemandQuery {
    String[] PROJECTION = {"show_key", "favorite"};

    int SHOW_KEY = 0;
    int SHOW_IS_FAVORITE = 1;
  }
  
  private interface Columns {
    String ID = "id";
    String SUCCESS = "success";
    String DATA = "data";
    String FAVORITE = "isFavorite";
  }

  @Override
  public ContentProviderOperation.Builder getContentProviderOperationForKey(Uri refUri, JSONObject entry, ContentResolver resolver) {
    // Only whether the cursor has a first row matters here; the projected columns are not read.
    Cursor dbCursor = resolver.query(refUri, OnDemandQuery.PROJECTION, null, null,
        null);
    
    ContentProviderOperation.Builder builder = ContentProviderOperation.
    		newUpdate(refUri);
    
    if (dbCursor.moveToFirst()) {
      builder.withValue("favorite", 1);
    } else {
      // With no stored row for the show there is nothing to mark, so null tells parseJSON to add
      // nothing to the batch.
      builder = null;
    }
    dbCursor.close();
    return builder;
  }

  @Override
  public Uri getItemUri(JSONObject data) throws JSONException {
  	return EspnRadioContract.Shows.buildShowUri(data.getString(Columns.ID));
  }
  
  @Override
	public ContentProviderOperation.Builder getDeleteOperation() {
		return null;
	}
  
  @Override
	public ArrayList<ContentProviderOperation> parseJSON(String JSONString, ContentResolver resolver)
			throws HandlerException, JSONException {		
  	
  	JSONObject jsonResponse = new JSONObject(JSONString);
  	// The show id sits under data, so getItemUri is given the data object rather than the whole
  	// reply.
  	JSONObject jsonData = jsonResponse.getJSONObject(Columns.DATA);
  	ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
  	
  	Uri refUri = getItemUri(jsonData);
  	ContentProviderOperation.Builder favsBuilder = getContentProviderOperationForKey(refUri, jsonResponse, resolver);
    
    if (favsBuilder != null) {
    	batch.add(favsBuilder.build());
    }
    
    ContentProviderOperation.Builder deleteBuilder = getDeleteOperation();
    if(deleteBuilder != null) {
    	batch.add(deleteBuilder.build());
    }
		return batch;
	}
}
