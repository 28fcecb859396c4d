/*
 * Provides the base that every screen activity here extends: on creation it samples network
 * connectivity, looks up the authentication service, and sends the user to the login screen unless
 * this is the login or registration screen or someone is already logged in. While resumed it
 * listens for connectivity broadcasts, refreshes a static connected flag and passes it to the
 * overridable onConnectionChange hook. It also offers helpers that keep at most one progress
 * fragment and one "dialog"-tagged dialog fragment on screen. First-run state lives in the
 * "espnPreferences" file, and firstRunPreferences must run before getFirstRun or setRunned, or
 * mPrefs is null.
 */
package com.solrotix.radio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;

import com.solrotix.radio.service.authentication.AuthenticationService;

import java.util.Calendar;

public abstract class BaseActivity extends FragmentActivity implements DialogInterface.OnClickListener {
	
	@SuppressWarnings("unused")
	private static final String TAG = "BaseActivity";
	
	/**
	 * Static, so every instance of every subclass sees the value last computed by whichever
	 * activity refreshed it most recently.
	 */
	protected static boolean isConnected = false;
	
	/**
	 * Static and assigned only when the activity is allowed to stay open, so it stays null if no
	 * such activity has been created yet; it is handed to every dialog fragment.
	 */
	protected static InputMethodManager mgr;
	
	private SharedPreferences mPrefs;

	private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Recomputes the flag before calling the hook, so overrides always receive the fresh
			// value.
			setConnectionStatus();
			onConnectionChange(isConnected);
		}
	};
	
	protected AuthenticationService mAuthService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setConnectionStatus();
		
		mAuthService = AuthenticationService.getInstance(this);
		
		
		// Login and registration are exempt from the check; without this, a logged-out
		// LoginActivity would keep starting another LoginActivity and finishing itself.
		if(this instanceof RegistrationActivity || this instanceof LoginActivity || mAuthService.isLoggedIn()) {
			mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		} else {
			Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivity(loginIntent);
			// finish() only schedules teardown, so subclass onCreate code still runs after this
			// returns.
			finish();
		}
		
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed and paired with the unregister in onPause; unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		registerReceiver(mConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mConnectionReceiver);
	}
	
	
	public void openActivityOrFragment(Intent intent) {
		startActivity(intent);
	}
	
	/**
	 * A null intent yields an empty Bundle. Otherwise the data URI is stored under "_uri" and all
	 * extras are copied alongside it.
	 */
	public static Bundle intentToFragmentArguments(Intent intent) {
		Bundle arguments = new Bundle();
		if (intent == null) {
			return arguments;
		}

		final Uri data = intent.getData();
		if (data != null) {
			arguments.putParcelable("_uri", data);
		}

		final Bundle extras = intent.getExtras();
		if (extras != null) {
			arguments.putAll(intent.getExtras());
		}

		return arguments;
	}

	/**
	 * Convert back {@link Bundle} from {@link #intentToFragmentArguments(Intent)},
	 * usually for use in starting {@link Activity}.
	 */
	public static Intent fragmentArgumentsToIntent(Bundle arguments) {
		Intent intent = new Intent();
		if (arguments == null) {
			return intent;
		}

		final Uri data = arguments.getParcelable("_uri");
		if (data != null) {
			intent.setData(data);
		}

		intent.putExtras(arguments);
		intent.removeExtra("_uri");
		return intent;
	}
	
	
	public void openLoadingDialog(int containerId) {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("progressFragment");
        // The old progress fragment is removed in the same transaction that adds the new one, so
        // at most one "progressFragment" is attached.
        if (prev != null) {
            ft.remove(prev);
        }

        ProgressFragment newFragment = new ProgressFragment();
        ft.add(containerId, newFragment, "progressFragment");
        ft.commit();
    }
    
    public void dismissLoadingDialog() {
    	 FragmentManager fm = getSupportFragmentManager();

         Fragment f = fm.findFragmentByTag("progressFragment");
         // Does nothing when no progress fragment is showing.
         if (f != null) {
             FragmentTransaction ft = fm.beginTransaction();
             ft.remove(f).commit();
         }
    }
	
	/**
	 * Display a dialog
	 */
	public void openDialog(int dialogId) {
		// -1 is passed for every missing int argument, and each overload fills one more default:
		// resId -1, handler null, message -1, calendar null, cancelable true.
		openDialog(dialogId, -1);
	}
	
	public void openDialog(int dialogId, int resId) {
		openDialog(dialogId, resId, null);
	}
	
	public void openDialog(int dialogId, int resId, Handler dialogClickHandler) {
		openDialog(dialogId, resId, dialogClickHandler, -1);
	}
	
	public void openDialog(int dialogId, int resId, Handler dialogClickHandler, int dialogMessageId) {
		openDialog(dialogId, resId, dialogClickHandler, dialogMessageId, null);
	}
	
	public void openDialog(int dialogId, int resId, Handler dialogClickHandler, int dialogMessageId, Calendar calendar) {
		openDialog(dialogId, resId, dialogClickHandler, dialogMessageId, calendar, true);
	}
	
	
	public void openDialog(int dialogId, int resId, Handler dialogClickHandler, int dialogMessageId, Calendar calendar, boolean cancelable) {
		if(this != null) {
	        FragmentManager fm = getSupportFragmentManager();

	        FragmentTransaction ft = fm.beginTransaction();
	        Fragment prev = fm.findFragmentByTag("dialog");
	        if (prev != null) {
	            // Replaces any dialog already showing, so only one "dialog"-tagged fragment exists
	            // at a time.
	            ft.remove(prev);
	        }
	        // Putting the transaction on the back stack lets the back key, and dismissDialog's
	        // popBackStack, undo it.
	        ft.addToBackStack(null);

	        // Create and show the dialog.
	        
	        EspnDialogFragment newFragment = EspnDialogFragment.newInstance(dialogId, resId, dialogClickHandler, dialogMessageId, calendar, mgr, cancelable);
	        newFragment.show(ft, "dialog");
		}
	}

    public void dismissDialog() {
        FragmentManager fm = getSupportFragmentManager();

        Fragment f = fm.findFragmentByTag("dialog");
        if (f != null) {
            // Pops the newest back-stack entry, which is the dialog only if no other entry was
            // pushed after openDialog.
            fm.popBackStack();
        }
    }
	
	public void onClick(DialogInterface dialog, int which) {
		
	}
	
	
	public boolean getFirstRun () {
		// Returns true when the key has never been written.
		return mPrefs.getBoolean("firstRun" , true);
	}
	
	public void setRunned() {
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean("firstRun", false);
		edit.commit();
	}
	
	public void firstRunPreferences() {
		mPrefs = getSharedPreferences("espnPreferences", MODE_PRIVATE);
	}
	
	
	private void setConnectionStatus() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// Reset first so that the result is false when both network infos are null.
		isConnected = false;
		
		// The active network takes precedence; the mobile network is checked only when there is no
		// active one.
		if (netInfo != null) {
			isConnected = netInfo.isConnected();
		} else if (mobNetInfo != null) {
			isConnected = mobNetInfo.isConnected();
		} 
	}

	protected void onConnectionChange(boolean isConnected) {
		
	}
	
	

}
