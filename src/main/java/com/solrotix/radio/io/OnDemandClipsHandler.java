/*
 * Syncs one show's episode list into the clips table. For each clip object, getItemUri gives the
 * row URI, and getContentProviderOperationForKey records the clip key and returns an update of the
 * changed columns, a full insert tagged with the show key, or null. getDeleteOperation then
 * targets the show's rows whose keys were not recorded and removes their downloaded audio files.
 * It therefore depends on every clip having been processed first, and because recorded keys
 * accumulate, one instance serves one response.
 */
package com.solrotix.radio.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.util.Lists;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OnDemandClipsHandler extends ApiHandler {

    private static final String TAG = "ClipsHandler";

    /**
     * Used only for its ContentResolver when finding audio files to delete.
     */
    private HttpExecutor mExecutor;
    private String mShowKey;
    /**
     * Keys of every clip seen in this response. This list decides which rows survive the delete. A
     * clip whose key was recorded but whose other fields failed to parse keeps its existing row.
     */
    private ArrayList<String> mCurrentClips;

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
     * must be changed together with it.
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

    public OnDemandClipsHandler(String showKey, HttpExecutor executor) {
        super("com.solrotix.radio");
        mExecutor = executor;
        mShowKey = showKey;
        mCurrentClips = Lists.newArrayList();
    }

    @Override
    public Uri getItemUri(JSONObject obj) throws JSONException {
        String id = obj.getString(Columns.CLIP_KEY);
        return EspnRadioContract.Clips.buildClipUri(id);

    }

    @Override
    public ContentProviderOperation.Builder getDeleteOperation() {
        // The delete targets the whole table and is narrowed by the selection below.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(EspnRadioContract.Clips.CONTENT_URI);

        // The condition that buildIdList makes from the kept keys is ANDed with the show filter,
        // so rows of other shows cannot match.
        String ids = this.buildIdList("clip_key", mCurrentClips);

        builder.withSelection(ids + " AND " + "show_key" + "=?", new String[] { mShowKey });

        // The files are removed while the operation is being built, which happens before the
        // delete itself is applied to the provider.
        deleteClipFiles(mCurrentClips, mShowKey);

        return builder;
    }

    /**
     * Deletes the downloaded audio files of the rows that the delete removes: the show's clips
     * whose keys are not in the given list.
     */
    private void deleteClipFiles(ArrayList<String> keptClipIds, String showKey) {
        // Only rows with a stored audio_filename are read, so clips that were never downloaded are
        // skipped.
        Cursor clips = mExecutor.getResolver().query(EspnRadioContract.Clips.CONTENT_URI, new String[] { "clip_key", "audio_filename" },
                "show_key=? AND audio_filename IS NOT NULL", new String[] { showKey }, null);
        while (clips.moveToNext()) {
            // The same key list as the delete selection is used here. For example, with kept keys
            // a and b and downloaded rows a and c, only c's file is removed.
            if (!keptClipIds.contains(clips.getString(clips.getColumnIndex("clip_key")))) {
                new File(clips.getString(clips.getColumnIndex("audio_filename"))).delete();
            }
        }
        clips.close();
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

            // For an existing row, only values that differ from the stored strings are written. If
            // all of them match, updated stays false and null is returned, so no empty update is
            // queued.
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


                // For a new clip, the insert goes to the table URI with every mapped field set, so
                // updated is always true on this path.
                builder = ContentProviderOperation.newInsert(EspnRadioContract.Clips.CONTENT_URI);

                // getDeleteOperation and deleteClipFiles both filter on show_key, so this value is
                // what ties the new row to this show's cleanup.
                builder.withValue("show_key", mShowKey);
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
            // A missing or mistyped field drops this clip's operation instead of writing a partial
            // row.
            return null;
        } finally {
            cursor.close();
        }

        // Null means either that nothing changed or that parsing failed, and in both cases the
        // caller adds nothing.
        return updated ? builder : null;

    }
}
