/*
 * Tests the Live Radio tab against the shared test server restarted to serve a temporary copy of
 * the data files, so a test can rewrite stations.json without touching the originals. Each test
 * opens the main screen on this tab and compares the list rows with what the server returns for
 * /radio/stations, read directly over HTTP with its JSON helper. Interactions are simulated with
 * touch events, menu actions and popup clicks, and names() runs the main looper for a short time
 * before reading rows, so checks see the list after pending work. The favourites tests also query
 * the server's favourites endpoints directly with the signed-in member's SWID.
 */
package com.solrotix.radio.ui.liveradio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityMonitor;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.internal.view.menu.ActionMenuItemView;
import com.solrotix.radio.R;
import com.solrotix.radio.ServerTestCase;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.service.authentication.AuthenticationService;
import com.solrotix.radio.ui.BaseMainActivity;
import com.solrotix.radio.ui.nowplaying.NowPlayingActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.RadioServer;

/**
 * The Live Radio tab of the main screen against the replacement server, which here serves a copy
 * of the data files, so that a test can change the station list. A tall screen shows every row.
 */
@Config(qualifiers = "h2000dp")
public class LiveStationsTest extends ServerTestCase {

	/**
	 * The temporary data directory served for the whole class; copyData refills it before each
	 * test.
	 */
	private static Path sData;
	/**
	 * Set by open and used by every helper that reads rows or menus.
	 */
	private BaseMainActivity mActivity;
	private ListView mList;

	@BeforeClass
	public static void serveACopy() throws Exception {
		// The shared server is stopped and started again with the data property set, so this class
		// is served from the copy.
		sServer.stop();
		sData = Files.createTempDirectory("live");
		System.setProperty("radio.stub.data", sData.toString());
		startServer();
		// The property is set only around the restart and cleared afterwards.
		System.clearProperty("radio.stub.data");
	}

	@Before
	public void copyData() throws Exception {
		// Replaces every file on each run, so changes a test made, such as the station added to
		// stations.json, do not carry into the next test.
		try (var files = Files.list(Paths.get("stubs/data"))) {
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, sData.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	public void openShowsTheServersStationsWithWhatIsOn() throws Exception {
		open();
		List<String> shows = new ArrayList<>();
		// Child 0 is skipped; the dek text of every later row is compared with each station's
		// current show name, in order.
		for (int i = 1; i < mList.getChildCount(); i++)
			shows.add(((TextView) mList.getChildAt(i).findViewById(R.id.list_view_dek)).getText().toString());
		List<String> expected = new ArrayList<>();
		for (Map<String, Object> s : stations())
			expected.add("Now Playing: " + ((Map<?, ?>) ((Map<?, ?>) s.get("nowPlaying")).get("show")).get("name"));
		assertEquals(expected, shows);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pullToRefreshShowsAStationAddedOnTheServer() throws Exception {
		open();
		List<Object> data = (List<Object>) RadioServer.Json.parse(Files.readString(sData.resolve("stations.json")));
		// A copy of the first station with a new id and name, added at the end of the list.
		Map<String, Object> added = new LinkedHashMap<>((Map<String, Object>) data.get(0));
		added.put("id", 113L);
		added.put("name", "Rockford Sports 1440");
		data.add(added);
		Files.writeString(sData.resolve("stations.json"), RadioServer.Json.write(data));
		View wrapper = (View) mList.getParent();
		long t = SystemClock.uptimeMillis();
		// A downward drag on the list's parent at x 100, from y 20 through 200 to 400, all with
		// the same event time.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 20 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_UP, 400 } })
			wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		// 13 is the 12 rows open waits for plus the station just added.
		waitFor(() -> names().size() == 13);
		assertEquals(serverNames(), names());
	}

	@Test
	public void filterShowsTheFavoritesOrAll() throws Exception {
		signIn();
		get("/radio/genome/favorites/stations/add?ids=103~105&swid=" + swid());
		open();
		// Position 1 in the filter popup shows only favourites; position 0 shows all 12 again.
		filter(1);
		waitFor(() -> names().size() == 2);
		assertEquals(asList("Sports Radio 710 Los Angeles", "Dallas Sports 103.3"), names());
		filter(0);
		waitFor(() -> names().size() == 12);
	}

	@Test
	public void searchShowsTheMatchingStationsAndEmptyAll() throws Exception {
		open();
		Menu menu = shadowOf(mActivity).getOptionsMenu();
		menu.performIdentifierAction(R.id.menu_search, 0);
		SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		// The list is read straight after setting each query, with no wait.
		search.setQuery("Radi", false);
		assertEquals(asList("Sports Radio 1000 Chicago", "Sports Radio 1050 New York", "Sports Radio 710 Los Angeles",
				"Sports Radio National", "Radio Deportes 1050"), names());
		search.setQuery("", false);
		assertEquals(serverNames(), names());
	}

	@Test
	public void multiSelectedStationsBecomeFavorites() throws Exception {
		open();
		View first = mList.getChildAt(2);
		long t = SystemClock.uptimeMillis();
		// The vertical middle of child 2, where the press is held past the long-press timeout to
		// start selection.
		float y = first.getTop() + first.getHeight() / 2;
		mList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		// Advances the main looper clock 200 ms past the long-press timeout, so the long press
		// fires before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		mList.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0));
		// A second row, at position 4, is added to the selection by a normal click.
		mList.performItemClick(mList.getChildAt(4), 4, mList.getItemIdAtPosition(4));
		// Called only to run the main looper, so the checkbox state is up to date.
		names();
		CheckBox check = (CheckBox) mList.getChildAt(4).findViewById(R.id.list_checkbox);
		assertTrue(check.isShown() && check.isChecked());
		// Looks through the whole window for the action bar's favourite button and clicks it.
		find(mActivity.getWindow().getDecorView(), R.id.menu_favorite).performClick();
		waitFor(() -> favorites().size() == 2);
		assertEquals(asList("Sports Radio 1050 New York", "Boston Sports 850"), favorites());
		// The server must also list two favourites for this member.
		assertEquals(2, ((List<?>) ((Map<?, ?>) ((Map<?, ?>) get("/radio/genome/favorites/stations?swid=" + swid()))
				.get("data")).get("favorites")).size());
	}

	@Test
	public void tapPlaysTheStation() throws Exception {
		open();
		// The app retargets the started intent at the service afterwards, so the monitor sees the activity.
		ActivityMonitor nowPlaying = ShadowInstrumentation.getInstrumentation()
				.addMonitor(NowPlayingActivity.class.getName(), null, true);
		mList.performItemClick(mList.getChildAt(4), 4, mList.getItemIdAtPosition(4));
		// The clicked position is 4 and the first position is not a station, so position 4 is
		// station index 3.
		String aac = (String) ((Map<?, ?>) stations().get(3).get("streams")).get("aac");
		Intent started = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(1, nowPlaying.getHits());
		assertEquals(aac, started.getStringExtra("stream_url"));
		assertEquals(1, started.getIntExtra("type", 0));
		Intent service;
		// Skips started services until one targets MediaPlayerService.
		while (!(service = shadowOf(mActivity).getNextStartedService()).getComponent().getClassName()
				.equals(MediaPlayerService.class.getName()));
		assertEquals(aac, service.getStringExtra("stream_url"));
		// The stream must reach the player service as message 16.
		assertEquals(16, service.getIntExtra("msg_id", 0));
	}

	private void open() throws Exception {
		// Signs in only when no one is logged in, so a test that already signed in keeps its
		// member.
		if (!AuthenticationService.getInstance(RuntimeEnvironment.getApplication()).isLoggedIn()) signIn();
		mActivity = Robolectric.buildActivity(BaseMainActivity.class, new Intent().putExtra("active_tab", "live_radio"))
				.setup().get();
		mList = ((LiveStationsFragment) mActivity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":1")).getListView();
		// 12 rows with titles are expected from the unchanged data files.
		waitFor(() -> names().size() == 12);
		assertEquals(serverNames(), names());
	}

	private void filter(int position) {
		((ViewGroup) mActivity.findViewById(R.id.list_header)).getChildAt(1).performClick();
		ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(android.R.id.list);
		// No view is passed; the position also serves as the item id.
		items.performItemClick(null, position, position);
	}

	/** The station names the list shows, top to bottom. */
	private List<String> names() {
		// Runs 50 ms of main-looper time first, so pending list updates are applied before rows
		// are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		List<String> names = new ArrayList<>();
		for (int i = 0; i < mList.getChildCount(); i++) {
			TextView title = (TextView) mList.getChildAt(i).findViewById(R.id.list_view_title);
			// Rows without a title view are skipped, and nothing is counted while the list is
			// hidden, so a hidden list gives an empty result.
			if (title != null && mList.isShown()) names.add(title.getText().toString());
		}
		return names;
	}

	/** The names of the stations the list's rows mark as favourites. */
	private List<String> favorites() {
		names();
		List<String> names = new ArrayList<>();
		// Reads the adapter's cursor for every position from 1, including rows off screen, and
		// keeps the names whose favorite column is 1.
		for (int i = 1; i < mList.getCount(); i++) {
			Cursor c = (Cursor) mList.getItemAtPosition(i);
			if (c.getInt(c.getColumnIndex("favorite")) == 1) names.add(c.getString(c.getColumnIndex("name")));
		}
		return names;
	}

	private static View find(View v, int id) {
		// Depth-first search for the action menu item view with the given item id; null when none
		// is found.
		if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == id) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), id);
			if (found != null) return found;
		}
		return null;
	}

	private static String swid() {
		// The SWID is URL-encoded as UTF-8 so it can go into a query string.
		return URLEncoder.encode(AuthenticationService.getInstance(RuntimeEnvironment.getApplication()).getSWID(),
				StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> stations() throws Exception {
		return (List<Map<String, Object>>) get("/radio/stations");
	}

	private static List<String> serverNames() throws Exception {
		List<String> names = new ArrayList<>();
		for (Map<String, Object> s : stations()) names.add((String) s.get("name"));
		return names;
	}

	private static Object get(String path) throws Exception {
		// Fetches the path from the shared server and returns the parsed JSON, a map or a list
		// depending on the reply.
		try (var in = new URL(sServer.base() + path).openStream()) {
			return RadioServer.Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
