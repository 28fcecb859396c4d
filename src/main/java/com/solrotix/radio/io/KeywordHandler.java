package com.solrotix.radio.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.solrotix.radio.provider.EspnRadioContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces the whole keyword table on each sync instead of diffing entries. That is why the
 * per-entry hooks return null and parseAndApply skips parseJSON.
 */
public class KeywordHandler extends ApiHandler {

	private static final String TAG = "KeywordHandler";
	
	// time in epoch milliseconds when the class was loaded, used as the creation date for the keywords
	private static final long now = System.currentTimeMillis();
	
	public KeywordHandler() {
		super("com.solrotix.radio");
	}

	@Override
	public Uri getItemUri(JSONObject jsonObject) throws JSONException {
		return null;
	}
	
	@Override
	public ContentProviderOperation.Builder getDeleteOperation() {
		return ContentProviderOperation.newDelete(EspnRadioContract.Keywords.CONTENT_URI);
	}

	/**
	 * Uses a delete followed by a bulk insert in place of a batch. A malformed response throws
	 * HandlerException and leaves the table as it was.
	 */
	@Override
	public void parseAndApply(String jsonString, ContentResolver resolver) throws HandlerException {	    
        try {
        	doBulkInsert(jsonString, resolver);
        } catch (HandlerException e) {
            throw e;
        } catch (JSONException e) {
		}
	}
	
	@Override
	public ContentProviderOperation.Builder getContentProviderOperationForKey(Uri itemUri,
			JSONObject jsonObject, ContentResolver resolver) {
		return null;
	}
	
	public void doBulkInsert(String jsonString, ContentResolver resolver) throws HandlerException, JSONException {
    	try {
            // Expects an object whose "keywords" field is an array of strings.
            final JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray keywords = jsonObject.getJSONArray(Columns.KEYWORDS);
            
            ContentValues[] allValues = new ContentValues[keywords.length()];
            
            for (int i = 0; i < keywords.length(); i++) {
            	allValues[i] = getKeywordValues(keywords.getString(i));
            }
 
            // The delete runs only once the whole response has parsed.
            resolver.delete(EspnRadioContract.Keywords.CONTENT_URI, null, null);
            resolver.bulkInsert(EspnRadioContract.Keywords.CONTENT_URI, allValues);
            
    	} catch(JSONException e) {
    		throw new HandlerException("Problem parsing keywords", e);
    	}
	}

	private ContentValues getKeywordValues(String keyword) {
        final ContentValues values = new ContentValues();
            
        values.put("title", keyword);
		// Because of this, every sync in the same process writes the same creation_date.
		values.put("creation_date", now);
		return values;
	}

	private interface Columns {
		String KEYWORDS = "keywords";
	}
	
	
}
