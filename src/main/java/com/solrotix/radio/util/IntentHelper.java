/*
 * Builds the Intents that start the analytics service, the now-playing screen with the media
 * player service, and the overflow screen, and it also launches playback. The now-playing
 * overloads all funnel into the seven-argument builder. When an argument is absent they pass a
 * null title, a null queue and position -1. One Intent is handed first to the activity and then,
 * retargeted, to the player service, so extras set once reach both.
 */
package com.solrotix.radio.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.service.OmnitureService;
import com.solrotix.radio.ui.nowplaying.NowPlayingActivity;
import com.solrotix.radio.ui.overflow.OverflowActivity;

import java.util.ArrayList;

public class IntentHelper {

	public static final String TAG = "IntentHelper";
	
	public static Intent generateOmnitureIntent(Context context, int id, String section){
		
		return generateOmnitureIntent(context, id, section, null);
	}
	
	public static Intent generateOmnitureIntent(Context context, int id, String section, String page){
		
		Intent intent = new Intent(context, OmnitureService.class);
		
		intent.putExtra("send_id", id);
		intent.putExtra("section", section);
		// "page" is added only when non-null, so receivers see the key as absent rather than
		// holding null.
		if(page != null)
			intent.putExtra("page", page);
		
		return intent;
	}
	
	public static Intent generateNowPlayingIntent(Context applicationContext, String url, int type, Uri data) {
		return generateNowPlayingIntent(applicationContext, url, type, data, null);
	}
	
	public static Intent generateNowPlayingIntent(Context applicationContext, String url, int type, Uri data, String title) {
		
		return generateNowPlayingIntent(applicationContext, url, type, data, null, -1, title);
	}
	
	public static Intent generateNowPlayingIntent(Context applicationContext, String url, int type, Uri data, ArrayList<Intent> queue, int position) {
		
		return generateNowPlayingIntent(applicationContext, url, type, data, queue, position, null);
	}
	public static Intent generateNowPlayingIntent(Context applicationContext, String url, int type, Uri data, ArrayList<Intent> queue, int position, String title) {
		Intent intent = new Intent(applicationContext, NowPlayingActivity.class);
		
		// The play message travels with the Intent; startNowPlayingActivity later reuses it for
		// MediaPlayerService.
		intent.putExtra("msg_id", MediaPlayerService.MSG_PLAY);
		intent.putExtra("stream_url", url);
		intent.putExtra("type", type);
		intent.putExtra("title", title);
		intent.setData(data);
		intent.putExtra("queue", queue);
		// -1 is what the overloads pass when there is no queue.
		intent.putExtra("queue_position", position);
		return intent;
		
	}

	public static Intent generateFromClipUri(Context c, Uri clipUri, int type) {
		
		Intent intent = null;
		
		final String[] projection = Queries.ClipDownloads.PROJECTION;
		final Cursor cur = c.getContentResolver().query(clipUri, projection, null, null, null);
		
		// Only the first row is read, and null is returned when the cursor is empty. Column 4
		// becomes the stream URL and column 2 becomes the title.
		if(cur.moveToFirst()){
			intent = generateNowPlayingIntent(c, cur.getString(4), type, clipUri, null, -1, cur.getString(2));
		}
		
		cur.close();
		
		return intent;
		
		
	}

	public static void startNowPlayingActivity(Context context, Intent mediaPlayerIntent) {
		// The activity is started while the Intent still names NowPlayingActivity. Only afterwards
		// is the same object retargeted to the service, so swapping these steps would start the
		// wrong component.
		context.startActivity(mediaPlayerIntent);
		mediaPlayerIntent.setClass(context, MediaPlayerService.class);
		context.startService(mediaPlayerIntent);
	}
	

	/**
	 * Sends only to the player service and opens no screen. Like the start method, it changes the
	 * caller's Intent class in place.
	 */
	public static void restartNowPlayingActivity(Context context, Intent mediaPlayerIntent) {
		mediaPlayerIntent.setClass(context, MediaPlayerService.class);
		context.startService(mediaPlayerIntent);
	}

	public static void startNowPlayingActivityFromNotification(
			Context context, Intent mediaPlayerIntent) {
		// A new-task flag is required when starting an activity from a non-Activity context. The
		// flag also stays on the Intent later sent to the service.
		mediaPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startNowPlayingActivity(context, mediaPlayerIntent);
		
	}
	
	public static Intent generateOverflowIntent(Context context,  int webViewFlag, String title){
		
		Intent intent = new Intent(context, OverflowActivity.class);
		// SINGLE_TOP reuses an OverflowActivity already at the top of the stack instead of
		// stacking a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("display", webViewFlag);
		
		intent.putExtra(Intent.EXTRA_TITLE, title);
		
		return intent;
	}

	
}
