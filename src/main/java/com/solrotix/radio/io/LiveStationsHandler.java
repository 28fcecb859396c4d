/*
 * Reconciles stored live stations with a station list from the radio API. For each station object,
 * getContentProviderOperationForKey queries the row at the station's uri and records the JSON id
 * in mCurrentStations. It returns an insert with every column, an update carrying only the columns
 * whose stored value differs, or null when nothing differs or parsing fails. The order counter
 * gives each successfully parsed station its position in the response, stored as station_order.
 * getDeleteOperation builds a delete over the station table whose selection comes from buildIdList
 * over the recorded ids, so it depends on every station object being processed first.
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
 * Process JSON from the radio API to synchronize list of live stations to {@link com.solrotix.radio.provider.EspnRadioContract.LiveStations}.
 */
public class LiveStationsHandler extends ApiHandler {
	
	private static final String TAG = "LiveStationsHandler";
    public LiveStationsHandler() {
        super("com.solrotix.radio");
    }
    
    /**
     * Holds the id of every station object this instance has seen, added even when that object
     * later fails to parse; getDeleteOperation reads it.
     */
    private final ArrayList<String> mCurrentStations = Lists.newArrayList();
    
    /**
     * Position given to the next station. It grows by one for each station handled without a JSON
     * error and is never reset, so a second response through the same instance continues counting
     * where the first ended.
     */
    private int order = 0;

    /** {@inheritDoc} */
    @Override
	public Uri getItemUri(JSONObject jsonObj) throws JSONException {
        return EspnRadioContract.LiveStations.buildLiveStationUri(jsonObj.getString(Columns.STATION_KEY));
    }

    /** {@inheritDoc} */
    @Override
	public Builder getDeleteOperation() {
		final Builder builder = ContentProviderOperation
				.newDelete(EspnRadioContract.LiveStations.CONTENT_URI);
		// Built from mCurrentStations at call time, so the selection covers only the ids recorded
		// by earlier calls to getContentProviderOperationForKey.
		String selection = buildIdList(
				"station_key", mCurrentStations);
		builder.withSelection(selection, null);
        return builder;
    }
    
    /**
     * Joins the keyword array into one string with each element followed by "; ", so
     * ["news","talk"] becomes "news; talk; " and an empty array gives an empty string; the stored
     * keywords column is compared against this exact form.
     */
    private String buildKeywords(JSONArray json) throws JSONException {
    	StringBuilder sb = new StringBuilder();
    	for(int i = 0; i < json.length(); i++) {
    		sb.append(json.getString(i));
    		sb.append("; ");
    	}
    	return sb.toString();
    }
    
    
    /**
     * Determine if a {@link ContentProviderOperation} should be built for the given JSON object.
     */
    /** {@inheritDoc} */
    @Override
	public Builder getContentProviderOperationForKey(Uri itemUri, JSONObject jsonObj, ContentResolver resolver) {
    	// Set by any differing column or by the insert branch; if it stays false the method
    	// returns null, so an unchanged station adds nothing to the batch.
    	boolean modified = false;
        final ContentProviderOperation.Builder builder;
        Cursor cursor = resolver.query(itemUri, StationQuery.PROJECTION, null, null, null);
        try {
            // Recorded before the nested objects are read, so a station with a valid id but
            // missing streams, images, nowPlaying or keywords still counts as current for
            // getDeleteOperation while producing no operation.
            mCurrentStations.add(jsonObj.getString(Columns.STATION_KEY));
            
            // Every nested object and the keyword string are read before the cursor is checked, so
            // a missing field aborts both the update path and the insert path through the
            // JSONException catch.
            JSONObject streamObj = jsonObj.getJSONObject(Columns.STATION_STREAMS);
            JSONObject imagesObj = jsonObj.getJSONObject(Columns.STATION_IMAGES);
            JSONObject nowPlayingObj = jsonObj
					.getJSONObject(Columns.STATION_NOW_PLAYING);
            JSONArray keywords = jsonObj.getJSONArray(Columns.STATION_KEYWORDS);
            String keywordstring = buildKeywords(keywords);

            boolean exists = cursor.moveToFirst();
            if (exists) {
                builder = ContentProviderOperation.newUpdate(itemUri);
                // Each check below compares the string form of the JSON value with the column read
                // at the matching StationQuery index; a null column never equals the JSON string,
                // so it is written whenever this branch runs.
                if (!jsonObj.getString(Columns.STATION_KEY).equals(cursor.getString(StationQuery.STATION_KEY))) {
                    builder.withValue("station_key", jsonObj.get(Columns.STATION_KEY));
                    modified = true;
                }
                
                if (!jsonObj.getString(Columns.STATION_NAME).equals(cursor.getString(StationQuery.STATION_NAME))) {
                    builder.withValue("name", jsonObj.get(Columns.STATION_NAME));
                    modified = true;
                }
                
                if (!jsonObj.getString(Columns.STATION_ZIP).equals(cursor.getString(StationQuery.STATION_ZIP_CODE))) {
                    builder.withValue("zip_code", jsonObj.get(Columns.STATION_ZIP));
                    modified = true;
                }
                
                if (!jsonObj.getString(Columns.STATION_FREQUENCY).equals(cursor.getString(StationQuery.STATION_FREQUENCY))) {
                    builder.withValue("frequency", jsonObj.get(Columns.STATION_FREQUENCY));
                    modified = true;
                }
                
                if (!jsonObj.getString(Columns.STATION_CALLSIGN).equals(cursor.getString(StationQuery.STATION_CALLSIGN))) {
                    builder.withValue("call_sign", jsonObj.get(Columns.STATION_CALLSIGN));
                    modified = true;
                }
                
                if (!jsonObj.getString(Columns.STATION_TIMEZONE).equals(cursor.getString(StationQuery.STATION_TIMEZONE))) {
                    builder.withValue("station_timezone", jsonObj.get(Columns.STATION_TIMEZONE));
                    modified = true;
                }
                
                if (!jsonObj.getString(Columns.STATION_LINK_KEY).equals(cursor.getString(StationQuery.STATION_LINK_KEY))) {
                	builder.withValue("link_key", jsonObj.getString(Columns.STATION_LINK_KEY));
                	modified = true;
                }
                
                // Compares against the joined string from buildKeywords, so reordering the keyword
                // array is enough on its own to trigger a write.
                if (!keywordstring.equals(cursor.getString(StationQuery.STATION_KEYWORDS))) {
                    builder.withValue("keywords", keywordstring);
                    modified = true;
                }
                
                if (!streamObj.getString(Columns.STATION_AAC_STREAM).equals(cursor.getString(StationQuery.STATION_AAC_URL))) {
                    builder.withValue("aac_url", streamObj.getString(Columns.STATION_AAC_STREAM));
                    modified = true;
                }

                if (!streamObj.getString(Columns.STATION_MP3_STREAM).equals(cursor.getString(StationQuery.STATION_MP3_URL))) {
                    builder.withValue("mp3_url", streamObj.getString(Columns.STATION_MP3_STREAM));
                    modified = true;
                }

                if (!streamObj.getString(Columns.STATION_AKAMAI_URL).equals(cursor.getString(StationQuery.STATION_AKAMAI_URL))) {
                    builder.withValue("akamai_url", streamObj.getString(Columns.STATION_AKAMAI_URL));
                    modified = true;
                }
                
                if (!streamObj.getString(Columns.STATION_HLS_URL).equals(cursor.getString(StationQuery.STATION_HLS_URL))) {
                    builder.withValue("hls_url", streamObj.getString(Columns.STATION_HLS_URL));
                    modified = true;
                }

                if (!imagesObj.getString(Columns.STATION_SMALL_IMAGE).equals(cursor.getString(StationQuery.STATION_SMALL_IMAGE_URL))) {
                    builder.withValue("small_image_url", imagesObj.get(Columns.STATION_SMALL_IMAGE));
                    modified = true;
                }

                if (!imagesObj.getString(Columns.STATION_LARGE_IMAGE).equals(cursor.getString(StationQuery.STATION_LARGE_IMAGE_URL))) {
                    builder.withValue("large_image_url", imagesObj.get(Columns.STATION_LARGE_IMAGE));
                    modified = true;
                }
                
                // The title is read from nowPlaying.show.name; a nowPlaying object without show
                // throws JSONException and the whole station is skipped.
                if (!nowPlayingObj.getJSONObject(Columns.STATION_SHOW).getString(Columns.STATION_SHOW_NAME)
						.equals(
								cursor.getString(StationQuery.STATION_NOW_PLAYING_TITLE))) {
					builder.withValue(
							"now_playing_title",
							nowPlayingObj
									.getJSONObject(Columns.STATION_SHOW)
									.getString(Columns.STATION_SHOW_NAME));
					modified = true;
                }

                // The full serialized nowPlaying object is stored, so any change inside it, not
                // only the show name, marks the row as modified.
                if (!nowPlayingObj.toString().equals(cursor.getString(StationQuery.STATION_SCHEDULE_DATA))) {
                    builder.withValue("station_schedule_data", nowPlayingObj.toString());
                    modified = true;
                }
                
                // A station that moved in the response list is updated even when all its other
                // fields match. Example: if a station stored with order 2 now arrives first, order
                // is 0 here, so station_order is set to 0.
                if(cursor.getInt(StationQuery.STATION_ORDER) != order) {
                	builder.withValue("station_order",order);
                	modified = true;
                }
            } else {
                // New LiveStation_{$ID}, Insert into database
                builder = ContentProviderOperation.newInsert(EspnRadioContract.LiveStations.CONTENT_URI);
                
            	builder.withValue("station_key",
						jsonObj.getString(Columns.STATION_KEY));
            	builder.withValue("name",
						jsonObj.getString(Columns.STATION_NAME));
            	builder.withValue("zip_code",
						jsonObj.getString(Columns.STATION_ZIP));
            	builder.withValue("frequency",
						jsonObj.getString(Columns.STATION_FREQUENCY));
            	builder.withValue("call_sign",
						jsonObj.getString(Columns.STATION_CALLSIGN));
            	builder.withValue("station_timezone",
						jsonObj.getString(Columns.STATION_TIMEZONE));
            	builder.withValue("keywords",
						keywordstring);
            	builder.withValue("link_key",
            			jsonObj.getString(Columns.STATION_LINK_KEY));
            	builder.withValue("aac_url",
						streamObj.getString(Columns.STATION_AAC_STREAM));
				builder.withValue("mp3_url",
						streamObj.getString(Columns.STATION_MP3_STREAM));
				builder.withValue("akamai_url",
						streamObj.getString(Columns.STATION_AKAMAI_URL));
				builder.withValue("hls_url",
						streamObj.getString(Columns.STATION_HLS_URL));
				builder.withValue("small_image_url",
						imagesObj.getString(Columns.STATION_SMALL_IMAGE));
				builder.withValue("large_image_url",
						imagesObj.getString(Columns.STATION_LARGE_IMAGE));
				builder.withValue("now_playing_title",
						nowPlayingObj.getJSONObject(Columns.STATION_SHOW)
								.getString(Columns.STATION_SHOW_NAME));
				builder.withValue("station_schedule_data",
						nowPlayingObj.toString());
            	builder.withValue("station_order",order);
                modified = true;
            }
        } catch(JSONException ex) {
        	// Returning before order++ leaves the counter unchanged, so the next station takes
        	// this position. With three stations where the second is malformed, the first gets 0
        	// and the third gets 1. The finally block still closes the cursor.
        	return null;
        } finally {
            cursor.close();
        }
        
        // Reached only after a successful parse, whether or not anything changed, so unchanged
        // stations still take up a position.
        order++;
        return modified ? builder : null;
    }

    /**
     * Columns read from the stored row; each index constant below must equal the position of its
     * column in PROJECTION, so adding or reordering a column means updating both.
     */
    private interface StationQuery {
        String[] PROJECTION = {
                "station_key",
                "name",
                "zip_code",
                "call_sign",
                "frequency",
                "aac_url",
                "mp3_url",
                "akamai_url",
                "hls_url",
                "station_timezone",
                "small_image_url",
                "large_image_url",
                "now_playing_title",
				"station_schedule_data",
				"keywords",
				"link_key",
				"station_order",
        };

        int STATION_KEY = 0;
        int STATION_NAME = 1;
        int STATION_ZIP_CODE = 2;
        int STATION_CALLSIGN = 3;
        int STATION_FREQUENCY = 4;
        int STATION_AAC_URL = 5;
        int STATION_MP3_URL = 6;
        int STATION_AKAMAI_URL = 7;
        int STATION_HLS_URL = 8;
        int STATION_TIMEZONE = 9;
        int STATION_SMALL_IMAGE_URL = 10;
        int STATION_LARGE_IMAGE_URL = 11;
        int STATION_NOW_PLAYING_TITLE = 12;
		int STATION_SCHEDULE_DATA = 13;
		int STATION_KEYWORDS = 14;
		int STATION_LINK_KEY = 15;
		int STATION_ORDER = 16;
    }

    /**
     * JSON keys of a station object. STATION_KEY ("id") identifies the row and STATION_LINK_KEY
     * reads "key". The stream and image keys are read inside their nested objects, and
     * STATION_SHOW_NAME is read inside nowPlaying.show.
     */
    private interface Columns {
        String STATION_KEY = "id";
        String STATION_NAME = "name";
        String STATION_ZIP = "zip";
        String STATION_CALLSIGN = "callsign";
        String STATION_FREQUENCY = "frequency";
        String STATION_TIMEZONE = "timezone";
		String STATION_KEYWORDS = "keywords";
        String STATION_LINK_KEY = "key";

        String STATION_STREAMS = "streams";
        String STATION_AAC_STREAM = "aac";
        String STATION_MP3_STREAM = "mp3";
        String STATION_AKAMAI_URL = "akamai";
        String STATION_HLS_URL = "hls";

        String STATION_IMAGES = "images";
        String STATION_SMALL_IMAGE = "image100";
        String STATION_LARGE_IMAGE = "image300";

        String STATION_NOW_PLAYING = "nowPlaying";
        String STATION_SHOW = "show";
        String STATION_SHOW_NAME = "name";
        String STATION_ET_OFFSET = "etOffset";
    }
    
}
