/* Stand-in for the Urban Airship push library (not served): a push id made once and kept. */
package com.urbanairship.push;

import android.content.SharedPreferences;

import com.urbanairship.UAirship;

import java.util.UUID;

public class PushPreferences {

	public String getPushId() {
		SharedPreferences prefs = UAirship.getApplication().getSharedPreferences("com.urbanairship.push", 0);
		String id = prefs.getString("push_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("push_id", id).commit();
		}
		return id;
	}
}
