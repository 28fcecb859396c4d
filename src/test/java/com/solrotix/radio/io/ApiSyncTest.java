/*
 * Runs the app's sync tasks, favorite tasks and API handlers against the replacement server's
 * radio API and reads the results back from the content provider. Most tests first register a new
 * member with signIn. Each task runs through run, which executes it and pumps the main looper
 * until the task reports FINISHED. Calls whose tasks need a screen go through the shared
 * HttpExecutor with the matching handler instead. Steps within a test depend on rows the earlier
 * steps wrote, so their order matters.
 */
package com.solrotix.radio.io;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solrotix.radio.ServerTestCase;
import com.solrotix.radio.adapters.JSONAdapter;
import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.api.ApiManager;
import com.solrotix.radio.provider.EspnRadioContract.Clips;
import com.solrotix.radio.provider.EspnRadioContract.Keywords;
import com.solrotix.radio.provider.EspnRadioContract.LiveStations;
import com.solrotix.radio.provider.EspnRadioContract.Shows;
import com.solrotix.radio.provider.EspnRadioContract.UserStations;
import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;
import com.solrotix.radio.util.EspnHttpClient;
import com.solrotix.radio.util.JsonHelper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The sync tasks and handlers against the replacement server's radio API, read back through the
 * provider. Tasks whose post-execute needs their screen (station add and update, the fragments'
 * inner clip tasks) are replaced by the same call through HttpExecutor and the io handler.
 */
public class ApiSyncTest extends ServerTestCase {

	private final Context mApp = RuntimeEnvironment.getApplication();
	private final ContentResolver mResolver = mApp.getContentResolver();
	/**
	 * The executor writes through the same resolver that column queries, so rows a handler stores
	 * are visible to the assertions.
	 */
	private final HttpExecutor mHttp = new HttpExecutor(EspnHttpClient.newInstance(null), mResolver);

	@Test
	public void liveStationsAndFavorites() throws Exception {
		// signIn builds the user name from System.nanoTime, so each test gets its own member and
		// starts with no favorites or stations on the server.
		signIn();
		run(new LiveStationsSyncTask(mApp));
		// Sorting by station_order lists the stations in the server's order, so names.get(0) is
		// the first station of the answer.
		List<String> names = column(LiveStations.CONTENT_URI, "name", "station_order", null);
		assertEquals(12, names.size());
		assertEquals("Sports Radio 1000 Chicago", names.get(0));
		// A stored order, or a link key for the single station, that alone differs from the answer
		// is written back.
		Uri chicago = LiveStations.buildLiveStationUri("101");
		ContentValues stale = new ContentValues();
		stale.put("station_order", 99);
		mResolver.update(chicago, stale, null, null);
		run(new LiveStationsSyncTask(mApp));
		// Equal lists show that the second sync moved the row with order 99 back to first place.
		assertEquals(names, column(LiveStations.CONTENT_URI, "name", "station_order", null));
		stale.clear();
		stale.put("link_key", "old");
		mResolver.update(chicago, stale, null, null);
		// The single-station task takes the station key as its parameter and puts back "chicago"
		// in place of "old".
		run(new LiveStationsSingleSyncTask(mApp), "101");
		assertEquals(asList("chicago"), column(chicago, "link_key", null, null));
		// A station the app has not synced yet must not drop the other ids of the answer.
		mResolver.delete(LiveStations.buildLiveStationUri("112"), null, null);
		// Ids are joined with '~'; 112 was just deleted, so only 101 and 102 have rows to mark.
		run(new LiveStationsAddFavoriteTask(mApp), "101~102~112");
		run(new LiveStationsRemoveFavoriteTask(mApp), "102");
		// After 102 is removed, 101 is the only favorite left.
		assertEquals(asList("101"), column(LiveStations.CONTENT_URI, "station_key", null, "favorite=?", "1"));
		ContentValues favorite = new ContentValues();
		favorite.put("favorite", 1);
		mResolver.update(LiveStations.buildLiveStationUri("103"), favorite, null, null);
		run(new LiveStationsFavoritesSyncTask(mApp));
		// Row 103 was flagged only locally, so the favorites sync clears it and keeps the server's
		// single favorite, 101.
		assertEquals(asList("101"), column(LiveStations.CONTENT_URI, "station_key", null, "favorite=?", "1"));
	}

	@Test
	public void showsEpisodesAndShowFavorites() throws Exception {
		signIn();
		run(new OnDemandSyncTask(mApp));
		assertEquals(asList("Football Today", "Hoops Nightly", "The Fantasy Lineup", "Diamond Daily"),
				column(Shows.CONTENT_URI, "title", "show_key", null));
		run(new OnDemandClipSyncTask("202", mApp));
		// Only show 202's clips, newest broadcast first.
		assertEquals(asList("Bulls Without Their Star", "Celtics Face Elimination", "Heat Roll Into the Second Round"),
				column(Clips.CONTENT_URI, "title", "broadcast_date DESC", "show_key=?", "202"));
		run(new OnDemandAddFavoriteTask(mApp), "202");
		assertEquals(asList("202"), column(Shows.CONTENT_URI, "show_key", null, "favorite=?", "1"));
		run(new OnDemandRemoveFavoriteTask(mApp), "202");
		assertEquals(asList(), column(Shows.CONTENT_URI, "show_key", null, "favorite=?", "1"));
	}

	@Test
	public void userStations() throws Exception {
		signIn();
		// addStation returns the id the server gave the new station.
		String id = addStation("Chicago Sports", "Chicago Bears~NFL");
		assertEquals(asList("Chicago Sports"), column(UserStations.CONTENT_URI, "title", null, null));
		long created = Long.parseLong(column(UserStations.CONTENT_URI, "creation_date", null, null).get(0));
		// creation_date is read as epoch milliseconds and must fall within one minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - created) < 60000);
		// As UserStationUpdateTask sends it (its post-execute needs the manage screen).
		HashMap<String, String> update = new HashMap<String, String>();
		update.put("id", id);
		update.put("name", "Cubs Talk");
		update.put("seeds", ApiManager.formatStringKeys(new ArrayList<String>(asList("Chicago Cubs", "MLB"))));
		// The stored title is checked only after UserStationSyncTask, so the new name comes from
		// the server's list, not from this call.
		mHttp.executeGet(ApiManager.getInstance(mApp).buildUrl(
				"https://api.radio.example/radio/genome/stations/update?", update, true), null);
		run(new UserStationSyncTask(mApp));
		assertEquals(asList("Cubs Talk"), column(UserStations.CONTENT_URI, "title", null, null));

		ListView seeds = new ListView(mApp);
		seeds.setAdapter(new JSONAdapter(null, mApp));
		// The task fills the list's adapter with the station's seeds, which become the keywords
		// for the recommendation request below.
		run(new UserStationInfoTask(id, seeds, mApp));
		assertEquals(asList("Chicago Cubs", "MLB"), items(seeds));
		ListView related = new ListView(mApp);
		ArrayList<String> keywords = new ArrayList<String>(items(seeds));
		run(new UserStationRecommendedKeywordsTask(keywords, mApp, related, new ProgressBar(mApp)));
		// Only the first two related keywords are compared.
		assertEquals(asList("Baseball", "Pitching"), items(related).subList(0, 2));

		run(new UserStationDeleteTask(mApp, false), id);
		assertEquals(asList(), column(UserStations.CONTENT_URI, "title", null, null));
		run(new UserStationSyncTask(mApp));
		// A fresh sync does not bring the row back, so the station is gone on the server as well.
		assertEquals(asList(), column(UserStations.CONTENT_URI, "title", null, null));
	}

	@Test
	public void stationClipsThumbsAndRemoval() throws Exception {
		signIn();
		String id = addStation("Bears", "Chicago Bears~NFL");
		// io/UserStationClipTask makes the same call as MyStationClipsFragment's inner task.
		run(new UserStationClipTask(id, mApp));
		List<String> clips = asList("3003", "3009", "3008", "3002", "3001");
		// Sorting by rating gives the order the station's clips are expected in.
		assertEquals(clips, column(Clips.CONTENT_URI, "clip_key", "rating", null));
		String clipData = column(UserStations.buildUserStationUri(id), "clip_data", null, null).get(0);
		// The clip_data stored on the station row lists the same ids in the same order.
		assertEquals(clips, JsonHelper.getClipIdList(clipData, 0));

		run(new UserStationGenomeTask(mApp, 0), "3003");
		run(new UserStationGenomeTask(mApp, 2), "3009~3008");
		assertEquals(asList("1"), column(Clips.CONTENT_URI, "is_liked", null, "clip_key=?", "3003"));
		// 3003 is now liked, and 3009 and 3008 are no longer in the clips table, leaving 3001 to
		// 3003 sorted by key.
		assertEquals(asList("3001", "3002", "3003"), column(Clips.CONTENT_URI, "clip_key", "clip_key", null));
		run(new UserStationClipTask(id, mApp));
		clipData = column(UserStations.buildUserStationUri(id), "clip_data", null, null).get(0);
		// After the refetch, the station's list holds only the three clips still in the table.
		assertEquals(asList("3003", "3002", "3001"), JsonHelper.getClipIdList(clipData, 0));

		// Editor's picks as MyStationClipsFragment's EspnStationClipTask fetches them.
		String picks = mHttp.executeGet(ApiManager.getInstance(mApp).buildUrl(
				"http://api.radio.example/radio/podcasts/episodes/recommended?", null, false, true), new EspnStationClipHandler());
		assertEquals(asList("3005", "3007", "3001", "3010"), JsonHelper.getClipIdList(picks, 2));
		assertEquals(asList("Celtics Face Elimination"), column(Clips.CONTENT_URI, "title", null, "clip_key=?", "3005"));
		String trending = mHttp.executeGet(ApiManager.getInstance(mApp).buildUrl(
				"http://api.radio.example/radio/podcasts/episodes/trending?", null, false, true), new EspnStationClipHandler());
		// Only the first three trending ids are compared.
		assertEquals(asList("3001", "3010", "3004"), JsonHelper.getClipIdList(trending, 1).subList(0, 3));
	}

	/** A task made later, without a list or for another show, leaves a running task's own. */
	@Test
	public void eachTaskKeepsItsListAndShow() throws Exception {
		signIn();
		// A one-element array, so the anonymous list subclass can count calls from inside.
		final int[] completed = { 0 };
		PullToRefreshListView list = new PullToRefreshListView(mApp) {
			@Override
			public void onRefreshComplete() {
				completed[0]++;
			}
		};
		AsyncTask<Void, ?, ?> live = new LiveStationsSyncTask(mApp, list);
		// This task is made but never run, so only its constructor could disturb the task made
		// just before it.
		new LiveStationsSyncTask(mApp);
		run(live);
		AsyncTask<String, ?, ?> single = new LiveStationsSingleSyncTask(mApp, list);
		new LiveStationsSingleSyncTask(mApp);
		run(single, "101");
		AsyncTask<Void, ?, ?> shows = new OnDemandSyncTask(mApp, list);
		new OnDemandSyncTask(mApp);
		run(shows);
		AsyncTask<Void, ?, ?> clips = new OnDemandClipSyncTask("202", mApp, list);
		// A later task for show 201 must not redirect the running task's show; the count below
		// checks that show 202's three clips were stored.
		new OnDemandClipSyncTask("201", mApp);
		run(clips);
		assertEquals(3, column(Clips.CONTENT_URI, "title", null, "show_key=?", "202").size());
		AsyncTask<Void, ?, ?> stations = new UserStationSyncTask(mApp, list);
		new UserStationSyncTask(mApp);
		run(stations);
		AsyncTask<String, ?, ?> genome = new UserStationGenomeTask(mApp, list, 0);
		new UserStationGenomeTask(mApp, 0);
		run(genome, "3003");
		// Six tasks were given the list, so six completions mean each one reached its own list's
		// onRefreshComplete.
		assertEquals(6, completed[0]);
	}

	@Test
	public void keywordsDump() throws Exception {
		// This test needs no sign-in; the task takes a handler on the main looper.
		run(new KeywordSyncTask(mApp, new Handler(Looper.getMainLooper())));
		List<String> keywords = column(Keywords.CONTENT_URI, "title", null, null);
		assertEquals(58, keywords.size());
		assertTrue(keywords.containsAll(asList("Chicago Bears", "NFL Draft")));
	}

	@Test
	public void httpExecutorErrorPaths() throws Exception {
		final boolean[] ran = { false };
		// Records whether parseAndApply ran. None of the error paths below may reach it.
		ApiHandler probe = new KeywordHandler() {
			@Override
			public void parseAndApply(String json, ContentResolver resolver) {
				ran[0] = true;
			}
		};
		ApiManager api = ApiManager.getInstance(mApp);
		String favorites = api.buildUrl("https://api.radio.example/radio/genome/favorites/stations/?", null, true);
		// No member is signed in yet, so the favorites call answers 401, which executeGet returns
		// as a string instead of throwing.
		assertEquals("401", mHttp.executeGet(favorites, probe));
		HashMap<String, String> message = new HashMap<String, String>();
		message.put("comments", "Great show");
		String messageUrl = "http://api.radio.example/radio/stations/101/message?show=Sound+Off";
		// A message with comments answers 302, also returned as the status string.
		assertEquals("302", mHttp.executeGet(api.buildUrl(messageUrl + "&", message, false), probe));
		assertFalse(ran[0]);
		message.put("comments", "");
		try {
			mHttp.executeGet(api.buildUrl(messageUrl + "&", message, false), probe);
			// Empty comments must raise HandlerException; reaching fail means nothing was thrown.
			fail();
		} catch (ApiHandler.HandlerException expected) {
		}

		// success:false (a station unknown to the server) leaves the local row.
		signIn();
		ContentValues station = new ContentValues();
		station.put("user_station_id", "77");
		station.put("title", "Offline");
		mResolver.insert(UserStations.CONTENT_URI, station);
		// Station 77 exists only locally, so the server answers success:false and the row keeps
		// its title.
		run(new UserStationDeleteTask(mApp, false), "77");
		assertEquals(asList("Offline"), column(UserStations.CONTENT_URI, "title", null, null));

		// A gateway's error page: a 504 fails like other statuses, and a keyword dump that is no
		// JSON fails and keeps the stored keywords.
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/", x -> {
			byte[] page = "<html>Gateway Timeout</html>".getBytes();
			// "/504" answers status 504 and every other path answers 200, both with the same HTML
			// body.
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/504") ? 504 : 200, page.length);
			x.getResponseBody().write(page);
			x.close();
		});
		gateway.start();
		String page = "http://127.0.0.1:" + gateway.getAddress().getPort();
		ContentValues keyword = new ContentValues();
		keyword.put("title", "NFL Draft");
		// A stored keyword that a failed dump must not erase.
		mResolver.insert(Keywords.CONTENT_URI, keyword);
		try {
			for (String path : new String[] { "/504", "/ccDump" }) {
				try {
					// "/504" uses the probe, to show no parsing happens; "/ccDump" uses a real
					// KeywordHandler, which must fail on the HTML body.
					mHttp.executeGet(page + path, path.equals("/504") ? probe : new KeywordHandler());
					fail(path);
				} catch (ApiHandler.HandlerException expected) {
				}
			}
		} finally {
			gateway.stop(0);
		}
		assertFalse(ran[0]);
		assertEquals(asList("NFL Draft"), column(Keywords.CONTENT_URI, "title", null, null));
	}

	@Test
	public void searchFindsStationsAndShowsByName() throws Exception {
		run(new LiveStationsSyncTask(mApp));
		run(new OnDemandSyncTask(mApp));
		assertEquals(asList("Boston Sports 850"),
				column(LiveStations.buildSearchUri("bost"), Queries.LiveStationsList.PROJECTION, 2));
		assertEquals(asList("Hoops Nightly"), column(Shows.buildSearchUri("hoops"), Queries.OnDemandList.PROJECTION, 2));
	}

	@Test
	public void searchFindsAReinsertedShowWithoutSummaryOnce() {
		ContentValues show = new ContentValues();
		show.put("show_key", "900");
		show.put("title", "Curling Weekly");
		mResolver.insert(Shows.CONTENT_URI, show);
		mResolver.insert(Shows.CONTENT_URI, show);
		// The show is inserted twice with the same show_key, yet the search returns it once.
		assertEquals(asList("Curling Weekly"), column(Shows.buildSearchUri("curling"), Queries.OnDemandList.PROJECTION, 2));
	}

	@Test
	public void bulkInsertFillsItsOwnTableAndCountsOnlyWrittenRows() {
		final boolean[] changed = { false };
		mResolver.registerContentObserver(Shows.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed[0] = true;
			}
		});
		ContentValues show = new ContentValues();
		show.put("show_key", "900");
		show.put("title", "Curling Weekly");
		assertEquals(1, mResolver.bulkInsert(Shows.CONTENT_URI, new ContentValues[] { show }));
		assertEquals(asList("Curling Weekly"), column(Shows.CONTENT_URI, "title", null, null));
		// The observer was registered on the shows URI with descendants, so the flag shows that
		// bulkInsert sent a change for it.
		assertTrue(changed[0]);
		ContentValues keyless = new ContentValues();
		keyless.put("title", "No Key");
		show.put("show_key", "901");
		// A batch that holds a row without show_key reports 0, so show 901 in the same batch is
		// not counted either.
		assertEquals(0, mResolver.bulkInsert(Shows.CONTENT_URI, new ContentValues[] { show, keyless }));
	}

	@Test
	public void singleClipQueryTakesAPlainId() {
		ContentValues clip = new ContentValues();
		clip.put("clip_key", "4001");
		clip.put("show_key", "900");
		mResolver.insert(Clips.CONTENT_URI, clip);
		// Index 1 reads clip_key; querying by the plain id "4001" must return that one clip.
		assertEquals(asList("4001"), column(Clips.buildClipUri("4001"), new String[] { "_id", "clip_key" }, 1));
	}

	/** Creates a station as UserStationAddTask does (its post-execute needs the manage screen). */
	private String addStation(String name, String seeds) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", name);
		params.put("seeds", seeds);
		String json = mHttp.executeGet(ApiManager.getInstance(mApp).buildUrl(
				"https://api.radio.example/radio/genome/stations/add?", params, true), new UserStationAddHandler());
		// The new station's id is read from data.station.id in the handler's JSON.
		return new JSONObject(json).getJSONObject("data").getJSONObject("station").getString("id");
	}

	@SafeVarargs
	private final <P> void run(final AsyncTask<P, ?, ?> task, P... params) throws InterruptedException {
		task.execute(params);
		// AsyncTask sets FINISHED only after onPostExecute has run on the main thread, and waitFor
		// idles that looper, so the post-execute is done when this returns.
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	private List<String> column(Uri uri, String column, String order, String selection, String... args) {
		List<String> values = new ArrayList<String>();
		// The try-with-resources closes the cursor; each value is read as a string in the cursor's
		// order.
		try (Cursor c = mResolver.query(uri, new String[] { column }, selection, args, order)) {
			while (c.moveToNext()) values.add(c.getString(0));
		}
		return values;
	}

	/**
	 * Same as the other column, but queries a whole projection and reads the value at index, with
	 * no selection and the provider's default order.
	 */
	private List<String> column(Uri uri, String[] projection, int index) {
		List<String> values = new ArrayList<String>();
		try (Cursor c = mResolver.query(uri, projection, null, null, null)) {
			while (c.moveToNext()) values.add(c.getString(index));
		}
		return values;
	}

	private static List<String> items(ListView list) {
		List<String> items = new ArrayList<String>();
		// Each adapter item is cast to String, so this suits only adapters that hold strings.
		for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((String) list.getAdapter().getItem(i));
		return items;
	}
}
