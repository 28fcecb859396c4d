package com.solrotix.radio.ui.overflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solrotix.radio.R;
import com.solrotix.radio.ServerTestCase;
import com.solrotix.radio.push.IntentReceiver;
import com.solrotix.radio.service.DownloadService;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.service.authentication.AuthenticationService;
import com.solrotix.radio.ui.nowplaying.NowPlayingActivity;
import com.solrotix.radio.util.IntentHelper;
import com.urbanairship.push.PushManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The overflow screens (alerts, more apps, settings, web pages) and the push receiver against the
 * replacement server.
 */
public class OverflowTest extends ServerTestCase {

	private Application mApp;

	@Before
	public void signInFirst() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		signIn();
	}

	@Test
	public void notificationsShowTheServersAlertsAndATapPlaysTheStationOrEpisode() throws Exception {
		ListView list = ((NotificationsFragment) pane(open(OverflowActivity.NOTIFICATIONS, R.string.menu_notifications))).getListView();
		List<String> alerts = texts(new JSONArray(data("alerts.json")));
		waitFor(() -> rows(list, R.id.notification_title, R.id.notification_description).equals(alerts));

		Intent station = click(list, 1);
		assertEquals(1, station.getIntExtra("type", 0));
		assertEquals(sServer.base() + "/streams/chicago.aac", station.getStringExtra("stream_url"));
		assertEquals("content://com.solrotix.radio/live_stations/101", station.getDataString());
		// An episode is fetched first, so that Now Playing shows its text.
		list.performItemClick(list.getChildAt(2), 2, 0);
		waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
		Intent episode = shadowOf(mApp).getNextStartedActivity();
		assertEquals(4, episode.getIntExtra("type", 0));
		assertEquals(sServer.base() + "/audio/3001.mp3", episode.getStringExtra("stream_url"));
		assertEquals("content://com.solrotix.radio/clips/3001", episode.getDataString());
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MediaPlayerService.class),
				Robolectric.buildService(MediaPlayerService.class).create().get().onBind(episode));
		TextView title = Robolectric.buildActivity(NowPlayingActivity.class, episode).setup().get().findViewById(R.id.now_playing_info_title);
		waitFor(() -> title.getText().toString().equals("Draft Week Preview"));
	}

	@Test
	public void moreAppsShowTheServersAndroidAppsAndATapOpensTheAppsLink() throws Exception {
		Uri link = Uri.parse("market://details?id=com.example.scorecenter");
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.example.store";
		store.activityInfo.name = "Store";
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), store);
		OverflowActivity a = open(OverflowActivity.MORE_APPS, R.string.menu_more_apps);
		ListView list = ((MoreAppsFragment) pane(a)).getListView();
		List<String> apps = texts(new JSONArray(data("apps.json")).getJSONObject(0).getJSONArray("items"));
		waitFor(() -> rows(list, R.id.list_view_title, R.id.list_view_dek).equals(apps));

		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(link, opened.getData());
	}

	@Test
	public void settingsTurnNotificationsOffAndOnAtTheServerAndKeepTheSdCardBox() throws Exception {
		// At start-up the push service reports its registration; the receiver registers the user.
		mApp.sendBroadcast(new Intent(PushManager.ACTION_REGISTRATION_FINISHED).setClass(mApp, IntentReceiver.class));
		SharedPreferences prefs = mApp.getSharedPreferences("espnPreferences", 0);
		waitFor(() -> prefs.contains("alertPrefId"));
		assertEquals(PushManager.shared().getPreferences().getPushId(), alertsAtServer().get("token"));

		OverflowActivity a = open(OverflowActivity.SETTINGS, R.string.menu_settings);
		CheckBox notifications = a.findViewById(R.id.notifications_checkbox);
		assertTrue(notifications.isChecked());
		notifications.performClick();
		waitFor(() -> !prefs.getBoolean(SettingsFragment.NOTIFICATION_SETTING, true));
		assertEquals(false, alertsAtServer().get("enabled"));
		assertFalse(((CheckBox) open(OverflowActivity.SETTINGS, R.string.menu_settings).findViewById(R.id.notifications_checkbox)).isChecked());
		notifications.performClick();
		waitFor(() -> prefs.getBoolean(SettingsFragment.NOTIFICATION_SETTING, false));
		assertEquals(true, alertsAtServer().get("enabled"));
		assertTrue(((CheckBox) open(OverflowActivity.SETTINGS, R.string.menu_settings).findViewById(R.id.notifications_checkbox)).isChecked());

		CheckBox sdCard = a.findViewById(R.id.sd_card_checkbox);
		assertTrue(sdCard.isChecked());
		sdCard.performClick();
		Robolectric.buildService(DownloadService.class).create();
		assertFalse(DownloadService.getSDCardPreference());
		assertFalse(((CheckBox) open(OverflowActivity.SETTINGS, R.string.menu_settings).findViewById(R.id.sd_card_checkbox)).isChecked());
	}

	@Test
	public void aChangeTheServerRefusesShowsTheErrorAndLeavesTheBox() throws Exception {
		// Not registered for alerts, so the server knows no alert preference of this device.
		OverflowActivity a = open(OverflowActivity.SETTINGS, R.string.menu_settings);
		((CheckBox) a.findViewById(R.id.notifications_checkbox)).performClick();
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		assertTrue(((CheckBox) open(OverflowActivity.SETTINGS, R.string.menu_settings).findViewById(R.id.notifications_checkbox)).isChecked());
	}

	@Test
	public void feedbackPrivacyAndTermsOpenTheWebViewOnTheirUrl() throws Exception {
		ActivityController<OverflowActivity> overflow = Robolectric.buildActivity(OverflowActivity.class,
				overflowIntent(OverflowActivity.SEND_FEEDBACK, R.string.menu_send_feedback)).setup();
		assertEquals(mApp.getString(R.string.webview_url_sendfeedback), loadedUrl(overflow.get()));
		// The screen is single-top: the other pages reuse it.
		overflow.newIntent(overflowIntent(OverflowActivity.PRIVACY_POLICY, R.string.menu_privacypolicy));
		assertEquals(mApp.getString(R.string.webview_url_privacy_policy), loadedUrl(overflow.get()));
		overflow.newIntent(overflowIntent(OverflowActivity.TERMS, R.string.menu_terms));
		assertEquals(mApp.getString(R.string.webview_url_terms), loadedUrl(overflow.get()));
		assertEquals(mApp.getString(R.string.menu_terms), overflow.get().getTitle());
	}

	@Test
	public void anOpenedAlertFetchesTheEpisodeOrStationAndPlaysIt() throws Exception {
		mApp.sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_OPENED).setClass(mApp, IntentReceiver.class)
				.putExtra("type", "podcastEpisode").putExtra("id", "3008"));
		waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
		Intent episode = shadowOf(mApp).getNextStartedActivity();
		assertTrue((episode.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(4, episode.getIntExtra("type", 0));
		assertEquals(sServer.base() + "/audio/3008.mp3", episode.getStringExtra("stream_url"));
		assertEquals("content://com.solrotix.radio/clips/3008", episode.getDataString());
		assertEquals("Quarterback Tiers", episode.getStringExtra("title"));

		mApp.sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_OPENED).setClass(mApp, IntentReceiver.class)
				.putExtra("type", "station").putExtra("id", "104"));
		waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
		Intent station = shadowOf(mApp).getNextStartedActivity();
		assertEquals(1, station.getIntExtra("type", 0));
		assertEquals("content://com.solrotix.radio/live_stations/104", station.getDataString());
		assertEquals(sServer.base() + "/streams/boston.aac", station.getStringExtra("stream_url"));
	}

	private Intent overflowIntent(int display, int title) {
		return IntentHelper.generateOverflowIntent(mApp, display, mApp.getString(title));
	}

	private OverflowActivity open(int display, int title) {
		return Robolectric.buildActivity(OverflowActivity.class, overflowIntent(display, title)).setup().get();
	}

	private static android.support.v4.app.Fragment pane(OverflowActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.root_container);
	}

	private static String loadedUrl(OverflowActivity a) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((WebView) pane(a).getView().findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/** Taps a row; returns the Now Playing intent it started. */
	private Intent click(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, 0);
		return shadowOf(mApp).getNextStartedActivity();
	}

	private static String data(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/data", file)), "UTF-8").replace("{BASE}", sServer.base());
	}

	/** "title / description" of each item. */
	private static List<String> texts(JSONArray items) throws Exception {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			texts.add(item.getString("title") + " / " + item.getString("description"));
		}
		return texts;
	}

	/** "title / text" of each row the list shows. */
	private static List<String> rows(ListView list, int titleId, int textId) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(titleId);
			if (title != null)
				rows.add(title.getText() + " / " + ((TextView) list.getChildAt(i).findViewById(textId)).getText());
		}
		return rows;
	}

	/** The server's alerts registration of the signed-in member. */
	private Map<String, Object> alertsAtServer() {
		Map<String, Map<String, Object>> alerts = ReflectionHelpers.getField(sServer, "mAlerts");
		return alerts.get(AuthenticationService.getInstance(mApp).getSWID());
	}
}
