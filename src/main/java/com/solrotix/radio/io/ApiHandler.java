package com.solrotix.radio.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.solrotix.radio.util.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for handlers that turn a JSON response into a batch of
 * {@link ContentProviderOperation} and apply it to the content provider.
 */
public abstract class ApiHandler {
    protected final String mAuthority;

    private static final String TAG = "JsonHandler"; 

    public ApiHandler(String authority) {
        mAuthority = authority;
    }
    
    /**
     * Parse the given {@link String} into an array of {@link ContentProviderOperation} that
     * can be performed. You're responsible for resolving any conflicts with
     * existing data.
     * @throws JSONException 
     */
    public ArrayList<ContentProviderOperation> parseJSON(String jsonString, ContentResolver resolver) throws HandlerException, JSONException {
        // The response must be a top-level JSON array; any other shape throws JSONException out of
        // parseJSON, and parseAndApply then applies nothing.
        final JSONArray json = new JSONArray(jsonString);
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        // Walk through remote entries, inserting or updating them
        for (int i = 0; i < json.length(); i++) {
            // A failing entry is logged and skipped, so the rest of the batch is still built.
            try {
                final JSONObject jsonObj = json.getJSONObject(i);
                
                // An entry without the fields getItemUri reads throws here and is skipped like any
                // other malformed entry.
                final Uri itemUri = getItemUri(jsonObj);
    
                // The delegate returns null when nothing has to be done for this entry.
                final ContentProviderOperation.Builder builder = 
                        getContentProviderOperationForKey(itemUri, jsonObj, resolver); 
                if (builder != null) {
                	batch.add(builder.build());
                }
            } catch (JSONException e) {
            	e.printStackTrace();
			}
        }
        
        // delete any stale database entries
    	ContentProviderOperation.Builder builder = getDeleteOperation();
    	// The delete operation goes last, so it runs after every insert and update in the same
    	// batch.
    	if (builder != null) {
    		batch.add(builder.build());
    	}
    	
        return batch;
    }
    
    /**
     * Builds the batch and applies it in one applyBatch call. Provider failures become unchecked
     * RuntimeExceptions. A malformed response returns normally and leaves the data unchanged.
     */
    public void parseAndApply(String jsonString, ContentResolver resolver) throws HandlerException {
        try {
        	ArrayList<ContentProviderOperation> batch = parseJSON(jsonString, resolver);
        	resolver.applyBatch(mAuthority, batch);
        } catch (HandlerException e) {
            throw e;
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (JSONException e) {
            // Malformed responses are ignored
		}
    }

    /**
     * Returns a {@link ContentProviderOperation.Builder} to update the given
     * data row defined by the {@link Uri}.  Return null if you don't want this
     * update applied.
     */
    public abstract ContentProviderOperation.Builder getContentProviderOperationForKey(Uri itemUri, JSONObject jsonObject, ContentResolver resolver);
    
    public abstract ContentProviderOperation.Builder getDeleteOperation();

    /**
     * Returns the {@link Uri} of the data row described by the given entry.
     * @throws JSONException 
     */
    public abstract Uri getItemUri(JSONObject jsonObject) throws JSONException;

    /**
     * Builds a "key NOT IN (...)" selection. For example, key "id" with ids [a, b'c] gives "id NOT
     * IN ('a','b''c')". A null id becomes 'null' and an empty list gives "id NOT IN ()".
     * databaseKey is inserted as given.
     */
    public String buildIdList(String databaseKey, ArrayList<String> ids) {
        final StringBuilder sb = new StringBuilder();
        sb.append(databaseKey);
        sb.append(" NOT IN (");
        final Iterator<String> i = ids.iterator();
        while (i.hasNext()) {
            // Quotes inside an id are doubled so they stay part of the SQL literal
            sb.append("'").append(String.valueOf(i.next()).replace("'", "''")).append("'");
            if (i.hasNext()) {
                sb.append(",");
            }
        }
        sb.append(")");
        return sb.toString();
    }
    
    /**
     * General {@link IOException} that indicates a problem occurred while
     * parsing or applying a {@link JSONObject} operation.
     */
    public static class HandlerException extends IOException {
		public HandlerException(String message) {
            super(message);
        }

        /**
         * The cause is attached through initCause, which can only be called once per exception.
         */
        public HandlerException(String message, Throwable cause) {
            super(message);
            initCause(cause);
        }

        @Override
        public String toString() {
            // With a cause the result reads "message: cause", for example "Problem reading:
            // java.io.IOException: reset".
            if (getCause() != null) {
                return getLocalizedMessage() + ": " + getCause();
            } else {
                return getLocalizedMessage();
            }
        }
    }
}
