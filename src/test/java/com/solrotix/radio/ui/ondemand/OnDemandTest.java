/*
 * Drives the On Demand list of shows, a show's episode screen and the Downloads tab through
 * Robolectric, checking what they display, the intents they start, and the files and provider rows
 * that downloads leave. Each test builds fresh activities through onDemandTab or openShow and
 * reads lists through titles and row, which first idle the main looper so loaders and posted
 * results land. Intents aimed at the download service pile up in the shadow application until pump
 * hands them to mService; other started services are kept in mStarted. With mHold set, the
 * observer on the downloads URI parks a download thread at each announcement, so a test can step a
 * download one change at a time. letGo clears the hold after each test so no thread stays parked.
 */
package com.solrotix.radio.ui.ondemand;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.solrotix.radio.R;
import com.solrotix.radio.ServerTestCase;
import com.solrotix.radio.api.ApiManager;
import com.solrotix.radio.io.OnDemandAddFavoriteTask;
import com.solrotix.radio.io.OnDemandClipSyncTask;
import com.solrotix.radio.provider.EspnRadioContract.Clips;
import com.solrotix.radio.provider.EspnRadioContract.Shows;
import com.solrotix.radio.service.DownloadService;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.ui.BaseMainActivity;
import com.solrotix.radio.ui.downloads.DownloadsFragment;
import com.solrotix.radio.util.ListFragmentSearchHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The On Demand and Downloads tabs, a show's episodes and their downloads, against the
 * replacement server. One DownloadService is built per test and fed the intents that the screens
 * and its download threads send.
 */
@Config(shadows = OnDemandTest.ResultsOnHandler.class)
public class OnDemandTest extends ServerTestCase {

	/**
	 * The shadow of this application records the activities, services and popups the screens
	 * start.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final ContentResolver mResolver = mApp.getContentResolver();
	/**
	 * Built in setUp and never started; pump calls its onStartCommand directly in the test's
	 * thread.
	 */
	private DownloadService mService;
	/** Intents started for anything but the download service. */
	private final List<Intent> mStarted = new ArrayList<>();
	/** While set, a download thread waits for mGo each time it announces a change of the downloads. */
	private volatile boolean mHold;
	/**
	 * mHeld counts announcements a parked thread has reached, and mGo counts permissions to go on.
	 * Both start at zero, so the first held announcement blocks until the test releases mGo once.
	 */
	private final Semaphore mHeld = new Semaphore(0), mGo = new Semaphore(0);
	/**
	 * Replaced by each onDemandTab call; filter and the search tests read its header and menu.
	 */
	private BaseMainActivity mMain;
	/**
	 * Episode list of the screen openShow opened; click, progress and done look up rows in it.
	 */
	private ListView mClips;
	/**
	 * Set by openShow and read by the shows observer on whatever thread announces the change.
	 */
	private volatile Uri mShowClips;
	/**
	 * Set by the failure test's poll, since a lambda cannot assign a local variable.
	 */
	private Fragment mDialog;

	/**
	 * Android hands a ResultReceiver's results to its handler; Robolectric's own shadow runs them in
	 * the sender's thread, here a download thread touching the row's views.
	 */
	@Implements(ResultReceiver.class)
	public static class ResultsOnHandler {
		/**
		 * Robolectric injects the receiver this shadow stands in for.
		 */
		@RealObject
		private ResultReceiver mReceiver;

		@Implementation
		protected void send(int code, Bundle data) {
			// Reads the handler the receiver was built with. Posting to it runs onReceiveResult on
			// that handler's looper, so for a main-thread handler the result waits until the test
			// idles the main looper.
			Handler handler = ReflectionHelpers.getField(mReceiver, "mHandler");
			handler.post(() -> ReflectionHelpers.callInstanceMethod(mReceiver, "onReceiveResult",
					ClassParameter.from(int.class, code), ClassParameter.from(Bundle.class, data)));
		}
	}

	@Before
	public void setUp() throws Exception {
		signIn();
		// The download queue is static, so it outlives earlier tests.
		((Map<?, ?>) ReflectionHelpers.getStaticField(DownloadService.class, "sQueue")).clear();
		// Every intent reaches this service through pump, never through Robolectric's service
		// start.
		mService = Robolectric.buildService(DownloadService.class).create().get();
		// false means only DOWNLOADS_URI itself is observed, not URIs below it.
		mResolver.registerContentObserver(Clips.DOWNLOADS_URI, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean self) {
				// Only threads off the main looper are held; parking the main thread would stop
				// the test itself, which also changes downloads there.
				if (mHold && Looper.myLooper() != Looper.getMainLooper()) {
					mHeld.release();
					// Uninterruptible, so a parked thread moves on only when the test or letGo
					// releases mGo.
					mGo.acquireUninterruptibly();
				}
			}
		});
		// Android tells observers of a changed URI's descendants too (a change of shows reaches
		// shows/201/clips); Robolectric does not, so the open show's episodes are told here.
		mResolver.registerContentObserver(Shows.CONTENT_URI, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean self) {
				// Null until openShow runs, so tests without an open show forward nothing.
				if (mShowClips != null) mResolver.notifyChange(mShowClips, null);
			}
		});
	}

	@After
	public void letGo() {
		// Clearing mHold first stops new holds; the ten permits then free up to ten threads
		// already parked in the observer.
		mHold = false;
		mGo.release(10);
	}

	@Test
	public void showsComeNewestFirstSortByTitleAndFilterToFavourites() throws Exception {
		ListView shows = onDemandTab();
		assertEquals(asList("The Fantasy Lineup", "Diamond Daily", "Football Today", "Hoops Nightly"), titles(shows));
		// Position 1 of the drop-down sorts by title. The list reloads asynchronously, hence
		// waitFor rather than an assert.
		filter(1);
		waitFor(() -> titles(shows).equals(asList("Diamond Daily", "Football Today", "Hoops Nightly", "The Fantasy Lineup")));
		// Position 2 keeps only favourites, of which the member has none yet.
		filter(2);
		waitFor(() -> titles(shows).isEmpty());
		// Making show 202 a favourite changes the shows, which reloads the filtered list to hold
		// only that show.
		new OnDemandAddFavoriteTask(mMain).execute("202");
		waitFor(() -> titles(shows).equals(asList("Hoops Nightly")));
		// Position 0 returns to every show.
		filter(0);
		waitFor(() -> titles(shows).size() == 4);
	}

	@Test
	public void aSearchFindsShowsByNameAndABlankOrEmptiedOneListsEveryShow() throws Exception {
		ListView shows = onDemandTab();
		List<String> all = titles(shows);
		// Clicking the menu item opens the SearchView the tab listens to; setQuery with false
		// changes the text without submitting it.
		shadowOf(mMain).clickMenuItem(R.id.menu_search);
		SearchView search = (SearchView) shadowOf(mMain).getOptionsMenu().findItem(R.id.menu_search).getActionView();
		search.setQuery("hoops", false);
		waitFor(() -> titles(shows).equals(asList("Hoops Nightly")));
		// Text of spaces alone counts as no search.
		search.setQuery("   ", false);
		waitFor(() -> titles(shows).equals(all));
		search.setQuery("hoops", false);
		waitFor(() -> titles(shows).equals(asList("Hoops Nightly")));
		search.setQuery("", false);
		waitFor(() -> titles(shows).equals(all));
	}

	@Test
	public void aShowListsItsEpisodesAndItsFavouriteButtonSetsTheServersFavourite() throws Exception {
		OnDemandClipsActivity show = openShow("Football Today");
		assertEquals(asList("Bears Offense Under the New Coach", "Cowboys and Giants Open Camp", "Draft Week Preview"), titles(mClips));
		View newest = row(mClips, "Bears Offense Under the New Coach");
		assertEquals("05/06", text(newest, R.id.list_view_date));
		assertEquals("26:30", text(newest, R.id.list_view_length));
		// The favourite button sits in the show screen's menu; each click toggles the server's
		// favourite, and the button's selected state follows it.
		View favourite = show.findViewById(R.id.menu_favorite);
		favourite.performClick();
		// favourites() fetches the server's list on every poll, so this waits until the server
		// itself lists show 201.
		waitFor(() -> favourites().contains("\"id\":201"));
		assertTrue(favourite.isSelected());
		favourite.performClick();
		waitFor(() -> !favourites().contains("\"id\":201"));
		assertFalse(favourite.isSelected());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void tappingAnEpisodePlaysTheShowsEpisodesFromThatOne() throws Exception {
		OnDemandClipsActivity show = openShow("The Fantasy Lineup");
		row(mClips, "Quarterback Tiers").performClick();
		// The click starts both the player screen and the player service: the screen's intent is
		// read from the shadow activity, and the service's through pump, which keeps non-download
		// services in mStarted.
		Intent screen = shadowOf(show).getNextStartedActivity();
		pump();
		Intent service = mStarted.get(mStarted.size() - 1);
		assertEquals(MediaPlayerService.class.getName(), service.getComponent().getClassName());
		// Both intents must carry the same request: the tapped episode's stream and position 1 in
		// a queue of all three episodes, 3009, 3008 and 3007, with Quarterback Tiers as 3008.
		for (Intent play : asList(screen, service)) {
			assertEquals(4, play.getIntExtra("type", 0));
			assertEquals(sServer.base() + "/audio/3008.mp3", play.getStringExtra("stream_url"));
			assertEquals(1, play.getIntExtra("queue_position", -1));
			List<String> queue = new ArrayList<>();
			for (Intent i : (ArrayList<Intent>) play.getSerializableExtra("queue")) queue.add(i.getData().getLastPathSegment());
			assertEquals(asList("3009", "3008", "3007"), queue);
		}
	}

	@Test
	public void aDownloadShowsProgressThenDoneCancelStopsOneAndDownloadAllQueuesEveryEpisode() throws Exception {
		OnDemandClipsActivity show = openShow("Football Today");
		String draft = "Draft Week Preview", camp = "Cowboys and Giants Open Camp", bears = "Bears Offense Under the New Coach";
		// From here each DOWNLOADS_URI announcement from the download thread parks it until mGo is
		// released.
		mHold = true;
		click(draft, R.id.list_view_download);
		waitFor(mHeld::tryAcquire); // the answer's headers are in
		// While the thread is parked, the bar already has the response's length, 80666 bytes, as
		// its max and no progress yet.
		waitFor(() -> progress(draft).getMax() == 80666 && progress(draft).getProgress() == 0);
		mGo.release();
		waitFor(mHeld::tryAcquire); // all bytes are in
		waitFor(() -> progress(draft).getProgress() > 0);
		mGo.release();
		waitFor(() -> done(draft));
		// Draft Week Preview is clip 3001 of show 201; its saved file must match, byte for byte,
		// what the server serves at that URL.
		assertArrayEquals(bytes(sServer.base() + "/audio/3001.mp3"), Files.readAllBytes(file("201", "3001").toPath()));

		click(camp, R.id.list_view_download);
		waitFor(mHeld::tryAcquire);
		waitFor(() -> progress(camp).getMax() == 80666);
		// Cancel is clicked while the thread is parked after the headers, before it reports any
		// bytes.
		click(camp, R.id.download_cancel);
		mGo.release();
		// pump runs inside the poll because the thread reports back by starting the service, and
		// only pump hands that intent over.
		waitFor(() -> pump().contains(3)); // the thread stops and reports back
		waitFor(() -> !row(mClips, camp).findViewById(R.id.list_view_download).isSelected());
		assertFalse(file("201", "3002").exists());

		// pump hands the download-all requests to the service; one thread then parks at its first
		// announcement.
		show.findViewById(R.id.menu_download_all).performClick();
		pump();
		waitFor(mHeld::tryAcquire);
		// Cowboys and Giants Open Camp is running while the other episode shows its queued label.
		waitFor(() -> progress(camp).getMax() == 80666 && row(mClips, bears).findViewById(R.id.download_queued).isShown());
		// Holding ends and one release frees the parked thread; later announcements pass straight
		// through.
		mHold = false;
		mGo.release();
		// Each poll pumps again, so intents the threads start while finishing reach the service.
		waitFor(() -> {
			pump();
			return done(camp) && done(bears);
		});
	}

	@SuppressWarnings("unchecked")
	@Test
	public void theDownloadsTabListsDownloadsPlaysTheLocalFileAndDeletesTheSelected() throws Exception {
		openShow("Football Today");
		click("Draft Week Preview", R.id.list_view_download);
		waitFor(() -> {
			pump();
			return done("Draft Week Preview");
		});
		// An earlier run of the app left another episode queued ahead of it.
		ContentValues left = new ContentValues();
		// Value 2 is the one that shows the queued label in
		// aQueuedDownloadThatStartsShowsItsPercent.
		left.put("is_downloading", 2);
		left.put("download_start_time", 0);
		mResolver.update(Clips.buildClipUri("3002"), left, null, null);
		// The SportsCenter tab next to it binds the player service.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MediaPlayerService.class),
				Robolectric.buildService(MediaPlayerService.class).create().get().onBind(null));
		// The extra opens the main activity on the Downloads tab.
		BaseMainActivity main = Robolectric.buildActivity(BaseMainActivity.class, new Intent().putExtra("active_tab", "downlaods")).setup().get();
		// Pager fragments are tagged android:switcher:<pager id>:<position>, so position 3 finds
		// the Downloads fragment.
		DownloadsFragment downloads = (DownloadsFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":3");
		ListView list = downloads.getListView();
		// Both the finished episode and the queued left-over are listed.
		waitFor(() -> titles(list).equals(asList("Cowboys and Giants Open Camp", "Draft Week Preview")));
		View draft = row(list, "Draft Week Preview");
		// Tapping the downloaded episode plays its local file: the stream URL is the file path,
		// and the queue entry at queue_position has the same data as the intent.
		list.performItemClick(draft, list.getPositionForView(draft), 0);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(file("201", "3001").getPath(), play.getStringExtra("stream_url"));
		ArrayList<Intent> queue = (ArrayList<Intent>) play.getSerializableExtra("queue");
		assertEquals(play.getData(), queue.get(play.getIntExtra("queue_position", -1)).getData());

		// The tab queued the left-over episode again.
		waitFor(() -> {
			pump();
			return file("201", "3002").length() == 80666;
		});
		list.setItemChecked(1, true);
		list.setItemChecked(2, true);
		// Robolectric hands the service the very selection map that closing the action mode then
		// clears (a device copies the intent at once), so the fragment gets Delete before it closes.
		downloads.onContextItemSelected(new RoboMenuItem(R.id.menu_trash));
		// pump carries the delete request to the service, which removes the rows and their files.
		pump();
		waitFor(() -> titles(list).isEmpty());
		// Only the .nomedia file stays in the show's audio folder; both mp3 files are gone.
		assertEquals(asList(".nomedia"), asList(new File(mApp.getFilesDir(), "audio/201").list()));
	}

	@Test
	public void aFailedDownloadLeavesNoFileMarkedDownloadedAndShowsTheDownloadError() throws Exception {
		OnDemandClipsActivity show = openShow("Diamond Daily");
		// The server answers 404 for one episode and drops the connection halfway through the other.
		for (String title : asList("Trade Deadline Buyers", "Cubs Pitching Questions")) {
			// Each episode must bring a new dialog fragment; the one the previous episode left
			// does not count.
			Fragment before = mDialog;
			click(title, R.id.list_view_download);
			waitFor(() -> {
				pump();
				return (mDialog = show.getSupportFragmentManager().findFragmentByTag("dialog")) != before;
			});
			assertEquals(show.getString(R.string.dialog_download_error),
					text(((DialogFragment) mDialog).getDialog().getWindow().getDecorView(), R.id.dialog_text_message));
			waitFor(() -> !row(mClips, title).findViewById(R.id.list_view_download).isSelected());
		}
		assertEquals(asList(".nomedia"), asList(new File(mApp.getFilesDir(), "audio/204").list()));
		// No row may stay marked downloaded or downloading, or keep a file name.
		Cursor marked = mResolver.query(Clips.CONTENT_URI, new String[] { "clip_key" },
				"is_downloaded=1 OR is_downloading>0 OR audio_filename IS NOT NULL", null, null);
		assertEquals(0, marked.getCount());
		marked.close();
	}

	@Test
	public void anEpisodeWhoseAddressHasADotInItsQueryDownloadsToItsClipFile() throws Exception {
		openShow("Football Today");
		ContentValues values = new ContentValues();
		// The stream URL now ends in a query containing a dot; the file must still be saved as
		// 3001.mp3, named by the clip key rather than the URL.
		values.put("audio_stream_url", sServer.base() + "/audio/3001.mp3?v=1.2");
		mResolver.update(Clips.buildClipUri("3001"), values, null, null);
		click("Draft Week Preview", R.id.list_view_download);
		// Waits for the same report from the thread that the cancel in the download test waits
		// for.
		waitFor(() -> pump().contains(3));
		assertArrayEquals(bytes(sServer.base() + "/audio/3001.mp3"), Files.readAllBytes(file("201", "3001").toPath()));
	}

	@Test
	public void aWithdrawnDownloadedEpisodeLosesItsFileAtTheNextSync() throws Exception {
		// 2999 is not among the server's episodes of show 201, while 3001 is.
		File listed = file("201", "3001"), withdrawn = file("201", "2999");
		listed.getParentFile().mkdirs();
		for (File f : asList(listed, withdrawn)) Files.write(f.toPath(), new byte[] { 1 });
		// The first sync fills the provider with the show's three episodes.
		new OnDemandClipSyncTask("201", mApp).execute();
		waitFor(() -> clipKeys("201").size() == 3);
		ContentValues values = new ContentValues();
		values.put("audio_filename", listed.getPath());
		values.put("is_downloaded", 1);
		mResolver.update(Clips.buildClipUri("3001"), values, null, null);
		// Downloaded before the server withdrew it.
		values.put("audio_filename", withdrawn.getPath());
		// values still holds is_downloaded 1 from above, so the inserted 2999 row is a downloaded
		// episode pointing at the withdrawn file.
		values.put("show_key", "201");
		values.put("clip_key", "2999");
		mResolver.insert(Clips.CONTENT_URI, values);
		// The second sync drops the row the server no longer lists and deletes its file, leaving
		// three rows and the 3001 file.
		new OnDemandClipSyncTask("201", mApp).execute();
		waitFor(() -> !withdrawn.exists() && clipKeys("201").size() == 3);
		assertTrue(listed.exists());
	}

	@Test
	public void eachSearchClosesTheCursorOfTheSearchBeforeButNotTheLoadersOwn() throws Exception {
		ListView shows = onDemandTab();
		CursorAdapter adapter = (CursorAdapter) ((HeaderViewListAdapter) shows.getAdapter()).getWrappedAdapter();
		// The loader's cursor, which the searches must leave open.
		Cursor loaded = adapter.getCursor();
		shadowOf(mMain).clickMenuItem(R.id.menu_search);
		SearchView search = (SearchView) shadowOf(mMain).getOptionsMenu().findItem(R.id.menu_search).getActionView();
		search.setQuery("hoops", false);
		// Read straight after setQuery with no idling, so this is the hoops search's own cursor.
		Cursor found = adapter.getCursor();
		search.setQuery("football", false);
		assertTrue(found.isClosed());
		assertFalse(loaded.isClosed());
	}

	/** The search field of older Androids, whose clear button sends blank text. */
	@Test
	public void theOlderSearchFieldListsEveryShowOnceClearedAndClosesTheCursorItReplaces() throws Exception {
		ListView shows = onDemandTab();
		List<String> all = titles(shows);
		OnDemandFragment tab = (OnDemandFragment) mMain.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
		CursorAdapter adapter = (CursorAdapter) ((HeaderViewListAdapter) shows.getAdapter()).getWrappedAdapter();
		// An empty anonymous subclass creates the helper, bound to the tab and its adapter,
		// without the SearchView.
		ListFragmentSearchHelper search = new ListFragmentSearchHelper(tab, adapter, tab) {};
		search.onQueryTextChange("hoops");
		// Asserted at once, with no waitFor, so the helper swaps the adapter's cursor before
		// onQueryTextChange returns.
		assertEquals(asList("Hoops Nightly"), titles(shows));
		Cursor found = adapter.getCursor();
		search.onQueryTextChange("");
		assertEquals(all, titles(shows));
		assertTrue(found.isClosed());
	}

	@Test
	public void aQueuedDownloadThatStartsShowsItsPercent() throws Exception {
		new OnDemandClipSyncTask("201", mApp).execute();
		waitFor(() -> clipKeys("201").size() == 3);
		ContentValues values = new ContentValues();
		values.put("is_downloading", 2);
		// is_downloading 2 shows 3001 as queued in the Downloads tab.
		mResolver.update(Clips.buildClipUri("3001"), values, null, null);
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MediaPlayerService.class),
				Robolectric.buildService(MediaPlayerService.class).create().get().onBind(null));
		BaseMainActivity main = Robolectric.buildActivity(BaseMainActivity.class, new Intent().putExtra("active_tab", "downlaods")).setup().get();
		ListView list = ((DownloadsFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":3")).getListView();
		waitFor(() -> row(list, "Draft Week Preview") != null && row(list, "Draft Week Preview").findViewById(R.id.download_queued).isShown());
		// Its download starts, as the download thread writes and announces it.
		values.put("is_downloading", 1);
		values.put("audio_data_size_total", 1000);
		values.put("audio_data_size_downloaded", 250);
		mResolver.update(Clips.buildClipUri("3001"), values, null, null);
		// Announces DOWNLOADS_URI, the URI setUp's observer shows download threads announcing on.
		mResolver.notifyChange(Clips.DOWNLOADS_URI, null);
		// 250 of 1000 bytes downloaded must show as 25%.
		waitFor(() -> text(row(list, "Draft Week Preview"), R.id.download_percent).equals("25%"));
		assertTrue(row(list, "Draft Week Preview").findViewById(R.id.download_percent).isShown());
	}

	/**
	 * Returns the show's clip keys from the provider; the cursor is closed before returning.
	 */
	private List<String> clipKeys(String show) {
		Cursor c = mResolver.query(Clips.CONTENT_URI, new String[] { "clip_key" }, "show_key=?", new String[] { show }, null);
		List<String> keys = new ArrayList<>();
		while (c.moveToNext()) keys.add(c.getString(0));
		c.close();
		return keys;
	}

	/**
	 * Builds a new main activity on the On Demand tab, pager position 2, and waits until its four
	 * shows load.
	 */
	private ListView onDemandTab() throws Exception {
		mMain = Robolectric.buildActivity(BaseMainActivity.class, new Intent().putExtra("active_tab", "on_demand")).setup().get();
		ListView shows = ((OnDemandFragment) mMain.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2")).getListView();
		waitFor(() -> titles(shows).size() == 4);
		return shows;
	}

	/** Taps the show in the On Demand tab and opens the screen that the intent sent resolves to. */
	private OnDemandClipsActivity openShow(String name) throws Exception {
		// Builds a new main activity, checks through the package manager that the tapped show's
		// intent, with its data and type, resolves to the episodes screen, then starts that screen
		// with that same intent.
		ListView shows = onDemandTab();
		waitFor(() -> row(shows, name) != null);
		View row = row(shows, name);
		shows.performItemClick(row, shows.getPositionForView(row), 0);
		Intent view = shadowOf(mMain).getNextStartedActivity();
		assertEquals(OnDemandClipsActivity.class.getName(), mApp.getPackageManager()
				.resolveActivity(new Intent(view).setDataAndType(view.getData(), view.resolveType(mApp)), 0).activityInfo.name);
		// From now on the shows observer forwards show changes to this show's episodes.
		mShowClips = Shows.buildClipsUri(Shows.getShowKey(view.getData()));
		OnDemandClipsActivity show = Robolectric.buildActivity(OnDemandClipsActivity.class, view).setup().get();
		mClips = ((OnDemandClipsFragment) show.getSupportFragmentManager().findFragmentById(R.id.root_container)).getListView();
		// Every show opened here has three episodes once loaded.
		waitFor(() -> titles(mClips).size() == 3);
		return show;
	}

	/** Hands the intents started for the download service to it; returns their msg_ids. */
	private List<Integer> pump() {
		// Drains every started service in order. A download intent goes to onStartCommand with
		// start id 1, and its msg_id is collected, 0 when absent.
		List<Integer> ids = new ArrayList<>();
		for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(DownloadService.class.getName())) {
				mService.onStartCommand(i, 0, 1);
				ids.add(i.getIntExtra("msg_id", 0));
			} else {
				mStarted.add(i);
			}
		}
		return ids;
	}

	/** Clicks a view in the episode's row and passes on what it started. */
	private void click(String title, int id) {
		row(mClips, title).findViewById(id).performClick();
		pump();
	}

	private ProgressBar progress(String title) {
		return (ProgressBar) row(mClips, title).findViewById(R.id.download_progress);
	}

	/** The row shows the episode downloaded: its button is taken and no progress shows. */
	private boolean done(String title) {
		View row = row(mClips, title);
		return row.findViewById(R.id.list_view_download).isSelected() && !row.findViewById(R.id.download_wrapper).isShown();
	}

	private File file(String show, String clip) {
		// Downloads are saved as files/audio/<show>/<clip>.mp3, for example
		// files/audio/201/3001.mp3.
		return new File(mApp.getFilesDir(), "audio/" + show + "/" + clip + ".mp3");
	}

	/** Picks a filter from the On Demand header's drop-down. */
	private void filter(int position) {
		// Clicking the header's buttons opens the drop-down as a popup window; the item is then
		// clicked by its position in the popup's list.
		ViewGroup header = mMain.findViewById(R.id.on_demand_header);
		for (int i = 0; i < header.getChildCount(); i++)
			if (header.getChildAt(i) instanceof Button) header.getChildAt(i).performClick();
		ListView menu = shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
		menu.performItemClick(null, position, 0);
	}

	/** The member's favourite shows on the server, as the JSON it answers. */
	private String favourites() {
		try {
			// Builds the URL through ApiManager, as the app's calls do; checked exceptions are
			// rethrown unchecked so waitFor's lambdas can call this.
			return new String(bytes(ApiManager.getInstance(mApp).buildUrl(sServer.base() + "/radio/genome/favorites/podcasts", null, true, false)), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] bytes(String url) throws Exception {
		// try-with-resources closes the stream once it has been read to its end.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The titles the list's adapter shows, top to bottom. */
	private static List<String> titles(ListView list) {
		// Runs 50 ms of the main looper's shadow time first, so loaders, posted results and
		// delayed UI work finish before reading; header and footer views are skipped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++)
			titles.add(text(adapter.getView(i, null, list), R.id.list_view_title));
		return titles;
	}

	/** The row on screen that shows this title. */
	private static View row(ListView list, String title) {
		// Unlike titles, only rows laid out as children are searched, so null means the title is
		// not on screen yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.list_view_title);
			if (t != null && t.getText().toString().equals(title)) return list.getChildAt(i);
		}
		return null;
	}
}
