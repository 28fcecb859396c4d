/* Stand-in for the Urban Airship push library (not served): holds the notification settings. */
package com.urbanairship.push;

public class CustomPushNotificationBuilder {

	public int statusBarIconDrawableId;
	public int constantNotificationId;
	public int layout;
	public int layoutIconDrawableId;
	public int layoutIconId;
	public int layoutSubjectId;
	public int layoutMessageId;
}
