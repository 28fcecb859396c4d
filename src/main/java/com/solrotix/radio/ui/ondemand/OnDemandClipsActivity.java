package com.solrotix.radio.ui.ondemand;

import android.support.v4.app.Fragment;

import com.solrotix.radio.ui.BaseSubActivity;

/**
 * Shows the episodes of one show (VIEW on shows/key).
 */
public class OnDemandClipsActivity extends BaseSubActivity {
	
	@Override
	protected Fragment onCreatePane() {
		return new OnDemandClipsFragment();
	}
}
