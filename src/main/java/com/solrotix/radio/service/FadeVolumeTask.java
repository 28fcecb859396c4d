/*
 * Fades a MediaPlayerWrapper's volume on a Timer thread. Building a subclass calls its
 * onPreExecute and then starts the timer at once, so there is no separate start call. Each run
 * sets the volume for the current step, and after the last step onPostExecute clears the player
 * and the timer stops.
 */
package com.solrotix.radio.service;

import java.util.Timer;
import java.util.TimerTask;

public abstract class FadeVolumeTask extends TimerTask {
	protected MediaPlayerWrapper mMediaPlayer;

	public static final int FADE_IN = 0;
	public static final int FADE_OUT = 1;
	public static final int FADE_DUCK = 3;

	private int mCurrentStep = 0;
	private int mSteps;
	private int mMode;
	private Timer mTimer;

	public FadeVolumeTask(MediaPlayerWrapper mediaPlayer, int fadeMode, int duration) {
		mMode = fadeMode;
		// Steps are spaced about 20 ms apart. For example, a duration of 1000 gives 50 steps and a
		// 20 ms period, and run fires for steps 0 through 50.
		mSteps = duration / 20;
		mMediaPlayer = mediaPlayer;

		onPreExecute();

		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(this, 0, duration / mSteps);
	}

	@Override
	public void run() {
		float volume = 1.0f;

		if (mMode == FADE_OUT) {
			volume *= (float) (mSteps - mCurrentStep) / mSteps;
		} else if (mMode == FADE_IN) {
			volume *= (float) (mCurrentStep) / mSteps;
		} else if (mMode == FADE_DUCK) {
			// Ducking falls at a third of the fade-out rate, using integer division. At step 50 of
			// 50 it ends at 34/50 = 0.68.
			volume *= ((float) ((mSteps - mCurrentStep/3)) / mSteps);
		}

		mMediaPlayer.setVolume(volume, volume);

		// The last step still sets its volume before the task and its timer thread stop.
		if (mCurrentStep >= mSteps) {
			onPostExecute();
			cancel();
			mTimer.cancel();
		}

		mCurrentStep++;
	}

	public abstract void onPreExecute();

	public void onPostExecute() {
		mMediaPlayer = null;
	}
}
