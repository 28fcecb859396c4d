/*
 * Drives the launcher, registration and login screens under Robolectric against the base class's
 * test server, checking the validation dialogs and which screen starts next. Results are awaited
 * with waitFor because answers come back asynchronously. The helpers share one pattern: fill in
 * views, click, then look for the fragment tagged "dialog" or for the next started intent. The
 * last test puts its own HTTP server in front of the app by changing the base URL system property,
 * and restores the shared server's URL in finally so later tests still reach it.
 */
package com.solrotix.radio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.solrotix.radio.AppStart;
import com.solrotix.radio.R;
import com.solrotix.radio.ServerTestCase;
import com.solrotix.radio.api.ApiManager;
import com.solrotix.radio.service.authentication.AuthenticationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

/** Register, log in and auto-login, from the launcher screen against the replacement server. */
public class LoginTest extends ServerTestCase {

	@Test
	public void register() throws Exception {
		Activity login = AppStart.launch();
		login.findViewById(R.id.splash_sign_up).performClick();
		// getNextStartedActivity consumes the intent; it is reused below to build the form exactly
		// as the launcher asked for it.
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), intent.getComponent().getClassName());
		RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
		form.findViewById(R.id.register_button).performClick();
		// Submitting the empty form must stop at the first-name check.
		waitForDialog(form, R.string.missing_first_name);
		// nanoTime makes the member name unique, so a registration left over on the server from an
		// earlier run cannot collide with this one.
		String name = "ann" + System.nanoTime();
		// Age 17 fills every field correctly, so only the birth date check can refuse it.
		fill(form, name, 17);
		waitForDialog(form, R.string.birthdate_too_young);
		fill(form, name, 30);
		waitFor(() -> started(form, BaseMainActivity.class));
		assertTrue(AuthenticationService.getInstance(form).isLoggedIn());

		// A fresh form with the same name must be refused because the first registration already
		// took it.
		RegistrationActivity again = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		fill(again, name, 30);
		waitForDialog(again, R.string.username_unavailable);
	}

	@Test
	public void logIn() throws Exception {
		String name = signIn();
		AuthenticationService.getInstance(RuntimeEnvironment.getApplication()).logout();
		LoginActivity login = (LoginActivity) AppStart.launch();
		waitFor(() -> login.findViewById(R.id.splash_login).isShown());
		login.findViewById(R.id.splash_forgot_password).performClick();
		waitForDialog(login, R.string.forgot_password_text);
		// This step and the two after it walk the checks in order: empty name, wrong password,
		// then the password that signIn's member must have for the final wait to pass.
		logIn(login, "", "secret");
		waitForDialog(login, R.string.missing_user_name);
		logIn(login, name, "wrong");
		waitForDialog(login, R.string.login_error);
		logIn(login, name, "secret");
		waitFor(() -> started(login, BaseMainActivity.class));
	}

	@Test
	public void autoLogin() throws Exception {
		signIn();
		resetSingletons();
		Activity login = AppStart.launch();
		waitFor(() -> started(login, BaseMainActivity.class));
		// The form stays invisible when the stored login goes straight to the main screen.
		assertEquals(View.INVISIBLE, login.findViewById(R.id.splash_login).getVisibility());
	}

	@Test
	public void theStoredLoginsAnswerWhileTheScreenIsPausedStillShowsTheForm() throws Exception {
		signIn();
		resetSingletons();
		// The member service answers (refusing the stored login) only once the screen is paused.
		CountDownLatch paused = new CountDownLatch(1);
		// Port 0 lets the system choose a free port, which is then read back for the base URL.
		HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gate.createContext("/", exchange -> {
			try {
				paused.await();
			} catch (InterruptedException e) {
			}
			// A 200 reply whose body reports failure, so the app gets an answer that refuses the
			// stored login rather than a network error.
			byte[] no = "{\"success\":false}".getBytes();
			exchange.sendResponseHeaders(200, no.length);
			exchange.getResponseBody().write(no);
			exchange.close();
		});
		gate.start();
		System.setProperty(ApiManager.BASE_URL_PROPERTY, "http://127.0.0.1:" + gate.getAddress().getPort());
		try {
			ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
			login.pause();
			// Released only after pause, so the reply reaches the screen while it is paused; the
			// resume and wait then check that the form still appears.
			paused.countDown();
			login.resume();
			waitFor(() -> login.get().findViewById(R.id.splash_login).isShown());
		} finally {
			// The delay of 0 stops the gate at once; the base URL is reset so later tests talk to
			// the shared server again.
			gate.stop(0);
			System.setProperty(ApiManager.BASE_URL_PROPERTY, sServer.base());
		}
	}

	private static void logIn(Activity login, String name, String password) {
		((TextView) login.findViewById(R.id.username)).setText(name);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.splash_sign_in).performClick();
	}

	/** Fills the registration form, picks a birth date the given years ago and submits it. */
	private static void fill(RegistrationActivity form, String name, int age) {
		// fields and values are parallel arrays, so index i of one pairs with index i of the
		// other; the email and member name come from the unique name.
		int[] fields = { R.id.register_first_name, R.id.register_last_name, R.id.register_email, R.id.register_member_name, R.id.register_password };
		String[] values = { "Ann", "Lee", name + "@example.com", name, "secret" };
		for (int i = 0; i < fields.length; i++) ((TextView) form.findViewById(fields[i])).setText(values[i]);
		form.findViewById(R.id.register_birthdate).performClick();
		// Running the main looper lets the date dialog fragment be added before it is looked up by
		// its tag.
		shadowOf(Looper.getMainLooper()).idle();
		View picker = form.getSupportFragmentManager().findFragmentByTag("dialog").getView();
		Calendar c = Calendar.getInstance();
		((DatePicker) picker.findViewById(R.id.dialog_date_picker)).updateDate(c.get(Calendar.YEAR) - age, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.findViewById(R.id.dialog_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		form.findViewById(R.id.register_button).performClick();
	}

	private static boolean started(Activity from, Class<?> next) {
		// Peek leaves the intent in the queue, so a waitFor that polls this many times does not
		// use it up.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		return intent != null && next.getName().equals(intent.getComponent().getClassName());
	}

	private static void waitForDialog(FragmentActivity activity, int message) throws InterruptedException {
		waitFor(() -> {
			Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
			// Passes only once the dialog fragment exists, has a view, and shows exactly the given
			// string resource.
			return dialog != null && dialog.getView() != null && activity.getString(message)
					.equals(((TextView) dialog.getView().findViewById(R.id.dialog_text_message)).getText().toString());
		});
	}
}
