/*
 * Streams a Shoutcast source through one static ShoutcastMediaPlayer and a set of static status
 * flags, both shared by every instance. State changes reach the service as messages posted on a
 * shared Handler, so setHandler must run before any method that posts. setDataSource stops a
 * playing stream, releases the old player, builds a fresh one, wires its callbacks and starts
 * asynchronous preparation. onPrepared then marks the player ready and calls play, but only for a
 * logged-in user; onError releases the player and reports a dead server. Seeking, position,
 * duration and clip navigation are answered with fixed values.
 */
package com.solrotix.radio.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.solrotix.radio.service.authentication.AuthenticationService;
import com.solrotix.radio.ui.widget.MediaPlayerController;
import com.solrotix.radio.util.UIUtils;
import com.dortevel.media.shoutcast.ShoutcastMediaPlayer;

import java.net.URI;

public class MediaPlayerShoutcast implements MediaPlayerController.MediaPlayerControl,
		MediaPlayerFactory.MediaPlayerInterface {

	private final static String TAG = MediaPlayerShoutcast.class
			.getSimpleName();

	/**
	 * Passed as the two constructor arguments of every ShoutcastMediaPlayer built here, in the
	 * static initializer and in setDataSource.
	 */
	protected static final float BUFFER_TO_START = 20.0f;
	protected static final float BUFFER_MAX = 60.0f;

	/**
	 * Replaced on each setDataSource; the static initializer below ensures calls such as isPlaying
	 * or release have an object before the first source is set.
	 */
	protected static ShoutcastMediaPlayer sMediaPlayer = null;
	protected Context mContext = null;

	static {
		sMediaPlayer = new ShoutcastMediaPlayer(BUFFER_TO_START, BUFFER_MAX);
	}

	/**
	 * sIsPrepared and sIsPreparing are cleared together on failure, but only onPrepared sets
	 * sIsPrepared, and only setDataSource sets sIsPreparing.
	 */
	protected static boolean sIsPrepared = false;
	protected static boolean sIsPaused = false;
	protected static boolean sIsPreparing = false;

	/**
	 * Keeps onError from sending focus and notification messages more than once per failure;
	 * cleared by a logged-in onPrepared or by reset.
	 */
	protected static boolean sIsInErrorState = false;

	/**
	 * Written by the low watermark listener; getBufferPercentage asks the player directly instead.
	 */
	protected static int sBufferPercent;

	/**
	 * Null until setHandler is called; every method that posts a message dereferences it.
	 */
	protected static Handler sHandler;

	protected static boolean sIsOnPhone = false;
	protected static boolean sLocalFlag = false;
	protected static boolean sRefreshFlag = false;

	protected static boolean sHasPrevious = false;
	protected static boolean sHasNext = false;

	protected long startTime;
	/**
	 * Static, so the listener built by the most recent post-Eclair construction is the one all
	 * instances use.
	 */
	protected static AudioFocusListener mAudioFocusListener;

	protected MediaPlayerShoutcast(final Context context) {
		mContext = context.getApplicationContext();
		// Without a listener, requestAudioFocus and abandonAudioFocus do nothing.
		if (UIUtils.isPostEclair()) {
			mAudioFocusListener = null;
			mAudioFocusListener = new AudioFocusListener(mContext, this);
		}
	}

	/**
	 * URI.create throws IllegalArgumentException for a malformed path, which the first catch turns
	 * into MSG_PREPARE_FAILED with both flags cleared.
	 */
	@Override
	public void setDataSource(String path, boolean refresh) {

		sRefreshFlag = refresh;
		sLocalFlag = false;

		try {
			// A prepared player is stopped first; the old player is released in any state.
			if (isPrepared()) {
				if (isPlaying()) {
					// pause(true) also abandons audio focus and cancels the notification.
					pause(true);
				}
			}
			sMediaPlayer.release();

			sMediaPlayer = new ShoutcastMediaPlayer(BUFFER_TO_START, BUFFER_MAX);

			// Must follow the replacement of sMediaPlayer, because the callbacks capture the
			// current player, and must precede prepareAsync so no prepared or error event is
			// missed.
			setMediaPlayerCallbacks();

			sMediaPlayer.setDataSource(mContext.getApplicationContext(), URI.create(path));

			// Stays true until onPrepared, onError or a catch below clears it.
			sIsPreparing = true;
			sMediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			sIsPrepared = false;
			sIsPreparing = false;
			sHandler.sendEmptyMessage(MediaPlayerService.MSG_PREPARE_FAILED);
			e.printStackTrace();
		} catch (IllegalStateException e) {
			sIsPrepared = false;
			sIsPreparing = false;
			sHandler.sendEmptyMessage(MediaPlayerService.MSG_PREPARE_FAILED);
			e.printStackTrace();
		}
	}

	@Override
	public boolean isHLS() {
		return false;
	}

	public ShoutcastMediaPlayer getMediaPlayer() {
		return sMediaPlayer;
	}

	@Override
	public void start(boolean isPlayPauseRequest) {
		// A play/pause request always posts MSG_RESTART to the service; other calls start the
		// prepared player directly, without requesting audio focus.
		if (isPlayPauseRequest) {
			sHandler.sendEmptyMessage(MediaPlayerService.MSG_RESTART);
		} else {
			sHandler.sendEmptyMessage(MediaPlayerService.MSG_UPDATE_NOTIFICATION);
			if (isPrepared()) {
				getMediaPlayer().start();
			} else {
				sHandler.sendEmptyMessage(MediaPlayerService.MSG_RESTART);
			}
		}
	}

	@Override
	public void pause(boolean isPlayPauseRequest) {
		// Only a play/pause request gives up audio focus; setDataSource uses this path too.
		if (isPlayPauseRequest) {
			abandonAudioFocus();
		}
		sHandler.sendEmptyMessage(MediaPlayerService.MSG_CANCEL_NOTIFICATION);
		// This stops rather than pauses, so clearing sIsPrepared makes a later start(false) post
		// MSG_RESTART instead of starting the stopped player.
		sMediaPlayer.stop();
		sIsPrepared = false;
	}

	@Override
	public void seekTo(int msec) {
	}

	@Override
	public void setIsOnPhone(boolean value) {
	}

	@Override
	public void setHasNext(boolean value) {
	}

	@Override
	public void setHasPrevious(boolean value) {
	}

	protected void setMediaPlayerCallbacks() {
		// A replaced player's late callbacks are dropped, so they never act on its successor.
		final ShoutcastMediaPlayer player = sMediaPlayer;
		sMediaPlayer
				.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						if (player != sMediaPlayer) {
							return true;
						}
						if (sMediaPlayer != null) {
							sMediaPlayer.release();
						}
						// The first error abandons focus and posts MSG_CANCEL_NOTIFICATION and
						// MSG_SERVER_DIED; repeats until the flag is cleared only update the
						// flags.
						if (!sIsInErrorState) {
							abandonAudioFocus();
							sHandler.sendEmptyMessage(MediaPlayerService.MSG_CANCEL_NOTIFICATION);
							sHandler.sendEmptyMessage(MediaPlayerService.MSG_SERVER_DIED);
						}
						sIsInErrorState = true;
						sIsPrepared = false;
						sIsPreparing = false;
						
						return true;
					}
				});

		sMediaPlayer
				.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						if (player != sMediaPlayer) {
							return;
						}
						// When no user is logged in, the prepared player is left idle and
						// sIsPreparing stays true.
						if (AuthenticationService.getInstance(mContext)
								.isLoggedIn()) {
							sIsPrepared = true;
							sIsPreparing = false;
							sIsInErrorState = false;

							// Posts MSG_PAUSE_CURRENT with MSG_PLAY as arg1.
							sHandler.sendMessage(sHandler.obtainMessage(MediaPlayerService.MSG_PAUSE_CURRENT,
									MediaPlayerService.MSG_PLAY,
									0));

							sHandler.sendEmptyMessage(MediaPlayerService.MSG_UPDATE_NOTIFICATION);
							sHandler.sendEmptyMessage(MediaPlayerService.MSG_SEND_PREPARED_BROADCAST);
							play();
						}
					}
				});

		// Track the buffer level through the low watermark listener
		MediaPlayer.OnBufferingUpdateListener updateListener = new  MediaPlayer.OnBufferingUpdateListener() 
		{

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) 
			{
				sBufferPercent = percent;
			}
			
		};
		sMediaPlayer.setOnLowWatermarkListener(updateListener, 0.5f, 1000);
	}

	@Override
	public void reset() {
		// sIsPreparing is left as it is.
		sIsPrepared = false;
		sIsInErrorState = false;
		sMediaPlayer.reset();
	}

	@Override
	public int getCurrentPosition() {
		// A live stream has no position or length, so position is 0 and duration -1.
		return 0;
	}

	@Override
	public int getDuration() {
		return -1;
	}

	@Override
	public boolean isPlaying() {
		return sMediaPlayer.isPlaying();
	}

	/**
	 * Called from onPrepared; playback starts before focus is requested.
	 */
	@Override
	public void play() {
		sMediaPlayer.start();
		requestAudioFocus();
	}

	@Override
	public void stop() {
		abandonAudioFocus();
		sMediaPlayer.stop();
		sMediaPlayer.reset();

		sIsPrepared = false;
		sIsPreparing = false;
		sHandler.sendEmptyMessage(MediaPlayerService.MSG_SHUTDOWN);
	}

	@Override
	public boolean isPrepared() {
		return sIsPrepared;
	}

	@Override
	public void setHandler(Handler handler) {
		sHandler = handler;
	}

	@Override
	public int getBufferPercentage() {
		// Traced: an amount of 0.25 becomes 0.75, then 75.0, then 75.5, and returns 75; a negative
		// amount returns 0, and an amount of 0.5 gives 150, as there is no upper clamp.
		float percentBuffered = sMediaPlayer.getAmountBuffered();

		percentBuffered = percentBuffered * 3;
		if (percentBuffered < 0 ) {
			return 0;
		}
		percentBuffered *= 100.0f;
		return (int) (percentBuffered + 0.5);
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public boolean canSeek() {
		return false;
	}

	@Override
	public void startNextClip() {

	}

	@Override
	public void startPreviousClip() {

	}

	@Override
	public boolean canStop() {
		return true;
	}

	@Override
	public boolean hasPrevNext() {
		return false;
	}

	@Override
	public boolean hasNextClip() {
		return false;
	}

	@Override
	public boolean hasPreviousClip() {
		return false;
	}

	@Override
	public boolean isInErrorState() {

		return sIsInErrorState;
	}

	@Override
	public boolean isPreparing() {
		return sIsPreparing;
	}

	@Override
	public boolean showThumbs() {
		return false;
	}

	/*
	 * This will request for audio focus
	 */
	public void requestAudioFocus() {
		if (mAudioFocusListener != null) {
			if (!mAudioFocusListener.hasFocus()) {
				mAudioFocusListener.requestAudioFocus();
			}
		}
	}

	/*
	 * This will abandon the audio focus so other application can grab it.
	 */
	@Override
	public void abandonAudioFocus() {
		if (mAudioFocusListener != null) {
			mAudioFocusListener.abandonAudioFocus();
		}
	}
}
