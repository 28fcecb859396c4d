/*
 * Adds behavior shared by the orientation-aware screens on top of BaseActivity. Key, menu and
 * context events go to an ActivityHelper first and reach the superclass only when the helper does
 * not consume them. Whenever the screen is landscape, on resume or on a configuration change, it
 * starts the landscape now-playing activity. While resumed it shows a dialog for each local
 * "com.solrotix.radio.downloads" broadcast. Logout runs in an AsyncTask that shows a
 * non-cancelable dialog, calls the auth service, and on success opens login and shuts down the
 * media player service, or on failure shows an error dialog.
 */
package com.solrotix.radio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solrotix.radio.R;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.ui.nowplaying.NowPlayingActivity;
import com.solrotix.radio.ui.nowplaying.NowPlayingLandscapeActivity;
import com.solrotix.radio.util.ActivityHelper;
import com.solrotix.radio.util.Screen;

public class BaseOrientationActivity extends BaseActivity {
	
	@SuppressWarnings("unused")
	private static final String TAG = "BaseOrientationActivity";
	
	public static final String LOGOUT_INTENT = "com.solrotix.radio.logout";
	
	private LocalBroadcastManager mBroadcastManager;
	
	private BroadcastReceiver mDownloadsReceiver;

	private Intent mNowPlayingLandscapeIntent;
	
	private Intent mNowPlayingIntent;
	private final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);

	/**
	 * These ints serve only as dialog ids passed to openDialog.
	 */
	private final int DOWNLOAD_DIALOG_ID = 98345;
	
	private final int LOGOUT_DIALOG = 6234534;
	private final int LOGOUT_ERROR_DIALOG = 734583;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Loads BaseActivity's preferences so that getFirstRun and setRunned work in subclasses.
		firstRunPreferences();
		
		mNowPlayingLandscapeIntent = new Intent(this, NowPlayingLandscapeActivity.class);
		mNowPlayingLandscapeIntent.putExtra("type", MediaPlayerService.DISPLAY_CURRENT);
		
		mNowPlayingIntent = new Intent(this, NowPlayingActivity.class);
		mNowPlayingIntent.putExtra("type", MediaPlayerService.DISPLAY_CURRENT);
		
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActivityHelper.onPostCreate(savedInstanceState);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		IntentFilter downloadFilter = new IntentFilter();
		downloadFilter.addAction("com.solrotix.radio.downloads");
		
		// A new receiver is created on each resume and unregistered in the matching onPause.
		mDownloadsReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
			
				// Falls back to the generic download error string when the broadcast carries no
				// resource id.
				int error = intent.getIntExtra("broadcast_resource", R.string.dialog_download_error);
				
				openDialog(DOWNLOAD_DIALOG_ID, error);
				
			}
		};		
		
		// In landscape this starts the landscape now-playing activity on every resume, before the
		// downloads receiver is registered.
		checkOrientation();
		
		mBroadcastManager.registerReceiver(mDownloadsReceiver, downloadFilter);
	}

	protected void checkOrientation() {
		if(Screen.getBetterOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
			openActivityOrFragment(mNowPlayingLandscapeIntent);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mBroadcastManager.unregisterReceiver(mDownloadsReceiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// The helper gets the event first; super runs only if the helper returns false.
		return mActivityHelper.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mActivityHelper.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mActivityHelper.onCreateOptionsMenu(menu) || super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch(item.getItemId()) {
		// The now-playing item is handled here and opens the portrait activity; every other item
		// goes through the helper and then super.
		case R.id.menu_now_playing:
			startActivity(mNowPlayingIntent);
			handled = true;
			break;
		default:
			handled = mActivityHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return mActivityHelper.onContextItemSelected(item) || super.onContextItemSelected(item);
	}
	
	public boolean onSecondaryMenuCreated(ViewGroup menuView, Menu menu) {
		return mActivityHelper.onSecondaryMenuCreate(menuView, menu);
	}
	
	public ActivityHelper getActivityHelper() {
		return mActivityHelper;
	}
	
	public class UserLogoutTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected void onPreExecute() {
			// Non-cancelable, so the user cannot dismiss the loading dialog while logout is
			// running.
			openDialog(EspnDialogFragment.LOADING_MESSAGE, R.string.logout_text, null, -1, null, false);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {			
			// Runs on a background thread; the result decides between the success and error
			// branches on the UI thread.
			return mAuthService.logout();
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
				// Removes the loading dialog by popping the back-stack entry that openDialog
				// pushed.
				dismissDialog();
				if (success) {
					Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
					// CLEAR_TOP finishes any activities above an existing LoginActivity in the
					// task, so back does not return to screens that require a login.
					logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(logoutIntent); 
					
					Intent mediaPlayerLogout = new Intent();
					mediaPlayerLogout.setClass(BaseOrientationActivity.this, MediaPlayerService.class);
					// Sends the media player service its shutdown message through startService.
					mediaPlayerLogout.putExtra("msg_id", MediaPlayerService.MSG_SHUTDOWN);
					startService(mediaPlayerLogout);
				}else{
					openDialog(LOGOUT_ERROR_DIALOG, R.string.logout_error, null, -1, null, true);
				}
			}
	}
	
	public void logout(){
		new UserLogoutTask().execute();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Android calls this only when the activity declares that it handles configuration changes
		// itself; otherwise the activity is recreated and onResume runs checkOrientation instead.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			openActivityOrFragment(mNowPlayingLandscapeIntent);
		}
		super.onConfigurationChanged(newConfig);
	}
}
