package com.solrotix.radio.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrotix.radio.R;

/**
 * Seek bar with both times floating over the landscape now-playing screen. It appears when
 * updates start or the touch view is touched, and hides again a few seconds later. While update
 * messages are on, a Handler refreshes it every second.
 */
public class MediaPlayerFloatingController extends LinearLayout {

	private static final long UPDATE_INTERVAL = 1000;
	private static final long SHOW_TIME = 3000;

	private final Handler mHandler = new Handler();
	private MediaPlayerController.MediaPlayerControl mPlayer;
	private SeekBar mProgress;
	private TextView mTime;
	private TextView mTimeCurrent;

	private final Runnable mUpdater = new Runnable() {
		@Override
		public void run() {
			if (mPlayer.isPrepared()) {
				MediaPlayerController.updateProgress(mPlayer, mProgress, mTimeCurrent, mTime);
			}
			mHandler.postDelayed(this, UPDATE_INTERVAL);
		}
	};

	private final Runnable mHider = new Runnable() {
		@Override
		public void run() {
			setVisibility(GONE);
		}
	};

	public MediaPlayerFloatingController(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.media_player_floating_progress, this);
		setVisibility(GONE);
		mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress_floating);
		mTime = (TextView) findViewById(R.id.time_floating);
		mTimeCurrent = (TextView) findViewById(R.id.time_current_floating);
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					MediaPlayerController.seekTo(mPlayer, progress);
					show();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * A touch on this view shows the controller. The touch is not consumed.
	 */
	public void setTouchView(ViewGroup touchView) {
		touchView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					show();
				}
				return false;
			}
		});
	}

	public void setMediaPlayer(MediaPlayerController.MediaPlayerControl player) {
		mPlayer = player;
	}

	public void receiveUpdateMessages() {
		mHandler.removeCallbacks(mUpdater);
		mHandler.post(mUpdater);
		show();
	}

	private void show() {
		if (mPlayer != null) {
			setVisibility(VISIBLE);
			mHandler.removeCallbacks(mHider);
			mHandler.postDelayed(mHider, SHOW_TIME);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The activity never stops these updates, so they end with the screen.
		mHandler.removeCallbacksAndMessages(null);
	}
}
