/*
 * Tests the SportsCenter tab of the main screen: how its pause control acts on the main clip
 * player and the SportsCenter player, recovery from a released player, the ad banner, and
 * unbinding on pause. Under Robolectric, service binding is faked by registering a
 * MediaPlayerService binder on the application before the tab is built, which openTab does.
 * Service starts the tab requests are not delivered on their own, so the test finds them with
 * getNextStartedService and passes them to onStartCommand by hand. Playback state is read back
 * through the service, the shadow media player and the notification manager's shadow.
 */
package com.solrotix.radio.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;

import com.solrotix.radio.R;
import com.solrotix.radio.ServerTestCase;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.service.MediaPlayerSportsCenter;
import com.solrotix.radio.ui.widget.AdView;
import com.solrotix.radio.util.IntentHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import stub.RadioServer;

/** The SportsCenter tab: its player, and its ad banner from the replacement server on port 80. */
public class SportsCenterTest extends ServerTestCase {

	/**
	 * The Robolectric application every test and helper binds to and reads system services from.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** The main screen opened on the SportsCenter tab, bound to the given player service. */
	private BaseMainActivity openTab(MediaPlayerService service) throws Exception {
		// Any bindService call for MediaPlayerService now receives this service's binder, so the
		// tab connects to the given instance.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MediaPlayerService.class), service.onBind(null));
		BaseMainActivity a = Robolectric.buildActivity(BaseMainActivity.class, new Intent().putExtra("active_tab", "sports_center")).setup().get();
		waitFor(() -> a.findViewById(R.id.fragment_now_playing_sportscenter) != null);
		return a;
	}

	private static Bitmap banner(AdView ad) {
		// null when the banner shows no bitmap, as before the ad loads or when the ad server
		// cannot be reached.
		return ad.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) ad.getDrawable()).getBitmap() : null;
	}

	private static List<String> notified(NotificationManager notifications) {
		List<String> texts = new ArrayList<String>();
		// String.valueOf turns a missing content text into the string "null" instead of failing.
		for (Notification n : shadowOf(notifications).getAllNotifications()) texts.add(String.valueOf(shadowOf(n).getContentText()));
		return texts;
	}

	@Test
	public void playPausesTheClipAndPauseStops() throws Exception {
		signIn();
		// Every data source reports a 60000 ms length and no preparation delay, so playback can
		// start at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
		// Start id 1; the clip URL points at the shared test server.
		service.onStartCommand(IntentHelper.generateNowPlayingIntent(mApp, sServer.base() + "/audio/1.mp3", 4,
				EspnRadioContract.Clips.buildClipUri("1")).setClass(mApp, MediaPlayerService.class), 0, 1);
		waitFor(() -> service.getMediaPlayer().isPlaying());

		BaseMainActivity a = openTab(service);
		// A one-slot array, because the lambda below cannot assign to a local variable.
		Intent[] command = new Intent[1];
		// Skips other service starts until the tab asks for message 17; that intent is then handed
		// to the service by hand.
		waitFor(() -> (command[0] = shadowOf(a).getNextStartedService()) != null && command[0].getIntExtra("msg_id", -1) == 17);
		// Start id 2, following the first command.
		service.onStartCommand(command[0], 0, 2);
		View controller = a.findViewById(R.id.media_controller_id);
		waitFor(controller::isEnabled);
		// The SportsCenter player must be loaded from the URL in the SportsCenter string resource.
		assertEquals(DataSource.toDataSource(mApp.getString(R.string.SportsCenter)),
				shadowOf(service.getSportscenterMediaPlayer().getMediaPlayer()).getDataSource());

		// The first pause must stop the clip while SportsCenter keeps playing.
		controller.findViewById(R.id.pause).performClick();
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the SportsCenter notification is left.
		waitFor(() -> !service.getMediaPlayer().isPlaying() && notified(notifications).equals(asList(mApp.getString(R.string.sports_center))));
		assertTrue(service.isSportsCenterPlaying());

		// A second pause stops SportsCenter too and clears its notification.
		controller.findViewById(R.id.pause).performClick();
		waitFor(() -> notified(notifications).isEmpty());
		assertFalse(service.isSportsCenterPlaying());
	}

	@Test
	public void aReleasedSportsCenterPlayerIsReplacedAndSecureSourcesPlay() throws Exception {
		signIn();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayerSportsCenter released = Robolectric.buildService(MediaPlayerService.class).create().get().getSportscenterMediaPlayer();
		// As on a device, the released player throws when it is asked anything.
		shadowOf(released.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		released.release();
		// A second service instance must work even though the first one's player was released.
		MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
		String secure = "https://127.0.0.1/audio/1.mp3";
		// An https address; the test waits only for the player to report prepared.
		service.getSportscenterMediaPlayer().setDataSource(secure, false);
		waitFor(service::isSportsCenterPrepared);
		// The player is static: it is left unprepared, as the tab expects to find it.
		service.getSportscenterMediaPlayer().stop();
		service.onStartCommand(IntentHelper.generateNowPlayingIntent(mApp, secure, 4, EspnRadioContract.Clips.buildClipUri("1"))
				.setClass(mApp, MediaPlayerService.class), 0, 1);
		waitFor(() -> service.getMediaPlayer().isPlaying());
	}

	@Test
	public void bannerShowsTheAdAndOpensItsLinkUnlessTheAdServerIsDown() throws Exception {
		signIn();
		MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
		// The ad server is started on port 80 only for this block and stopped in finally, so the
		// second part of the test runs without it.
		RadioServer adServer = RadioServer.start(80);
		try {
			BaseMainActivity a = openTab(service);
			AdView ad = (AdView) a.findViewById(R.id.doubleclick_ad);
			waitFor(() -> banner(ad) != null);
			ad.performClick();
			// Clicking the banner starts an activity whose data is the ad's link.
			assertEquals("http://m.example.com/sportscenter", shadowOf(a).getNextStartedActivity().getDataString());
		} finally {
			adServer.stop();
		}

		BaseMainActivity a = openTab(service);
		// The ad task runs on the serial executor, so it is done once a task queued after it is.
		AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		// Waits for the marker task, which per the comment above means the ad task has also
		// finished.
		waitFor(() -> after.getStatus() == AsyncTask.Status.FINISHED);
		AdView ad = (AdView) a.findViewById(R.id.doubleclick_ad);
		assertNull(banner(ad));
		// performClick returns false because the banner has no click listener without an ad.
		assertFalse(ad.performClick());
		// The player controls stay visible whether or not the ad loads.
		assertEquals(View.VISIBLE, a.findViewById(R.id.media_controller_id).getVisibility());
	}

	@Test
	public void aPauseBeforeTheServiceAnswersStillUnbinds() throws Exception {
		signIn();
		// Built first and set up later, so the binding can be registered before the activity is
		// created.
		ActivityController<BaseMainActivity> tab = Robolectric.buildActivity(BaseMainActivity.class, new Intent().putExtra("active_tab", "sports_center"));
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MediaPlayerService.class),
				Robolectric.buildService(MediaPlayerService.class).create().get().onBind(null));
		tab.setup();
		waitFor(() -> tab.get().findViewById(R.id.fragment_now_playing_sportscenter) != null);
		// Pausing again right after resume, before the connection can answer, must still leave no
		// bound connection.
		tab.pause().resume().pause();
		assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
	}
}
