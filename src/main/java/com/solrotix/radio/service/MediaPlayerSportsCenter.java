/*
 * Plays a seekable clip, from an http(s) URL or a local file path, through one static android
 * MediaPlayer shared by every instance, with a static prepared flag. setDataSource resets the
 * player, sets the prepared listener, loads the source and prepares synchronously, then attaches
 * the completion and error listeners. start posts MSG_PAUSE_CURRENT with MSG_PLAY_SPORTSCENTER and
 * a notification update before starting. pause and completion post MSG_CANCEL_SC_NOTIFICATION. A
 * server-died error swaps in a new player and schedules MSG_SERVER_DIED. Position, duration and
 * seeking are passed straight to the player.
 */
package com.solrotix.radio.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import com.solrotix.radio.util.UIUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;

public class MediaPlayerSportsCenter extends MediaPlayerWrapper {

	private final static String TAG = MediaPlayerSportsCenter.class
			.getSimpleName();

	/**
	 * One static player is shared by every instance and replaced after a server-died error or a
	 * release.
	 */
	private static android.media.MediaPlayer mSportsCenterPlayer = new android.media.MediaPlayer();
	/**
	 * Set only by preparedListener; cleared by a failed setDataSource, a server-died error,
	 * release and stop.
	 */
	protected static boolean mIsSportsCenterPrepared;
	/**
	 * Static, so the listener from the most recent post-Eclair construction serves all instances;
	 * without one, the focus methods do nothing.
	 */
	protected static AudioFocusListener scAudioFocusListener;

	protected MediaPlayerSportsCenter(Context context) {
		super(context);
		if(UIUtils.isPostEclair()){
			scAudioFocusListener = new AudioFocusListener(mContext, this);
		}
	}

	@Override
	public void setDataSource(String path, boolean refresh) {

		try {

			// Returns the player to idle so a new source can be set after earlier use.
			mSportsCenterPlayer.reset();
			mSportsCenterPlayer.setOnPreparedListener(preparedListener);

			if (path.startsWith("http://") || path.startsWith("https://")) {
				mSportsCenterPlayer.setDataSource(path);
			} else {
				// A missing file throws FileNotFoundException, an IOException caught below; the
				// stream is closed once setDataSource has taken its descriptor, whether that call
				// succeeded or not.
				FileInputStream fis = new FileInputStream(new File(path));
				try {
					mSportsCenterPlayer.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
			}
			mSportsCenterPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Blocks the calling thread until the source is ready or an exception is thrown.
			mSportsCenterPlayer.prepare();

		} catch (IllegalArgumentException e) {
			mIsSportsCenterPrepared = false;
			e.printStackTrace();
		} catch (IllegalStateException e) {
			mIsSportsCenterPrepared = false;
			e.printStackTrace();
		} catch (MalformedURLException e) {
			mIsSportsCenterPrepared = false;
			e.printStackTrace();
		} catch (IOException e) {
			mIsSportsCenterPrepared = false;
			e.printStackTrace();
		}

		// Attached after the try, so the completion and error listeners are set even when
		// preparation failed.
		mSportsCenterPlayer.setOnCompletionListener(completionListener);
		mSportsCenterPlayer.setOnErrorListener(errorListener);

	}

	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(android.media.MediaPlayer mp) {
			sHandler.sendEmptyMessage(MediaPlayerService.MSG_SEND_PREPARED_BROADCAST);
			mIsSportsCenterPrepared = true;
		}
	};

	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(android.media.MediaPlayer mp) {
			sHandler.sendEmptyMessage(MediaPlayerService.MSG_CANCEL_SC_NOTIFICATION);
		}
	};

	MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(android.media.MediaPlayer mp, int what,
				int extra) {
			boolean handled = true;

			switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				// A dead server leaves the player unusable, so it is released and a new one with a
				// partial wake lock takes its place.
				mIsSportsCenterPrepared = false;
				mSportsCenterPlayer.release();
				// The new player has no listeners until the next setDataSource.
				mSportsCenterPlayer = new android.media.MediaPlayer();
				mSportsCenterPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
				// MSG_SERVER_DIED is delayed by 2000 ms, while MSG_CANCEL_SC_NOTIFICATION is sent
				// at once.
				sHandler.sendMessageDelayed(sHandler.obtainMessage(MediaPlayerService.MSG_SERVER_DIED), 2000);
				sHandler.sendEmptyMessage(MediaPlayerService.MSG_CANCEL_SC_NOTIFICATION);
				break;
			default:
				// Returning false leaves the error unhandled, and MediaPlayer then calls the
				// completion listener, which sends MSG_CANCEL_SC_NOTIFICATION.
				handled = false;
			}

			return handled;
		}
	};

	@Override
	public boolean isPrepared() {
		return mIsSportsCenterPrepared;
	}

	@Override
	public MediaPlayer getMediaPlayer() {
		return mSportsCenterPlayer;
	}

	@Override
	public void release() {
		// The replacement player gets no wake mode, unlike the one made after a server-died error.
		mIsSportsCenterPrepared = false;
		mSportsCenterPlayer.release();
		mSportsCenterPlayer = new android.media.MediaPlayer();
	}

	@Override
	public void start(boolean requestFocus) {
		Log.d("FOCUS", "start() from scPlayer");
		sHandler.sendMessage(sHandler.obtainMessage(MediaPlayerService.MSG_PAUSE_CURRENT, MediaPlayerService.MSG_PLAY_SPORTSCENTER, 0));
		sHandler.sendEmptyMessage(MediaPlayerService.MSG_UPDATE_SC_NOTIFICATION);
		if (requestFocus) {
			requestAudioFocus();
		}
		mSportsCenterPlayer.start();
	}

	@Override
	public void pause(boolean isPlayPauseRequest) {
		if (mSportsCenterPlayer.isPlaying()) {
			if (isPlayPauseRequest) {
				Log.d("FOCUS",
						"sc player pause() calling abavndon focus()");
				abandonAudioFocus();
			}
			mSportsCenterPlayer.pause();
			sHandler.sendEmptyMessage(MediaPlayerService.MSG_CANCEL_SC_NOTIFICATION);
		}
	}

	@Override
	public void stop() {
		mSportsCenterPlayer.reset();
		mIsSportsCenterPrepared = false;
	}

	@Override
	public void setVolume(float left, float right) {
		mSportsCenterPlayer.setVolume(left, right);
	}

	@Override
	public int getCurrentPosition() {
		return mSportsCenterPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return mSportsCenterPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return mSportsCenterPlayer.isPlaying();
	}

	@Override
	public void seekTo(int msec) {
		mSportsCenterPlayer.seekTo(msec);
	}

	@Override
	public boolean canSeek() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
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
	public void requestAudioFocus() {
		if (scAudioFocusListener != null) {
			Log.d("FOCUS", "sc request audio focus");
			scAudioFocusListener.requestAudioFocus();
		}		
	}

	@Override
	public void abandonAudioFocus() {
		if (scAudioFocusListener != null) {
			Log.d("FOCUS", "sc abandon audio focus");
			scAudioFocusListener.abandonAudioFocus();
		}		
	}
}
