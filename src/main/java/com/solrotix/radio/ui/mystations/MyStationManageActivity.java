package com.solrotix.radio.ui.mystations;

import android.os.Handler;
import android.support.v4.app.Fragment;

import com.solrotix.radio.R;
import com.solrotix.radio.ui.BaseSubActivity;

/**
 * Creates a station (CREATE_MODE) or edits one (EDIT on user_stations/key, EDIT_MODE).
 */
public class MyStationManageActivity extends BaseSubActivity {
	
	@Override
	protected Fragment onCreatePane() {
		return new MyStationsManageFragment();
	}
	
	/**
	 * The pane's handler, for tasks that report back to the screen.
	 */
	public Handler getHandler() {
		return ((MyStationsManageFragment) getSupportFragmentManager().findFragmentById(R.id.root_container)).getHandler();
	}
}
