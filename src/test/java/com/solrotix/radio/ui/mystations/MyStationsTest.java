/*
 * Runs the My Stations screens under Robolectric against a local test server and checks each
 * screen against that server's own JSON. Each test signs in, often seeds stations through the same
 * HTTP API the app uses, builds activities from the intents the previous screen recorded, and
 * polls with waitFor until the UI and the server agree. The helpers at the end act on views
 * (submit, press, click, action, rename), read what lists show (titles, items) and read server
 * state (api, stations, station, seeds, name) through get, which builds each URL with ApiManager.
 * Almost every UI step idles the main looper so posted work and callbacks run before the next
 * check.
 */
package com.solrotix.radio.ui.mystations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrotix.radio.R;
import com.solrotix.radio.ServerTestCase;
import com.solrotix.radio.api.ApiManager;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.ui.BaseActivity;
import com.solrotix.radio.ui.BaseMainActivity;
import com.solrotix.radio.ui.nowplaying.NowPlayingActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * My Stations against the replacement server: the tab, creating and editing a station, a
 * station's clips, trending and editor's picks, deleting stations.
 */
public class MyStationsTest extends ServerTestCase {

	@Test
	public void createAStationFromAKeyword() throws Exception {
		signIn();
		BaseMainActivity main = openTab();
		ListView stations = tab(main).getListView();
		// The row at position 1 is clicked only once the list has at least two children; that
		// click starts the manage screen read back next.
		waitFor(() -> stations.getChildCount() > 1);
		stations.getChildAt(1).performClick();
		// Robolectric records started activities instead of launching them, so the recorded intent
		// is replayed into a freshly built activity.
		FragmentActivity manage = open(MyStationManageActivity.class, shadowOf(main).getNextStartedActivity());
		AutoCompleteTextView keyword = (AutoCompleteTextView) manage.findViewById(R.id.add_keyword);
		// Typing is held back until the keyword field is enabled and its overlay is gone.
		waitFor(() -> keyword.isEnabled() && manage.findViewById(R.id.keyword_overlay).getVisibility() == View.GONE);
		keyword.setText("nfl");
		// Typing "nfl" must bring exactly two suggestions. The row at position 1 is inflated
		// through the adapter (the stations list serves only as a parent) to read its title.
		waitFor(() -> keyword.getAdapter().getCount() == 2);
		assertEquals("NFL Draft", ((TextView) keyword.getAdapter().getView(1, null, stations).findViewById(R.id.list_view_title)).getText().toString());

		// An empty keyword and "Curling" both get the same valid-keyword dialog; only "NFL Draft"
		// creates the station.
		submit(manage, "");
		assertDialog(manage, R.string.valid_station_keyword);
		submit(manage, "Curling");
		assertDialog(manage, R.string.valid_station_keyword);
		submit(manage, "NFL Draft");
		ListView added = (ListView) manage.findViewById(R.id.added_keywords);
		ListView recommended = (ListView) manage.findViewById(R.id.recommended_keywords);
		// Both keyword lists get adapters only after the create finishes, so their contents are
		// read only after this wait.
		waitFor(() -> added.getAdapter() != null && recommended.getAdapter() != null);
		assertEquals(List.of("NFL Draft"), items(added));
		// The recommended list must equal the server's related terms for the keyword in order; "+"
		// is the URL-encoded space.
		JSONArray related = api("/searchapi/radioapp/getRelatedTerms?termStr=NFL+Draft").getJSONArray("relatedTerms");
		assertEquals(strings(related), items(recommended));
		// Index 0 is read because this is the member's only station so far.
		JSONObject station = stations().getJSONObject(0);
		assertEquals("NFL Draft", station.getString("name"));
		assertEquals(List.of("NFL Draft"), strings(station.getJSONArray("seeds")));

		// The same name again: the server refuses, and the dialog asks for another name.
		FragmentActivity again = open(MyStationManageActivity.class, new Intent().putExtra("mode", 16));
		// A second create screen, opened fresh, waits for its keyword field before submitting the
		// name already in use.
		waitFor(() -> ((TextView) again.findViewById(R.id.add_keyword)).isEnabled());
		submit(again, "NFL Draft");
		// dialog() idles on each poll, so the server's refusal has time to arrive and raise the
		// name-exists dialog.
		waitFor(() -> again.getString(R.string.station_already_exists).equals(dialog(again)));
		// The dialog tagged "dialog" carries an edit text; a new name plus its close button
		// resubmits the create.
		Fragment asked = again.getSupportFragmentManager().findFragmentByTag("dialog");
		((TextView) asked.getView().findViewById(R.id.dialog_edit_text)).setText("Draft Day");
		asked.getView().findViewById(R.id.dialog_close).performClick();
		// Success means two stations on the server, and the second is the renamed one.
		waitFor(() -> stations().length() == 2);
		assertEquals("Draft Day", stations().getJSONObject(1).getString("name"));
	}

	@Test
	public void theTabListsTheServersStationsAndTheFixedOnes() throws Exception {
		signIn();
		// Stations are created through the API before the tab opens, so the tab's first load
		// already includes them.
		addStation("Fantasy", "Fantasy Football");
		addStation("Hoops", "NBA");
		BaseMainActivity main = openTab();
		ListView stations = tab(main).getListView();
		// titles() counts only rows that have a list_view_title view, so a count of exactly 2
		// means the non-station rows carry none.
		waitFor(() -> titles(stations).size() == 2);
		assertTrue(titles(stations).containsAll(List.of("Fantasy", "Hoops")));
		assertTrue(shows(main.findViewById(R.id.my_stations_header), "PAT'S STATIONS"));
		// The trending and picks entries sit in a separate list of their own, read through its
		// adapter items.
		ListView fixed = (ListView) main.findViewById(R.id.espn_stations);
		assertEquals(List.of("Trending Now", "Editor's Picks"), items(fixed));
	}

	@Test
	public void editAStationsKeywordsAndName() throws Exception {
		signIn();
		// addStation returns the server's id for the new station, which every later server check
		// uses.
		String id = addStation("Football", "NFL");
		// The station screen is opened directly with the station's content URI and title, and its
		// manage button starts the manage screen.
		FragmentActivity clips = open(MyStationActivity.class, new Intent(Intent.ACTION_VIEW, stationUri(id))
				.putExtra(Intent.EXTRA_TITLE, "Football").putExtra("station_type", 0));
		clips.findViewById(R.id.menu_manage_station).performClick();
		FragmentActivity manage = open(MyStationManageActivity.class, shadowOf(clips).getNextStartedActivity());
		ListView added = (ListView) manage.findViewById(R.id.added_keywords);
		ListView recommended = (ListView) manage.findViewById(R.id.recommended_keywords);
		// Loading is complete once the overlay is hidden and the recommended list has an adapter.
		waitFor(() -> manage.findViewById(R.id.keyword_overlay).getVisibility() == View.GONE && recommended.getAdapter() != null);
		assertEquals(List.of("NFL"), items(added));

		submit(manage, "Patriots");
		// A new keyword goes to the front: after "Patriots" the seeds are ["Patriots", "NFL"], and
		// the added list must show the same order as the server.
		waitFor(() -> seeds(id).equals(List.of("Patriots", "NFL")) && items(added).equals(seeds(id)));
		// A keyword already in the station is refused with the duplicate dialog.
		submit(manage, "NFL");
		assertDialog(manage, R.string.keyword_duplicate);
		// The first recommendation is taken from whatever the server returned, so the test depends
		// on no particular related term.
		String pick = items(recommended).get(0);
		click(recommended, 0);
		waitFor(() -> seeds(id).equals(List.of(pick, "Patriots", "NFL")));
		// Five keywords is the cap: Boston makes 4, Chicago makes 5, and Dallas gets the
		// max-keywords dialog instead of being added.
		submit(manage, "Boston");
		waitFor(() -> seeds(id).size() == 4);
		submit(manage, "Chicago");
		waitFor(() -> seeds(id).size() == 5);
		submit(manage, "Dallas");
		assertDialog(manage, R.string.max_station_keywords);

		waitFor(() -> items(added).size() == 5);
		// Clicking an added row removes that keyword. The list is [Chicago, Boston, pick,
		// Patriots, NFL], so position 1 drops "Boston" and four remain.
		click(added, 1);
		waitFor(() -> seeds(id).equals(List.of("Chicago", pick, "Patriots", "NFL")) && items(added).equals(seeds(id)));
		// Removing the top row three times leaves only "NFL"; n is copied because the lambda needs
		// an effectively final value.
		for (int left = 3; left > 0; left--) {
			click(added, 0);
			int n = left;
			waitFor(() -> seeds(id).size() == n && items(added).size() == n);
		}
		// The last keyword cannot be removed; the dialog appears and the server still holds
		// ["NFL"].
		click(added, 0);
		assertDialog(manage, R.string.last_station_keywords);
		assertEquals(List.of("NFL"), seeds(id));

		// A name of a single space counts as blank and is refused.
		rename(manage, " ");
		assertDialog(manage, R.string.blank_station_name);
		rename(manage, "Gridiron");
		waitFor(() -> name(id).equals("Gridiron"));
	}

	@Test
	public void aStationShowsItsClipsAndRemovesSome() throws Exception {
		signIn();
		String id = addStation("Passers", "NFL~Quarterbacks");
		BaseMainActivity main = openTab();
		ListView stations = tab(main).getListView();
		waitFor(() -> titles(stations).size() == 1);
		// The station's row sits at position 2 even though titles() counts just one row.
		// performItemClick goes through the list's item click listener.
		stations.performItemClick(stations.getChildAt(2), 2, stations.getItemIdAtPosition(2));
		Intent view = shadowOf(main).getNextStartedActivity();
		// The intent is resolved with its data and MIME type through the package manager, which
		// checks that the manifest routes it to MyStationActivity.
		assertEquals(MyStationActivity.class.getName(), main.getPackageManager()
				.resolveActivity(new Intent(view).setDataAndType(view.getData(), view.resolveType(main)), 0).activityInfo.name);
		FragmentActivity screen = open(MyStationActivity.class, view);
		// The clips list lives in the fragment hosted in root_container.
		ListView clips = ((MyStationClipsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.root_container)).getListView();
		// The list must show the server's recommended clips for this station, in the served order.
		List<String> served = names(api("/radio/genome/genome/recommendations?id=" + id).getJSONObject("data").getJSONArray("clips"));
		waitFor(() -> titles(clips).equals(served));

		// Child 1 holds the first served clip, so clicking it starts playback with that clip's
		// title and a queue of all served clips.
		clips.getChildAt(1).performClick();
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(3, play.getIntExtra("type", 0));
		assertEquals(served.get(0), play.getStringExtra("title"));
		assertEquals(served.size(), ((List<?>) play.getSerializableExtra("queue")).size());
		// Thumbs up on Now Playing rates the clip on the server, which confirms it.
		Intent command = shadowOf(screen).getNextStartedService();
		// Robolectric does not bind real services, so the service is built with the recorded
		// command and its binder registered for the screen's bindService.
		shadowOf(screen.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(screen, MediaPlayerService.class),
				Robolectric.buildService(MediaPlayerService.class, command).create().get().onBind(command));
		NowPlayingActivity nowPlaying = open(NowPlayingActivity.class, play);
		nowPlaying.findViewById(R.id.menu_thumb_up).performClick();
		// liked() reads the is_liked column from the app's provider for the clip URI; both the
		// stored rating and the selected button must change.
		waitFor(() -> liked(play.getData()) == 1 && nowPlaying.findViewById(R.id.menu_thumb_up).isSelected());

		// A long press on the first clip starts selection, a tap adds the third, and the action
		// bar's Delete removes both.
		press(clips, served.get(0), true);
		press(clips, served.get(2), false);
		action(screen, "Delete");
		// Index 2 is removed before index 0 so the first removal does not shift the second.
		List<String> left = new ArrayList<>(served);
		left.remove(2);
		left.remove(0);
		waitFor(() -> titles(clips).equals(left));
		// The server, too, must no longer serve the deleted clips.
		assertEquals(left, names(api("/radio/genome/genome/recommendations?id=" + id).getJSONObject("data").getJSONArray("clips")));
	}

	@Test
	public void trendingAndEditorsPicksShowTheServersClips() throws Exception {
		signIn();
		BaseMainActivity main = openTab();
		ListView fixed = (ListView) main.findViewById(R.id.espn_stations);
		// Row 0 of the fixed list maps to the "trending" feed and row 1 to "recommended".
		String[] feeds = { "trending", "recommended" };
		for (int i = 0; i < 2; i++) {
			click(fixed, i);
			FragmentActivity screen = open(MyStationActivity.class, shadowOf(main).getNextStartedActivity());
			ListView clips = ((MyStationClipsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.root_container)).getListView();
			// These feeds answer with a bare JSON array, so the body is parsed directly instead of
			// through api().
			List<String> served = names(new JSONArray(get("/radio/podcasts/episodes/" + feeds[i])));
			waitFor(() -> titles(clips).equals(served));
		}
	}

	@Test
	public void deleteStationsFromTheTabAndTheManageScreen() throws Exception {
		signIn();
		addStation("One", "NFL");
		addStation("Two", "NBA");
		String three = addStation("Three", "MLB");
		BaseMainActivity main = openTab();
		ListView stations = tab(main).getListView();
		waitFor(() -> titles(stations).size() == 3);
		// A long press on "One" starts selection and a tap adds "Two"; deleting both must leave
		// only "Three", on screen and on the server.
		press(stations, "One", true);
		press(stations, "Two", false);
		action(main, "Delete");
		waitFor(() -> titles(stations).equals(List.of("Three")));
		assertEquals(1, stations().length());

		// The manage screen is opened in edit form on the remaining station's URI to delete it
		// from its trash button.
		FragmentActivity manage = open(MyStationManageActivity.class, new Intent(Intent.ACTION_EDIT, stationUri(three))
				.putExtra(Intent.EXTRA_TITLE, "Three").putExtra("mode", 17));
		manage.findViewById(R.id.menu_trash).performClick();
		assertDialog(manage, R.string.delete_user_station);
		// The dialog's save button confirms the delete.
		manage.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.dialog_save).performClick();
		waitFor(() -> stations().length() == 0);
		// peek waits without consuming the started intent, so the next line can still read it.
		waitFor(() -> shadowOf(manage).peekNextStartedActivity() != null);
		assertEquals(BaseMainActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aStationRowsItemIdIsThatStationsId() throws Exception {
		signIn();
		addStation("One", "NFL");
		addStation("Two", "NBA");
		ListView stations = tab(openTab()).getListView();
		waitFor(() -> titles(stations).size() == 2);
		// Rows without a title view are skipped; each titled row's item id must equal the
		// provider's _id for that title.
		for (int i = 0; i < stations.getChildCount(); i++) {
			TextView title = (TextView) stations.getChildAt(i).findViewById(R.id.list_view_title);
			if (title == null) continue;
			try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.solrotix.radio/user_stations"),
					new String[] { "_id" }, "title=?", new String[] { title.getText().toString() }, null)) {
				c.moveToFirst();
				// The adapter position is the first visible position plus the child index.
				assertEquals(c.getLong(0), stations.getItemIdAtPosition(stations.getFirstVisiblePosition() + i));
			}
		}
	}

	/** A request that fails, or an answer that is no JSON, closes the loading dialog and says so. */
	@Test
	public void aFailedAddOrUpdateClosesTheLoadingDialog() throws Exception {
		signIn();
		String id = addStation("Football", "NFL");
		// One screen creates and one edits, so both request paths are tried against the bad
		// servers below.
		FragmentActivity create = open(MyStationManageActivity.class, new Intent().putExtra("mode", 16));
		FragmentActivity edit = open(MyStationManageActivity.class, new Intent(Intent.ACTION_EDIT, stationUri(id))
				.putExtra(Intent.EXTRA_TITLE, "Football").putExtra("mode", 17));
		ListView recommended = (ListView) edit.findViewById(R.id.recommended_keywords);
		waitFor(() -> create.findViewById(R.id.keyword_overlay).getVisibility() == View.GONE
				&& edit.findViewById(R.id.keyword_overlay).getVisibility() == View.GONE && recommended.getAdapter() != null);
		// This server answers every path with 200 and the 13 bytes of "<html></html>", a reply
		// that is not JSON.
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", x -> {
			x.sendResponseHeaders(200, 13);
			x.getResponseBody().write("<html></html>".getBytes());
			x.close();
		});
		page.start();
		try {
			// Nothing listens on port 1.
			System.setProperty(ApiManager.BASE_URL_PROPERTY, "http://127.0.0.1:1");
			// Each failed request must close the progress fragment and show the unknown-error
			// dialog; assertFailed dismisses it before the next submit.
			submit(create, "NFL Draft");
			assertFailed(create);
			submit(edit, "Patriots");
			assertFailed(edit);
			System.setProperty(ApiManager.BASE_URL_PROPERTY, "http://127.0.0.1:" + page.getAddress().getPort());
			submit(edit, "Boston");
			assertFailed(edit);
		} finally {
			page.stop(0);
			// The base URL goes back to the test server even if an assertion failed, so later
			// tests reach it.
			System.setProperty(ApiManager.BASE_URL_PROPERTY, sServer.base());
		}
		// None of the failed edits reached the server.
		assertEquals(List.of("NFL"), seeds(id));
	}

	@Test
	public void whenTheStationCannotBeLoadedItsKeywordsStay() throws Exception {
		signIn();
		String id = addStation("Football", "NFL");
		Intent edit = new Intent(Intent.ACTION_EDIT, stationUri(id)).putExtra(Intent.EXTRA_TITLE, "Football").putExtra("mode", 17);
		// The first screen syncs the keywords; the second cannot reach the server.
		FragmentActivity first = open(MyStationManageActivity.class, edit);
		waitFor(() -> first.findViewById(R.id.keyword_overlay).getVisibility() == View.GONE);
		// The base URL is switched only after the first screen has loaded, so only the second
		// screen's load fails.
		System.setProperty(ApiManager.BASE_URL_PROPERTY, "http://127.0.0.1:1");
		MyStationManageActivity manage;
		try {
			manage = open(MyStationManageActivity.class, edit);
			waitFor(() -> manage.getString(R.string.general_error).equals(dialog(manage)));
		} finally {
			System.setProperty(ApiManager.BASE_URL_PROPERTY, sServer.base());
		}
		// The empty-keywords view stays hidden: the keywords from the first screen's sync are
		// still listed.
		assertEquals(View.GONE, manage.findViewById(R.id.added_empty).getVisibility());
		manage.dismissDialog();
		// Even with the server back, an edit on a screen whose load failed shows the general error
		// and leaves the seeds unchanged.
		submit(manage, "Patriots");
		assertDialog(manage, R.string.general_error);
		assertEquals(List.of("NFL"), seeds(id));
	}

	// ---- helpers ----

	private static void assertFailed(FragmentActivity a) throws InterruptedException {
		// The progress fragment going away marks the end of the request; only then is the error
		// dialog checked.
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("progressFragment") == null);
		assertDialog(a, R.string.unkown_error);
		((BaseActivity) a).dismissDialog();
		idle();
	}

	private static BaseMainActivity openTab() {
		// The active_tab extra makes the main activity open on the My Stations tab.
		return Robolectric.buildActivity(BaseMainActivity.class, new Intent().putExtra("active_tab", "my_stations")).setup().get();
	}

	private static MyStationsFragment tab(BaseMainActivity main) {
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
		// this finds the fragment at page 0.
		return (MyStationsFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
	}

	private static <T extends FragmentActivity> T open(Class<T> c, Intent intent) {
		// setup() takes the activity through create, start, resume and visible before returning
		// it.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Types the keyword and presses Done. */
	private static void submit(FragmentActivity manage, String keyword) {
		TextView edit = (TextView) manage.findViewById(R.id.add_keyword);
		edit.setText(keyword);
		// The Done editor action is what submits the keyword; idle lets the resulting work run.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	/** The text of the dialog on screen, null if none. */
	private static String dialog(FragmentActivity a) {
		idle();
		Fragment d = a.getSupportFragmentManager().findFragmentByTag("dialog");
		// Returns null while no fragment is tagged "dialog", so waitFor can poll for a dialog
		// appearing.
		return d == null ? null : ((TextView) d.getView().findViewById(R.id.dialog_text_message)).getText().toString();
	}

	private static void assertDialog(FragmentActivity a, int text) {
		assertEquals(a.getString(text), dialog(a));
	}

	private static String addStation(String name, String seeds) {
		// Name and seeds are URL-encoded with Uri.encode; the id is read from data.station in the
		// reply.
		return api("/radio/genome/stations/add?name=" + Uri.encode(name) + "&seeds=" + Uri.encode(seeds))
				.optJSONObject("data").optJSONObject("station").optString("id");
	}

	private static Uri stationUri(String id) {
		return Uri.parse("content://com.solrotix.radio/user_stations/" + id);
	}

	private static JSONObject station(String id) {
		return api("/radio/genome/stations/?id=" + id).optJSONObject("data").optJSONObject("station");
	}

	private static List<String> seeds(String id) {
		return strings(station(id).optJSONArray("seeds"));
	}

	private static String name(String id) {
		return station(id).optString("name");
	}

	/** Renames through the secondary bar's edit button and its text dialog. */
	private static void rename(FragmentActivity manage, String name) {
		manage.findViewById(R.id.menu_edit).performClick();
		idle();
		View d = manage.getSupportFragmentManager().findFragmentByTag("dialog").getView();
		((TextView) d.findViewById(R.id.dialog_edit_text)).setText(name);
		d.findViewById(R.id.dialog_close).performClick();
		idle();
	}

	private static void click(ListView list, int position) {
		idle();
		// getChildAt takes an index among visible children, so the adapter position is offset by
		// the first visible position.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Touches the row that shows this title: a tap, or held for a long press. */
	private static void press(ListView list, String title, boolean hold) {
		idle();
		View row = null;
		// When several rows show the title, the last one wins.
		for (int i = 0; i < list.getChildCount(); i++)
			if (shows(list.getChildAt(i), title)) row = list.getChildAt(i);
		// The touch lands at the row's centre in the list's coordinates.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding 1000 ms exceeds the default long-press timeout, while 50 ms stays a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? 1000 : 50));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// The extra 500 ms lets the click or long-press callbacks posted after ACTION_UP run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Clicks the item of the contextual action bar with this title. */
	private static void action(FragmentActivity a, String title) {
		ArrayList<View> found = new ArrayList<>();
		// Matching content descriptions as well as text finds action items shown only as icons.
		a.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idle();
	}

	private static boolean shows(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	/** The titles of the rows a list shows, top to bottom, scrolled or not. */
	private static List<String> titles(ListView list) {
		idle();
		List<String> titles = new ArrayList<>();
		// Every row is built through the adapter, so rows scrolled off screen count too; rows
		// without a title view are left out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_view_title);
			if (title != null) titles.add(title.getText().toString());
		}
		return titles;
	}

	private static int liked(Uri clip) {
		try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(clip,
				new String[] { "is_liked" }, null, null, null)) {
			// -1 means the provider had no row for the clip.
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	/** The names of served clips, bare or wrapped in "audio". */
	private static List<String> names(JSONArray clips) throws Exception {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < clips.length(); i++) {
			JSONObject clip = clips.getJSONObject(i);
			// A clip entry either wraps its data in "audio" or carries "name" itself.
			names.add((clip.has("audio") ? clip.getJSONObject("audio") : clip).getString("name"));
		}
		return names;
	}

	private static List<String> items(ListView list) {
		idle();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i).toString());
		return items;
	}

	private static List<String> strings(JSONArray array) {
		List<String> list = new ArrayList<>();
		// optString gives "" for a missing or null entry instead of throwing.
		for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
		return list;
	}

	/** The member's stations on the server. */
	private static JSONArray stations() {
		return api("/radio/genome/stations/").optJSONObject("data").optJSONArray("stations");
	}

	private static JSONObject api(String path) {
		try {
			// Checked exceptions are wrapped so lambdas passed to waitFor can call this.
			return new JSONObject(get(path));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A GET to the replacement server as the signed-in member. */
	private static String get(String path) throws Exception {
		// ApiManager builds the final URL from the test server's base plus the path, as the app's
		// own requests are built.
		String url = ApiManager.getInstance(RuntimeEnvironment.getApplication()).buildUrl(sServer.base() + path, null, true, false);
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static void idle() {
		// Advances the main looper's clock by 50 ms, running everything due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}
}
