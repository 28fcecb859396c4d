/*
 * Shows the SportsCenter stream screen and connects its media controller to the player held by
 * MediaPlayerService. On resume it binds to the service and registers for the media_controller
 * broadcast; on pause it undoes both, in reverse order. Once bound, a stream that is already
 * prepared is attached to the controller at once. Otherwise the service is started with the stream
 * URL, and the controller is attached when the broadcast arrives. Connection changes swap the
 * player views for a no-connection image.
 */
package com.solrotix.radio.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solrotix.radio.R;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.ui.widget.AdView;
import com.solrotix.radio.ui.widget.MediaPlayerController;

public class SportsCenterFragment extends BaseFragment {

	private static final String TAG = "SportsCenterFragment";
	/**
	 * Static, so it is shared by all instances, and it is set again from the SportsCenter string
	 * resource in each onCreate.
	 */
	private static String mStreamUrl;
	
	
	private BroadcastReceiver mediaControllerReceiver;
	
	private ImageView mSCImage;
	private AdView mAdView;
	/**
	 * True from a successful bindService call until unbindPlayerService runs, even before
	 * onServiceConnected has fired.
	 */
	boolean mBound;
	private ViewGroup mRoot;
	private RelativeLayout mWrapper;
	MediaPlayerService mService;
	private MediaPlayerController mController;
	
	/**
	 * Android delivers these callbacks on the main thread after bindService in onResume.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            MediaPlayerService.MediaServiceBinder binder = (MediaPlayerService.MediaServiceBinder) service;
            mService = binder.getService();
            mBound = true;
            // If the stream is not prepared, the service is started with MSG_PLAY_SPORTSCENTER and the URL.
            // The controller is then enabled later by the media_controller broadcast. Otherwise it
            // is enabled at once.
            if(!mService.isSportsCenterPrepared()){
                Intent playIntent = new Intent(getActivity(), MediaPlayerService.class);
                playIntent.putExtra("stream_url", mStreamUrl).putExtra("msg_id", MediaPlayerService.MSG_PLAY_SPORTSCENTER);
                getActivity().startService(playIntent);
            }else{
                enableMediaPlayer();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only clears the reference. mBound is left for unbindPlayerService to reset.
            mService = null;
        }
    };
    
    /**
     * Any broadcast with the media_controller action attaches the player. The intent's contents
     * are not read.
     */
    private class MediaControllerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            enableMediaPlayer();
        }
        
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStreamUrl = getActivity().getResources().getString(R.string.SportsCenter);
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mRoot = (ViewGroup) inflater.inflate(R.layout.fragment_now_playing_sportscenter, container, false);
    	mWrapper = (RelativeLayout) mRoot.findViewById(R.id.fragment_now_playing_sportscenter);
    	mSCImage = (ImageView) mRoot.findViewById(R.id.sportscenter_image);
    	mAdView = (AdView) mRoot.findViewById(R.id.doubleclick_ad);
    	mController = (MediaPlayerController) mRoot.findViewById(R.id.media_controller_id);
    	mNoConnection = (ImageView) mRoot.findViewById(R.id.no_connection);
    	// isConnected is inherited state. If the device is offline when the view is inflated, the
    	// player views start hidden.
    	if (!isConnected) hideViews();
    	return mRoot;
    }
    
    private void hideViews() {
		// Offline layout: transparent background, player views gone, and only the no-connection
		// image shown.
		mWrapper.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
		mSCImage.setVisibility(View.GONE);
		mAdView.setVisibility(View.GONE);
		mController.setVisibility(View.GONE);
		mNoConnection.setVisibility(View.VISIBLE);
	}
	
	private void showViews() {
		// Reverses hideViews, with a solid black background.
		mWrapper.setBackgroundColor(getActivity().getResources().getColor(R.color.solid_black));
		mSCImage.setVisibility(View.VISIBLE);
		mAdView.setVisibility(View.VISIBLE);
		mController.setVisibility(View.VISIBLE);
		mNoConnection.setVisibility(View.GONE);
	}
	

    @Override
    public void onResume() {
        bindPlayerService();
        // A new receiver is created on each resume and paired with the unregisterReceiver call in
        // onPause.
        mediaControllerReceiver = new MediaControllerReceiver();
        getActivity().registerReceiver(mediaControllerReceiver, new IntentFilter("com.solrotix.radio.media_controller"));
        super.onResume();
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// The receiver is removed before unbinding, which is the reverse of the order in onResume.
    	getActivity().unregisterReceiver(mediaControllerReceiver);
    	unbindPlayerService();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    
    private void enableMediaPlayer(){
        // Needs a connected mService. It is reached from onServiceConnected or from the
        // media_controller broadcast.
        mController.setMediaPlayer(mService.getSportscenterMediaPlayer());
        mController.setEnabled(true);
    }

    
    public void bindPlayerService(){
        Intent mpIntent = new Intent(getActivity(), MediaPlayerService.class);
        boolean success = getActivity().bindService(mpIntent, mConnection, Context.BIND_AUTO_CREATE);
        // Bound from here on, so a pause before onServiceConnected still unbinds. On failure mBound
        // stays false, so unbindPlayerService skips the unbind.
        mBound = success;
        if(!success){
            System.out.println("Binding to service failed " + mConnection);
        }
    }
    
    public void unbindPlayerService(){
        if(mBound){
            // Guarded by mBound, so a failed bind is never unbound and a second pause does not
            // unbind again.
            getActivity().unbindService(mConnection);
            mBound = false;
        }
    }



	@Override
	public String getOmniTag() {
		return "sports_center";
	}
	
	@Override
	public void onConnectionChange(boolean isConnected) {
		// Skips the update while the fragment is not added, because getActivity is null then.
		if (!isAdded()) return;
		if (!isConnected) {
			hideViews();
		} else {
			showViews();
		}
	}
}
