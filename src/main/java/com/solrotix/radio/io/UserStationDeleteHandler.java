/*
 * Turns the server's reply to a station delete request into local delete operations. The
 * constructor splits a tilde-joined id string into the ids list, and parseJSON later emits one
 * delete per id at that station's URI, but only when the reply's success flag is true. The item,
 * key and generic delete hooks all return null here, so the ids given at construction are the only
 * source of work.
 */
package com.solrotix.radio.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.net.Uri;

import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.util.Lists;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStationDeleteHandler extends ApiHandler {
	private static final String TAG = "UserStationDeleteHandler";
	private ArrayList<String> ids = new ArrayList<String>();

	private interface Columns {
		public static final String SUCCESS = "success";
	}

	public UserStationDeleteHandler(String idString) {
		super("com.solrotix.radio");
		splitIds(idString);
	}

	private void splitIds(String idString) {
		// split takes a regex, but "~" has no special meaning in one, so "a~b~c" yields three ids;
		// "a~~b" would add an empty id between them, while a trailing tilde adds nothing because
		// split drops trailing empty strings.
		String[] idArray = idString.split("~");
		for (String id : idArray) {
			ids.add(id);
		}
	}

	@Override
	public Uri getItemUri(JSONObject obj) throws JSONException {
		return null;
	}

	@Override
	public Builder getDeleteOperation() {
		return null;
	}

	@Override
	public Builder getContentProviderOperationForKey(Uri uri, JSONObject obj, ContentResolver resolver) {
		return null;
	}

	@Override
	public ArrayList<ContentProviderOperation> parseJSON(String json, ContentResolver resolver) throws HandlerException, JSONException {
		JSONObject jsonObject = new JSONObject(json);
		// getBoolean throws JSONException when success is missing or not a boolean, so a malformed
		// reply fails parseJSON rather than returning an empty batch.
		boolean success = jsonObject.getBoolean(Columns.SUCCESS);
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		if (success) {
			for (String id : ids) {
				Builder builder = ContentProviderOperation.newDelete(EspnRadioContract.UserStations.buildUserStationUri(id));
				if (builder != null) {
					batch.add(builder.build());
				}
			}
		}
		return batch;
	}
}
