/*
 * Turns a favorites-change response into updates of the favorite flag in the shows table.
 * parseJSON checks the success field, reads the array of updated show ids, builds each show URI
 * itself, and asks getContentProviderOperationForKey for an update. The flag becomes 0 or 1
 * according to the isDelete choice made at construction, and ids with no local show row are
 * skipped. No delete operation is produced.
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

public class OnDemandFavoriteHandler extends ApiHandler {

    private static final String TAG = "OnDemandFavoriteHandler";

    /**
     * When true the handler writes favorite 0, and when false it writes 1.
     */
    private boolean mIsDelete;

    public OnDemandFavoriteHandler(boolean isDelete) {
        super("com.solrotix.radio");
        mIsDelete = isDelete;
    }

    private Uri getShowUri(int id) {
        return EspnRadioContract.Shows.buildShowUri(Integer.toString(id));
    }

    @Override
    public ContentProviderOperation.Builder getContentProviderOperationForKey(Uri uri, JSONObject entry, ContentResolver resolver) {

        // The entry is not read, and parseJSON passes null. The query only checks that the show
        // row exists.
        Cursor cursor = resolver.query(uri, OnDemandFavoriteHandler.ShowQuery.PROJECTION, null, null, null);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);

        if (cursor.moveToFirst()) {
            if (mIsDelete) {
                builder.withValue("favorite", 0);
            } else {
                builder.withValue("favorite", 1);
            }
        } else {
            // A show that is not stored locally gets no operation, and null keeps it out of the
            // batch.
            builder = null;
        }

        cursor.close();
        return builder;

    }

    @Override
    public ContentProviderOperation.Builder getDeleteOperation() {
        return null;
    }

    @Override
    public Uri getItemUri(JSONObject obj) throws JSONException {
        return null;
    }

    private interface ShowQuery {
        String[] PROJECTION = {
                "_id",
                "show_key",
                "favorite"
        };

        int _ID = 0;
        int KEY = 1;
        int IS_FAVORITE = 2;
    }

    private interface Columns {
        String DATA = "data";
        String SUCCESS = "success";
        String UPDATED_OBJECTS = "updatedObjects";
    }

    @Override
	public ArrayList<ContentProviderOperation> parseJSON( final String jsonString, final ContentResolver resolver ) throws
			HandlerException, JSONException {

        Uri uri;
        final JSONObject jsonObj = new JSONObject( jsonString );
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();


        // Only continue to parse if status is success
        if (jsonObj.getBoolean(OnDemandFavoriteHandler.Columns.SUCCESS)) {
            // Expects data.updatedObjects to be an array of integer show ids. A missing success,
            // data or array field throws JSONException to the caller.
            final JSONArray array = jsonObj.getJSONObject(OnDemandFavoriteHandler.Columns.DATA).getJSONArray(OnDemandFavoriteHandler.Columns.UPDATED_OBJECTS);

            for (int i = 0; i < array.length(); i++) {
                try {
                    // A non-integer element is printed and skipped, and the rest of the array is
                    // still processed.
                    uri = getShowUri( array.getInt( i ) );
                    final ContentProviderOperation.Builder builder = getContentProviderOperationForKey( uri, null, resolver );
                    if ( builder != null ) batch.add( builder.build() );
                } catch ( final JSONException e ) {
                    e.printStackTrace();
                }
            }


        }

        // The batch is empty when success is false or the array has no elements.
        return batch;


    }
}
