package com.solrotix.radio.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.solrotix.radio.io.LiveStationsSingleSyncTask;
import com.solrotix.radio.io.NotificationClipSyncTask;
import com.solrotix.radio.io.NotificationRegistrationTask;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.service.authentication.AuthenticationService;
import com.solrotix.radio.util.IntentHelper;
import com.urbanairship.push.PushManager;

/**
 * Receives the push service's intents. An opened alert names a station or a podcast episode in its
 * "type" extra (the alerts API's payload types) and "id" extra: the item is fetched from the radio
 * API and plays in Now Playing. Once the device is registered with the push service, a logged-in
 * user is registered for alerts.
 */
public class IntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final Context app = context.getApplicationContext();
		if (PushManager.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			String type = intent.getStringExtra("type");
			final String id = intent.getStringExtra("id");
			if ("podcastEpisode".equals(type)) {
				new NotificationClipSyncTask(app) {
					
					@Override
					protected void runOnPostExecute(String data) {
						// Null when the episode is neither fetched nor stored.
						Intent nowPlaying = IntentHelper.generateFromClipUri(app, EspnRadioContract.Clips.buildClipUri(id), MediaPlayerService.PLAY_ON_DEMAND);
						if (nowPlaying != null)
							IntentHelper.startNowPlayingActivityFromNotification(app, nowPlaying);
					}
				}.execute(id);
			} else if ("station".equals(type)) {
				new LiveStationsSingleSyncTask(app) {
					
					@Override
					protected void runOnPostExecute(Void result) {
						// Stations play their aac stream as type 1, as in the alerts list.
						Uri stationUri = EspnRadioContract.LiveStations.buildLiveStationUri(id);
						Cursor station = app.getContentResolver().query(stationUri, new String[] { "aac_url", "name" }, null, null, null);
						if (station.moveToFirst())
							IntentHelper.startNowPlayingActivityFromNotification(app, IntentHelper.generateNowPlayingIntent(app,
									station.getString(0), MediaPlayerService.PLAY_LIVE_RADIO_SHOUTCAST, stationUri, null, -1, station.getString(1)));
						station.close();
					}
				}.execute(id);
			}
		} else if (PushManager.ACTION_REGISTRATION_FINISHED.equals(intent.getAction())
				&& AuthenticationService.getInstance(app).isLoggedIn()) {
			new NotificationRegistrationTask(app).execute(NotificationRegistrationTask.REGISTER_USER);
		}
	}
}
