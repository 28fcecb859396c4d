/*
 * Lets the base task fade the volume, then pauses the player and records the paused state before
 * the base post-step runs.
 */
package com.solrotix.radio.service;

/**
 * Fades the volume out and then pauses the player
 */
public class FadeAudioOutTask extends FadeVolumeTask {

    public FadeAudioOutTask(MediaPlayerWrapper mediaPlayer, int mode, int millis){
        super(mediaPlayer, mode, millis);
    }

    @Override
    public void onPreExecute(){

    }

    @Override
    public void onPostExecute(){
        mMediaPlayer.pause(false);
        mMediaPlayer.setPausedState(true);
        super.onPostExecute();
    }

}
