/*
 * Asks the server in the background to delete one or more user stations and, when the caller asked
 * for it, returns to the main screen on success. runInBackground builds the delete URL from the id
 * string and sends it through the HTTP executor with a delete handler built from the same ids. It
 * stores the reply's success flag in mDeleted, which runOnPostExecute then reads.
 */
package com.solrotix.radio.io;

import android.content.Context;
import android.content.Intent;

import com.solrotix.radio.R;
import com.solrotix.radio.ui.BaseActivity;
import com.solrotix.radio.ui.BaseMainActivity;
import com.solrotix.radio.ui.EspnDialogFragment;

import org.json.JSONObject;

public class UserStationDeleteTask extends ApiSyncTask<String, Void, Void> {
	private static String TAG = "DeleteUserStationTask";
	private boolean mNavBack = false;
	private boolean mDeleted = false;

	public UserStationDeleteTask(Context context, boolean navBack) {
		super(context);
		mNavBack = navBack;
	}

	@Override
	protected Void runInBackground(String... ids) {
		// Only the first argument is used; it is the tilde-joined id string that the handler
		// splits.
		String idString = ids[0];
		urlParams.put("ids", idString);
		if (running) {
			try {
				String url = mApiManager.buildUrl("https://api.radio.example/radio/genome/stations/delete?", urlParams, true);
				// Any exception, whether from the request or from a reply without a boolean
				// success, is swallowed and leaves mDeleted false.
				mDeleted = new JSONObject(mHttpExecutor.executeGet(url, new UserStationDeleteHandler(idString))).getBoolean("success");
			} catch (Exception e) {
			}
		}
		return null;
	}

	@Override
	protected void runOnPostExecute(Void result) {
		// Goes back only once the server has deleted the station; otherwise the screen stays and
		// shows the unknown error.
		if (mNavBack && mDeleted) {
			// return to the main activity
			Intent intent = new Intent(mContext, BaseMainActivity.class);
			// CLEAR_TOP closes the activities above an existing main activity in the task, so
			// those screens do not stay on the back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(intent);
		} else if (mNavBack) {
			((BaseActivity) mContext).openDialog(EspnDialogFragment.ERROR_MESSAGE, R.string.unkown_error);
		}
	}
}
