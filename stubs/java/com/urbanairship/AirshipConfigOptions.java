/* Stand-in for the Urban Airship push library (not served): only the members the app calls. */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
