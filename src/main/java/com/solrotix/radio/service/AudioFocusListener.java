package com.solrotix.radio.service;

import android.content.Context;
import android.media.AudioManager;

/**
 * Holds audio focus for one player and follows the system's focus changes: a permanent loss
 * pauses and gives the focus up, a short loss pauses (fading out), a duckable loss lowers the
 * volume, and a regain plays again (fading in). Fades need a MediaPlayerWrapper; other players
 * are paused and started directly.
 */
public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

	private static final int FADE_DURATION = 1000;

	private final AudioManager mAudioManager;
	private final MediaPlayerFactory.MediaPlayerInterface mPlayer;
	private boolean mHasFocus;

	public AudioFocusListener(Context context, MediaPlayerFactory.MediaPlayerInterface player) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mPlayer = player;
	}

	public boolean hasFocus() {
		return mHasFocus;
	}

	public void requestAudioFocus() {
		mHasFocus = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public void abandonAudioFocus() {
		mAudioManager.abandonAudioFocus(this);
		mHasFocus = false;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		MediaPlayerWrapper wrapper = mPlayer instanceof MediaPlayerWrapper ? (MediaPlayerWrapper) mPlayer : null;
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_LOSS:
			mPlayer.pause(true);
			abandonAudioFocus();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			mHasFocus = false;
			if (wrapper == null) {
				mPlayer.pause(false);
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				new FadeAudioOutTask(wrapper, FadeVolumeTask.FADE_OUT, FADE_DURATION);
			} else {
				new FadeAudioDuckTask(wrapper, FadeVolumeTask.FADE_DUCK, FADE_DURATION);
			}
			break;
		case AudioManager.AUDIOFOCUS_GAIN:
			mHasFocus = true;
			if (wrapper == null) {
				mPlayer.start(false);
			} else {
				new FadeAudioInTask(wrapper, FadeVolumeTask.FADE_IN, FADE_DURATION);
			}
			break;
		}
	}
}
