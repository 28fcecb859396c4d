package com.solrotix.radio.util;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.solrotix.radio.R;

/**
 * An extension of {@link ActivityHelper} for post-Honeycomb devices, which use the native action bar.
 */
public class ActivityHelperPostHoneycomb extends ActivityHelper {

    protected ActivityHelperPostHoneycomb(Activity activity) {
        super(activity);
    }
    
 	private static final String TAG = "ActivityHelperPostHoneycomb";
    
    private Menu mOptionsMenu;

    /**
     * Doing nothing here leaves the overflow popup null, because the native action bar holds these
     * items instead.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	mOptionsMenu = menu;
    	// The overflow entries become native menu items. Their ids are the ones
    	// OverflowClickListener matches.
    	mActivity.getMenuInflater().inflate(R.menu.default_menu_items, menu);
        return super.onCreateOptionsMenu(menu);
   }
    
    /**
     * Delegate for {@link android.app.Activity#onOptionsItemSelected(android.view.MenuItem)}.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = false;
        switch (item.getItemId()) {
        // If the "Home" button (a button on the Action Bar) is pressed, go home.
        case android.R.id.home:
            goHome();
            ret = true;
            break;
        default:
        	// The item id is passed as the list position. The listener's id cases handle it, and
        	// unknown ids do nothing.
        	mOverflowClickListener.onItemClick(null, null, item.getItemId(), -1);
        	ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Delegate for {@link android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     * android.view.View, android.view.ContextMenu.ContextMenuInfo)}.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Do nothing.  We don't show context menus on post-Honeycomb devices.
    }

    /**
     * Delegate for {@link android.app.Activity#onContextItemSelected(android.view.MenuItem)}.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	return false;
    }
    
    /**
     * Delegate for {@link android.app.Activity#onKeyDown(int, android.view.KeyEvent)}.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false lets the system handle the menu key for the native bar.
        return false;
    }
    
    @Override
    public void redrawActionBar(Fragment f, boolean isSubActivity) {
        // default does nothing
    }
    
    @Override
    public void refreshMenu(Fragment f) {
    }

    @Override
    public void setupHomeActivity() {
        super.setupHomeActivity();
        // The mask covers logo and title, so the logo is turned on and the title is hidden.
        mActivity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO|ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Override
    public void setupSubActivity() {
        super.setupSubActivity();
        if (mActivity.getActionBar() != null) {
            // The mask covers logo and up, so up navigation is turned on and the logo is turned
            // off. The title is left unchanged.
            mActivity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_USE_LOGO|ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    /**
     * The native action bar needs no custom setup.
     */
    @Override
    public void setupActionBar(String title) {
        // This action bar doesn't do anything
    }

    @Override
    public void setActionBarTitle(CharSequence title) {
    	// The native bar shows the activity title.
    	mActivity.setTitle(title);
    }
}
