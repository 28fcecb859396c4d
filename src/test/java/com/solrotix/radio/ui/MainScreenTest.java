/*
 * Checks the main screen: that each tab shows its pager page and reports it, that the last tab is
 * restored or picked by the active_tab extra, that the overflow menu starts the right screens, the
 * log-out flow, and the delayed loading of a station image. Every test signs in first and builds a
 * fresh BaseMainActivity under Robolectric. Pages are found by the fragment tags that the support
 * pager adapter gives them, and the main looper is run by hand so that tab changes and dialogs
 * take effect before they are checked. The image test holds AsyncTask work in a list and starts it
 * only when it chooses, so the row can be seen before and after its image loads.
 */
package com.solrotix.radio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.solrotix.radio.R;
import com.solrotix.radio.ServerTestCase;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.service.authentication.AuthenticationService;
import com.solrotix.radio.ui.downloads.DownloadsFragment;
import com.solrotix.radio.ui.liveradio.LiveStationsFragment;
import com.solrotix.radio.ui.mystations.MyStationsFragment;
import com.solrotix.radio.ui.ondemand.OnDemandFragment;
import com.solrotix.radio.ui.overflow.OverflowActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class MainScreenTest extends ServerTestCase {

	/**
	 * TAGS and FRAGMENTS are parallel: index i is the tab tag and page class for pager position i.
	 */
	private static final String[] TAGS = { "my_stations", "live_radio", "on_demand", "downlaods", "sports_center" };
	private static final Class<?>[] FRAGMENTS = { MyStationsFragment.class, LiveStationsFragment.class,
			OnDemandFragment.class, DownloadsFragment.class, SportsCenterFragment.class };

	private static Fragment page(BaseMainActivity a, int position) {
		// Support FragmentPagerAdapter tags each page "android:switcher:" plus the pager's id and
		// the position.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
	}

	private static void idle() {
		// Runs all due main-looper tasks, so tab switches and fragment transactions finish before
		// the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tabsShowTheirFragmentsAndTheLastTabComesBack() throws Exception {
		signIn();
		// The SportsCenter tab binds the player service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), MediaPlayerService.class),
				Robolectric.buildService(MediaPlayerService.class).create().get().onBind(null));
		ActivityController<BaseMainActivity> c = Robolectric.buildActivity(BaseMainActivity.class).setup();
		BaseMainActivity a = c.get();
		TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		// Five pages, matching the five entries in TAGS and FRAGMENTS.
		assertEquals(5, pager.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			tabs.setCurrentTabByTag(TAGS[i]);
			idle();
			assertEquals(i, pager.getCurrentItem());
			Fragment f = page(a, i);
			// The page must be the expected class, resumed, and attached directly to the pager.
			assertTrue(FRAGMENTS[i].isInstance(f) && f.isResumed() && f.getView().getParent() == pager);
			// The page in view is tracked once.
			String section = null;
			// Consumes every service start queued so far and keeps the last section extra, so the
			// next tab's check sees only the starts that tab caused.
			for (Intent sent; (sent = shadowOf(a).getNextStartedService()) != null;)
				if (sent.hasExtra("section")) section = sent.getStringExtra("section");
			assertEquals(((BaseFragment) f).getOmniTag(), section);
		}
		// on_demand is position 2; after the activity is destroyed, a fresh one must open on it
		// again.
		tabs.setCurrentTabByTag("on_demand");
		c.pause().stop().destroy();
		a = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		assertEquals(2, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
		// An active_tab extra overrides the remembered tab: downlaods is position 3.
		a = Robolectric.buildActivity(BaseMainActivity.class, new Intent().putExtra("active_tab", "downlaods")).setup().get();
		assertEquals(3, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void overflowMenuOpensTheOverflowScreens() throws Exception {
		signIn();
		BaseMainActivity a = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		Menu menu = shadowOf(a).getOptionsMenu();
		int[] ids = { R.id.menu_notifications, R.id.menu_more_apps, R.id.menu_settings };
		String[] titles = { "Notifications", "More Apps", "Settings" };
		// ids, titles and displays are parallel; a missing display extra would read as 0.
		int[] displays = { OverflowActivity.NOTIFICATIONS, OverflowActivity.MORE_APPS, OverflowActivity.SETTINGS };
		for (int i = 0; i < ids.length; i++) {
			a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(ids[i]));
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(OverflowActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(displays[i], started.getIntExtra("display", 0));
			assertEquals(titles[i], started.getStringExtra(Intent.EXTRA_TITLE));
		}
	}

	@Test
	public void logOutShowsItsMessageSignsOutAndReturnsToLogin() throws Exception {
		signIn();
		BaseMainActivity a = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		// Clears earlier starts so that the only activity seen afterwards is the one log-out
		// starts.
		shadowOf(a).clearNextStartedActivities();
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(a).getOptionsMenu().findItem(R.id.menu_log_out));
		// Runs the pending transaction so the dialog fragment and its view exist before they are
		// looked up.
		a.getSupportFragmentManager().executePendingTransactions();
		DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
		assertFalse(dialog.isCancelable());
		assertEquals(a.getString(R.string.logout_text),
				((TextView) dialog.getView().findViewById(R.id.dialog_text_message)).getText().toString());
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(AuthenticationService.getInstance(a).isLoggedIn());
		// Once the main looper runs, the dialog must be gone.
		idle();
		assertFalse(dialog.isAdded());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> login.findViewById(R.id.splash_login).getVisibility() == View.VISIBLE);
		// After log-out, a new login screen shows its form and starts nothing, so there is no
		// stored login left to use.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void stationImageReplacesThePlaceholderOnceLoaded() throws Exception {
		signIn();
		// Background work runs only when drained here, so the row is seen before its image loads.
		final List<Runnable> queued = new ArrayList<Runnable>();
		// Every task handed to the executor is only stored; drain starts them.
		ShadowPausedAsyncTask.overrideExecutor(r -> { synchronized (queued) { queued.add(r); } });
		BaseMainActivity a = Robolectric.buildActivity(BaseMainActivity.class,
				new Intent().putExtra("active_tab", "live_radio")).setup().get();
		ListView list = ((LiveStationsFragment) page(a, 1)).getListView();
		// While the list has at most one child, each poll drains the queue, letting the load tasks
		// run; drain returns false, so only the child count ends the wait.
		waitFor(() -> list.getChildCount() > 1 || drain(queued));
		ImageView image = (ImageView) list.getChildAt(1).findViewById(R.id.list_view_image);
		// Read before the queue is drained again, so this is the colour shown before the row's
		// image task runs.
		assertEquals(0xFFB0BEC5, pixel(image));
		// drain always returns false, so every poll starts any newly queued task and then compares
		// the pixel.
		waitFor(() -> !drain(queued) && pixel(image) == 0xFF3A5A8C);
	}

	private static boolean drain(List<Runnable> queued) {
		synchronized (queued) {
			// Each task gets its own thread; the lock keeps the executor from adding to the list
			// while it is read and cleared.
			for (Runnable r : queued) new Thread(r).start();
			queued.clear();
		}
		// Always false, so it can sit inside a wait condition without ending the wait itself.
		return false;
	}

	private static int pixel(ImageView image) {
		// Reads the top-left pixel; any drawable that is not a BitmapDrawable fails the cast.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
	}
}
