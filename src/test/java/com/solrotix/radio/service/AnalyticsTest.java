/*
 * Checks the tracking hits sent when the live radio tab opens and a station plays. The test binds
 * the media player service by hand, opens the main activity on that tab, clicks the list's second
 * row and builds the now-playing activity from the intent that the click started. It then gathers
 * the intents sent to the tracking service, runs each one through a built service, and compares
 * the recorded hits by page name.
 */
package com.solrotix.radio.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.omniture.AppMeasurement;
import com.solrotix.radio.R;
import com.solrotix.radio.ServerTestCase;
import com.solrotix.radio.service.authentication.AuthenticationService;
import com.solrotix.radio.ui.BaseMainActivity;
import com.solrotix.radio.ui.BaseSyncListFragment;
import com.solrotix.radio.ui.nowplaying.NowPlayingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsTest extends ServerTestCase {

	@Test
	public void openingATabAndPlayingAStationAreTracked() throws Exception {
		signIn();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
				Robolectric.buildService(MediaPlayerService.class).create().get().onBind(null));
		BaseMainActivity main = Robolectric.buildActivity(BaseMainActivity.class, new Intent().putExtra("active_tab", "live_radio")).setup().get();
		ListView list = ((BaseSyncListFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":1")).getListView();
		// Row 1 is clicked, so the list needs at least two children.
		waitFor(() -> list.getChildCount() > 1);
		Cursor station = (Cursor) list.getItemAtPosition(1);
		String callSign = station.getString(station.getColumnIndex("call_sign")).toLowerCase();
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Robolectric.buildActivity(NowPlayingActivity.class, shadowOf(main).getNextStartedActivity()).setup();

		List<Intent> tracking = new ArrayList<Intent>();
		waitFor(() -> {
			// Each pass takes every started service intent, keeping only those aimed at the
			// tracking service.
			for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null;)
				if (sent.getComponent().getClassName().equals(OmnitureService.class.getName())) tracking.add(sent);
			return !tracking.isEmpty() && tracking.get(tracking.size() - 1).getIntExtra("send_id", 0) == 2;
		});
		// Cleared so the count below covers only hits from these intents.
		AppMeasurement.sTracked.clear();
		for (Intent intent : tracking) Robolectric.buildService(OmnitureService.class, intent).create().startCommand(0, 1);
		waitFor(() -> AppMeasurement.sTracked.size() == tracking.size());

		Map<Object, Map<String, Object>> byPage = new HashMap<Object, Map<String, Object>>();
		// When two hits share a page name, the later one replaces the earlier.
		for (Map<String, Object> hit : AppMeasurement.sTracked) byPage.put(hit.get("pageName"), hit);
		// Page names are the app's channel (its own constant) and the section
		String channel = (String) AppMeasurement.sTracked.get(0).get("channel");
		Map<String, Object> tab = byPage.get(channel + ":live_stations");
		assertEquals(Arrays.asList("event1", AuthenticationService.getInstance(app).getSWID(), channel + ":live_stations"),
				Arrays.asList(tab.get("events"), tab.get("prop2"), tab.get("prop5")));
		Map<String, Object> play = byPage.get(channel + ":live_radio:" + callSign);
		assertEquals(Arrays.asList("event1", channel + ":" + callSign, "live_radio"),
				Arrays.asList(play.get("events"), play.get("prop45"), play.get("eVar31")));
	}
}
