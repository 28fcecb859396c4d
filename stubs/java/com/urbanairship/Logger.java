/* Stand-in for the Urban Airship push library (not served): the log level field the app sets. */
package com.urbanairship;

public class Logger {

	public static int logLevel;
}
