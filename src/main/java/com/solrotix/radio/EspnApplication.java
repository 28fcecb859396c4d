package com.solrotix.radio;

import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;

import com.solrotix.radio.push.IntentReceiver;
import com.solrotix.radio.util.AppDetails;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.CustomPushNotificationBuilder;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

public class EspnApplication extends Application {

	/**
	 * Loaded once per process in onCreate and shared by all callers; the getters return null until
	 * onCreate has run.
	 */
	private static Typeface roboto;
	private static Typeface robotoBold;

	/**
	 * Runs before any activity starts, so the fonts and push setup are ready for the first screen.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize the custom typefaces
		roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		robotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

		// Initialize UA
		initializeUrbanAirship();
	}

	/**
	 * Initializes the Urban Airship library settings and push capabilities.
	 */
	void initializeUrbanAirship() {
	
		// Populate AirshipConfigOptions with app-specific values from an
		// airshipconfig.properties file.
		AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);

		// Take-off UAirship
		UAirship.takeOff(this, options);

		// Set the log level
		Logger.logLevel = AppDetails.isReleaseMode(this) ? Log.ERROR : Log.VERBOSE;

		// Custom notification builder using the app icon and layout
		CustomPushNotificationBuilder nb = new CustomPushNotificationBuilder();
		// The ids below must name views inside R.layout.notification, which the builder fills with
		// the icon, subject and message of each push.
		nb.statusBarIconDrawableId = R.drawable.ic_launcher;
		nb.constantNotificationId = 100;				 // Show only one notification in the drawer across all push alerts
		nb.layout = R.layout.notification;
		nb.layoutIconDrawableId = R.drawable.ic_launcher;
		nb.layoutIconId = R.id.icon;
		nb.layoutSubjectId = R.id.subject;
		nb.layoutMessageId = R.id.message;
		PushManager.shared().setNotificationBuilder(nb);

		// Set the shared intent receiver for use with push notifications
		PushManager.shared().setIntentReceiver(IntentReceiver.class);

		// Enable push notifications
		PushManager.enablePush();

		// Fetch the Push ID if a release version is installed
		if (AppDetails.isReleaseMode(this)) {
			PushPreferences prefs = PushManager.shared().getPreferences();
			prefs.getPushId();
		}
	}

	public Typeface getRobotoFont() {
		return roboto;
	}

	public Typeface getRobotoBoldFont() {
		return robotoBold;
	}
}
