/*
 * Syncs the show list from a JSON reply into the shows table. It builds an insert, or an update of
 * only the changed columns, for each show. getContentProviderOperationForKey compares each entry
 * with its stored row and records each handled key in mCurrentShows. getDeleteOperation builds its
 * selection from those recorded keys at call time, so it has to be built after every entry has
 * gone through getContentProviderOperationForKey.
 */
package com.solrotix.radio.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.util.Lists;
import com.solrotix.radio.util.TimeUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnDemandHandler extends ApiHandler {
	private static final String TAG = "OnDemandHandler";
	
	
	
	/**
	 * A key is added once the entry's images object, update date and key have parsed, so an entry
	 * that later fails on keywords is still recorded here.
	 */
	private ArrayList<String> mCurrentShows = Lists.newArrayList();
	
	public OnDemandHandler() {
		super("com.solrotix.radio");
	}
	
	private interface ShowQuery {
		String[] PROJECTION = {
				"show_key",
				"image_url",
				"summary",
				"title",
				"last_updated",
				"keywords"
		};
		
		/**
		 * Column positions into PROJECTION; each must match its index in that array.
		 */
		int SHOW_KEY = 0;
		int SHOW_IMAGE_URL = 1;
		int SHOW_SUMMARY = 2;
		int SHOW_TITLE = 3;
		int SHOW_LAST_UPDATED = 4;
		int SHOW_KEYWORDS = 5;
	}
	
	private interface Columns {
		String SHOW_KEY = "id";
		String SHOW_NAME = "name";
		String SHOW_DESCRIPTION = "description";
		String SHOW_UPDATED = "updated";
		String SHOW_IMAGES = "images";
		String SHOW_IMAGE = "image300";
		String SHOW_KEYWORDS = "keywords";
	}

	@Override
	public Uri getItemUri(JSONObject data) throws JSONException {
		return EspnRadioContract.Shows.buildShowUri(data.getString(Columns.SHOW_KEY));
	}
	
	@Override
	public ContentProviderOperation.Builder getDeleteOperation() {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(EspnRadioContract.Shows.CONTENT_URI);
		// The selection comes from buildIdList over the show_key column and the keys gathered so
		// far, and it takes no selection arguments.
		String idList = buildIdList("show_key", mCurrentShows);
		builder.withSelection(idList, null);
		return builder;
	}
	
	/**
	 * Appends "; " after every keyword, so ["nfl", "draft"] gives "nfl; draft; " and an empty
	 * array gives an empty string. The stored keywords column is compared against this exact form,
	 * so changing the separator makes every stored show differ once.
	 */
	private String buildKeywords(JSONArray keywords) throws JSONException{
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < keywords.length(); i++) {
			builder.append(keywords.getString(i));
			builder.append("; ");
		}
		return builder.toString();
	}
	
	@Override
	public ContentProviderOperation.Builder getContentProviderOperationForKey(Uri refUri, JSONObject entry, ContentResolver resolver) {
		boolean entryUpdated = false;
		Cursor dbCursor = resolver.query(refUri, ShowQuery.PROJECTION, null, null, null);
		ContentProviderOperation.Builder builder = null;
		try {
			JSONObject imagesJSON = entry.getJSONObject(Columns.SHOW_IMAGES);
			// A date the parser rejects throws ParseException, and the whole entry is dropped with
			// null.
			Date updated = TimeUtils.parseDate(entry.getString(Columns.SHOW_UPDATED), 0);
			mCurrentShows.add(entry.getString(Columns.SHOW_KEY));
			String keywords = buildKeywords(entry.getJSONArray(Columns.SHOW_KEYWORDS));
			
			// An existing row gets an update, and each field is written only when it differs from
			// the stored value.
			if (dbCursor.moveToFirst()) {
				builder = ContentProviderOperation.newUpdate(refUri);				
				
				if (!entry.getString(Columns.SHOW_DESCRIPTION).equals(dbCursor.getString(ShowQuery.SHOW_SUMMARY))) {
					builder.withValue("summary", entry.get(Columns.SHOW_DESCRIPTION));
					entryUpdated = true;
				}
				if (!entry.getString(Columns.SHOW_NAME).equals(dbCursor.getString(ShowQuery.SHOW_TITLE))) {
					builder.withValue("title", entry.get(Columns.SHOW_NAME));
					entryUpdated = true;
				}
				if (!keywords.equals(dbCursor.getString(ShowQuery.SHOW_KEYWORDS))) {
					builder.withValue("keywords", keywords);
					entryUpdated = true;
				}
				// last_updated holds milliseconds from Date.getTime() and is compared as a long.
				if (dbCursor.getLong(ShowQuery.SHOW_LAST_UPDATED) != updated.getTime()) {
					builder.withValue("last_updated", updated.getTime());
					entryUpdated = true;
				}
				if (!imagesJSON.getString(Columns.SHOW_IMAGE).equals(dbCursor.getString(ShowQuery.SHOW_IMAGE_URL))) {
					builder.withValue("image_url", imagesJSON.get(Columns.SHOW_IMAGE));
					entryUpdated = true;
				}
				// This timestamp is in seconds and is set on every update builder, but it does not
				// set entryUpdated. An entry whose other fields all match therefore returns null,
				// and this value is not written.
				builder.withValue("last_updated_from_server", System.currentTimeMillis() / 1000L);
			}
			else {
				builder = ContentProviderOperation.newInsert(EspnRadioContract.Shows.CONTENT_URI);
				builder.withValue("show_key", entry.getString(Columns.SHOW_KEY));
				builder.withValue("summary", entry.getString(Columns.SHOW_DESCRIPTION));
				builder.withValue("title", entry.getString(Columns.SHOW_NAME));
				builder.withValue("last_updated", updated.getTime());
				builder.withValue("keywords", keywords);
				builder.withValue("image_url", imagesJSON.getString(Columns.SHOW_IMAGE));
				
				entryUpdated = true;
			}				
		}
		catch (JSONException e) {
			return null;
		} 
		catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		finally{
			 dbCursor.close();
		}
		
		// Null means the stored row already matches, so no operation is needed.
		if (entryUpdated) {
			return builder;
		}
		else {
			return null;
		}
	}
	
}
