package com.solrotix.radio.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.solrotix.radio.R;
import com.solrotix.radio.ui.widget.MediaPlayerController;
import com.solrotix.radio.util.ConnectivityHelper;
import com.solrotix.radio.util.UIUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Wraps a shared MediaPlayer instance and forwards its events to a Handler
 */
public class MediaPlayerWrapper implements MediaPlayerController.MediaPlayerControl,
        MediaPlayerFactory.MediaPlayerInterface {

    /** TAG for debug */
    private static final String TAG = MediaPlayerWrapper.class.getSimpleName();

    /** MediaPlayer object **/
    protected static MediaPlayer sMediaPlayer = new MediaPlayer();

    /** Whether to send a refresh message once prepared **/
    protected static boolean sRefreshFlag;

    /** Prepared state flag **/
    protected static boolean sIsPrepared;

    /** Flag to notify if the action was blocked by a phone call **/
    protected static boolean sIsOnPhone;

    /** Flags the media player as locally or remotely sourced **/
    protected static boolean sLocalFlag;

    /** Flag to notify that the Media player is either paused or stopped **/
    protected static boolean sIsPaused = false;

    /** Flag to notify that the media player is in an error state **/
    protected static boolean sIsInErrorState = false;

    /** Start time **/
    protected long startTime;

    /** Listener for audio focus **/
    protected static AudioFocusListener mAudioFocusListener;

    /** Handler that receives the player's state messages **/
    protected static Handler sHandler;

    /** Holds the buffer percentage **/
    protected static int sBufferPercent;

    /** Flag to notify if the player has a next clip value **/
    protected static boolean sHasNext;

    /** Flag to notify if the player has a previous clip value **/
    protected static boolean sHasPrevious;

    /** Used as a context for receivers and preferences **/
    protected Context mContext;


    /**
     * All player state is static, so every wrapper instance shares one MediaPlayer and one set of
     * flags. Only the application context is kept. The audio focus listener is created only on
     * post-Eclair releases; elsewhere it is never assigned and the focus methods below skip their
     * work.
     */
    protected MediaPlayerWrapper(Context context) {
        this.mContext = context.getApplicationContext();
        if (UIUtils.isPostEclair()) {
            mAudioFocusListener = null;
            mAudioFocusListener = new AudioFocusListener(mContext, this);
        }
    }

    /**
     * Replaces the shared player with a new one for the given source and starts an asynchronous
     * prepare, so playback begins in onPrepared, not here. Failures are only logged and leave
     * sIsPrepared false; no message goes to the handler.
     */
    public void setDataSource(final String dataSource, final boolean refresh) {

        /** Set the refresh flag **/
        sRefreshFlag = refresh;

        // Cleared before the branch so a remote source never keeps the local flag from the
        // previous clip; only a successful file open sets it again.
        sLocalFlag = false;

        try {

            // A prepared player is paused first; the old player is released in any state.
            if (isPrepared()) {
                if (isPlaying()) {
                    pause(true);
                }
            }
            sMediaPlayer.release();

            // A released player cannot be reused, and a new instance starts with no listeners, so
            // callbacks are registered again on every source change.
            sMediaPlayer = new MediaPlayer();

            setMediaPlayerCallbacks();

            if (dataSource.startsWith("http://") || dataSource.startsWith("https://")) {
                setupRemotePath(dataSource);
            } else {
                // The player is given the descriptor of the open stream rather than the path; it
                // keeps its own copy, so the stream is closed once the source is set.
                FileInputStream fis = new FileInputStream(new File(dataSource));
                try {
                    sMediaPlayer.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
                sLocalFlag = true;
            }

            /** Stream to use on Android **/
            sMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            Log.d("enable", "call prepare async in wrapper");
            /** Prepare asynchronously so the calling thread is not blocked **/
            sMediaPlayer.prepareAsync();


        } catch (IllegalArgumentException illEx) {
            sIsPrepared = false;
            illEx.printStackTrace();
        } catch (IllegalStateException ilsEx) {
            sIsPrepared = false;
            ilsEx.printStackTrace();
        } catch (MalformedURLException murlEx) {
            sIsPrepared = false;
            murlEx.printStackTrace();
        } catch (IOException ioEx) {
            sIsPrepared = false;
            ioEx.printStackTrace();
        }
    }

    public void setupRemotePath(final String remotePath) throws MalformedURLException, IOException {
        sMediaPlayer.setDataSource(remotePath);
    }

    protected void setMediaPlayerCallbacks() {
        // A partial wake lock keeps the CPU running during playback with the screen off;
        // setWakeMode needs the WAKE_LOCK permission.
        sMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        sMediaPlayer.setOnBufferingUpdateListener(bufferListener);
        sMediaPlayer.setOnPreparedListener(preparedListener);
        sMediaPlayer.setOnCompletionListener(completionListener);
        sMediaPlayer.setOnErrorListener(errorListener);
    }

    public boolean isPrepared() {
        return sIsPrepared;
    }

    public MediaPlayer getMediaPlayer() {
        return sMediaPlayer;
    }

    public void release() {
        // Cleared first so isPlaying() returns false instead of querying the released instance.
        sIsPrepared = false;
        sMediaPlayer.release();
    }

    public void setHandler(Handler handler) {
        sHandler = handler;
    }

    public void setPausedState(boolean paused) {
        sIsPaused = paused;
    }

    public boolean getPausedState() {
        return sIsPaused;
    }

    /**********************************************
     * 
     * MEDIAPLAYER CALLBACKS/LISTENERS
     * 
     **********************************************/

    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        // The ready and error flags are updated even during a call, but start, focus and handler
        // messages are skipped while sIsOnPhone is set. The player then stays prepared and silent
        // until start(boolean) is called.
        public void onPrepared(MediaPlayer mp) {

            sIsPrepared = true;
            sIsInErrorState = false;

            if (!sIsOnPhone) {

                sHandler.sendMessage(sHandler.obtainMessage(MediaPlayerService.MSG_PAUSE_CURRENT, MediaPlayerService.MSG_PLAY, 0));

                sHandler.sendEmptyMessage(MediaPlayerService.MSG_UPDATE_NOTIFICATION);

                sMediaPlayer.start();
                // Focus is requested after start() and only when not already held.
                requestAudioFocus();

                if (sRefreshFlag) {
                    sHandler.sendEmptyMessage(MediaPlayerService.MSG_SEND_REFRESH_BROADCAST);
                }

                // Exactly one of these two messages is sent, chosen by whether the source was a
                // local file.
                if (sLocalFlag) {
                    sHandler.sendEmptyMessage(MediaPlayerService.MSG_SEND_DELAYED_BROADCAST);
                }
                else {
                    Log.d("enable", "send Prepared Broadcast from WRAPPER");
                    sHandler.sendEmptyMessage(MediaPlayerService.MSG_SEND_PREPARED_BROADCAST);
                }
            }
        }
    };

    MediaPlayer.OnBufferingUpdateListener bufferListener = new MediaPlayer.OnBufferingUpdateListener() {

        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            sBufferPercent = percent;
        }
    };

    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        // The handler is always notified first. With a connection the next clip is started;
        // without one the wrapper enters the error state, pauses with focus abandoned and sends
        // the connection-error string resource id under the "error_code" extra.
        public void onCompletion(MediaPlayer mediaplayer) {

            sHandler.sendEmptyMessage(MediaPlayerService.MSG_CANCEL_NOTIFICATION);

            if (ConnectivityHelper.isNetworkConnectionAvailable(mContext)) {
                startNextClip();
            }
            else {
                sIsInErrorState = true;
                MediaPlayerWrapper.this.pause(true);
                Intent errorIntent = new Intent();
                errorIntent.putExtra(MediaPlayerService.ERROR_CODE, R.string.media_player_connection_error);
                Message error = sHandler.obtainMessage(MediaPlayerService.MSG_DISPLAY_ERROR, errorIntent);
                sHandler.sendMessage(error);
            }
        }
    };

    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        // Returning true marks every error as handled, so the player does not also call the
        // completion listener.
        public boolean onError(MediaPlayer mp, int what, int extra) {

            switch (what) {
                /** Catches the unknown error **/
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    // reset() returns the player to the idle state; it must get a source and be
                    // prepared again before it can play.
                    sMediaPlayer.reset();
                    // Retry the source after a delay for these extra codes
                    if (extra == -1004 || extra == -11) {
                        sHandler.sendMessageDelayed(sHandler.obtainMessage(MediaPlayerService.MSG_SERVER_DIED), 2000L);
                    }
                    else {
                        sHandler.sendEmptyMessage(MediaPlayerService.MSG_PREPARE_FAILED);
                        sHandler.sendEmptyMessage(MediaPlayerService.MSG_CANCEL_NOTIFICATION);
                    }

                    break;
                /** Catches a media server failure **/
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    // Cleared before release so isPlaying() returns false instead of querying the
                    // released instance.
                    sIsPrepared = false;
                    sMediaPlayer.release();
                    sMediaPlayer = new MediaPlayer();
                    sMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
                    sHandler.sendMessageDelayed(sHandler.obtainMessage(MediaPlayerService.MSG_SERVER_DIED), 2000L);
                    sHandler.sendEmptyMessage(MediaPlayerService.MSG_CANCEL_NOTIFICATION);
                    break;
                /** Default **/
                default:
                    sHandler.sendEmptyMessage(MediaPlayerService.MSG_CANCEL_NOTIFICATION);
                    break;
            }

            return true;
        }
    };

    MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        // Claims buffering start and end notifications as handled; every other info code returns
        // false.
        public boolean onInfo(MediaPlayer mediaplayer, int what, int extra) {

            boolean result = false;
            if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what || MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                result = true;
            }

            return result;
        }
    };

    /**********************************************
     * 
     * AUDIO FOCUS REQUESTS FROM THE OS
     * 
     **********************************************/

    public void requestAudioFocus() {
        // Skips the request when no listener exists or focus is already held, so repeated starts
        // do not request again.
        if (null != mAudioFocusListener
                && !mAudioFocusListener.hasFocus()) {
            mAudioFocusListener.requestAudioFocus();
        }
    }

    public void abandonAudioFocus() {
        if (null != mAudioFocusListener) {
            mAudioFocusListener.abandonAudioFocus();
        }
    }

    /**********************************************
     * 
     * PLAYER CONTROLS, PLAY, STOP, NEXT, PREV
     * 
     **********************************************/

    public void start(boolean requestFocus) {

        // Unlike onPrepared, this checks neither sIsOnPhone nor sIsPrepared; MediaPlayer.start()
        // needs a prepared player, so callers must ensure that.
        if (requestFocus) {
            requestAudioFocus();
        }

        sHandler.sendMessage(sHandler.obtainMessage(MediaPlayerService.MSG_PAUSE_CURRENT, MediaPlayerService.MSG_PLAY, 0));

        sHandler.sendEmptyMessage(MediaPlayerService.MSG_UPDATE_NOTIFICATION);

        sMediaPlayer.start();
    }

    /**
     * Pauses playback, abandoning audio focus if requested
     * @param abandon
     */
    public void pause(boolean abandon) {
        // Does nothing unless playing, so the handler is notified only on an actual transition.
        if (isPlaying()) {
            if (abandon) {
                abandonAudioFocus();
            }
            sMediaPlayer.pause();
            sHandler.sendEmptyMessage(MediaPlayerService.MSG_CANCEL_NOTIFICATION);
        }
    }

    /**
     * Focus is abandoned only while playing, but the player is stopped either way and must be
     * prepared again before it can restart.
     */
    public void stop() {
        if (isPlaying()) {
            abandonAudioFocus();
        }

        sMediaPlayer.stop();
        sIsPrepared = false;
    }

    public void reset() {
        // The player is reset only when prepared; the buffer percentage is cleared and the handler
        // notified in every case.
        if (sIsPrepared) {
            if (isPlaying()) {
                pause(true);
            }
            sMediaPlayer.reset();
            sIsPrepared = false;
        }
        sBufferPercent = 0;
        sHandler.sendEmptyMessage(MediaPlayerService.MSG_CANCEL_NOTIFICATION);
    }

    @Override
    public void startNextClip() {
        //Implement on subclass if necessary
    }

    @Override
    public void startPreviousClip() {
        //Implement on subclass if necessary
    }

    @Override
    public void setHasNext(boolean hasNext) {
        sHasNext = hasNext;
    }


    @Override
    public void setHasPrevious(boolean hasPrev) {
        sHasPrevious = hasPrev;
    }

    public void setVolume(float left, float right) {
        sMediaPlayer.setVolume(left, right);
    }

    public void setIsOnPhone(boolean onPhone) {
        sIsOnPhone = onPhone;
    }

    /**********************************************
     * 
     * UI CONTROL INTERFACE
     * 
     **********************************************/

    /**
     * Pause is allowed by default
     */
    @Override
    public boolean canPause() {
        return true;
    }

    /**
     * Seeking is not allowed by default, needs to be overridden
     */
    @Override
    public boolean canSeekBackward() {
        return false;
    }
    
    /**
     * Seeking is not allowed by default, needs to be overridden
     */    
    @Override
    public boolean canSeekForward() {
        return false;
    }

    /**
     * Can we navigate between media player wrapper instances
     */
    @Override
    public boolean hasPrevNext() {
        return false;
    }

    @Override
    public boolean showThumbs() {
        return false;
    }

    @Override
    public int getBufferPercentage() {
        // Last value from onBufferingUpdate, 0 to 100; reset() sets it to 0.
        return sBufferPercent;
    }

    @Override
    public int getCurrentPosition() {
        return sMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return sMediaPlayer.getDuration();
    }

    @Override
    public boolean isHLS() {

        return false;
    }

    @Override
    public boolean canStop() {
        return false;
    }

    @Override
    public boolean isPlaying() {

        // Guarded by sIsPrepared so the player is not queried while preparing or after stop or
        // reset; those states report false.
        boolean result = false;

        if (sIsPrepared) {
            result = sMediaPlayer.isPlaying();
        }

        return result;
    }

    @Override
    public void play() {

    }

    @Override
    public void seekTo(int pos) {
        sMediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPreparing() {

        return true;
    }

    @Override
    public boolean canSeek() {
        return false;
    }

    @Override
    public boolean hasNextClip() {
        return sHasNext;
    }

    @Override
    public boolean hasPreviousClip() {
        return sHasPrevious;
    }

    @Override
    public boolean isInErrorState() {

        return sIsInErrorState;
    }

}
