/*
 * Gives fragments the same connectivity tracking as the activities: it samples the state in
 * onCreate and, while resumed, listens for connectivity broadcasts through the host activity and
 * calls the onConnectionChange hook. On every resume it sends a page-view tracking intent to a
 * service, built from the subclass's getOmniTag and optional getOmniPage, except when hosted by
 * BaseMainActivity. Per-id first-run flags are kept in the shared "espnPreferences" file.
 */
package com.solrotix.radio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.solrotix.radio.service.OmnitureService;
import com.solrotix.radio.util.IntentHelper;

public abstract class BaseFragment extends Fragment {
	
	@SuppressWarnings("unused")
	private static final String TAG = "BaseFragment";
	
	protected View mRoot;
	
	protected SharedPreferences mPrefs;
	
	/**
	 * A static separate from BaseActivity's flag, shared by all BaseFragment instances.
	 */
	protected static boolean isConnected = false;
	
	protected ImageView mNoConnection;
	
	protected String mOmnitureTag;
	
	private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			setConnectionState();
			onConnectionChange(isConnected);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the same file BaseActivity uses, but keys here are "firstRun_" plus an id, so id
		// "live" maps to "firstRun_live" and never clashes with the activity's "firstRun".
		mPrefs = getActivity().getSharedPreferences("espnPreferences", Context.MODE_PRIVATE);
		setConnectionState();
		
		setHasOptionsMenu(true);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registered on the host activity, so onPause must unregister it from that same activity.
		getActivity().registerReceiver(mConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// Fragments hosted in BaseMainActivity send no page view on resume.
		if(!(getActivity() instanceof BaseMainActivity)){
			trackSection();
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		getActivity().unregisterReceiver(mConnectionReceiver);
	}
	
	public abstract String getOmniTag();
	
	public String getOmniPage() {
		return null;
	}
	
	public boolean getFirstRun (String id) {
		return mPrefs.getBoolean("firstRun_"+ id , true);
	}
	public void setRunned(String id) {
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean("firstRun_"+ id, false);
		edit.commit();
	}
	
	public void firstRunPreferences() {
		mPrefs = getActivity().getSharedPreferences("espnPreferences", Context.MODE_PRIVATE);
	}
	
	
	private void setConnectionState() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		isConnected = false;
		
		if (netInfo != null) {
			isConnected = netInfo.isConnected();
		} else if (mobNetInfo != null) {
			isConnected = mobNetInfo.isConnected();
		}
	}
	
	protected void onConnectionChange(boolean isConnected) {
	}
	
	public void trackSection() {
		// Skips tracking when the fragment is detached and has no activity to start the service
		// from.
		if(getActivity() != null) {
			Intent tracking = IntentHelper.generateOmnitureIntent(getActivity(), OmnitureService.TRACK_PAGE_VIEW, getOmniTag(), getOmniPage());
			getActivity().startService(tracking);
		}
	}

}
