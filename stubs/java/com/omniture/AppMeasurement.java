/* Stand-in for the Omniture AppMeasurement library (not served): records each track() call; no network. */
package com.omniture;

import android.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppMeasurement {

	/** One snapshot per track() call, oldest first: field name to value. */
	public static final List<Map<String, Object>> sTracked = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

	public String account, channel, pageName, pageURL, currencyCode, trackingServer, events;
	public String prop1, prop2, prop5, prop9, prop17, prop45, prop47, prop48;
	public String eVar6, eVar13, eVar19, eVar31, eVar38, eVar44;
	public boolean debugTracking;

	public AppMeasurement(Application application) {
	}

	public void track() {
		Map<String, Object> snapshot = new HashMap<String, Object>();
		for (Field field : AppMeasurement.class.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				try {
					snapshot.put(field.getName(), field.get(this));
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		}
		sTracked.add(snapshot);
	}
}
