/*
 * Turns each clip object of a JSON array into an insert or a field-by-field update of the clips
 * table. ApiHandler.parseJSON calls getItemUri and then getContentProviderOperationForKey once per
 * entry, in array order. The handler keeps a running position counter and writes it into each
 * clip's rating column. The counter is never reset, so a second response parsed by the same
 * instance continues numbering where the first stopped. No delete operation is added, so clips
 * absent from a response stay in the table.
 */
package com.solrotix.radio.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.solrotix.radio.provider.EspnRadioContract;

import org.json.JSONException;
import org.json.JSONObject;

public class EspnStationClipHandler extends ApiHandler {

	private static final String TAG = "EspnStationClipHandler";
	/**
	 * Position of the next entry, raised once per entry that gets past the try block, including
	 * unchanged ones. Example: entries 0, 1 and 2 get ratings 0, 1 and 2; if entry 1 lacks
	 * "images" it returns before the increment, so entry 2 gets rating 1.
	 */
	private int order = 0;

	public EspnStationClipHandler() {
		super( "com.solrotix.radio" );
	}

	@Override
	public Uri getItemUri( JSONObject jsonObject ) throws JSONException {
		// Throws JSONException when the entry has no id key; parseJSON then skips the entry
		// without asking for an operation.
		return EspnRadioContract.Clips.buildClipUri( jsonObject.getString( Columns.CLIP_KEY ) );
	}

	@Override
	public ContentProviderOperation.Builder getDeleteOperation() {
		return null;
	}

	@Override
	public ContentProviderOperation.Builder getContentProviderOperationForKey( Uri itemUri,
			JSONObject jsonObject, ContentResolver resolver ) {

		ContentProviderOperation.Builder builder = null;
		JSONObject images;
		// Looks up the clip's stored row; the finally block closes this cursor on every path,
		// including the early return on a JSON error.
		Cursor query = resolver.query( itemUri, ClipQuery.PROJECTION, null, null, null );

		boolean updateDB = false;

		try {
			// get the image subarray
			images = jsonObject.getJSONObject( Columns.CLIP_IMAGES );

			// Check to see if entry exists
			if ( query.moveToFirst() ) {

				// Entry exists, update the info
				builder = ContentProviderOperation.newUpdate( itemUri );

				// Each column is compared with the stored value and only differing ones are set,
				// so the update carries just the changed columns and updateDB records whether any
				// differed. A null stored value never equals the JSON string, so it is rewritten.
				if ( !jsonObject.getString( Columns.CLIP_DATE ).equals(
						query.getString( ClipQuery.CLIP_BROADCAST_DATE ) ) ) {
					builder.withValue( "broadcast_date",
							jsonObject.getString( Columns.CLIP_DATE ) );
					updateDB = true;
				}
				if ( !jsonObject.getString( Columns.CLIP_NAME ).equals(
						query.getString( ClipQuery.CLIP_TITLE ) ) ) {
					builder.withValue( "title",
							jsonObject.getString( Columns.CLIP_NAME ) );
					updateDB = true;
				}
				if ( !jsonObject.getString( Columns.CLIP_DEK ).equals(
						query.getString( ClipQuery.CLIP_SUMMARY ) ) ) {
					builder.withValue( "summary",
							jsonObject.getString( Columns.CLIP_DEK ) );
					updateDB = true;
				}
				if ( !jsonObject.getString( Columns.CLIP_URL ).equals(
						query.getString( ClipQuery.CLIP_AUDIO_URL ) ) ) {
					builder.withValue( "audio_stream_url",
							jsonObject.getString( Columns.CLIP_URL ) );
					updateDB = true;
				}
				if ( !jsonObject.getString( Columns.CLIP_DURATION ).equals(
						query.getString( ClipQuery.CLIP_AUDIO_LENGTH ) ) ) {
					builder.withValue( "audio_length",
							jsonObject.getString( Columns.CLIP_DURATION ) );
					updateDB = true;
				}
				if ( !images.getString( Columns.CLIP_IMAGE ).equals(
						query.getString( ClipQuery.CLIP_IMAGE_URL ) ) ) {
					builder.withValue( "image_url",
							images.get( Columns.CLIP_IMAGE ) );
					updateDB = true;
				}
				// Rating holds the entry's position in the current response, so a clip that moves
				// in the list is updated even when every other field matches.
				if ( query.getInt( ClipQuery.CLIP_RATING ) != order ) {
					builder.withValue( "rating", order );
					updateDB = true;
				}

			} else {
				// Entry doesn't exist yet, insert it

				builder = ContentProviderOperation.newInsert( EspnRadioContract.Clips.CONTENT_URI );
				builder.withValue( "clip_key",
						jsonObject.getString( Columns.CLIP_KEY ) );
				builder.withValue( "broadcast_date",
						jsonObject.getString( Columns.CLIP_DATE ) );
				builder.withValue( "title",
						jsonObject.getString( Columns.CLIP_NAME ) );
				builder.withValue( "summary",
						jsonObject.getString( Columns.CLIP_DEK ) );
				builder.withValue( "audio_stream_url",
						jsonObject.getString( Columns.CLIP_URL ) );
				builder.withValue( "audio_length",
						jsonObject.getString( Columns.CLIP_DURATION ) );
				builder.withValue( "image_url",
						images.getString( Columns.CLIP_IMAGE ) );
				builder.withValue( "rating", order );

				updateDB = true;
			}
		} catch ( JSONException e ) {
			// A missing field discards the whole entry: no operation is returned and order is not
			// incremented.
			return null;
		} finally {
			query.close();
		}

		order++;

		// Returning null for an unchanged row tells parseJSON to add nothing for it.
		if ( updateDB ) {
			return builder;
		} else {
			return null;
		}

	}

	/**
	 * Constants related to a parsed json response.
	 */
	private interface Columns {
		String CLIP_KEY = "id";
		String CLIP_IMAGE = "image300";
		String CLIP_DATE ="date";
		String CLIP_NAME="name";
		String CLIP_DEK="description";
		String CLIP_URL="enclosureUrl";
		String CLIP_DURATION="duration";
		String CLIP_IMAGES="images";
	}
	
	private interface ClipQuery {
		/**
		 * The index constants below must follow this column order; index 4 is fetched but never
		 * read.
		 */
		String[] PROJECTION = { "clips.clip_key", "clips.broadcast_date",
				"clips.title", "clips.image_url", "clips.creation_date",
				"clips.summary", "clips.audio_stream_url", "clips.audio_length",
				"clips.rating" };

		int CLIP_KEY = 0;
		int CLIP_BROADCAST_DATE = 1;
		int CLIP_TITLE = 2;
		int CLIP_IMAGE_URL = 3;
		// 4 is creation date
		int CLIP_SUMMARY = 5;
		int CLIP_AUDIO_URL = 6;
		int CLIP_AUDIO_LENGTH = 7;
		int CLIP_RATING = 8;
	}
	
}
