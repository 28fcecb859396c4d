/*
 * Plays 16-bit PCM samples from a PCMProvider through an Android AudioTrack in stream mode. play()
 * sizes the track to NUM_PLAYBACK_BUFFERS read buffers, applies the stored volume and launches a
 * Worker. The worker's loop calls the pre-read callback, reads samples, calls the post-read
 * callback and writes every sample to the track. The loop ends on cancellation, on a read that
 * returns no data or on a write error. The provider is then closed, the track is stopped if
 * anything was written and is released, and the stop listener is told whether the worker was
 * cancelled and what exception occurred.
 */
package com.dortevel.media.shoutcast;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;

class PCMPlayer {

	/**
	 * DEBUG is false, so every log call that passes !DEBUG is suppressed; only the two calls that
	 * pass false reach the log.
	 */
	private final boolean DEBUG = false;

    /**
     * userStopped carries whether the worker was cancelled, and ioe carries the playback failure
     * or null.
     */
    interface PCMPlayerStopListener {
        void PCMPlayerStopped(PCMPlayer player, boolean userStopped, IOException ioe);
    }

    /**
     * Invoked from the playback loop around each provider read: before getData, and after it only
     * when samples came back.
     */
    interface PCMPlayerCallbackListener {
        void PCMPlayerPreReadCallback(PCMPlayer player);
        void PCMPlayerPostReadCallback(PCMPlayer player);
    }

	private final PCMProvider provider;
	private AudioTrack audioTrack;
    /**
     * Reads queued before the track's play() is called; the track holds exactly this many reads,
     * since NUM_PLAYBACK_BUFFERS equals it.
     */
    private final int START_BEFORE_BUFFER = 3;
    private final int NUM_PLAYBACK_BUFFERS = START_BEFORE_BUFFER;
    private final int BUFFER_MULTIPLIER = 1;

    private Worker player;
    private PCMPlayerStopListener stopListener;
    private PCMPlayerCallbackListener callbackListener;
    /**
     * Stored so that a volume set before play() is applied to the track once it exists.
     */
    private float leftVolume = 1, rightVolume = 1;

	PCMPlayer(PCMProvider provider) {
		this.provider = provider;
	}

    void setPCMPlayerStoppedListener(PCMPlayerStopListener playerStoppedListener) {
        this.stopListener = playerStoppedListener;
    }

    void setPCMPlayerCallbackListener(PCMPlayerCallbackListener playerCallbackListener) {
        this.callbackListener = playerCallbackListener;
    }

    void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        if (audioTrack != null) {
            audioTrack.setStereoVolume(leftVolume, rightVolume);
        }
    }

	void play() {
        // A provider reporting one channel gets a mono track; any other count gets stereo.
        int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        if (provider.getChannels() == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        }

        // getMinBufferSize is in bytes, so the short[] read buffer holds half that count: one track
        // slot. With a 4096-byte minimum, the track gets 12288 bytes and each read asks for up to
        // 2048 samples.
        final int bSize = BUFFER_MULTIPLIER * AudioTrack.getMinBufferSize(provider.getSampleRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        log("will play at " + provider.getSampleRate() + " Hz", false);
        log("Native minimum buffer size: " + (bSize / BUFFER_MULTIPLIER), false);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, provider.getSampleRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT, bSize * NUM_PLAYBACK_BUFFERS, AudioTrack.MODE_STREAM);

        log("Audio track created. Creating thread.", !DEBUG);

        log("starting player....", !DEBUG);

        audioTrack.setStereoVolume(leftVolume, rightVolume);
        player = new Worker() {
            boolean playing = false;
            IOException exception = null;

            @Override
            protected void doInBackground() {
                short[] buf = new short[bSize / 2];

                // Raises the priority of the thread running the read-and-write loop.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    log("Starting play loop", !DEBUG);
                    int buffersFilled = 0;
                    int dataRead = 0;
                    // Checked once per read; a cancel from stop() also breaks the inner write
                    // loop.
                    while (!isCancelled()) {
                        log("Preread callback...", !DEBUG);
                        if (callbackListener != null) {
                            callbackListener.PCMPlayerPreReadCallback(PCMPlayer.this);
                        }
                        log("Getting PCM data...", !DEBUG);
                        dataRead = provider.getData(buf, buf.length);
                        // A zero or negative count ends the loop without an exception, so the stop
                        // listener later receives a null exception.
                        if (dataRead <= 0) {
                            break;
                        }
                        log("Postread callback...", !DEBUG);
                        if (callbackListener != null) {
                            callbackListener.PCMPlayerPostReadCallback(PCMPlayer.this);
                        }

                        log("Got data.", !DEBUG);

                        int written = 0;

                        // Playback starts only after START_BEFORE_BUFFER buffers have been queued
                        if (buffersFilled == START_BEFORE_BUFFER) {
                            log("starting", !DEBUG);
                            // Runs once: reads one to three only count up, this call comes before
                            // the fourth read is written, and the increment moves later reads to
                            // the 'already started' branch.
                            audioTrack.play();
                            buffersFilled++;
                        } else if (buffersFilled > START_BEFORE_BUFFER) {
                            log("already started", !DEBUG);
                        } else {
                            log("not starting", !DEBUG);
                            buffersFilled++;
                        }

                        log("Writing PCM Data to track....", !DEBUG);
                        // write may accept fewer samples than offered, so the rest is written from
                        // the new offset until all dataRead samples are in; a zero return or a
                        // cancel leaves the rest unwritten.
                        while (written < dataRead) {
                            int r = audioTrack.write(buf, written, dataRead - written);
                            if (r == 0 || isCancelled()) {
                                break;
                            }
                            log(
                                    "wrote: " + r + " : " + dataRead + " : " + written,
                                    !DEBUG);

                            // Each negative return ends playback with the same IOException, which
                            // the catch below stores for the stop listener.
                            if (r < 0) {
                                if (r == AudioTrack.ERROR_BAD_VALUE) {
                                    throw new IOException("Internal playback error.");
                                } else if (r == AudioTrack.ERROR_INVALID_OPERATION) {
                                    throw new IOException("Internal playback error.");
                                } else {
                                    throw new IOException("Internal playback error.");
                                }
                            }
                            written += r;
                        }

                        // Records that a buffer went to the track, so stop() is called on it
                        // before release().
                        playing = true;
                        log("write buffer complete", !DEBUG);
                    }
                } catch (IOException ioe) {
                    exception = ioe;
                } finally {
                    // The finally block closes the provider on every exit from the loop, errors
                    // included.
                    try {
                        provider.close();
                    } catch (Exception e) {
                        // Ignore
                    }
                }

                if (playing) audioTrack.stop();
                audioTrack.release();
            }

            @Override
            protected void doOnFailure(Exception e) {
                if (stopListener != null) {
                    stopListener.PCMPlayerStopped(PCMPlayer.this, false, new IOException(e.getMessage()));
                }
            }

            @Override
            protected void doWhenComplete() {
                if (stopListener != null) {
                    stopListener.PCMPlayerStopped(PCMPlayer.this, isCancelled(), exception);
                }
            }
        };
        player.execute();
        log("player started", !DEBUG);
	}

	/**
	 * Does nothing before play() or after an earlier stop(); otherwise cancels the worker and
	 * calls realJoin before dropping it.
	 */
	void stop() {
        if (player != null) {
            player.cancel();
            player.realJoin();
            player = null;
        }
	}


	private void log(String msg, boolean supress) {
        if (!supress) {
            Log.i("PCMPlayer", msg);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            stop();
        } catch (Throwable t) {
            // Ignore
        }
        super.finalize();
    }
}
