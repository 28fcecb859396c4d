/*
 * Base for the now-playing tabs. It shows work in progress by adding a ProgressFragment under a
 * fixed tag inside the activity's fragment_now_playing container, and removes it again on
 * dismissal. asyncActionStarted opens it and dismissLoadingDialog closes it; the activity calls
 * both on whichever tab is shown. It also records the orientation at creation for subclasses.
 */
package com.solrotix.radio.ui.nowplaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.solrotix.radio.R;
import com.solrotix.radio.ui.ProgressFragment;
import com.solrotix.radio.ui.widget.MediaPlayerController;

public class NowPlayingBaseFragment extends Fragment implements MediaPlayerController.MediaPlayerEvents {
	@SuppressWarnings("unused")
	private static final String TAG = "NowPlayingBaseFragment";
	private static final String FRAGMENT_TAG = "progressFragment";
	protected int mOrientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mOrientation = getActivity().getResources().getConfiguration().orientation;

    }

	private void openLoadingDialog() {
		
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
	    // An existing progress fragment is removed in the same transaction, so repeated calls
	    // leave only one.
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ProgressFragment newFragment = new ProgressFragment();

   	    ft.add(R.id.fragment_now_playing, newFragment, FRAGMENT_TAG);
	    ft.commit();
	}
	
	public void dismissLoadingDialog()
	{
		Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		// Does nothing when no progress fragment is present, so dismissing twice is harmless.
		if (f != null)
		{
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.remove(f).commit();
		}
	}

	public void asyncActionStarted() {
		openLoadingDialog();		
	}


}
