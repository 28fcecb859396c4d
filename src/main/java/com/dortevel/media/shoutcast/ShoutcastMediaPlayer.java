/*
 * Streams an audio URI behind a MediaPlayer-like state machine with the states unprepared,
 * preparing, prepared, playing and ended. prepare() opens a ShoutcastSocketReader and waits until
 * bufferSizeToStart seconds of audio are buffered at the reader's bitrate guess. It then picks an
 * AAC or MP3 decoder by content type to feed a PCMPlayer. start() and stop() drive that player,
 * and release() stops it and closes the reader. As the player's listener, this class reports
 * unrequested stops as error -1005 and checks the buffered fraction before each read, posting a
 * buffering update through the Handler when it falls below a set low watermark.
 */
package com.dortevel.media.shoutcast;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;

public class ShoutcastMediaPlayer implements PCMPlayer.PCMPlayerStopListener, PCMPlayer.PCMPlayerCallbackListener {

    private final boolean DEBUG = false;
    private final String LOG_TAG = "ShoutcastMediaPlayer";

    public enum State { unprepared, preparing, prepared, playing, ended };

    /**
     * Both are seconds of audio, turned into bytes with the reader's bitrate guess; the
     * constructor requires at least 10 seconds to start and a maximum no smaller than that.
     */
    private final float bufferSizeToStart;
    private final float maxBufferSize;

    private Exception lastException = null;
    private URI uri = null;

    /**
     * The default of -1 leaves the low watermark listener off.
     */
    private float lowWatermark = -1;
    private long lastLowWatermarkCall = 0;
    private long millisBetweenLowWatermarkCalls = 0;

    private State state;
    private Handler handler;

    private PCMPlayer player = null;
    private ShoutcastSocketReader shoutcastSocketReader = null;
    
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnBufferingUpdateListener onLowWaterMarkListener;

    public ShoutcastMediaPlayer(float bufferSizeToStart, float maxBufferSize) {
        if(bufferSizeToStart < 10 || maxBufferSize < bufferSizeToStart)throw new IllegalArgumentException();
        // The no-argument Handler binds to the constructing thread's Looper; low watermark events
        // are posted there.
        handler = new Handler();
        this.bufferSizeToStart = bufferSizeToStart;
        this.maxBufferSize = maxBufferSize;
        state = State.unprepared;
    }

    /**
     * Allowed only while unprepared; context is not used.
     */
    public synchronized void setDataSource(Context context, URI uri) {
        if (state != State.unprepared) {
            throw new IllegalStateException(state.name());
        }
        this.uri = uri;
    }

    public State getState() {
        return state;
    }
    
    public boolean isPlaying() {
    	return state == State.playing;
    }

    public Exception getLastException() {
        return lastException;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    public synchronized void setOnLowWatermarkListener(MediaPlayer.OnBufferingUpdateListener onLowWaterMarkListener, float lowWatermark, long millisBetweenCalls) {
        this.onLowWaterMarkListener = onLowWaterMarkListener;
        this.lowWatermark = lowWatermark;
        this.millisBetweenLowWatermarkCalls = millisBetweenCalls;
    }

    public float getAmountBuffered() {
        // Stays -1 outside preparing, prepared and playing, or without a reader. Example: at 64
        // kbit/s with a 30 s maximum, a full buffer is 240000 bytes, so 120000 readable bytes
        // gives 0.5.
        float amount = -1;
        if ((state == State.preparing || state == State.playing || state == State.prepared)) {
            ShoutcastSocketReader s = shoutcastSocketReader;
            if (s != null) {
                // available (bytes) / playback rate (bytes per sec) / length of buffer (s)
                amount = (((float) s.availableToRead()) / ((maxBufferSize * 1000) * s.getkBitPerSecBestGuess() / 8));
            }
        }
        return amount;
    }

    @SuppressWarnings("unused")
	public synchronized void prepare() {

        if(state != State.unprepared)throw new IllegalStateException();

        Log.i(LOG_TAG, "Preparing");

        state = State.preparing;
        try {

            shoutcastSocketReader = new ShoutcastSocketReader(this.maxBufferSize, uri);
            // Example: 10 s at a 128 kbit/s guess gives 10000 * 128 / 8 = 160000 bytes to wait
            // for.
            int bytesToWaitFor = (int)((bufferSizeToStart * 1000) * shoutcastSocketReader.getkBitPerSecBestGuess() / 8);
            int maxBufferSizeB = (int)((maxBufferSize * 1000) * shoutcastSocketReader.getkBitPerSecBestGuess() / 8);

            Log.d(LOG_TAG, "Buffering.... bytesToWaitFor: " + bytesToWaitFor + " maxBufferSizeB: " + maxBufferSizeB);

            while(state == State.preparing) {
                // Waits 10 ms at a time; a negative result means the reader closed, so preparation
                // fails with an IOException.
                int r = shoutcastSocketReader.waitUntilCanRead(bytesToWaitFor, 10);

                if (r < 0) {
                    shoutcastSocketReader.close();
                    shoutcastSocketReader = null;
                    throw new IOException("Could not fill buffer.");
                } else if(r >= bytesToWaitFor) {
                    break;
                }
            }

            // The content type is matched case-insensitively to pick the decoder; any other type
            // closes the reader and fails.
            String contentType = shoutcastSocketReader.getContentType();

            if(contentType.equalsIgnoreCase("audio/aac") || contentType.equalsIgnoreCase("audio/aacp")) {
                player = new PCMPlayer(new AacDecoder(shoutcastSocketReader.getInputStream(), shoutcastSocketReader.getkBitPerSecBestGuess(), 1000));
            } else if(contentType.equalsIgnoreCase("audio/mpg") || contentType.equalsIgnoreCase("audio/mpeg") || contentType.equalsIgnoreCase("audio/mp3")) {
                player = new PCMPlayer(new Mp3Decoder(shoutcastSocketReader.getInputStream(), shoutcastSocketReader.getkBitPerSecBestGuess(), 5000));
            } else {
                shoutcastSocketReader.close();
                shoutcastSocketReader = null;
                throw new IOException("Stream has unknown content type: " + contentType);
            }

            player.setPCMPlayerStoppedListener(this);
            player.setPCMPlayerCallbackListener(this);
            // prepared is set only after both listeners are attached to the new player.
            state = State.prepared;
            Log.i(LOG_TAG, "Prepared");

        } catch (final IOException ioe) {
            // A failure returns the player to unprepared and keeps the exception for
            // getLastException and for prepareAsync's error report.
            lastException = ioe;
            state = State.unprepared;
        }

    }

    /**
     * prepare() catches IOExceptions itself, so the outcome is judged from state: the prepared
     * listener is called on success, otherwise the error listener is called with -1002 for an
     * unknown host or -1004 for any other failure, with a null MediaPlayer.
     */
    public synchronized void prepareAsync() {

        Worker worker = new Worker() {
            @Override
            protected void doInBackground() throws Exception {
                prepare();
            }

            @Override
            protected void doOnFailure(Exception e) {
                // Exceptions that escape prepare() are stored and reported through the same
                // completion path.
                lastException = e;
                doWhenComplete();
            }

            @Override
            protected void doWhenComplete() {
                if (state == State.prepared) {
                    Log.i(LOG_TAG, "Prepared Async. Calling Listener.");
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(null);
                    }
                } else {
                    Log.i(LOG_TAG, "Error preparing async. Calling Listener.");
                    if (lastException != null)
                        Log.i(LOG_TAG, "last exception", lastException);
                    if (onErrorListener != null) {
                        if (lastException instanceof UnknownHostException) {
                            onErrorListener.onError(null, -1002, 0);
                        } else {
                            onErrorListener.onError(null, -1004, 0);
                        }
                    }
                }
            }
        };

        worker.execute();
    }

    public synchronized void setVolume(float left, float right) {
    	// A player exists only in prepared and playing, so other states throw instead.
    	if (state != State.prepared && state != State.playing) {
            throw new IllegalStateException(state.name());
        }
        player.setVolume(left, right);
    }

    public synchronized void start() {
        if (state != State.prepared) {
            throw new IllegalStateException(state.name());
        }
        // Returns once the PCMPlayer's worker is launched; buffering has already happened in
        // prepare().
        player.play();
        state = State.playing;
    }

    public synchronized void stop() {
        if (state != State.playing) {
            throw new IllegalStateException(state.name());
        }
        // The player is discarded, so playing again needs another prepare(); uri is kept for it.
        player.stop();
        player = null;
        state = State.unprepared;
    }

    public synchronized void reset() {
        // release() clears uri, so after reset setDataSource is needed before preparing again.
        release();
        state = State.unprepared;
    }

    /**
     * Stops any player, closes any reader and clears all per-stream fields, ending in ended, from
     * which only reset() leads back.
     */
    public synchronized void release() {

        if (player != null) player.stop();
        // Closes the reader too: a prepared player that never started leaves its socket and writer
        // thread running.
        if (shoutcastSocketReader != null) {
            try {
                shoutcastSocketReader.close();
            } catch (IOException e) {
                // Ignore
            }
        }

        player = null;
        shoutcastSocketReader = null;
        uri = null;
        lastException = null;
        state = State.ended;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } catch (Throwable t) {
            // Ignore
        }
        super.finalize();
    }

    /**
     * An event is posted only when at least millisBetweenLowWatermarkCalls have passed since
     * lastLowWatermarkCall, which is set when a posted runnable runs on the Handler's thread.
     */
    private void lowWatermarkEvent(final int percent) {

        final long now = System.currentTimeMillis();

        if (now - lastLowWatermarkCall >= millisBetweenLowWatermarkCalls) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lastLowWatermarkCall = now;
                    onLowWaterMarkListener.onBufferingUpdate(null, percent);
                }
            });
        }
    }

    @Override
    public void PCMPlayerStopped(PCMPlayer player, boolean userStopped, IOException ioe) {

        // We come here when pcm player has finished

        if (player != null) {
            // Stops the PCMPlayer that reported the end; a call with -1005 follows only when the
            // stop was not requested.
            player.stop();
        }

        if (ioe != null) {
            Log.e("Shoutcast player", "Playback exception", ioe);
        }

        if (!userStopped && onErrorListener != null) {
            onErrorListener.onError(null, -1005, 0);
        }
    }

    @Override
    public void PCMPlayerPreReadCallback(PCMPlayer player) {
        // All we want to do is update low watermark listener.

        // Only fire when a low watermark between 0 and 1 has been set; the default of -1 disables it
        if (lowWatermark > 0 && lowWatermark < 1) {
            // Example: with a 0.25 watermark and 0.2 buffered, 0.2 * 100 + 0.5 = 20.5 truncates to
            // 20 percent.
            float p = getAmountBuffered();

            if (p < lowWatermark) {
                lowWatermarkEvent((int) ((p * 100) + 0.5));
            }
        }
    }

    @Override
    public void PCMPlayerPostReadCallback(PCMPlayer player) {
        // Nothing to do
    }

}
