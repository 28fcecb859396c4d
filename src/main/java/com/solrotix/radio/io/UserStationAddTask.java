/*
 * Creates a user station on the server and reports the outcome to the station-management screen.
 * runInBackground puts seeds and name into urlParams, sends the request with UserStationAddHandler
 * for the reply, and returns the raw response. runOnPostExecute parses that response. On success
 * it posts a view intent for the new station to the activity's handler and tracks the creation.
 * When success is false it opens a text-input dialog to rename a duplicate, and on a parse failure
 * or null response it shows an unknown-error dialog. Every path ends by dismissing the loading
 * dialog.
 */
package com.solrotix.radio.io;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.solrotix.radio.R;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.service.OmnitureService;
import com.solrotix.radio.ui.BaseActivity;
import com.solrotix.radio.ui.EspnDialogFragment;
import com.solrotix.radio.ui.mystations.MyStationManageActivity;
import com.solrotix.radio.ui.mystations.MyStationsManageFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStationAddTask extends ApiSyncTask<String, Void, String> {
	private static String TAG = UserStationAddTask.class.getSimpleName();
	
	/**
	 * runOnPostExecute casts this to MyStationManageActivity and BaseActivity, so the task must be
	 * created with such an activity as its context.
	 */
	private Context mContext;
	private String mJsonResponse;
	private String mStationName;

	private interface Columns {
		String SUCCESS = "success";
		String NAME = "name";
		String STATION = "station";
		String DATA = "data";
		String ID = "id";
		String ERROR = "error";
		String MESSAGE = "message";
	}
	
	public UserStationAddTask(String station, Context context) {
		super(context);
		mStationName = station;
		mContext = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}
	
	@Override
	protected String runInBackground(String... params) {
		// With no argument, the station name doubles as the seed.
		if (params.length > 0)
			urlParams.put("seeds", params[0]);
		else 
			urlParams.put("seeds", mStationName);
		
		urlParams.put("name", mStationName);
		
		if (running) {
			try{
				String url = mApiManager.buildUrl("https://api.radio.example/radio/genome/stations/add?", 
																					urlParams, 
																					true);
				// Stays null when the request throws or running is false, and then
				// runOnPostExecute shows the unknown error.
				mJsonResponse = mHttpExecutor.executeGet(url, new UserStationAddHandler());
			}
			catch(Exception e) {}
			return mJsonResponse;
		}
		return mJsonResponse;
	}
	
	@Override
	protected void runOnPostExecute(String response) {
		// A null response (no connection or a failed request) shows the unknown error.
		if (response != null) {
			// The handler is fetched before parsing because both the success path and the
			// duplicate path hand it on.
			Handler handler = ((MyStationManageActivity) mContext).getHandler();
			try {
				JSONObject stationJSON = new JSONObject(response);
				boolean successful = stationJSON.getBoolean(Columns.SUCCESS);
				if (successful) {
					
					// For data.station {"id": "42", "name": "Rock"}, the intent views the
					// user-station URI for 42 with the title Rock.
					String stationKey = stationJSON
															.getJSONObject(Columns.DATA)
															.getJSONObject(Columns.STATION)
															.getString(Columns.ID);
					Intent intent = new Intent(Intent.ACTION_VIEW, 
																		  EspnRadioContract.UserStations.buildUserStationUri(stationKey));
					
					intent.putExtra(Intent.EXTRA_TITLE, stationJSON
																				.getJSONObject(Columns.DATA)
																				.getJSONObject(Columns.STATION)
																				.getString(Columns.NAME));
					intent.putExtra("station_type", 0);
					
					// The fragment's handler receives the intent in message.obj under
					// STATION_CREATED_SUCCESSFULLY.
					Message message = handler.obtainMessage(MyStationsManageFragment.STATION_CREATED_SUCCESSFULLY);
					message.obj = intent;
					handler.sendMessage(message);
					trackEvent(OmnitureService.TRACK_STATION_CREATION, null);
				}
				else {
					((BaseActivity)mContext).openDialog(
							EspnDialogFragment.TEXT_INPUT, 
							R.string.station_already_exists,
							handler,
							EspnDialogFragment.RENAME_DUPLICATE_STATION);
				}
			} catch (JSONException e) {				
				((BaseActivity)mContext).openDialog(EspnDialogFragment.ERROR_MESSAGE, 
																						 R.string.unkown_error);
			}
			((BaseActivity)mContext).dismissLoadingDialog();
		} else {
			((BaseActivity)mContext).openDialog(EspnDialogFragment.ERROR_MESSAGE, R.string.unkown_error);
			((BaseActivity)mContext).dismissLoadingDialog();
		}
	}
}
