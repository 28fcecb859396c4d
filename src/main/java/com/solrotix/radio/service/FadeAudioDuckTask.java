/*
 * Fade task for ducking. Its pre-step does nothing, so the player is neither started nor paused
 * and only the base fade applies.
 */
package com.solrotix.radio.service;

/**
 * Volume fade task used to duck audio.
 */
public class FadeAudioDuckTask extends FadeVolumeTask {


    public FadeAudioDuckTask(MediaPlayerWrapper mediaPlayer,
                             int mode, int millis) {
        super(mediaPlayer, mode, millis);
    }

    @Override
    public void onPreExecute() {

    }


    @Override
    public void onPostExecute() {
        super.onPostExecute();
    }

}
