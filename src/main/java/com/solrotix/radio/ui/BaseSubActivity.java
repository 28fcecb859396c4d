package com.solrotix.radio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.solrotix.radio.R;

/**
 * Single-pane screen without tabs. It shows the fragment from onCreatePane() in root_container,
 * hands it the launching intent as arguments and takes its title from Intent.EXTRA_TITLE.
 */
public abstract class BaseSubActivity extends BaseOrientationActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_no_nav);
		
		// The compat bar redraw reads getTitle(), so the title is set on the activity as well.
		String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		setTitle(title);
		getActivityHelper().setupActionBar(title);
		
		// After a restart the fragment manager restores the pane itself.
		if (savedInstanceState == null) {
			Fragment pane = onCreatePane();
			// A pane that brings its own arguments keeps them.
			if (pane.getArguments() == null)
				pane.setArguments(intentToFragmentArguments(getIntent()));
			getSupportFragmentManager().beginTransaction().add(R.id.root_container, pane).commit();
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActivityHelper().setupSubActivity();
	}
	
	/**
	 * The fragment this screen shows.
	 */
	protected abstract Fragment onCreatePane();
}
