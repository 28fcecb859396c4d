/*
 * Runs audio playback as an Android service with a main stream player and a separate SportsCenter
 * player, both handed the same ServiceHandler. Commands arrive as start intents whose SEND_MSG_ID
 * extra becomes the message code, and replies from the players arrive on that same handler; one
 * background HandlerThread runs them in order. The current intent, the static queue with its
 * position, and the retry count are shared between play, initializePlayer, playNext and playPrev.
 * Results reach the UI through broadcasts and through notifications that replace one another.
 * Connectivity and call-state listeners restart or flag the main player.
 */
package com.solrotix.radio.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solrotix.radio.R;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.ui.BaseMainActivity;
import com.solrotix.radio.ui.nowplaying.NowPlayingActivity;
import com.solrotix.radio.util.ConnectivityHelper;
import com.solrotix.radio.util.IntentHelper;
import com.solrotix.radio.util.ParserUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class MediaPlayerService extends Service {
	private final String TAG = "ESPNMediaPlayerService";
	
	/**
	 * Message.what codes handled by ServiceHandler. A start intent picks one through SEND_MSG_ID;
	 * a code with no case, such as the -1 default, is ignored.
	 */
	public static final int MSG_TRACK_ENDED = 3;
	public static final int MSG_RELEASE_WAKELOCK = 4;
	public static final int MSG_SERVER_DIED = 5;
	public static final int MSG_FOCUS_CHANGE = 6;
	public static final int MSG_FADEDOWN = 7;
	public static final int MSG_FADEUP = 8;
	public static final int MSG_PREPARE_FAILED = 9;
	public static final int MSG_PLAY = 16;
	public static final int MSG_PLAY_SPORTSCENTER = 17;
	public static final int MSG_PAUSE_CURRENT = 18;
	public static final int MSG_PLAY_NEXT = 19;	
	public static final int MSG_PLAY_PREVIOUS = 20;
	public static final int MSG_CANCEL_NOTIFICATION = 21;
	public static final int MSG_UPDATE_NOTIFICATION = 22;
	public static final int MSG_UPDATE_SC_NOTIFICATION = 23;
	public static final int MSG_CANCEL_SC_NOTIFICATION = 24;
	public static final int MSG_SEND_DELAYED_BROADCAST = 33;
	public static final int MSG_SEND_PREPARED_BROADCAST = 34;
	public static final int MSG_SEND_REFRESH_BROADCAST = 35;
	public static final int MSG_SEND_RECONNECTING_BROADCAST = 36;
	public static final int MSG_DISPLAY_ERROR = 38;
	public static final int MSG_RESTART = 37;
	public static final int MSG_SHUTDOWN = 32;
	
	//exposed Media Controller flags
	public static final String SERVICE_MEDIA_CONTROLLER = "com.solrotix.radio.media_controller";
	/**
	 * Broadcast actions for the UI. SERVICE_MEDIA_ERROR carries ERROR_CODE, which displayError
	 * fills with a string resource id here or with whatever a MSG_DISPLAY_ERROR intent supplied.
	 */
	public static final String SERVICE_MEDIA_ERROR = "com.solrotix.radio.media_error";
	public static final String SERVICE_MEDIA_REFRESH = "com.solrotix.radio.media_refresh";
	public static final String SERVICE_MEDIA_RESTART = "com.solrotix.radio.media_restart";
	public static final String ERROR_CODE = "error_code";
	
	public static final String SEND_MSG_ID = "msg_id";

	static String notificationServiceName = Context.NOTIFICATION_SERVICE;
	NotificationManager mNotificationManager;

	ArrayList<Messenger> mClients  = new ArrayList<Messenger>();

	/**
	 * Notification slots. The reconnecting notice reuses NOTIFICATION_ID, so it and the
	 * now-playing notice replace each other; the disconnected notice has its own slot and is
	 * cleared once playback is shown again.
	 */
	private static final int NOTIFICATION_ID = 9512020;
	private static final int NOTIFICATION_SC_ID = 3441204;
	private static final int NOTIFICATION_ID_DISCONNECTED = 3281987;
	private static final int NOTIFICATION_ICON = R.drawable.ic_launcher;
	
	private final IBinder mBinder = new MediaServiceBinder();
	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
	
	/**
	 * Values of the MEDIA_TYPE extra. The main player's value goes to the factory,
	 * PLAY_SPORTSCENTER routes a pause command, and DISPLAY_CURRENT is put into notification
	 * intents.
	 */
	public static final int DISPLAY_CURRENT = 0;
	public static final int PLAY_LIVE_RADIO_SHOUTCAST = 1;
	public static final int PLAY_LIVE_RADIO_HLS = 2;
	public static final int PLAY_MY_STATIONS = 3;
	public static final int PLAY_ON_DEMAND = 4;
	public static final int PLAY_SPORTSCENTER = 5;

	/**
	 * Static, so it outlives a service instance; onCreate builds one only when none exists, while
	 * the SportsCenter player is rebuilt on every onCreate.
	 */
	private static MediaPlayerFactory.MediaPlayerInterface mMediaPlayer;
	private static MediaPlayerSportsCenter mSportscenterPlayer;
	/**
	 * Player picked by the last pauseCurrent; the connection receiver checks it before restarting.
	 */
	private MediaPlayerFactory.MediaPlayerInterface mActivePlayer;
	
	private PowerManager.WakeLock mWakeLock;
	private TelephonyManager mTelephonyManager;
	private String mSportscenterSource;
	/**
	 * Intent of the stream last passed to initializePlayer; play compares data strings against it
	 * and the notification takes its title from it.
	 */
	private Intent mCurrentIntent;
	
	//queue
	public static final String QUEUE = "queue";
	public static final String QUEUE_POSITION = "queue_position";
	/**
	 * Replaced from the QUEUE and QUEUE_POSITION extras of every played intent; a position of -1
	 * means no queue.
	 */
	private static ArrayList<Intent> sQueue;
	private static int sQueuePosition;
	public static final String REFRESH_FLAG = "refresh_flag";

	
	/**
	 * Returns the live service instance to clients bound in the same process.
	 */
	public class MediaServiceBinder extends Binder {
		public MediaPlayerService getService() {			
			return MediaPlayerService.this;
		} 
	}
	
	/**
	 * Remaining reconnect attempts. New streams start at 2, so a stream that dies gets exactly one
	 * rebuild. A prepared stream and MSG_RESTART raise it to 2 again.
	 */
	private int mRetryAttempts = 1;
	public static final String MEDIA_TYPE = "type";
    public static final String TITLE = "title";
    public static final String STREAM_URL = "stream_url";
    
    private boolean isNetworkConnectionAvailable() {
        return ConnectivityHelper.isNetworkConnectionAvailable(this);
    }
    
	/**
	 * Restarts only when the network is back, the active player is neither preparing nor playing,
	 * and the main player reports an error. It is registered in initializePlayer, so nothing
	 * restarts before the first stream starts.
	 */
	private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mActivePlayer != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && isNetworkConnectionAvailable() && !mActivePlayer.isPreparing() && !mActivePlayer.isPlaying()){
				if (mMediaPlayer.isInErrorState()) {
					mServiceHandler.sendMessage(mServiceHandler.obtainMessage(MSG_RESTART, null));
				}
			}
		}
    };
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// A dedicated looper at audio priority keeps commands off the main thread and runs them
		// one at a time, in arrival order.
		HandlerThread thread = new HandlerThread("PlaybackServiceStart",
				Process.THREAD_PRIORITY_URGENT_AUDIO);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	
		if (mMediaPlayer == null) {
			mMediaPlayer = MediaPlayerFactory.createMediaPlayer(this, -1);
			mMediaPlayer.setHandler(mServiceHandler);
			mActivePlayer = mMediaPlayer;
		}
		
		mSportscenterPlayer = new MediaPlayerSportsCenter(this);
		mSportscenterPlayer.setHandler(mServiceHandler);
		mSportscenterSource = getResources().getString(R.string.SportsCenter);
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running with the screen off. Since it is not reference
        // counted, one release undoes any number of acquires.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.setReferenceCounted(false);

		// Listen for call state changes
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Removed again in onDestroy; without that the listener would keep firing after the
		// service is gone.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		//setting up the notification manager
		mNotificationManager = (NotificationManager) getSystemService(notificationServiceName);
	}
	
  
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system recreates a sticky service, and then nothing is
		// posted.
		if (intent != null) {
			Message message = mServiceHandler.obtainMessage();
			message.arg1 = startId;
			// Sent with the intent as obj, so MSG_PAUSE_CURRENT reads MEDIA_TYPE from it rather
			// than using the start id in arg1.
			message.what = intent.getIntExtra(SEND_MSG_ID, -1);
			message.obj = intent;
			mServiceHandler.sendMessage(message);
		}
		// Asks the system to recreate the service after it is killed, which delivers the null
		// intent handled above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
	    	 doCleanup();
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	
	/**
	 * Clears every notification and drops the connectivity receiver without pausing playback. The
	 * catch covers a receiver that was never registered or was already removed, which lets this
	 * run more than once, as MSG_SHUTDOWN followed by onDestroy does.
	 */
	void doCleanup() {
		cancelNowPlayingNotification(false);
		cancelNowPlayingNotification(true);
		mNotificationManager.cancel(NOTIFICATION_ID);
		mNotificationManager.cancel(NOTIFICATION_ID_DISCONNECTED);
        try {
            unregisterReceiver(mConnectionReceiver);
        } catch (IllegalArgumentException e) {}
	}
	
	/**
	 * Swiping the task away clears the notifications and the receiver, but playback is not stopped
	 * here.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
    public void onTaskRemoved(Intent rootIntent) {
		doCleanup();
	    super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public MediaPlayerFactory.MediaPlayerInterface getMediaPlayer() { 
        return mMediaPlayer; 
    } 
	
	public boolean isSportsCenterPrepared() {
		return mSportscenterPlayer.isPrepared();
	}
	
	public boolean isSportsCenterPlaying() {
		return mSportscenterPlayer.isPlaying();
	}
	
	public MediaPlayerSportsCenter getSportscenterMediaPlayer() { 
        return mSportscenterPlayer; 
    } 
	
	public Intent getCurrentIntent() {
		return mCurrentIntent;
	}
	
	public boolean isPrepared() {
		return mMediaPlayer.isPrepared();
	}
	
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Null for messages posted without an intent. Only MSG_PLAY, MSG_PAUSE_CURRENT and
			// MSG_DISPLAY_ERROR read it.
			Intent intent = (Intent) msg.obj;
			switch (msg.what) {
			//Initialize a new player and play whatever is in the intent
			case MSG_PLAY:
				play(intent);
				break;
			// Only sets the SportsCenter source. Pausing the main player is a separate
			// MSG_PAUSE_CURRENT.
			case MSG_PLAY_SPORTSCENTER:
				mSportscenterPlayer.setDataSource(mSportscenterSource, false);
				break;
			case MSG_PAUSE_CURRENT:
				// The players send the play code in arg1; a start command holds its start id there
				// and names the player by MEDIA_TYPE, PLAY_SPORTSCENTER or else the main player.
				pauseCurrent(intent == null ? msg.arg1
						: intent.getIntExtra(MEDIA_TYPE, -1) == PLAY_SPORTSCENTER ? MSG_PLAY_SPORTSCENTER : MSG_PLAY);
				break;
			case MSG_PLAY_NEXT:
				playNext();
				break;
			case MSG_PLAY_PREVIOUS:
				playPrev();
				break;
			case MSG_SERVER_DIED:
				// Shows a dismissable disconnected notice, then tries one rebuild of the current
				// stream if the network is up; a rebuild that dies before it is prepared reports
				// the error.
				setDisconnectedNotification();
				if (isNetworkConnectionAvailable()) {
					play(null);
				} else {
					displayError(R.string.media_player_error);
					cancelNowPlayingNotification(false);
					cancelNowPlayingNotification(true);
				}
				break;
			// At the last queue item, or with no queue, playNext does nothing and playback simply
			// ends.
			case MSG_TRACK_ENDED:
				playNext();
				break;
			case MSG_PREPARE_FAILED:
				displayError(R.string.media_player_error);
				break;
			case MSG_DISPLAY_ERROR:
				displayError(intent.getIntExtra(ERROR_CODE, -1));
				break;
			case MSG_SEND_DELAYED_BROADCAST:
				sendDelayedBroadcast();
				break;
			case MSG_SEND_PREPARED_BROADCAST:
				// A stream that prepares earns a fresh rebuild, so a later drop gets one reconnect
				// again.
				mRetryAttempts = 2;
				sendPreparedBroadcast();
				break;
			case MSG_SEND_REFRESH_BROADCAST:
				sendRefreshBroadcast();
				break;
			case MSG_SEND_RECONNECTING_BROADCAST:
				sendReconnectingBroadcast();
				break;	
			case MSG_RESTART:
				mRetryAttempts = 2;
				if (isNetworkConnectionAvailable()) {
					sendReconnectingBroadcast();
					setReconnectingNotification();
					play(null);
				} else {
					displayError(R.string.media_player_error);
					cancelNowPlayingNotification(false);
					cancelNowPlayingNotification(true);
				}
				break;
			case MSG_UPDATE_NOTIFICATION:
				updateNowPlayingNotificationCompat(false);
				break;
				
			case MSG_UPDATE_SC_NOTIFICATION:
				updateNowPlayingNotificationCompat(true);
				break;
			case MSG_CANCEL_NOTIFICATION:
				cancelNowPlayingNotification(false);
				break;
			case MSG_CANCEL_SC_NOTIFICATION:
				cancelNowPlayingNotification(true);
				break;
			// Pauses whichever player is playing before cleanup. stopSelf then leads to onDestroy,
			// which cleans up again.
			case MSG_SHUTDOWN:
				if (mMediaPlayer.isPlaying()) { 
					mMediaPlayer.pause(true);
				}
				if (mSportscenterPlayer.isPlaying()) { 
					mSportscenterPlayer.pause(true);
				}
				doCleanup();
				stopSelf();
				break;
			}
		}
	}
	
	/**
	 * Reports the code to any registered UI through a broadcast; the service itself takes no
	 * further action.
	 */
	private void displayError(int errorCode) {
		Intent intent = new Intent(SERVICE_MEDIA_ERROR);
		intent.putExtra(ERROR_CODE, errorCode);
		sendBroadcast(intent);
		
	}
	
	/* Method for showing the notification when playing is happening
	 * when in background
	 */
	void updateNowPlayingNotificationCompat(boolean isSportscenter) {
		int iconID;
		long datetime;
		PendingIntent pendingIntent;
		Intent notificationIntent;
		cancelNowPlayingNotification(false);
		cancelNowPlayingNotification(true);
		
		iconID = R.drawable.ic_launcher;
		
		CharSequence tickerTitle, contentText, contentTitle;
		tickerTitle = getResources().getText(R.string.notification_title);
		datetime = System.currentTimeMillis();
		contentTitle = getResources().getText(R.string.notification_sub_title);
		contentText = "";
		int notificationID = NOTIFICATION_ID;
		//if sports center
		if (isSportscenter) {
			notificationID = NOTIFICATION_SC_ID;
			//set content text to SC label
			contentText = getResources().getText(R.string.sports_center);
			notificationIntent = new Intent(this, BaseMainActivity.class);
			notificationIntent.putExtra("active_tab", "sports_center");		
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
		} else {
			 if (mCurrentIntent!=null && mCurrentIntent.getStringExtra(TITLE)!=null) { 
				 contentText = mCurrentIntent.getStringExtra(TITLE); 
             } 
			//on demand or live radio
			 notificationIntent = new Intent(this, NowPlayingActivity.class);
			 notificationIntent.putExtra(MEDIA_TYPE, DISPLAY_CURRENT); 
			
			 notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
		} 
		// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
		// overwrites its extras instead of creating another.
		pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		Notification notification = builder.setSmallIcon(iconID)
		.setTicker(tickerTitle)
		.setContentText(contentText)    
        .setContentTitle(contentTitle)
        .setContentIntent(pendingIntent)
        .setOngoing(true)
        .setWhen(datetime).getNotification();
 
		mNotificationManager.notify(notificationID, notification);
		mNotificationManager.cancel(NOTIFICATION_ID_DISCONNECTED);
	}
	
	/* Cancels the now playing notification, or the Sports Center one
	 */
	private void cancelNowPlayingNotification(boolean isSportscenter) {
		int notificationID = NOTIFICATION_ID;
		if (isSportscenter) {
			notificationID = NOTIFICATION_SC_ID;
		}
		mNotificationManager.cancel(notificationID);
	}
	
	/*
	 * Sets the Reconnecting Now Playing Notification
	 */
	private void setReconnectingNotification() {
		mNotificationManager.cancel(NOTIFICATION_ID);
		mNotificationManager.cancel(NOTIFICATION_ID_DISCONNECTED);
		CharSequence tickerTitle, contentText, contentTitle;
		tickerTitle = getResources().getText(R.string.notification_title_reconnecting);
		long datetime = System.currentTimeMillis();
		contentTitle = getResources().getText(R.string.notification_title);
		contentText = tickerTitle;
		int notificationID = NOTIFICATION_ID;
		Intent notificationIntent;
		PendingIntent pendingIntent;
		//on demand or live radio
		notificationIntent = new Intent(this, NowPlayingActivity.class);
		notificationIntent.putExtra(MEDIA_TYPE, DISPLAY_CURRENT); 
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		Notification notification = builder.setSmallIcon(NOTIFICATION_ICON)
		.setTicker(tickerTitle)
		.setContentText(contentText)    
        .setContentTitle(contentTitle)
        .setContentIntent(pendingIntent)
        .setOngoing(true)
        .setWhen(datetime).getNotification();
 
		mNotificationManager.notify(notificationID, notification);
	}

	/*
	 * Sets the Disconnected Now Playing Notification
	 */
	private void setDisconnectedNotification() {
		mNotificationManager.cancel(NOTIFICATION_ID);
		CharSequence tickerTitle, contentText, contentTitle;
		tickerTitle = getResources().getText(R.string.notification_title_disconnected);
		long datetime = System.currentTimeMillis();
		contentTitle = getResources().getText(R.string.notification_title);
		contentText = tickerTitle;
		int notificationID = NOTIFICATION_ID_DISCONNECTED;
		Intent notificationIntent;
		PendingIntent pendingIntent;
		//on demand or live radio
		notificationIntent = new Intent(this, NowPlayingActivity.class);
		notificationIntent.putExtra(MEDIA_TYPE, DISPLAY_CURRENT); 
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		Notification notification = builder.setSmallIcon(NOTIFICATION_ICON)
		.setTicker(tickerTitle)
		.setContentText(contentText)    
        .setContentTitle(contentTitle)
        .setContentIntent(pendingIntent)
        .setOngoing(false)
        .setWhen(datetime).getNotification();
		mNotificationManager.notify(notificationID, notification);
	}
    
	/**
	 * Retry rule: a different stream (compared by data string) resets mRetryAttempts to 2 and
	 * starts it. A null intent decrements the count and rebuilds the current stream only while it
	 * stays above zero. Example: after MSG_RESTART sets 2, the first play(null) leaves 1 and
	 * reconnects, and a second leaves 0 and reports an error. A null intent with no current stream
	 * does nothing.
	 */
	public void play(Intent intent) {
		if (mCurrentIntent != null) {
			if (intent != null && !mCurrentIntent.getDataString().equals(intent.getDataString())) {
				mRetryAttempts = 2;
				initializePlayer(intent);
			} else if (intent == null && mCurrentIntent != null) {
				mRetryAttempts--;
				if (mRetryAttempts > 0) {
					initializePlayer(mCurrentIntent);
				} else {
					displayError(R.string.media_player_error);
					cancelNowPlayingNotification(false);
					cancelNowPlayingNotification(true);
				}
			} else if (mMediaPlayer.isInErrorState() && mCurrentIntent != null) {
				initializePlayer(mCurrentIntent);
			} else {
				// Same stream that is still healthy: no rebuild, just the prepared broadcast after
				// the delay, so the UI re-enables its controls.
				sendDelayedBroadcast();
			}
		} else if (intent != null) {
			mRetryAttempts = 2;
			initializePlayer(intent);
		}
	}
	
	/**
	 * Sleeps 500 ms on a new thread, not the handler thread, so the broadcast is not ordered with
	 * queued messages; an interrupt drops it.
	 */
	public void sendDelayedBroadcast() {
		Thread delayedBroadcastThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
					sendPreparedBroadcast();
				} catch (InterruptedException e) {
				}
			}
		});
		delayedBroadcastThread.start();
		
	}
	
	/**
	 * The old player gives up focus and resets before it is replaced. URL resolution does network
	 * I/O on the handler thread, so later commands wait for it. An intent without QUEUE clears the
	 * queue, and next/previous flags are set on the new player before its source.
	 */
	private void initializePlayer(Intent intent) {
		mMediaPlayer.abandonAudioFocus();
		mMediaPlayer.reset();

		String url = intent.getStringExtra(STREAM_URL);
		url = checkForRedirects(url);
		mCurrentIntent = intent;
		
		boolean refreshFlag = intent.getBooleanExtra(REFRESH_FLAG,	false);
		mMediaPlayer =  MediaPlayerFactory.createMediaPlayer(this, intent.getIntExtra(MEDIA_TYPE, -1));
		mMediaPlayer.setHandler(mServiceHandler);
		
		//reset queue lists
		sQueue = (ArrayList<Intent>) intent.getSerializableExtra(QUEUE);
		sQueuePosition = intent.getIntExtra(QUEUE_POSITION, -1);
		
		setNextPreviousState();
		setMediaPlayerSource(url, refreshFlag);
		// Registered once: a second registration would hear each change twice and restart twice.
		try {
			unregisterReceiver(mConnectionReceiver);
		} catch (IllegalArgumentException e) {}
		registerReceiver(mConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
	}
    
	public String checkForRedirects(String tempUrl) {
    	if (tempUrl.startsWith("http://")) {
    		try {
	    		URL url = new URL(tempUrl);
				HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
				
				ucon.setInstanceFollowRedirects(false);
				if (ucon.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// playlist files are parsed for the actual stream url
					if (ucon.getContentType()!=null && 
							(ucon.getContentType().equals("audio/x-scpls") || 
							ucon.getContentType().equals("audio/x-scpls;charset=UTF-8"))) {
					
						tempUrl = ParserUtils.parsePLS(this, tempUrl);
					} else {
						tempUrl = url.toString();
					}
				} else {
					URL secondURL = new URL(ucon.getHeaderField("Location"));
					tempUrl = secondURL.toString();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	return tempUrl;
    }
	
	/**
	 * Example with a queue of 3: position 0 gives next only, position 2 gives previous only, and
	 * position 1 gives both. No queue or a position of -1 gives neither.
	 */
	private void setNextPreviousState() {
		if (sQueue != null && sQueuePosition != -1) {
			if (sQueuePosition == sQueue.size()-1) {
				mMediaPlayer.setHasNext(false);
			} else {
				mMediaPlayer.setHasNext(true);
			}
			//if has previous, set true
			if (sQueuePosition == 0) {
				mMediaPlayer.setHasPrevious(false);
				
			} else {
				mMediaPlayer.setHasPrevious(true);
			}
		} else {
			mMediaPlayer.setHasNext(false);
			mMediaPlayer.setHasPrevious(false);
		}
	}
	
	/**
	 * Example: queue of 3 at position -1 moves to 0, and at 1 moves to 2, which clears hasNext.
	 * The position moves at once, but the new track starts only when the posted MSG_PLAY runs.
	 * That run rebuilds the player, so the intent carries the queue and position back in and
	 * setNextPreviousState recomputes the flags.
	 */
	public void playNext() {
		if (sQueue != null && sQueuePosition < sQueue.size()-1) {
			mMediaPlayer.abandonAudioFocus();
			//tell omniture this is next
			startService(IntentHelper.generateOmnitureIntent(this, OmnitureService.TRACK_SKIP, EspnRadioContract.Clips.getClipKey(mCurrentIntent.getData())));
			Intent intent = sQueue.get(++sQueuePosition);
			intent.putExtra(QUEUE, sQueue);
			intent.putExtra(QUEUE_POSITION, sQueuePosition);
			intent.putExtra(REFRESH_FLAG, true);
			mServiceHandler.sendMessage(mServiceHandler.obtainMessage(MSG_PLAY, intent));
			mMediaPlayer.setHasPrevious(true);
			if (sQueuePosition >= sQueue.size()-1) {
				mMediaPlayer.setHasNext(false);
			}
		}
	}
	
	/**
	 * Mirrors playNext; from position 1 it moves to 0, which clears hasPrevious. Position 0 or -1
	 * does nothing.
	 */
	public void playPrev() {
		if (sQueuePosition > 0) {
			mMediaPlayer.abandonAudioFocus();
			//tell omniture this is previous
			startService(IntentHelper.generateOmnitureIntent(this, OmnitureService.TRACK_SKIP, EspnRadioContract.Clips.getClipKey(mCurrentIntent.getData())));
			
			Intent intent = sQueue.get(--sQueuePosition);		
			intent.putExtra(QUEUE, sQueue);
			intent.putExtra(QUEUE_POSITION, sQueuePosition);
			intent.putExtra(REFRESH_FLAG, true);
			mServiceHandler.sendMessage(mServiceHandler.obtainMessage(MSG_PLAY, intent));
			
			mMediaPlayer.setHasNext(true);
			if (sQueuePosition <= 0) {
				mMediaPlayer.setHasPrevious(false);
			}
		}
	}
	
	/**
	 * Switching to the main player pauses SportsCenter, and switching to SportsCenter pauses the
	 * main player; any other code changes nothing.
	 */
	private void pauseCurrent(int intentToStart) {
		if (intentToStart == MSG_PLAY && mSportscenterPlayer != null) {
			//if sports center is playing, pause it
			if (mSportscenterPlayer.isPlaying()) {
				mSportscenterPlayer.pause(true); 
			}
			//set Active player to mMediaPlayer
			mActivePlayer = mMediaPlayer;
		} else if (intentToStart == MSG_PLAY_SPORTSCENTER && mMediaPlayer != null){
			//if media player is currently playing, pause it
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause(true); 
			}
			mActivePlayer = mSportscenterPlayer;
		} 
	}
    
	public void setMediaPlayerSource(String url, boolean refresh) {
		mMediaPlayer.setDataSource(url, refresh);
	}
	
	public void sendPreparedBroadcast() {
		Log.d("enable", "send Prepared Broadcast");
		Intent intent = new Intent(SERVICE_MEDIA_CONTROLLER);
		sendBroadcast(intent);
	}
	
	public void sendRefreshBroadcast() {
		Intent intent = new Intent(SERVICE_MEDIA_REFRESH);
		sendBroadcast(intent);
	}
	
	public void sendReconnectingBroadcast() {
		Intent intent = new Intent(SERVICE_MEDIA_RESTART);
		sendBroadcast(intent);
	}
	
	//Tells the media player whether a call is in progress
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_IDLE) {
            	mMediaPlayer.setIsOnPhone(false);
            } else { //state is off hook or ringing
            	mMediaPlayer.setIsOnPhone(true);
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

}
