/*
 * Runs NowPlayingActivity and MediaPlayerService together under Robolectric. play() copies what a
 * list row does: IntentHelper starts the service and the screen from a plain activity, the
 * recorded service command goes into one MediaPlayerService kept across calls, its binder is
 * registered for the screen's bindService, and the screen is built from the recorded activity
 * intent. playStation and playEpisodes first run the sync tasks that fill the content provider
 * from the test server, then build their intents from provider rows. setUp gives every shadow
 * media player a five-second clip and clears the service's static player. shutDown sends the stop
 * command and waits until nothing plays.
 */
package com.solrotix.radio.ui.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dortevel.media.shoutcast.ShoutcastMediaPlayer;
import com.solrotix.radio.R;
import com.solrotix.radio.ServerTestCase;
import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.io.LiveStationsSyncTask;
import com.solrotix.radio.io.OnDemandClipSyncTask;
import com.solrotix.radio.io.OnDemandSyncTask;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.service.MediaPlayerShoutcast;
import com.solrotix.radio.service.MediaPlayerWrapper;
import com.solrotix.radio.util.IntentHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stub.RadioServer;

/**
 * Now Playing and the playback service, started as a list row starts them: station 101's
 * Shoutcast stream and show 201's episode queue from the replacement server.
 */
public class NowPlayingTest extends ServerTestCase {

	/**
	 * Every shadow media player reports clips of this length; playsEpisodeQueue advances the clock
	 * by it to reach a clip's end.
	 */
	private static final int CLIP_MS = 5000;
	/**
	 * The id the service posts its playback notification under, read back through the shadow
	 * NotificationManager.
	 */
	private static final int NOW_PLAYING_NOTIFICATION = 9512020;
	private static final Uri STATION = EspnRadioContract.LiveStations.buildLiveStationUri("101");
	/** The columns Now Playing loads a station and an episode with. */
	private static final String[] LIVE = Queries.LiveStationsList.PROJECTION, EPISODE = Queries.DownloadQuery.PROJECTION;

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Built on the first play and reused afterwards, so later commands reach the same service, as
	 * they would on a device.
	 */
	private ServiceController<MediaPlayerService> mServiceController;
	private MediaPlayerService mService;
	private ActivityController<NowPlayingActivity> mScreenController;
	private NowPlayingActivity mScreen;

	@Before
	public void setUp() throws Exception {
		signIn();
		// The host's media player: every clip URL holds five seconds of audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
		// The players are static, so the previous test's would outlive its service.
		ReflectionHelpers.setStaticField(MediaPlayerService.class, "mMediaPlayer", null);
	}

	/** Shuts playback down as the overflow's exit does. */
	@After
	public void shutDown() throws Exception {
		if (mServiceController != null) {
			// The stop command runs only if a test built a service, and the wait makes sure
			// playback has ended.
			mServiceController.withIntent(new Intent().putExtra("msg_id", 32)).startCommand(0, 99);
			waitFor(() -> !mService.getMediaPlayer().isPlaying());
		}
	}

	/** Starts Now Playing and the service as a list row does, with the new screen bound to it. */
	private void play(Intent intent) {
		// The previous screen is paused and stopped before the next one is built.
		if (mScreenController != null) {
			mScreenController.pause().stop();
		}
		// A plain activity gives IntentHelper something to start from, and its shadow records the
		// started service and activity.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(list).clearStartedServices();
		shadowOf(list).clearNextStartedActivities();
		IntentHelper.startNowPlayingActivity(list, intent);
		Intent command = shadowOf(list).getNextStartedService();
		// The recorded service intent must target MediaPlayerService before it is replayed.
		assertEquals(MediaPlayerService.class.getName(), command.getComponent().getClassName());
		if (mServiceController == null) {
			mServiceController = Robolectric.buildService(MediaPlayerService.class, command).create();
			mService = mServiceController.get();
		}
		// The command reaches the service only through startCommand, because Robolectric does not
		// deliver started services itself.
		mServiceController.withIntent(command).startCommand(0, 1);
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MediaPlayerService.class),
				mService.onBind(command));
		// The screen is built from the activity intent IntentHelper recorded, after the binder is
		// registered so its bind succeeds.
		mScreenController = Robolectric.buildActivity(NowPlayingActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		mScreen = mScreenController.get();
	}

	/** Syncs the live stations and plays station 101 as its Live Radio row does; returns the row. */
	private String[] playStation() throws Exception {
		new LiveStationsSyncTask(mApp).execute();
		// Sync runs asynchronously, so the test polls the provider until station 101's row exists.
		waitFor(() -> rows(STATION, LIVE, null).size() == 1);
		String[] station = rows(STATION, LIVE, null).get(0);
		play(IntentHelper.generateNowPlayingIntent(mApp, station[6], 1, STATION, null, -1, station[2]));
		// The controls show the stream's buttons (no previous and next) once it has started.
		waitFor(() -> mService.getMediaPlayer().isPlaying() && mScreen.findViewById(R.id.media_controller_id).isShown()
				&& mScreen.findViewById(R.id.pause).isShown() && mScreen.findViewById(R.id.pause).isEnabled()
				&& mScreen.findViewById(R.id.prev).getVisibility() == View.GONE);
		return station;
	}

	/** Syncs show 201's episodes and plays the newest with the queue its episode list builds. */
	private List<Intent> playEpisodes() throws Exception {
		new OnDemandSyncTask(mApp).execute();
		// Episodes are synced only after show 201's row exists, and the show must end up with
		// three episodes.
		waitFor(() -> rows(EspnRadioContract.Shows.buildShowUri("201"), null, null).size() == 1);
		new OnDemandClipSyncTask("201", mApp).execute();
		Uri episodes = EspnRadioContract.Shows.buildClipsUri("201");
		waitFor(() -> rows(episodes, EPISODE, null).size() == 3);
		ArrayList<Intent> queue = new ArrayList<Intent>();
		// Newest first; queue.size() gives each entry its own index, 0, 1 and 2.
		for (String[] episode : rows(episodes, EPISODE, "broadcast_date DESC")) {
			queue.add(IntentHelper.generateNowPlayingIntent(mApp, episode[11], 4,
					EspnRadioContract.Clips.buildClipUri(episode[1]), null, queue.size(), episode[13]));
		}
		Intent first = queue.get(0);
		// The played intent carries the whole queue and starts at index 0, so next and prev move
		// through it.
		play(IntentHelper.generateNowPlayingIntent(mApp, first.getStringExtra("stream_url"), 4, first.getData(), queue, 0,
				first.getStringExtra("title")));
		// The controls show the clip's buttons (previous and next) once its player has started.
		waitFor(() -> playing(first) && mScreen.findViewById(R.id.pause).isEnabled() && mScreen.findViewById(R.id.next).isShown());
		return queue;
	}

	private List<String[]> rows(Uri uri, String[] projection, String order) {
		Cursor c = mApp.getContentResolver().query(uri, projection, null, null, order);
		List<String[]> rows = new ArrayList<String[]>();
		// Each row is copied into strings so the cursor can be closed before returning.
		while (c.moveToNext()) {
			String[] row = new String[c.getColumnCount()];
			for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
			rows.add(row);
		}
		c.close();
		return rows;
	}

	/**
	 * The screen shows the clip, and the service's media player plays its audio. The service
	 * swaps its player on its own thread, so until then it may still hold the live one.
	 */
	private boolean playing(Intent clip) {
		// Until the service swaps in its clip wrapper this returns false instead of failing the
		// cast.
		if (!(mService.getMediaPlayer() instanceof MediaPlayerWrapper)) return false;
		ShadowMediaPlayer player = shadowOf(((MediaPlayerWrapper) mService.getMediaPlayer()).getMediaPlayer());
		// The screen's title, the service's playing flag, the shadow player's STARTED state and
		// its data source must all match the clip.
		return clip.getStringExtra("title").equals(text(R.id.now_playing_info_title)) && mService.getMediaPlayer().isPlaying()
				&& player.getState() == ShadowMediaPlayer.State.STARTED
				&& player.getDataSource().equals(DataSource.toDataSource(clip.getStringExtra("stream_url")));
	}

	private ShoutcastMediaPlayer stream() {
		// The cast fails if the service currently holds a clip player instead of the stream
		// player.
		return ((MediaPlayerShoutcast) mService.getMediaPlayer()).getMediaPlayer();
	}

	/** Clicks a view that the user can see and use. */
	private void click(int id) {
		View view = mScreen.findViewById(id);
		// Checked first because performClick would still fire on a hidden or disabled view.
		assertTrue(view.isShown() && view.isEnabled());
		view.performClick();
		// Idling the main looper runs whatever the click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		TextView view = (TextView) mScreen.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	private String dialogText() {
		Fragment dialog = mScreen.getSupportFragmentManager().findFragmentByTag("dialog");
		// Null while no dialog exists or its view has not been created yet.
		return dialog == null || dialog.getView() == null ? null
				: ((TextView) dialog.getView().findViewById(R.id.dialog_text_message)).getText().toString();
	}

	@Test
	public void playsLiveStation() throws Exception {
		String[] station = playStation();
		assertEquals(ShoutcastMediaPlayer.State.playing, stream().getState());
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's text names the station, and it is looked up by the service's
		// notification id.
		assertEquals("Sports Radio 1000 Chicago", shadowOf(shadowOf(notifications).getNotification(NOW_PLAYING_NOTIFICATION)).getContentText());
		waitFor(() -> station[9].equals(text(R.id.now_playing_info_title)));
		// The show time reads as two parts joined by " - ".
		assertTrue(text(R.id.now_playing_info_show_time).matches(".+ - .+"));
		// One of the row's columns holds a JSON object; each guest's name in it must appear on its
		// own line of the schedule.
		JSONArray guests = new JSONObject(station[5]).getJSONArray("guests");
		for (int i = 0; i < guests.length(); i++) {
			assertTrue(text(R.id.now_playing_info_schedule).contains(" - " + guests.getJSONObject(i).getString("name") + "\n"));
		}
	}

	@Test
	public void controllerPausesResumesAndStops() throws Exception {
		List<Intent> queue = playEpisodes();
		// On a clip the button toggles pause and play on the same clip.
		click(R.id.pause);
		assertFalse(mService.getMediaPlayer().isPlaying());
		click(R.id.pause);
		assertTrue(playing(queue.get(0)));

		// A live stream's button stops it; the next click connects again.
		playStation();
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		click(R.id.pause);
		// On a live stream the same button stops it: the stream returns to unprepared and the
		// notification goes away.
		assertEquals(ShoutcastMediaPlayer.State.unprepared, stream().getState());
		waitFor(() -> shadowOf(notifications).getNotification(NOW_PLAYING_NOTIFICATION) == null);
		click(R.id.pause);
		// The second click connects again and waits until the stream plays and the button is
		// usable.
		waitFor(() -> stream().getState() == ShoutcastMediaPlayer.State.playing && mScreen.findViewById(R.id.pause).isEnabled());
	}

	@Test
	public void playsEpisodeQueue() throws Exception {
		List<Intent> queue = playEpisodes();
		// next and prev move through the queue in order.
		click(R.id.next);
		waitFor(() -> playing(queue.get(1)));
		click(R.id.prev);
		waitFor(() -> playing(queue.get(0)));
		// The host plays the clip to its end; the next one starts.
		ShadowSystemClock.advanceBy(Duration.ofMillis(CLIP_MS));
		waitFor(() -> playing(queue.get(1)));
	}

	@Test
	public void favouriteShareAndThumbs() throws Exception {
		playStation();
		View favorite = mScreen.findViewById(R.id.menu_favorite);
		click(R.id.menu_favorite);
		// Favouriting flips a provider column of the station row between "1" and "0" along with
		// the button's selected state.
		waitFor(() -> favorite.isSelected() && "1".equals(rows(STATION, LIVE, null).get(0)[10]));
		click(R.id.menu_favorite);
		waitFor(() -> !favorite.isSelected() && "0".equals(rows(STATION, LIVE, null).get(0)[10]));
		click(R.id.menu_share);
		// Share starts a chooser that wraps a text intent, whose text must end with the station's
		// share link.
		Intent chooser = shadowOf(mScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.endsWith(" http://radio.example/share?s=chicago"));

		// The controller's thumbs rate the clip through the screen's thumb buttons.
		playEpisodes();
		// The clip's URI is taken from the service's current intent, because playEpisodes picked
		// the clip from provider order.
		Uri clip = mService.getCurrentIntent().getData();
		click(R.id.thumb_up);
		// Thumbs up stores "1" and thumbs down "0" in the clip row, and the screen's menu thumbs
		// reflect each.
		waitFor(() -> "1".equals(rows(clip, EPISODE, null).get(0)[19]) && mScreen.findViewById(R.id.menu_thumb_up).isSelected());
		click(R.id.thumb_down);
		waitFor(() -> "0".equals(rows(clip, EPISODE, null).get(0)[19]) && mScreen.findViewById(R.id.menu_thumb_down).isSelected());
	}

	@Test
	public void messagesTheHost() throws Exception {
		String[] station = playStation();
		waitFor(() -> station[9].equals(text(R.id.now_playing_info_title)));
		// The test server's recorded messages are read through reflection.
		List<Map<String, Object>> messages = ReflectionHelpers.getField(sServer, "mMessages");
		// An empty text, then a message, then the same message again, which the server refuses.
		String[] texts = { "", "Great show", "Great show" };
		int[] answers = { R.string.message_host_error, R.string.message_host_success, R.string.message_host_failure };
		// Each round reopens the message panel, sends a text and dismisses the answer dialog.
		for (int i = 0; i < texts.length; i++) {
			click(R.id.menu_message_host);
			((EditText) mScreen.findViewById(R.id.now_playing_message)).setText(texts[i]);
			View send = mScreen.findViewById(R.id.send_message);
			send.performClick();
			// Sending turns the button off until the answer is in.
			assertEquals(i == 0, send.isEnabled());
			String answer = mScreen.getString(answers[i]);
			waitFor(() -> answer.equals(dialogText()));
			mScreen.dismissDialog();
		}
		// Only the first "Great show" reaches the server, and it carries the show's title.
		assertEquals(1, messages.size());
		assertEquals("Great show", messages.get(0).get("comments"));
		assertEquals(station[9], messages.get(0).get("show"));
	}

	@Test
	public void audioFocusAndConnectivity() throws Exception {
		playEpisodes();
		AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		// The listener of the last audio focus request is the service's; a transient loss pauses
		// and a gain resumes.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		waitFor(() -> !mService.getMediaPlayer().isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		waitFor(() -> mService.getMediaPlayer().isPlaying());

		// The station's stream drops while the device is offline (the screen is closed), and
		// comes back when the network does.
		playStation();
		// The screen is closed first, so only the service reacts to the drop.
		mScreenController.pause().stop();
		ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// The port is kept so the server comes back on the same address and the synced stream URLs
		// still work.
		int port = Uri.parse(sServer.base()).getPort();
		sServer.stop();
		try {
			waitFor(() -> mService.getMediaPlayer().isInErrorState());
		} finally {
			// Restarted in finally so later tests still have a server.
			sServer = RadioServer.start(port);
		}
		shadowOf(connectivity).setActiveNetworkInfo(online);
		// The real network info is restored and a connectivity broadcast is sent, after which the
		// stream must play again.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> stream().getState() == ShoutcastMediaPlayer.State.playing);
	}

	@Test
	public void aDeadStreamIsRebuiltOnceThenShowsThePlayerError() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer dead = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		dead.createContext("/", exchange -> {
			requests.incrementAndGet();
			// Every request gets 404 with no body; the count shows how many times the player
			// connected.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		dead.start();
		try {
			// As on a device, the screen is up before the service takes the command.
			Intent intent = IntentHelper.generateNowPlayingIntent(mApp, "http://127.0.0.1:" + dead.getAddress().getPort() + "/dead.aac",
					1, STATION, null, -1, "Dead");
			// The service is built and its binder registered before the screen, and the command
			// comes last, as on a device.
			mServiceController = Robolectric.buildService(MediaPlayerService.class, intent).create();
			mService = mServiceController.get();
			shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MediaPlayerService.class), mService.onBind(intent));
			mScreen = Robolectric.buildActivity(NowPlayingActivity.class, intent).setup().get();
			mServiceController.withIntent(intent).startCommand(0, 1);
			String error = mScreen.getString(R.string.media_player_error);
			waitFor(() -> error.equals(dialogText()));
			int made = requests.get();
			// The request thread is real, so the test sleeps in real time before checking that no
			// further request came after the error.
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(made, requests.get());
		} finally {
			dead.stop(0);
		}
	}

	@Test
	public void theScreenTakesASendKeyAQuickPauseAndARestore() throws Exception {
		playStation();
		// A keyboard's Send action comes without a key event.
		click(R.id.menu_message_host);
		((EditText) mScreen.findViewById(R.id.now_playing_message)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		// Paused again before the service answers the new bind: the bind is undone all the same.
		mScreenController.pause().resume().pause();
		assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
		// The system restores the image page with the screen.
		mScreenController.resume();
		click(R.id.menu_info);
		click(R.id.menu_image);
		mScreenController.recreate();
		waitFor(() -> mScreenController.get().findViewById(R.id.now_playing_info_title).isShown());
	}

	@Test
	public void aScreenOpenedWithNothingPlayingShowsThePlayingStationWhenItComesBack() throws Exception {
		mServiceController = Robolectric.buildService(MediaPlayerService.class).create();
		mService = mServiceController.get();
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MediaPlayerService.class), mService.onBind(null));
		ActivityController<NowPlayingActivity> empty = Robolectric.buildActivity(NowPlayingActivity.class, new Intent().putExtra("type", 0)).setup();
		View content = empty.get().findViewById(R.id.fragment_now_playing);
		waitFor(() -> empty.get().findViewById(R.id.now_playing_empty_helper).isShown());
		String[] station = playStation();
		empty.pause().resume();
		waitFor(() -> content.isShown() && station[9].equals(((TextView) content.findViewById(R.id.now_playing_info_title)).getText().toString()));
		assertFalse(empty.get().findViewById(R.id.now_playing_empty_helper).isShown());
	}

	@Test
	public void aStationPickedWhileAnotherPreparesPlaysOnItsFirstConnection() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer second = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		second.createContext("/", exchange -> {
			requests.incrementAndGet();
			// The second station's server redirects every request to a stream on the test server
			// and counts how often it is asked.
			exchange.getResponseHeaders().set("Location", sServer.base() + "/streams/second.mp3");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		second.start();
		try {
			mServiceController = Robolectric.buildService(MediaPlayerService.class).create();
			mService = mServiceController.get();
			// Both wait in the service's queue, so the first stream is replaced before it reports.
			mServiceController.withIntent(IntentHelper.generateNowPlayingIntent(mApp, sServer.base() + "/streams/first.mp3", 1,
					STATION, null, -1, "First")).startCommand(0, 1);
			// The second command is queued right behind the first, so it replaces the first stream
			// before that one reports.
			mServiceController.withIntent(IntentHelper.generateNowPlayingIntent(mApp, "http://127.0.0.1:" + second.getAddress().getPort()
					+ "/second.mp3", 1, EspnRadioContract.LiveStations.buildLiveStationUri("102"), null, -1, "Second")).startCommand(0, 2);
			waitFor(() -> mService.getMediaPlayer().isPlaying());
			// One request means the second station played on its first connection, with no retry.
			assertEquals(1, requests.get());
		} finally {
			second.stop(0);
		}
	}

	@Test
	public void aClipPlayerIsReleasedWhenReplacedAndOnceReleasedMakesWayForTheNext() throws Exception {
		MediaPlayer first = playClip("1");
		playClip("2");
		// Playing clip 2 must release clip 1's player, which leaves it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		// As on a device, the released player throws when it is asked anything.
		MediaPlayerWrapper clip = (MediaPlayerWrapper) mService.getMediaPlayer();
		// EMULATE makes the shadow throw on calls in an invalid state.
		shadowOf(clip.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// The wrapper is released by hand; clip 3 must still start a new player.
		clip.release();
		playClip("3");
	}

	@Test
	public void aPauseCurrentCommandForSportsCenterPausesTheClip() throws Exception {
		playClip("1");
		// A pause-current command tagged with the SportsCenter media type must pause the clip that
		// is playing.
		mServiceController.withIntent(new Intent().putExtra("msg_id", MediaPlayerService.MSG_PAUSE_CURRENT)
				.putExtra(MediaPlayerService.MEDIA_TYPE, MediaPlayerService.PLAY_SPORTSCENTER)).startCommand(0, 2);
		waitFor(() -> !mService.getMediaPlayer().isPlaying());
	}

	/** Plays clip n's audio in the service alone, started on first use; returns its player once it plays. */
	private MediaPlayer playClip(String n) throws Exception {
		if (mServiceController == null) {
			mServiceController = Robolectric.buildService(MediaPlayerService.class).create();
			mService = mServiceController.get();
		}
		String url = sServer.base() + "/audio/" + n + ".mp3";
		// This intent carries no queue, so the service plays the single clip.
		mServiceController.withIntent(IntentHelper.generateNowPlayingIntent(mApp, url, 4, EspnRadioContract.Clips.buildClipUri(n)))
				.startCommand(0, 1);
		// The wait needs both playback and a data source equal to this clip's URL, so a previous
		// clip still playing does not count.
		waitFor(() -> mService.getMediaPlayer().isPlaying()
				&& shadowOf(((MediaPlayerWrapper) mService.getMediaPlayer()).getMediaPlayer()).getDataSource().equals(DataSource.toDataSource(url)));
		return ((MediaPlayerWrapper) mService.getMediaPlayer()).getMediaPlayer();
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsFloatingController() throws Exception {
		playEpisodes();
		// The portrait screen sees the landscape display and opens the landscape one.
		Intent landscape = shadowOf(mScreen).getNextStartedActivity();
		// Under the land qualifier the portrait screen starts the landscape one, which is then
		// built from that intent.
		assertEquals(NowPlayingLandscapeActivity.class.getName(), landscape.getComponent().getClassName());
		mScreen = Robolectric.buildActivity(NowPlayingLandscapeActivity.class, landscape).setup().get();
		// After idling the landscape screen must still be open and show a usable floating
		// controller.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mScreen.isFinishing());
		View floating = mScreen.findViewById(R.id.media_controller_floating);
		assertTrue(floating.isShown() && floating.isEnabled());
	}
}
