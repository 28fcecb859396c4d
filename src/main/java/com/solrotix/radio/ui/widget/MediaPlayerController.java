package com.solrotix.radio.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrotix.radio.R;

/**
 * Playback controls for a player handed out by the service: play/pause (stop for a live stream),
 * previous/next clip, thumbs, a seek bar with the buffered part and both times, a spinner while
 * the player prepares and a status line for errors and reconnects. While update messages are on,
 * a Handler refreshes the controls every second.
 */
public class MediaPlayerController extends LinearLayout {

	/**
	 * What the controls ask of a player.
	 */
	public interface MediaPlayerControl {
		void start(boolean requestFocus);
		void pause(boolean abandonFocus);
		void seekTo(int msec);
		int getCurrentPosition();
		int getDuration();
		boolean isPlaying();
		boolean isPrepared();
		boolean isPreparing();
		boolean isHLS();
		int getBufferPercentage();
		boolean canPause();
		boolean canSeek();
		boolean canSeekBackward();
		boolean canSeekForward();
		boolean canStop();
		boolean hasPrevNext();
		boolean hasNextClip();
		boolean hasPreviousClip();
		void startNextClip();
		void startPreviousClip();
		boolean showThumbs();
	}

	/**
	 * Told when a button starts an action whose result arrives later (a clip change).
	 */
	public interface MediaPlayerEvents {
		void asyncActionStarted();
	}

	/** Seek bars run from 0 to this many steps over the whole duration. */
	static final int SEEK_STEPS = 1000;
	private static final long UPDATE_INTERVAL = 1000;

	private final Handler mHandler = new Handler();
	private MediaPlayerControl mPlayer;
	private MediaPlayerEvents mEvents;

	private ImageButton mPause;
	private ImageButton mPrev;
	private ImageButton mNext;
	private ImageButton mThumbUp;
	private ImageButton mThumbDown;
	private View mPreparing;
	private SeekBar mProgress;
	private TextView mTime;
	private TextView mTimeCurrent;
	private TextView mStatus;

	private final Runnable mUpdater = new Runnable() {
		@Override
		public void run() {
			refresh();
			mHandler.postDelayed(this, UPDATE_INTERVAL);
		}
	};

	private final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mPause) {
				// A live stream stops through pause(true) as well; only its icon differs.
				if (mPlayer.isPlaying()) {
					mPlayer.pause(true);
				} else {
					mPlayer.start(true);
				}
			} else if (v == mPrev || v == mNext) {
				if (v == mPrev) {
					mPlayer.startPreviousClip();
				} else {
					mPlayer.startNextClip();
				}
				if (mEvents != null) {
					mEvents.asyncActionStarted();
				}
			} else {
				// Thumbs go to the screen's thumb menu buttons, which rate the clip. A screen
				// without them (landscape) sets its own listeners on these buttons instead.
				View item = getRootView().findViewById(v == mThumbUp ? R.id.menu_thumb_up : R.id.menu_thumb_down);
				if (item != null) {
					item.performClick();
				}
			}
			refresh();
		}
	};

	public MediaPlayerController(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.media_player_controls, this);
		mPause = (ImageButton) findViewById(R.id.pause);
		mPrev = (ImageButton) findViewById(R.id.prev);
		mNext = (ImageButton) findViewById(R.id.next);
		mThumbUp = (ImageButton) findViewById(R.id.thumb_up);
		mThumbDown = (ImageButton) findViewById(R.id.thumb_down);
		mPreparing = findViewById(R.id.prepared_progress);
		mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		mTime = (TextView) findViewById(R.id.time);
		mTimeCurrent = (TextView) findViewById(R.id.time_current);
		mStatus = (TextView) findViewById(R.id.status_message);

		for (View button : new View[] { mPause, mPrev, mNext, mThumbUp, mThumbDown }) {
			button.setOnClickListener(mClickListener);
		}
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					seekTo(mPlayer, progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Off until the screen hands over a player and enables the controls.
		setEnabled(false);
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
		refresh();
	}

	public void setEventCallbacks(MediaPlayerEvents events) {
		mEvents = events;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (View control : new View[] { mPause, mPrev, mNext, mThumbUp, mThumbDown, mProgress }) {
			control.setEnabled(enabled);
		}
		if (enabled) {
			mStatus.setVisibility(GONE);
		}
		refresh();
	}

	/**
	 * Shows the spinner in place of the play button.
	 */
	public void showProgress() {
		mPreparing.setVisibility(VISIBLE);
		mPause.setVisibility(GONE);
	}

	public void receiveUpdateMessages() {
		mHandler.removeCallbacks(mUpdater);
		mHandler.post(mUpdater);
	}

	public void removeUpdateMessages() {
		mHandler.removeCallbacks(mUpdater);
	}

	/**
	 * After a playback error: the controls stop updating, are disabled and show the error status.
	 */
	public void disable() {
		removeUpdateMessages();
		setEnabled(false);
		showStatus(R.string.now_playing_error_status);
	}

	/**
	 * While the service rebuilds the stream: reconnecting status and the spinner.
	 */
	public void restarting() {
		showStatus(R.string.now_playing_reconnecting_status);
		showProgress();
	}

	private void showStatus(int resId) {
		mStatus.setText(resId);
		mStatus.setVisibility(VISIBLE);
	}

	private void refresh() {
		if (mPlayer == null) {
			return;
		}
		// The wrapper players report isPreparing() all the time, so a prepared player counts as
		// ready.
		boolean preparing = mPlayer.isPreparing() && !mPlayer.isPrepared();
		mPreparing.setVisibility(preparing ? VISIBLE : GONE);
		mPause.setVisibility(preparing ? GONE : VISIBLE);
		mPause.setImageResource(!mPlayer.isPlaying() ? android.R.drawable.ic_media_play
				: mPlayer.canStop() ? R.drawable.media_player_stop : android.R.drawable.ic_media_pause);

		int prevNext = mPlayer.hasPrevNext() ? VISIBLE : GONE;
		mPrev.setVisibility(prevNext);
		mNext.setVisibility(prevNext);
		mPrev.setEnabled(isEnabled() && mPlayer.hasPreviousClip());
		mNext.setEnabled(isEnabled() && mPlayer.hasNextClip());

		int thumbs = mPlayer.showThumbs() ? VISIBLE : GONE;
		mThumbUp.setVisibility(thumbs);
		mThumbDown.setVisibility(thumbs);

		int seek = mPlayer.canSeek() ? VISIBLE : GONE;
		mTimeCurrent.setVisibility(seek);
		mProgress.setVisibility(seek);
		mTime.setVisibility(seek);
		if (mPlayer.canSeek() && mPlayer.isPrepared()) {
			updateProgress(mPlayer, mProgress, mTimeCurrent, mTime);
		}
	}

	/**
	 * Sets a seek bar of SEEK_STEPS steps to the player's position and buffered part, and the two
	 * time texts to the position and the duration.
	 */
	static void updateProgress(MediaPlayerControl player, SeekBar bar, TextView current, TextView total) {
		int duration = player.getDuration();
		int position = player.getCurrentPosition();
		bar.setProgress(duration > 0 ? (int) ((long) SEEK_STEPS * position / duration) : 0);
		bar.setSecondaryProgress(player.getBufferPercentage() * SEEK_STEPS / 100);
		current.setText(DateUtils.formatElapsedTime(position / 1000));
		total.setText(DateUtils.formatElapsedTime(duration / 1000));
	}

	static void seekTo(MediaPlayerControl player, int progress) {
		player.seekTo((int) ((long) player.getDuration() * progress / SEEK_STEPS));
	}
}
