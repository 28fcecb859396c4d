/*
 * Draws a hand-built action bar and overflow popup for an activity, and routes their clicks back
 * into the activity's normal menu handling. createInstance picks this class or the
 * native-action-bar subclass, whose overrides turn most of these methods into no-ops. On the
 * compat path, onPostCreate builds buttons from the activity's menu and creates the popup.
 * redrawActionBar can rebuild the bar for a fragment, and it sets mRedrawn so the next
 * onPostCreate does not add the buttons a second time. Each button takes its menu item's id as its
 * view id, which is how setFavoriteButtonState and setThumb find it later.
 */
package com.solrotix.radio.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrotix.radio.R;
import com.solrotix.radio.service.DownloadService;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.ui.BaseMainActivity;
import com.solrotix.radio.ui.BaseOrientationActivity;
import com.solrotix.radio.ui.overflow.OverflowActivity;
import com.solrotix.radio.ui.widget.MenuPopupWindow;
import com.solrotix.radio.ui.widget.RobotoTextView;

/**
 * Contains methods that should be defined in all activities, regardless of the Android version being used. On
 * pre-Honeycomb devices this draws a compatibility action bar and an overflow popup menu; on post-Honeycomb
 * devices {@link ActivityHelperPostHoneycomb} relies on the native action bar instead.
 */
public class ActivityHelper {

    protected Activity mActivity;
    
    /**
     * Stays null until this class's onPostCreate runs and is never built by the native-action-bar
     * subclass, which is why onKeyDown checks it.
     */
    private MenuPopupWindow mOverflowMenu;
    
    private static final String TAG = "ActivityHelper";
    
    /**
     * Protected so the native-action-bar subclass can forward options-item selections into the
     * same switch the popup uses.
     */
    protected AdapterView.OnItemClickListener mOverflowClickListener = new OverflowClickListener();
    
    /**
     * Set by redrawActionBar and cleared at the end of onPostCreate, so it suppresses at most one
     * pass of adding action buttons there.
     */
    private boolean mRedrawn = false;

    protected ActivityHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Factory method for creating new {@link ActivityHelper} objects that are appropriate for the device being
     * run on.
     */
    public static ActivityHelper createInstance(Activity activity) {
        // On post-Honeycomb devices the subclass leaves the layout to the platform action bar;
        // otherwise this class draws its own.
        return UIUtils.isPostHoneycomb() ?
                new ActivityHelperPostHoneycomb(activity) :
                    new ActivityHelper(activity);
    }
    
    public void onPostCreate(Bundle savedInstanceState) {
    	// Skipped right after redrawActionBar has filled the bar, which would otherwise show each
    	// button twice.
    	if (!mRedrawn) {
	        // Set up compatibility action items
	        SimpleMenu actionBarMenu = new SimpleMenu(mActivity);
	        // Create runs before prepare, so onPrepareOptionsMenu sees the created items.
	        mActivity.onCreatePanelMenu(0, actionBarMenu);
	        mActivity.onPrepareOptionsMenu(actionBarMenu);
	        // Every item in the menu becomes a button, whatever its visibility or show-as-action
	        // setting; without a compat bar each call returns null and nothing is added.
	        for (int i = 0; i < actionBarMenu.size(); i ++) {
	            MenuItem item = actionBarMenu.getItem(i);
	            addActionButtonCompatFromMenuItem(item);
	        }
    	}
        
        // The popup is recreated on each call and replaces any earlier one; its list is filled
        // from default_menu_items and its clicks go to mOverflowClickListener.
        View overflowLayout = mActivity.getLayoutInflater().inflate(R.layout.overflow_menu, (ViewGroup) mActivity.findViewById(R.id.overflow_menu));
        mOverflowMenu = new MenuPopupWindow(overflowLayout, 300, 350, true);
        mOverflowMenu.setListItemClickListener(mOverflowClickListener);
        mOverflowMenu.setListAdapter(R.menu.default_menu_items);
        
        mRedrawn = false;
    }
    
    /**
     *  Rebuilds the compatibility action bar from scratch, including the menu items of the given fragment.
     * @param fragment The fragment of the current Activity.
     */
    public void redrawActionBar(Fragment fragment, boolean isSubActivity) {
        // Requires the compat bar to exist, since the result is used without a null check.
        // Clearing first lets refreshMenu append onto an empty bar.
        ViewGroup actionBarCompat = getActionBarCompat();
        actionBarCompat.removeAllViews();
        String title = null;
        // Only sub-activities show a title; a null title makes setupActionBar draw the logo
        // instead.
        if (isSubActivity) {
        	title = fragment.getActivity().getTitle().toString();
        }
        setupActionBar(title);
        refreshMenu(fragment);
        
        mRedrawn = true;
    }
    
    public void refreshMenu(Fragment fragment) {
    	// Set up compatibility action items
        SimpleMenu menu = new SimpleMenu(mActivity);
        // Fragment items are created and prepared first, then the activity's, all into one menu,
        // so the fragment's buttons are added before the activity's. Buttons are appended to
        // whatever the bar already holds; only redrawActionBar clears it first.
        fragment.onCreateOptionsMenu(menu, mActivity.getMenuInflater());
        fragment.onPrepareOptionsMenu(menu);
        mActivity.onCreateOptionsMenu(menu);
        mActivity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i ++) {
            MenuItem item = menu.getItem(i);
            addActionButtonCompatFromMenuItem(item);
        }
    }
    
    /**
     * Delegate for Activity methods
     **/
    public boolean onCreateOptionsMenu(Menu menu) { return false; }
    public boolean onOptionsItemSelected(MenuItem item) { return false; }
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { }
    public boolean onContextItemSelected(MenuItem item) { return false; }

    /**
     * The menu key always returns true, which consumes it, and is forwarded to the popup's key
     * listener on the root container once the popup exists; other keys return false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
        	ret = true;
        	if (mOverflowMenu != null) {
        		mOverflowMenu.listKeyListener.onKey(mActivity.findViewById(R.id.root_container), keyCode, event);
        	}
            break;
        }
        return ret;
    }
    public boolean onKeyLongPress(int keyCode, KeyEvent event) { return false; }

    /**
     * Sets up the action bar for the home activity. The default implementation does nothing.
     */
    public void setupHomeActivity() {

    }

    public void setupSubActivity() {

    }
    
    /**
     * Sets up the custom action bar: a sound bar "home" button and the title when a title is given,
     * otherwise the logo.
     */
    public void setupActionBar(String title) {
        ViewGroup actionBarCompat = getActionBarCompat();
        if (actionBarCompat == null) {
            return;
        }
        
        // Zero width with weight 1 makes the view that gets these params take all leftover space,
        // pushing the action buttons added afterwards to the far end of the bar.
        LinearLayout.LayoutParams springLayoutParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT);
        springLayoutParams.weight = 1;      
        
        View.OnClickListener homeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        };
        
        // With a title, the sound-bar button leads and is the only control that goes home; without
        // one, the logo has no click listener and an empty spring view fills the gap.
        if (title != null) {
        	ImageButton soundBars = new ImageButton(mActivity, null, R.attr.actionbarCompatSoundBarStyle);
	        soundBars.setLayoutParams(new ViewGroup.LayoutParams(
	                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        soundBars.setOnClickListener(homeClickListener);
	        actionBarCompat.addView(soundBars);
	        
	        RobotoTextView titleText = new RobotoTextView(mActivity, null, R.attr.actionbarCompatTextStyle);
	        titleText.setLayoutParams(springLayoutParams);
	        titleText.setText(title);
	        actionBarCompat.addView(titleText);
        } else {
	        ImageButton logo = new ImageButton(mActivity, null, R.attr.actionbarCompatLogoStyle);
	        logo.setLayoutParams(new ViewGroup.LayoutParams(
	                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        actionBarCompat.addView(logo);         
	        
	        View spring = new View(mActivity);
	        spring.setLayoutParams(springLayoutParams);
	        actionBarCompat.addView(spring);
        }
    }
    
    public void setActionBarTitle(CharSequence title) {
    	ViewGroup actionBarCompat = getActionBarCompat();
        if (actionBarCompat != null) {
        	// Finds the title only if some view in the bar carries the actionbar_compat_text id;
        	// otherwise the call does nothing.
        	TextView titleText = (TextView)actionBarCompat.findViewById(R.id.actionbar_compat_text);
        	if (titleText != null) {
        		titleText.setText(title);
        	}
        }
    }
    
    /**
     * Returns the {@link ViewGroup} for the action bar on phones (compatibility action bar). Can return null.
     */
    public ViewGroup getActionBarCompat() {
        return (ViewGroup) mActivity.findViewById(R.id.actionbar_compat);
    }
    
    /**
     * Adds an action button to the compatibility action bar, using menu information from a
     * {@link MenuItem}. Returns null if there is no compatibility action bar.
     */
    public View addActionButtonCompatFromMenuItem(final MenuItem item) {
        ViewGroup actionBar = getActionBarCompat();
        if (actionBar == null) {
            return null;
        }

        ImageButton actionButton = new ImageButton(mActivity, null, R.attr.actionbarCompatButtonStyle);
        // Sharing the menu item's id lets setFavoriteButtonState and setThumb find this button
        // with findViewById.
        actionButton.setId(item.getItemId());
        // Width equals the bar's height dimension, so each button is square within the bar.
        actionButton.setLayoutParams(new ViewGroup.LayoutParams(
                (int) mActivity.getResources().getDimension(R.dimen.actionbar_compat_height),
                ViewGroup.LayoutParams.MATCH_PARENT));
        
        actionButton.setImageDrawable(item.getIcon());
        actionButton.setScaleType(ImageView.ScaleType.CENTER);
        actionButton.setContentDescription(item.getTitle());
        
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Feature id 0 is the options panel, so the click reaches the activity's
                // onMenuItemSelected and then its normal options-item handling, just as a real
                // menu press would.
                mActivity.onMenuItemSelected(0, item);
            }
        });

        actionBar.addView(actionButton);
        return actionButton;
    }
    
    /**
     * Does nothing when already on the main activity; otherwise CLEAR_TOP removes any activities
     * above an existing main activity in the task rather than piling another on top.
     */
    public void goHome() {
        // go home
        if (!(mActivity instanceof BaseMainActivity)) {
            Intent intent = new Intent(mActivity, BaseMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(intent);
        }
    }
    
    public void goSearch() {
        // Opens the search UI with no initial query, nothing preselected, empty app data and a
        // local rather than global search.
        mActivity.startSearch(null, false, Bundle.EMPTY, false);
    }
    
    public boolean onSecondaryMenuCreate(ViewGroup menuView, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            addSecondaryMenuItem(menuView, item);
        }

        return true;
    }   
    
     protected void addSecondaryMenuItem(ViewGroup menuView, final MenuItem item) {
        ImageButton actionButton = new ImageButton(mActivity, null, R.attr.secondaryActionbarButtonStyle);
        actionButton.setId(item.getItemId());
        // Zero width with weight 1 splits the secondary bar's width evenly; with four buttons,
        // each gets a quarter.
        actionButton.setLayoutParams(new LinearLayout.LayoutParams(
            0, (int)mActivity.getResources().getDimension(R.dimen.secondary_actionbar_height), 1.0f));
        
        actionButton.setImageDrawable(item.getIcon());
        actionButton.setScaleType(ImageView.ScaleType.CENTER);
        actionButton.setContentDescription(item.getTitle());
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.onMenuItemSelected(0, item);
            }
        });
        
        // Only the menu item is marked invisible here; its button is still added below.
        if (item.getItemId() == R.id.menu_favorite_active) {
        	item.setVisible(false);
        }

        menuView.addView(actionButton);
    }
    
    /**
     * Marks the favorite button selected or not; does nothing when no view with that id is on
     * screen.
     */
    public void setFavoriteButtonState(boolean isFavorite) {
    	View view = mActivity.findViewById(R.id.menu_favorite);
    	if (view != null) {
    		view.setSelected(isFavorite);
    	}
    }
    
    // 2 = neutral, 1 = thumb up, anything else = thumb down
    public void setThumb(int thumb) {
    	View thumbUp = mActivity.findViewById(R.id.menu_thumb_up);
    	View thumbDown = mActivity.findViewById(R.id.menu_thumb_down);
    	
    	if (thumb == 2) {
    		if (thumbUp != null) {
        		thumbUp.setSelected(false);
        	}
        	if (thumbDown != null) {
        		thumbDown.setSelected(false);
        	}
    	} else {
    		// For example, thumb 1 selects up and clears down, while 0 or 5 clear up and select
    		// down; a missing view on either side is skipped.
    		boolean selected = thumb == 1;
        	
        	if (thumbUp != null) {
        		thumbUp.setSelected(selected);
        	}
        	if (thumbDown != null) {
        		thumbDown.setSelected(!selected);
        	}
    	}
    }
    
    /**
     * Each numeric case must line up with the popup's row order. Positions and ids share one
     * switch, so no menu id may equal a number from 0 to 7, or the code would not compile.
     */
    private class OverflowClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			boolean dismissAfterClick = true;
			// position comes from the popup list, menu item ids come from the native action bar
			switch (position) {
			case 0:
			case R.id.menu_notifications:
				Intent intent = IntentHelper.generateOverflowIntent(mActivity, OverflowActivity.NOTIFICATIONS, mActivity.getResources().getString(R.string.menu_notifications));
				mActivity.startActivity(intent);
				break;
			case 1:
			case R.id.menu_more_apps:
				intent = IntentHelper.generateOverflowIntent(mActivity, OverflowActivity.MORE_APPS, mActivity.getResources().getString(R.string.menu_more_apps));
				mActivity.startActivity(intent);
				break;
			case 2:
			case R.id.menu_settings:
				intent = IntentHelper.generateOverflowIntent(mActivity, OverflowActivity.SETTINGS, mActivity.getResources().getString(R.string.menu_settings));
				mActivity.startActivity(intent);
				break;
			case 3:
			case R.id.menu_send_feedback:
				intent = IntentHelper.generateOverflowIntent(mActivity, OverflowActivity.SEND_FEEDBACK, mActivity.getResources().getString(R.string.menu_send_feedback));
				mActivity.startActivity(intent);
				break;
			case 4:
			case R.id.menu_privacypolicy:
				intent = IntentHelper.generateOverflowIntent(mActivity, OverflowActivity.PRIVACY_POLICY, mActivity.getResources().getString(R.string.menu_privacypolicy));
				mActivity.startActivity(intent);
				break;
			case 5:
			case R.id.menu_terms:
				intent = IntentHelper.generateOverflowIntent(mActivity, OverflowActivity.TERMS, mActivity.getResources().getString(R.string.menu_terms));
				mActivity.startActivity(intent);
				break;
			case 6:
			case R.id.menu_log_out:
				// Requires the hosting activity to be a BaseOrientationActivity; any other
				// activity throws ClassCastException here.
				BaseOrientationActivity mainActivity = (BaseOrientationActivity)mActivity;
				mainActivity.logout();
				break;
			case 7:
			case R.id.menu_exit:
				// go home first
			    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			    homeIntent.addCategory(Intent.CATEGORY_HOME);
			    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    // The task goes to the back and the home screen comes up before this activity
			    // finishes and the process ends.
			    mActivity.moveTaskToBack(true);
			    mActivity.startActivity(homeIntent);
			    // kill activity
			    mActivity.finish();

			    // One intent first carries the shutdown message to the media player service, then
			    // has its class switched so that it stops the download service.
			    Intent playerIntent = new Intent();
				playerIntent.setClass(mActivity, MediaPlayerService.class);
				playerIntent.putExtra("msg_id", MediaPlayerService.MSG_SHUTDOWN);
				mActivity.startService(playerIntent);
				playerIntent.setClass(mActivity, DownloadService.class);
				mActivity.stopService(playerIntent);

			    System.runFinalization();
			    // Ends the whole process, so the break below is never reached.
			    System.exit(0);
			    break;
			default:
				// Unknown ids, such as other action bar items forwarded by the subclass, leave the
				// popup untouched.
				dismissAfterClick = false;
				break;
			}
			// Only the compat path owns a popup; the native-action-bar subclass never creates one,
			// so dismissing there would hit a null field.
			if (dismissAfterClick && !UIUtils.isPostHoneycomb()) {
				mOverflowMenu.dismiss();
			}
		}
    
    }
}
