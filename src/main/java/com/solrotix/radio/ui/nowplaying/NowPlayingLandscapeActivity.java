/*
 * Runs the now-playing screen only in landscape: onCreate finishes if the screen reads as
 * portrait, and onConfigurationChanged unbinds the player service and finishes once the
 * orientation leaves landscape. onCreate also wires the floating seek controller to the root view,
 * hooks both thumb buttons to one listener, and adds the image fragment when the layout has its
 * container. A thumb click starts a genome task for the current item and marks the tapped thumb,
 * while setThumbIcons shows a given rating code. The back and menu keys are swallowed, and every
 * pause unbinds the player service.
 */
package com.solrotix.radio.ui.nowplaying;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.solrotix.radio.R;
import com.solrotix.radio.io.UserStationGenomeTask;
import com.solrotix.radio.service.MediaPlayerFactory;
import com.solrotix.radio.ui.widget.MediaPlayerFloatingController;
import com.solrotix.radio.util.Screen;

public class NowPlayingLandscapeActivity extends NowPlayingActivity {

	@SuppressWarnings("unused")
    private static final String TAG = "NowPlayingLandscapeActivity";

	private View mThumbsUp;
	private View mThumbsDown;
	private MediaPlayerFloatingController mFloatingController;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not end onCreate, so the views below are still looked up and wired before
        // the activity closes.
        if (Screen.getBetterOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
        	finish();
        }

        mFloatingController = (MediaPlayerFloatingController) findViewById(R.id.media_controller_floating);
        if (mRoot != null && mFloatingController != null) {
			mFloatingController.setTouchView(mRoot);
		}

        mThumbsUp = findViewById(R.id.thumb_up);
        mThumbsDown = findViewById(R.id.thumb_down);

        if (mThumbsUp != null) {
        	mThumbsUp.setOnClickListener(mThumbClick);
        }
        if (mThumbsDown != null) {
        	mThumbsDown.setOnClickListener(mThumbClick);
        }

        FrameLayout container = (FrameLayout) findViewById(R.id.now_playing_image_fragment);
        if (container != null) {
        	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    		transaction.add(R.id.now_playing_image_fragment, mImageFragment, 
    				"image_fragment").disallowAddToBackStack().commit();
        }
    }

	@Override
	protected void setRotation() {
		// The system picks the orientation; this activity does not pin one.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);		
	}

	@Override
	public void setThumbIcons(int genecode) {
		if (mThumbsUp != null &&
			mThumbsDown != null) {
			
			// 2 clears both thumbs, 1 marks thumbs up, anything else marks thumbs down
			if (genecode == 2) {
				mThumbsUp.setSelected(false);
				mThumbsDown.setSelected(false);
			} else {
				// For example, genecode 1 selects thumbs up and clears thumbs down, while 0 or 3
				// selects thumbs down.
				boolean state = (genecode == 1);
				mThumbsUp.setSelected(state);
				mThumbsDown.setSelected(!state);
			}
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
    
	/**
	 * The orientation is not checked in this activity.
	 */
	@Override
	protected void checkOrientation() {}

    @Override
	public void onPause() {
		super.onPause();
		unbindPlayerService();
	}
    
    @Override 
    public void onBackPressed() {
    	//do nothing
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//the menu button pops up a menu that we dont want to exist
		return keyCode == KeyEvent.KEYCODE_MENU;
	}
    
    @Override
    public void postBind() {
		super.postBind();
	}

	private View.OnClickListener mThumbClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Thumbs up sends code 0 and thumbs down sends code 1 to thumbClick.
			if (v.getId() == R.id.thumb_up)  thumbClick(0);
			if (v.getId() == R.id.thumb_down) thumbClick(1);
		}
	};
	
	private void thumbClick(int genecode) {
		// The task receives the current item's key from mObjectValues; the thumb icons change at
		// once without waiting for its result.
		new UserStationGenomeTask(this, genecode).execute(mObjectValues.getString(NowPlayingHelper.KEY));
		
		// Code 0 selects thumbs up and clears thumbs down; code 1 does the reverse.
		boolean state = (genecode == 0);
		if (mThumbsUp != null &&
			mThumbsDown != null) {
			mThumbsUp.setSelected(state);
			mThumbsDown.setSelected(!state);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImageFragment = null;
		mInfoFragment = null;
		mMessageFragment = null;
		mCurrentlyDisplayedFragment = null;
	}

	@Override
	public void enableMediaPlayer() {
		super.enableMediaPlayer();
		if (mService != null) {
			MediaPlayerFactory.MediaPlayerInterface mp = mService.getMediaPlayer();
			if (mp.canSeek()) {
				if (mFloatingController != null) {
					mFloatingController.setMediaPlayer(mp);
					mFloatingController.setEnabled(true);
					mFloatingController.receiveUpdateMessages();
				}
			}
		}
	}

	@Override
	public void createSecondaryMenu() {
		//do nothing
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Leaving landscape unbinds the service, sets hasFinished and drops the fragment
		// references before finishing; the superclass is still told of the change afterwards.
		if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			unbindPlayerService();
			hasFinished = true;
	        mImageFragment = null;
	        mInfoFragment = null;
	        mMessageFragment = null;
	        finish();
		}
		super.onConfigurationChanged(newConfig);
	}
}
