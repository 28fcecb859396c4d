/* Stand-in for the Urban Airship push library (not served): takes the app's settings; no push service. */
package com.urbanairship.push;

public class PushManager {

	/** Sent to the intent receiver when the user opens a pushed alert; its extras are the alert's. */
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	/** Sent to the intent receiver when the device has registered with the push service. */
	public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";

	private static final PushManager sShared = new PushManager();

	private final PushPreferences mPreferences = new PushPreferences();

	public static PushManager shared() {
		return sShared;
	}

	public static void enablePush() {
	}

	public void setNotificationBuilder(CustomPushNotificationBuilder builder) {
	}

	public void setIntentReceiver(Class<?> receiver) {
	}

	public PushPreferences getPreferences() {
		return mPreferences;
	}
}
