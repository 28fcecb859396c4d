/* Stand-in for the Urban Airship push library (not served): keeps the application; no network. */
package com.urbanairship;

import android.app.Application;

public class UAirship {

	private static Application sApplication;

	public static void takeOff(Application application, AirshipConfigOptions options) {
		sApplication = application;
	}

	public static Application getApplication() {
		return sApplication;
	}
}
