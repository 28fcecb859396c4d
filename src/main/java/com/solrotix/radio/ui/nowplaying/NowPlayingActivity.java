/*
 * Shows the item the media player service is playing. It binds to MediaPlayerService on resume and
 * picks a NowPlayingHelper from the intent's "type" extra. It then loads one row from the intent's
 * content URI through a CursorLoader and spreads that row's columns into the info, image and
 * message fragments and into mObjectValues, which menu actions use. Four broadcast receivers,
 * registered only while resumed, enable, refresh, disable or restart the player controller.
 * Binding follows onResume and onPause, so each resume binds again and, once connected, postBind
 * restarts the loader.
 */
package com.solrotix.radio.ui.nowplaying;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solrotix.radio.R;
import com.solrotix.radio.service.MediaPlayerFactory;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.service.OmnitureService;
import com.solrotix.radio.ui.BaseOrientationActivity;
import com.solrotix.radio.ui.widget.MediaPlayerController;
import com.solrotix.radio.util.IntentHelper;
import com.solrotix.radio.service.MediaPlayerShoutcast;

public class NowPlayingActivity extends BaseOrientationActivity 
	implements LoaderManager.LoaderCallbacks<Cursor>, MediaPlayerController.MediaPlayerEvents{
	
	private static String TAG = "NowPlayingActivity";
	/**
	 * This is the only loader id, so each restartLoader with it replaces the previous query and
	 * only the latest content URI is loaded.
	 */
	private static final int LOADER_TOKEN = 0x1111;

	protected Uri mContentUri;
	protected String[] mProjection;
	protected int mAction;	
	/**
	 * When this is true at onCreate, the flag is cleared and the activity finishes without
	 * building any views or receivers.
	 */
	protected boolean hasFinished = false;

	
	/**
	 * Set from bindService's result rather than from onServiceConnected, so unbindPlayerService
	 * still runs if the connection never arrived.
	 */
	public boolean mBound;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected. enableMediaPlayer,
	 * disableMediaPlayer, showMediaPlayerStatus and refreshView check it, while postBind relies on
	 * being called from onServiceConnected.
	 */
	public MediaPlayerService mService;
	
	protected ViewGroup mRoot;
	protected NowPlayingHelper mNowPlayingHelper;
	
	protected Intent mCurrentIntent;
	protected boolean mIsNewRequest = false;
	/**
	 * Values of the loaded item (title, description, image URL, keys, favorite flag) handed to the
	 * helper's onOptionsItemSelected. They are filled by onLoadFinished, and the favorite flag is
	 * also toggled by the menu.
	 */
	protected Bundle mObjectValues = new Bundle();
	protected String mContentKey;
	protected String mImageUrl;

	
	/**
	 * Compared by reference in displayFragment so the tab already shown is not replaced again.
	 */
	protected NowPlayingBaseFragment mCurrentlyDisplayedFragment;
	protected NowPlayingImageFragment mImageFragment;
	protected NowPlayingInfoFragment mInfoFragment;
	protected NowPlayingMessageHostFragment mMessageFragment;
	
	protected ViewGroup mContentWrapper;
	protected MediaPlayerController mController;
	private ViewGroup mSecondaryMenu;
	protected ImageView mNoAudio;
	private boolean hasMenu;


	
	private BroadcastReceiver mediaControllerReceiver;
	private BroadcastReceiver mediaRefreshReceiver;
	private BroadcastReceiver mediaErrorReceiver;
	private BroadcastReceiver mediaRestartReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(hasFinished){
			hasFinished = false;
			finish();
		} else {
			
			setContentView(R.layout.activity_now_playing);
			getActivityHelper().setupActionBar(getTitle().toString());
			getActivityHelper().setActionBarTitle(getResources().getString(R.string.title_now_playing));
	
			mRoot = (ViewGroup) findViewById(R.id.root_container);
			mController = (MediaPlayerController) mRoot.findViewById(R.id.media_controller_id);
			mSecondaryMenu = (ViewGroup) mRoot.findViewById(R.id.secondary_actionbar);
			
			mNoAudio = (ImageView) mRoot.findViewById(R.id.now_playing_empty_helper);
			mContentWrapper = (ViewGroup) mRoot.findViewById(R.id.fragment_now_playing);
			
			// Each fragment is created once per activity and reused by displayFragment, so
			// onLoadFinished sets values on the same instances whether or not they are showing.
			mImageFragment = new NowPlayingImageFragment(this);
			mInfoFragment = new NowPlayingInfoFragment();
			mMessageFragment = new NowPlayingMessageHostFragment();
			
			// Info is the starting tab. displayFragment also records it as
			// mCurrentlyDisplayedFragment, which refreshView and asyncActionStarted call into.
			displayFragment(mInfoFragment);
	
			mCurrentIntent = getIntent();
			// "type" picks the NowPlayingHelper in postBind, and -1 means none was supplied. With
			// DISPLAY_CURRENT the intent is taken from the service once it connects.
			mAction = mCurrentIntent.getIntExtra("type", -1);
			
			mediaControllerReceiver = new MediaControllerReceiver();		
			mediaRefreshReceiver = new MediaRefreshReceiver();
			mediaErrorReceiver = new MediaErrorReceiver();
			mediaRestartReceiver = new MediaRestartReceiver();
			setRotation();

		}
	}
	
	/**
	 * Protected, so a subclass can override it to request a different orientation.
	 */
	protected void setRotation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActivityHelper().setupSubActivity();
	}
	
	@Override
	public void onResume()
	{		
		super.onResume();
		// The receivers exist only while resumed, so broadcasts sent while paused are not seen.
		// onPause unregisters the same four.
		registerReceiver(mediaControllerReceiver, new IntentFilter("com.solrotix.radio.media_controller"));
		registerReceiver(mediaRefreshReceiver, new IntentFilter("com.solrotix.radio.media_refresh"));
		registerReceiver(mediaErrorReceiver, new IntentFilter("com.solrotix.radio.media_error"));
		registerReceiver(mediaRestartReceiver, new IntentFilter("com.solrotix.radio.media_restart"));
		bindPlayerService();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		unregisterReceiver(mediaControllerReceiver);
		unregisterReceiver(mediaRefreshReceiver);
		unregisterReceiver(mediaErrorReceiver);
		unregisterReceiver(mediaRestartReceiver);
		// mBound is set once bindService succeeds, so pausing before onServiceConnected arrives
		// still unbinds.
		unbindPlayerService();
		if(mController != null){
			// Stops the controller's periodic updates while paused. enableMediaPlayer or postBind
			// start them again after the next bind.
			mController.removeUpdateMessages();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_info){
			displayFragment(mInfoFragment);
		} else if(item.getItemId() == R.id.menu_image){
			displayFragment(mImageFragment);
		} else if(item.getItemId() == R.id.menu_message_host){
			displayFragment(mMessageFragment);
		} else if(item.getItemId() == R.id.menu_favorite){
			// The flag is toggled before the helper sees the bundle, so the helper gets the new
			// state. A missing key reads as false, so the first toggle sets it to true.
			mObjectValues.putBoolean(NowPlayingHelper.IS_FAVORITE, !mObjectValues.getBoolean(NowPlayingHelper.IS_FAVORITE));
			
		}
		// Every item, tab switches included, is passed to the helper when one exists.
		if(mNowPlayingHelper != null){		
			mNowPlayingHelper.onOptionsItemSelected(item, mObjectValues);
		}
		return super.onOptionsItemSelected(item);
	}


	public void closeMessageHostFragment() {
		displayFragment(mInfoFragment);
		
	}
	public void displayFragment(Fragment displayFragment) {
		// Selecting the tab already shown does nothing, which avoids a redundant replace and slide
		// animation.
		if(displayFragment != mCurrentlyDisplayedFragment){
			FragmentManager fm = getSupportFragmentManager();
	        FragmentTransaction transaction = fm.beginTransaction();
	        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	        transaction.replace(R.id.now_playing_info_fragment, displayFragment);
	        transaction.commit();
	        // The cast requires every fragment passed in to be a NowPlayingBaseFragment, and it
	        // runs after the transaction is already committed.
	        mCurrentlyDisplayedFragment = (NowPlayingBaseFragment) displayFragment;
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> cursorLoader = null;
		// Returns null when no helper supplied a projection or no content URI is known yet.
		if(mProjection != null && mContentUri != null){
			cursorLoader = new CursorLoader(this, mContentUri, mProjection, null, null, null);
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Only the first row is used. The helper's column indexes map the projection to fields, so
		// mNowPlayingHelper must be set; postBind sets it whenever it sets a projection.
		if(loader != null && mImageFragment != null && cursor.moveToFirst()){
			mImageUrl = cursor.getString(mNowPlayingHelper.getImageColumn());
			mImageFragment.setImageUrl(mImageUrl);
			String title = cursor.getString(mNowPlayingHelper.getTitleColumn());
			String infoText = mNowPlayingHelper.formatInfo(cursor.getString(mNowPlayingHelper.getDescriptionColumn()));
			String showTime = mNowPlayingHelper.formatTime(cursor.getString(mNowPlayingHelper.getTimeColumn()));
			mContentKey = cursor.getString(mNowPlayingHelper.getKeyColumn());

			// These keys are the NowPlayingHelper constants that shareItem reads back (IMAGE_URL,
			// TITLE, DESCRIPTION, KEY).
			mObjectValues.putString(NowPlayingHelper.FAVORITE_KEY, cursor.getString(mNowPlayingHelper.getFavoriteKeyColumn()));
			mObjectValues.putString(NowPlayingHelper.KEY, cursor.getString(mNowPlayingHelper.getObjectKeyColumn()));
		
			mObjectValues.putString(NowPlayingHelper.TITLE, title);
			mObjectValues.putString(NowPlayingHelper.DESCRIPTION, infoText);
			mObjectValues.putString(NowPlayingHelper.IMAGE_URL, mImageUrl);
			mObjectValues.putString(NowPlayingHelper.TRACKING_KEY, mContentKey);
			
			// getMessageUrl receives the raw description, not the formatted text. The base helper
			// returns null.
			String messageUrl = mNowPlayingHelper.getMessageUrl(cursor.getString(mNowPlayingHelper.getDescriptionColumn()));
			mInfoFragment.setValues(title, showTime, infoText);
			mMessageFragment.setUrl(messageUrl);
			
			mNowPlayingHelper.update(cursor.getString(mNowPlayingHelper.getTimeColumn()),cursor.getString(mNowPlayingHelper.getFavoriteKeyColumn()));
			// A value of -1 means the helper has no favorite column, so the favorite flag and
			// button keep their previous state.
			if(mNowPlayingHelper.getFavoriteColumn() != -1){

				// Only 1 counts as a favorite. Any other integer stores false.
				mObjectValues.putBoolean(NowPlayingHelper.IS_FAVORITE, cursor.getInt(mNowPlayingHelper.getFavoriteColumn()) == 1);
				getActivityHelper().setFavoriteButtonState(cursor.getInt(mNowPlayingHelper.getFavoriteColumn()) == 1);
			}
			
			if(mNowPlayingHelper.getIsLikedColumn() != -1){
				setThumbIcons(cursor.getInt(mNowPlayingHelper.getIsLikedColumn()));

			}
			
			// A tracking request is sent on every load, including reloads from refreshView and
			// from each resume.
			trackSection();
			
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {}
	public void setThumbIcons(int likeValue) {
		getActivityHelper().setThumb(likeValue);
	}
	
	public void postBind(){
		if(mService.getMediaPlayer().isPlaying() && mController != null){
			mController.receiveUpdateMessages();
		}
		// DISPLAY_CURRENT enables the controls even before the player is prepared. Other types
		// show progress while preparation is pending.
		if(mService.getMediaPlayer().isPrepared() || mAction == MediaPlayerService.DISPLAY_CURRENT){
			enableMediaPlayer();

		} else {	
			showMediaPlayerStatus();
		}

		// A null intent, which DISPLAY_CURRENT gets when the service has none, shows the empty-audio
		// image and hides the content; a later bind with an intent shows the content again.
		if(mCurrentIntent != null){
			mNoAudio.setVisibility(View.GONE);
			mContentWrapper.setVisibility(View.VISIBLE);
			// Read again because DISPLAY_CURRENT may have swapped in the service's intent, so
			// mAction now holds that intent's type rather than DISPLAY_CURRENT.
			mAction = mCurrentIntent.getIntExtra("type", -1);
			mContentUri = mCurrentIntent.getData();
			
			// With no type extra, any earlier helper and projection are kept and used with the new
			// URI.
			if(mAction != -1){
				mNowPlayingHelper = NowPlayingHelper.createInstance(this, mAction);
				mProjection = mNowPlayingHelper.setupProjection();
				// hasMenu stops the secondary menu from being built again on later binds, even if
				// a different helper was created.
				if(!hasMenu){
					createSecondaryMenu();
				}
			}
			
			// restartLoader rather than initLoader, so every bind drops the previous query and
			// loads mContentUri fresh.
			getSupportLoaderManager().restartLoader(LOADER_TOKEN, null, this);
		} else if(mImageFragment != null && mInfoFragment != null){
			mNoAudio.setVisibility(View.VISIBLE);
			mImageFragment.hideMenu();
			mInfoFragment.hideMenu();
			mContentWrapper.setVisibility(View.GONE);
		}

	}

	public void createSecondaryMenu() {
		if(mSecondaryMenu != null){
			mNowPlayingHelper.createSecondaryMenu(mSecondaryMenu);
		} 
		
		// Set even when the layout has no secondary bar, so no later bind tries again.
		hasMenu = true;
	}


	public void bindPlayerService() {
		Intent mpIntent = new Intent(this, MediaPlayerService.class);
		// BIND_AUTO_CREATE starts the service if needed. onServiceConnected follows
		// asynchronously, possibly after onPause.
		boolean bound = bindService(mpIntent, mConnection, BIND_AUTO_CREATE);
		// Bound from here on, so a pause before onServiceConnected still unbinds.
		mBound = bound;
		if (!bound) {
			System.out.println("Binding to service failed " + mConnection);
		}
	}
	
	public void unbindPlayerService() {
		if (mBound){
			unbindService(mConnection);
			mBound = false;
		}
		
	}
	
	/**
	 * Kept in one final field so that bindService and unbindService receive the same connection
	 * object.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			MediaPlayerService.MediaServiceBinder binder = (MediaPlayerService.MediaServiceBinder) service;
			mService = binder.getService();
			mBound = true;	
			Log.d("ShoutMedia", "connecting service action: " + mAction);
			Log.d("ShoutMedia", "service intent: " + mCurrentIntent + " player: " + mService.getMediaPlayer().getClass().getSimpleName());
			// For DISPLAY_CURRENT the activity shows whatever the service is playing, so the
			// service's intent replaces the launch intent before postBind reads it.
			if(mAction == MediaPlayerService.DISPLAY_CURRENT){
				mCurrentIntent = mService.getCurrentIntent();					
				// Passes exactly when the player is a MediaPlayerShoutcast, whatever isPrepared
				// returns.
				if((mService.getMediaPlayer() instanceof MediaPlayerShoutcast) && (mService.isPrepared() || mService.getMediaPlayer() instanceof MediaPlayerShoutcast)){
					Log.d("enable", "enable media player from onServiceConnected()");
					enableMediaPlayer();
				} 
					
			} 
					
				
			
			postBind();
		}

		public void onServiceDisconnected(ComponentName className) {
			// mBound stays true, so onPause still unbinds. Until a reconnect, methods that check
			// mService do nothing.
			mService = null;
		}
	};
	
	/**
	 * Only a MediaPlayerShoutcast gets the progress display. Other players leave the controller as
	 * it is.
	 */
	private void showMediaPlayerStatus(){
		if(mService != null){
			MediaPlayerFactory.MediaPlayerInterface mp = mService.getMediaPlayer();
			if(mp instanceof MediaPlayerShoutcast){
				mController.setMediaPlayer(mp);
				mController.setEnabled(true);
				mController.setVisibility(View.VISIBLE);
				mController.showProgress();
			}
		}
	}
	
	public void enableMediaPlayer(){
		if(mService != null){
			MediaPlayerFactory.MediaPlayerInterface mp = mService.getMediaPlayer();
						
			Log.d("enable", "setting media player: " + mService.getMediaPlayer().getClass().getSimpleName() + " to controller");
			// The controller is also given this activity as its event callback, and update
			// messages start whether or not the player is playing.
			mController.setMediaPlayer(mp);
			mController.setEnabled(true);
			mController.setVisibility(View.VISIBLE);
			mController.setEventCallbacks(this);
			mController.receiveUpdateMessages();	
			// A player in an error state is started again as soon as the controls are enabled.
			if(mp.isInErrorState()){
				mp.start(true);
			}
		}
		
	}
	
	/**
	 * The controller is disabled only when mService is set, but the restarting state is applied
	 * either way.
	 */
	public void disableMediaPlayer(boolean isRestarting){
		if(mService != null){
			mController.disable();
		}
		if(isRestarting){
			mController.restarting();
		}
	}
	
	public void refreshView(){
		if(mService != null){
			// Follows the service to its current item. mAction, the helper and the projection keep
			// their values, so the reload uses the existing column layout with the new URI.
			mCurrentIntent = mService.getCurrentIntent();
			mContentUri = mCurrentIntent.getData();
			
			getSupportLoaderManager().restartLoader(LOADER_TOKEN, null, this);
			// Closes the progress fragment that asyncActionStarted opened on the tab currently
			// shown.
			mCurrentlyDisplayedFragment.dismissLoadingDialog();
		}
	}
	public Intent getCurrentIntent(){
		return mCurrentIntent;
	}
	
	private class MediaControllerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("enable", "enable media player from media receiver()");
			enableMediaPlayer();	
		} 
	}
	private class MediaRefreshReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshView();
		} 
	}
	private class MediaErrorReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Uses the error_code extra as the dialog's message argument when it is present, and a
			// generic string resource otherwise. Either way the controller is then disabled
			// without the restarting state.
			if(intent.getIntExtra("error_code", -1) != -1){
				openDialog(1638, intent.getIntExtra("error_code", -1));
			} else {
				openDialog(1638, R.string.media_player_error);
			}
			disableMediaPlayer(false);
			
		}
 
	}

	private class MediaRestartReceiver  extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			disableMediaPlayer(true);
		} 
	}
	
	@Override
	protected void onConnectionChange(boolean isConnected){
		// Losing connectivity does nothing here. Only regaining it enables the controller again.
		if(isConnected){
			Log.d("enable", "enable media player from onConnectionChange()");
			enableMediaPlayer();
		}
	}
	public void asyncActionStarted() {
		// Delegates to whichever tab is showing, which adds the progress fragment.
		mCurrentlyDisplayedFragment.asyncActionStarted();
		
	}

	public void trackSection() {
		// Uses the helper's section name and the content key from the last load, so it needs an
		// earlier onLoadFinished.
		Intent tracking = IntentHelper.generateOmnitureIntent(this, OmnitureService.TRACK_NOW_PLAYING, mNowPlayingHelper.getOmnitureSection(), mContentKey);
		startService(tracking);
		
	}
}
