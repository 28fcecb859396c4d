/*
 * Turns a single clip JSON object into at most one insert or update on the clips table. getItemUri
 * builds the row URI from the clip id. getContentProviderOperationForKey looks that row up and
 * returns either an update carrying only the changed columns or a full insert. parseJSON wraps
 * that result in a batch, and because getDeleteOperation returns null here, no delete is ever
 * added.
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

public class NotificationClipHandler extends ApiHandler {

    private static final String TAG = "ClipsHandler";

    /**
     * Holds each clip key read by getContentProviderOperationForKey. The key is added before the
     * images object is read, so it is recorded even if later fields fail to parse.
     */
    private ArrayList<String> mCurrentClips;

    /**
     * JSON field names in the clip object. The audio URL is nested under encodingProfiles, then
     * 32k, then url, and the image URL sits under images as image300.
     */
    private interface Columns {
        String CLIP_KEY = "id";
        String CLIP_NAME = "name";
        String CLIP_DATE = "date";
        String CLIP_IMAGES = "images";
        String CLIP_IMAGE = "image300";
        String CLIP_SHORT_DEK = "shortDescription";
        String CLIP_DEK = "description";
        String CLIP_DURATION = "duration";
        String CLIP_32K = "32k";
        String PROFILES = "encodingProfiles";
        String URL = "url";
    }

    /**
     * Projection for the existing-row lookup. The int constants are positions in PROJECTION and
     * must be changed together with it if columns are added or reordered.
     */
    private interface ClipQuery {
        String[] PROJECTION = {
                "clips.clip_key",
                "clips.broadcast_date",
                "clips.title",
                "clips.image_url",
                "clips.creation_date",
                "clips.summary",
                "clips.audio_stream_url",
                "clips.audio_length"
        };

        int CLIP_KEY = 0;
        int CLIP_BROADCAST_DATE = 1;
        int CLIP_TITLE = 2;
        int CLIP_IMAGE_URL = 3;
        int CLIP_CREATION_DATE = 4;
        int CLIP_SUMMARY = 5;
        int CLIP_AUDIO_URL = 6;
        int CLIP_AUDIO_LENGTH = 7;
    }

    public NotificationClipHandler(String showKey, HttpExecutor executor) {
        super("com.solrotix.radio");
        mCurrentClips = Lists.newArrayList();
    }

    @Override
    public Uri getItemUri(JSONObject obj) throws JSONException {
        // A missing id throws JSONException, which parseJSON catches and prints, so the batch gets
        // no operation for the clip.
        String id = obj.getString(Columns.CLIP_KEY);
        return EspnRadioContract.Clips.buildClipUri(id);

    }

    @Override
    public ContentProviderOperation.Builder getDeleteOperation() {
        // Returning null tells parseJSON not to append a delete to the batch.
        return null;
    }

    @Override
    public ContentProviderOperation.Builder getContentProviderOperationForKey(Uri uri, JSONObject entry, ContentResolver resolver) {

        boolean updated = false;
        // The cursor is closed in the finally block on every path, including the JSON error
        // return.
        Cursor cursor = resolver.query(uri, ClipQuery.PROJECTION, null, null, null);
        ContentProviderOperation.Builder builder = null;

        try {
            mCurrentClips.add(entry.getString(Columns.CLIP_KEY));
            final JSONObject imagesJson = entry.getJSONObject(Columns.CLIP_IMAGES);

            // For an existing row, each JSON value is compared with the stored string and only the
            // differing ones are written. For example, if only the title changed, the builder
            // carries just title and updated becomes true. If nothing differs, updated stays false
            // and the method returns null, so no empty update is queued.
            if (cursor.moveToFirst()) {

                builder = ContentProviderOperation.newUpdate(uri);


                // A null stored value never equals the JSON string, so a column that is empty in
                // the database is always rewritten.
                if (!entry.getString(Columns.CLIP_DATE).equals(cursor.getString(ClipQuery.CLIP_BROADCAST_DATE))) {
                    builder.withValue("broadcast_date", entry.getString(Columns.CLIP_DATE));
                    updated = true;
                }
                if (!entry.getString(Columns.CLIP_NAME).equals(cursor.getString(ClipQuery.CLIP_TITLE))) {
                    builder.withValue("title", entry.getString(Columns.CLIP_NAME));
                    updated = true;
                }
                if (!entry.getString(Columns.CLIP_DEK).equals(cursor.getString(ClipQuery.CLIP_SUMMARY))) {
                    builder.withValue("summary", entry.getString(Columns.CLIP_DEK));
                    updated = true;
                }

                String audioUrl = entry.getJSONObject(Columns.PROFILES).getJSONObject(Columns.CLIP_32K).getString(Columns.URL);
                if (!audioUrl.equals(cursor.getString(ClipQuery.CLIP_AUDIO_URL))) {
                    builder.withValue("audio_stream_url", audioUrl);
                    updated = true;
                }
                if (!entry.getString(Columns.CLIP_DURATION).equals(cursor.getString(ClipQuery.CLIP_AUDIO_LENGTH))) {
                    builder.withValue("audio_length", entry.getString(Columns.CLIP_DURATION));
                    updated = true;
                }
                if (!imagesJson.getString(Columns.CLIP_IMAGE).equals(cursor.getString(ClipQuery.CLIP_IMAGE_URL))) {
                    // The comparison above reads the image with getString, but the value written
                    // here is the raw object from get.
                    builder.withValue("image_url", imagesJson.get(Columns.CLIP_IMAGE));
                    updated = true;
                }


            } else {


                // For a new clip, the insert goes to the table URI rather than the item URI. All
                // mapped fields are set, so updated is always true on this path.
                builder = ContentProviderOperation.newInsert(EspnRadioContract.Clips.CONTENT_URI);

                builder.withValue("clip_key", entry.getString(Columns.CLIP_KEY));
                builder.withValue("broadcast_date", entry.getString(Columns.CLIP_DATE));
                builder.withValue("title", entry.getString(Columns.CLIP_NAME));
                builder.withValue("summary", entry.getString(Columns.CLIP_DEK));

                String audioUrl = entry.getJSONObject(Columns.PROFILES).getJSONObject(Columns.CLIP_32K).getString(Columns.URL);
                builder.withValue("audio_stream_url", audioUrl);
                builder.withValue("audio_length", entry.getString(Columns.CLIP_DURATION));
                builder.withValue("image_url", imagesJson.getString(Columns.CLIP_IMAGE));
                updated = true;

            }

        } catch (JSONException e) {
            // A missing or mistyped field drops this clip's operation entirely instead of writing
            // a partial row.
            return null;
        } finally {
            cursor.close();
        }

        // A null return means either that nothing changed or that parsing failed. In both cases
        // the caller adds nothing to the batch.
        return updated ? builder : null;

    }

    /**
     * Treats the whole response as one clip object rather than an array. The batch therefore holds
     * at most the clip's insert or update, since no delete operation is supplied.
     */
    @Override
	public ArrayList<ContentProviderOperation> parseJSON( final String jsonString, final ContentResolver resolver ) throws
			HandlerException, JSONException {

		// A malformed top-level response propagates as JSONException to the caller. Field errors
		// are handled further down instead.
		final JSONObject jsonObj = new JSONObject( jsonString );
		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();


	        Uri uri;
	            try {
	                uri = getItemUri( jsonObj );
	                final ContentProviderOperation.Builder builder = getContentProviderOperationForKey( uri, jsonObj, resolver );
	                if ( builder != null ) batch.add( builder.build() );
	            } catch ( final JSONException e ) {
	                e.printStackTrace();
	            }
	        

	        final ContentProviderOperation.Builder deleteBuilder = getDeleteOperation();
	        if ( deleteBuilder != null ) batch.add( deleteBuilder.build() );
	        return batch;
	}
}
