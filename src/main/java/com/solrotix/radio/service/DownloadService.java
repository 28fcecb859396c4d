package com.solrotix.radio.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.provider.EspnRadioContract.Clips;
import com.solrotix.radio.provider.EspnRadioContract.Shows;
import com.solrotix.radio.ui.overflow.SettingsFragment;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Downloads clips for offline play, one DownloadThread at a time in the order they were asked
 * for. Each start intent carries an int "msg_id": 1 download the clip of the download URI; 2
 * download every clip of a query (data URI, "projection", "selection", "arguments"); 3 a download
 * finished or was cancelled; 4 delete the clips in "clip_ids"; 5 a download failed; 6 cancel
 * "clip_id"; 7 queue again the clips the database still marks as queued or downloading. The queue
 * and the progress receivers are static, so list rows can register receivers at any time.
 */
public class DownloadService extends Service {

	public static final String SEND_MSG_ID = "msg_id";

	private static SharedPreferences sPrefs;

	/** Downloads by download URI, in order; only the first one runs. */
	private static final LinkedHashMap<Uri, DownloadThread> sQueue = new LinkedHashMap<Uri, DownloadThread>();
	private static final HashMap<Uri, DownloadReceiver> sReceivers = new HashMap<Uri, DownloadReceiver>();

	/**
	 * Whether downloads go to external storage (the settings checkbox, on by default).
	 */
	public static boolean getSDCardPreference() {
		return sPrefs.getBoolean(SettingsFragment.SD_SETTING, true);
	}

	/**
	 * Sends the progress of the clip's download to this receiver, now or once it is queued.
	 */
	public static void setReceiver(Uri downloadUri, DownloadReceiver receiver) {
		sReceivers.put(downloadUri, receiver);
		DownloadThread thread = sQueue.get(downloadUri);
		if (thread != null) {
			thread.setReceiver(receiver);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sPrefs = getSharedPreferences("espnPreferences", MODE_PRIVATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		switch (intent.getIntExtra(SEND_MSG_ID, -1)) {
		case 1:
			enqueue(intent.getData(), true);
			break;
		case 2:
			// Callers send different projections, so the columns are found by name.
			Cursor clips = getContentResolver().query(intent.getData(), intent.getStringArrayExtra("projection"),
					intent.getStringExtra("selection"), intent.getStringArrayExtra("arguments"), null);
			while (clips.moveToNext()) {
				if (clips.getInt(clips.getColumnIndex("is_downloaded")) != 1) {
					enqueue(Clips.buildClipDownloadUri(clips.getString(clips.getColumnIndex("clip_key"))), true);
				}
			}
			clips.close();
			break;
		case 3:
			sQueue.remove(intent.getData());
			sReceivers.remove(intent.getData());
			break;
		case 4:
			// Selected list positions mapped to clip keys
			@SuppressWarnings("unchecked")
			HashMap<Integer, Integer> clipIds = (HashMap<Integer, Integer>) intent.getSerializableExtra("clip_ids");
			for (Integer clipId : clipIds.values()) {
				remove(Clips.buildClipDownloadUri(clipId));
			}
			break;
		case 5:
			remove(intent.getData());
			break;
		case 6:
			remove(Clips.buildClipDownloadUri(intent.getIntExtra("clip_id", -1)));
			break;
		case 7:
			Cursor queued = getContentResolver().query(Clips.CONTENT_URI, new String[] { "clip_key" },
					"is_downloading>?", new String[] { "0" }, Clips.DOWNLOAD_SORT);
			while (queued.moveToNext()) {
				enqueue(Clips.buildClipDownloadUri(queued.getString(0)), false);
			}
			queued.close();
			break;
		}

		if (sQueue.isEmpty()) {
			stopSelf(startId);
		} else {
			DownloadThread first = sQueue.values().iterator().next();
			if (first.getState() == Thread.State.NEW) {
				first.start();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Queues the clip unless it is queued already. The thread marks the clip as queued; a new
	 * request also stamps the time that orders the downloads list.
	 */
	private void enqueue(Uri downloadUri, boolean newRequest) {
		if (sQueue.containsKey(downloadUri)) {
			return;
		}
		if (newRequest) {
			ContentValues values = new ContentValues();
			values.put("download_start_time", System.currentTimeMillis());
			getContentResolver().update(downloadUri, values, null, null);
		}
		// DownloadThread reads the clip key, remote URL and show key at positions 1, 11 and 12.
		Cursor clip = getContentResolver().query(downloadUri, Queries.DownloadQuery.PROJECTION, null, null, null);
		DownloadThread thread = new DownloadThread(this, getContentResolver(), clip, downloadUri);
		thread.setReceiver(sReceivers.get(downloadUri));
		sQueue.put(downloadUri, thread);
	}

	/**
	 * Cancels and forgets the clip's download, deletes its file and marks the clip as neither
	 * downloaded nor downloading. A cancelled running thread still sends msg_id 3, which then
	 * finds nothing to remove.
	 */
	private void remove(Uri downloadUri) {
		DownloadThread thread = sQueue.remove(downloadUri);
		if (thread != null) {
			thread.setCancelStatus(true);
		}
		sReceivers.remove(downloadUri);

		Cursor clip = getContentResolver().query(downloadUri, new String[] { "audio_filename" }, null, null, null);
		if (clip.moveToFirst() && clip.getString(0) != null) {
			new File(clip.getString(0)).delete();
		}
		clip.close();

		ContentValues values = new ContentValues();
		values.put("is_downloaded", 0);
		values.put("is_downloading", 0);
		values.put("audio_data_size_downloaded", 0);
		values.putNull("audio_filename");
		getContentResolver().update(Clips.buildClipUri(Clips.getDownloadClipKey(downloadUri)), values, null, null);
		getContentResolver().notifyChange(Clips.DOWNLOADS_URI, null);
		getContentResolver().notifyChange(Shows.CONTENT_URI, null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
