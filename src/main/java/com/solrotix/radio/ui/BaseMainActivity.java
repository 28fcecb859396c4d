/*
 * Builds the main tabbed screen: a TabHost driven by TabManager over a view pager, with five tabs,
 * each mapping a tag to a fragment class. The selected tab comes from activity-private
 * preferences, is then overridden by an "active_tab" intent extra, and is overridden again by
 * saved instance state when the activity is recreated. The current tag is written to the state
 * bundle and to preferences on every pause, so a cold start reopens the last tab.
 */
package com.solrotix.radio.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;

import com.solrotix.radio.R;
import com.solrotix.radio.ui.downloads.DownloadsFragment;
import com.solrotix.radio.ui.liveradio.LiveStationsFragment;
import com.solrotix.radio.ui.mystations.MyStationsFragment;
import com.solrotix.radio.ui.ondemand.OnDemandFragment;
import com.solrotix.radio.ui.widget.TabImageView;

public class BaseMainActivity extends BaseOrientationActivity {

	private TabHost mTabHost;
	private TabManager mTabManager;
	
	/**
	 * getPreferences gives a file private to this activity, separate from "espnPreferences".
	 */
	private SharedPreferences mPrefs;
	
	public static final String MY_STATIONS_TAB = "my_stations";
	public static final String LIVE_RADIO_TAB = "live_radio";
	public static final String ON_DEMAND_TAB = "on_demand";
	public static final String SPORTS_CENTER_TAB = "sports_center";
	/**
	 * The value is spelled "downlaods" and is persisted as a tab tag; changing it would stop
	 * previously saved selections from matching any tab.
	 */
	public static final String DOWNLOADS_TAB = "downlaods";
	public static final String TAB_TAG = "active_tab";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_nav);
		
		getActivityHelper().setupActionBar(null);
		
		mPrefs = getPreferences(MODE_PRIVATE);
		
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		// A TabHost obtained with findViewById must be set up before tabs are added.
		mTabHost.setup();
		
		mTabManager = new TabManager(this, mTabHost, R.id.viewpager);
		mTabManager.initViewPager();
		
		mTabManager.addTab(mTabHost.newTabSpec(MY_STATIONS_TAB).setIndicator(buildIndicator(R.drawable.nav_my_stations, true)), MyStationsFragment.class, null);
		mTabManager.addTab(mTabHost.newTabSpec(LIVE_RADIO_TAB).setIndicator(buildIndicator(R.drawable.nav_live_radio, true)), LiveStationsFragment.class, null);
		mTabManager.addTab(mTabHost.newTabSpec(ON_DEMAND_TAB).setIndicator(buildIndicator(R.drawable.nav_on_demand, true)), OnDemandFragment.class, null);
		mTabManager.addTab(mTabHost.newTabSpec(DOWNLOADS_TAB).setIndicator(buildIndicator(R.drawable.nav_downloads, true)), DownloadsFragment.class, null);
		// The sports center indicator is the only one built without a border.
		mTabManager.addTab(mTabHost.newTabSpec(SPORTS_CENTER_TAB).setIndicator(buildIndicator(R.drawable.nav_sports_center, false)), SportsCenterFragment.class, null);
		
		// The default passed to getString is never used, because a null value was excluded just
		// above.
		if (mPrefs.getString(TAB_TAG, null) != null){
			mTabHost.setCurrentTabByTag(mPrefs.getString(TAB_TAG, MY_STATIONS_TAB));
		}
		
		// The intent extra wins over the stored tab; with "on_demand" stored and extra
		// "downlaods", the downloads tab is shown.
		if(getIntent().getStringExtra(TAB_TAG) != null) {
			mTabHost.setCurrentTabByTag(getIntent().getStringExtra(TAB_TAG));
		}
		
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActivityHelper().setupHomeActivity();
	}
	
	private View buildIndicator(int drawableRes, boolean hasBorder) {
		TabImageView tiv = (TabImageView)getLayoutInflater().inflate(R.layout.tab_indicator, null, false);
		tiv.setHasBorder(hasBorder);
		tiv.setImageDrawable(getResources().getDrawable(drawableRes));
		return tiv;
	}

	/**
	 * This runs after onCreate, so on recreation the saved tab replaces both the stored preference
	 * and the intent choice.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString(TAB_TAG));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(TAB_TAG, mTabHost.getCurrentTabTag());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString(TAB_TAG, mTabHost.getCurrentTabTag());
		ed.commit();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.main_action_menu_items, menu);
		
		// Calling super afterwards also lets BaseOrientationActivity's ActivityHelper add its
		// items.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		
	}
	
}
