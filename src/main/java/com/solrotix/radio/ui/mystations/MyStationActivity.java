package com.solrotix.radio.ui.mystations;

import android.support.v4.app.Fragment;

import com.solrotix.radio.ui.BaseSubActivity;

/**
 * Shows the clips of one station: a user station (VIEW on user_stations/key) or, by the
 * station_type extra, trending now or editor's picks.
 */
public class MyStationActivity extends BaseSubActivity {
	
	@Override
	protected Fragment onCreatePane() {
		return new MyStationClipsFragment();
	}
}
