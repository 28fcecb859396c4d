/*
 * Starts the player before the fade if it is not already playing. Afterwards it clears the paused
 * state before the base post-step runs.
 */
package com.solrotix.radio.service;

/**
 * Starts playback if needed and fades the volume in
 */
public class FadeAudioInTask extends FadeVolumeTask {

    public FadeAudioInTask(MediaPlayerWrapper mediaPlayer, int mode, int millis){
        super(mediaPlayer, mode, millis);
    }

    @Override
    public void onPreExecute(){
        if (! mMediaPlayer.isPlaying()) {
            mMediaPlayer.start(false);
        }

    }

    @Override
    public void onPostExecute(){
        mMediaPlayer.setPausedState(false);
        super.onPostExecute();
    }

}
