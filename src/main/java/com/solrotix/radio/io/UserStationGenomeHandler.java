/*
 * Applies the result of a genome update to local clip rows. parseJSON reads the clip ids the
 * server lists as updated. For each one that already exists locally,
 * getContentProviderOperationForKey emits an operation chosen by the action code given at
 * construction: 0 marks the row liked, 1 marks it unliked and 2 deletes it. getDeleteOperation
 * returns a delete of the whole user-stations content URI with no selection.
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

public class UserStationGenomeHandler extends ApiHandler {
    private static final String TAG = "UserStationGenomeHandler";
    private int mActionCode;

    private interface Columns {
        public static final String SUCCESS = "success";
        public static final String DATA = "data";
        public static final String UPDATED_OBJECTS = "updatedObjects";
    }

    public UserStationGenomeHandler(int code) {
        super("com.solrotix.radio");
        mActionCode = code;
    }

    @Override
    public Uri getItemUri(JSONObject obj) throws JSONException {
        return null;
    }

    @Override
    public Builder getDeleteOperation() {
        return ContentProviderOperation.newDelete(EspnRadioContract.UserStations.CONTENT_URI);
    }

    @Override
    public Builder getContentProviderOperationForKey(Uri uri, JSONObject entry, ContentResolver resolver) {
        // The query only decides whether the clip row exists; none of the projected columns are
        // read.
        Cursor cursor = resolver.query(uri, Queries.ClipDownloads.PROJECTION, null, null, null);

        Builder builder = null;
        // An empty cursor, or an action code other than 0, 1 or 2, leaves builder null, and
        // parseJSON then adds nothing for that id.
        if (cursor.moveToFirst()) {
            switch (mActionCode) {
                case 0: {
                    builder = ContentProviderOperation.newUpdate(uri);
                    builder.withValue("is_liked", 1);
                    break;
                }
                case 1: {
                    builder = ContentProviderOperation.newUpdate(uri);
                    builder.withValue("is_liked", 0);
                    break;
                }
                case 2: {
                    builder = ContentProviderOperation.newDelete(uri);
                    break;
                }
            }
        }
        cursor.close();
        cursor = null;
        return builder;
    }

    @Override
    public ArrayList<ContentProviderOperation> parseJSON(String json, ContentResolver resolver) throws HandlerException, JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // When success is false the batch comes back empty and no local rows change; a missing
        // success key throws instead.
        boolean success = jsonObject.getBoolean(Columns.SUCCESS);

        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        if (success) {
            // Expects data.updatedObjects to be an array of integer clip ids; for example [12, 40]
            // yields two operations when both rows exist locally.
            JSONArray clipIDs = jsonObject.getJSONObject(Columns.DATA).getJSONArray(Columns.UPDATED_OBJECTS);
            for (int i = 0; i < clipIDs.length(); i++) {
                // An entry that cannot be read as an int is logged and skipped, so the remaining
                // ids are still processed.
                try {
                    Uri itemUri = EspnRadioContract.Clips.buildClipUri(clipIDs.getInt(i));
                    Builder builder = getContentProviderOperationForKey(itemUri, null, resolver);
                    if (builder != null) {
                        batch.add(builder.build());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return batch;
    }
}
