/*
 * Keeps one instance per process, built on the application context, which reads and writes a
 * private preferences file holding the user name, password, member id and first name. authenticate
 * and register send their fields as a UTF-8 form POST, parse the JSON answer and, when its
 * "success" is true, save the account through store. attemptLogin replays the stored user name and
 * password on a background thread and reports the outcome in a local broadcast.
 */
package com.solrotix.radio.service.authentication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.solrotix.radio.R;
import com.solrotix.radio.api.ApiManager;
import com.solrotix.radio.util.EspnHttpClient;
import com.solrotix.radio.util.JsonHelper;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Signs the member in and out against the member service, and keeps the signed-in account in
 * preferences so that it survives a restart.
 */
public class AuthenticationService {

	/**
	 * Action of the local broadcast from attemptLogin; its boolean extra isAuthenticated carries
	 * the outcome.
	 */
	public static final String AUTH_BROADCAST = "com.solrotix.radio.auth_broadcast";

	private static final String LOGIN_URL = "http://api.radio.example/members/login";
	private static final String REGISTER_URL = "http://api.radio.example/members/register";

	private static final String PREFS = "authentication";
	private static final String KEY_USER_NAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_SWID = "swid";
	private static final String KEY_FIRST_NAME = "firstName";

	private static AuthenticationService sInstance;

	private final Context mContext;
	private final SharedPreferences mPrefs;

	private AuthenticationService(Context context) {
		// Holding the application context keeps the singleton from holding on to the calling
		// activity.
		mContext = context.getApplicationContext();
		mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized AuthenticationService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AuthenticationService(context);
		}
		return sInstance;
	}

	public boolean isLoggedIn() {
		// Only the stored member id decides this, so a stored user name alone does not count as
		// logged in.
		return getSWID() != null;
	}

	public String getUserName() {
		return mPrefs.getString(KEY_USER_NAME, null);
	}

	public String getPassword() {
		return mPrefs.getString(KEY_PASSWORD, null);
	}

	public String getSWID() {
		return mPrefs.getString(KEY_SWID, null);
	}

	public String getFirstName() {
		return mPrefs.getString(KEY_FIRST_NAME, null);
	}

	/**
	 * Logs in with the stored account in the background, then always sends the auth broadcast
	 * with isAuthenticated.
	 */
	public void attemptLogin() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean authenticated = false;
				// Without both stored values no request is made and the broadcast reports false.
				if (getUserName() != null && getPassword() != null) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("username", getUserName());
					params.put("password", getPassword());
					params.put("context", ApiManager.generateDeviceContext(mContext));
					try {
						authenticated = authenticate(params);
					} catch (Exception e) {
						authenticated = false;
					}
				}
				Intent result = new Intent(AUTH_BROADCAST);
				result.putExtra("isAuthenticated", authenticated);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(result);
			}
		}).start();
	}

	/**
	 * Logs in; on success stores the account and the member's id and first name.
	 */
	public boolean authenticate(Map<String, String> params) throws Exception {
		JSONObject answer = post(LOGIN_URL, params);
		// optBoolean gives false when "success" is missing or not a boolean, so such an answer
		// counts as a refusal.
		if (!answer.optBoolean("success")) {
			return false;
		}
		store(params, answer);
		return true;
	}

	/**
	 * Registers a member and logs the new member in.
	 */
	public boolean register(Map<String, String> params) throws Exception {
		JSONObject answer = post(REGISTER_URL, params);
		if (!answer.optBoolean("success")) {
			// The server's error text is looked up as a string resource name; getIdentifier
			// returns 0 when no such resource exists, which falls back to general_error.
			int message = mContext.getResources().getIdentifier(answer.optString("error"), "string",
					mContext.getPackageName());
			throw new RegistrationException(message != 0 ? message : R.string.general_error);
		}
		store(params, answer);
		return true;
	}

	public boolean logout() {
		// Clearing removes all four keys, so isLoggedIn turns false; commit writes at once and
		// returns whether the write succeeded.
		return mPrefs.edit().clear().commit();
	}

	private void store(Map<String, String> params, JSONObject answer) {
		// The user name and password come from the request and the id and name from the answer;
		// optString stores an empty string, not null, for a missing field, so isLoggedIn is true
		// after any successful answer.
		mPrefs.edit().putString(KEY_USER_NAME, params.get("username"))
				.putString(KEY_PASSWORD, params.get("password"))
				.putString(KEY_SWID, answer.optString("swid"))
				.putString(KEY_FIRST_NAME, answer.optString("firstName")).commit();
	}

	private JSONObject post(String url, Map<String, String> params) throws Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			form.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		HttpPost request = new HttpPost(ApiManager.getInstance(mContext).buildUrl(url, null, false, false));
		request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		EspnHttpClient client = EspnHttpClient.newInstance(null);
		try {
			HttpResponse response = client.execute(request);
			return new JSONObject(JsonHelper.readJsonResponse(response.getEntity().getContent()));
		} finally {
			// Runs even when execute or parsing throws, so the client is closed on every path.
			client.close();
		}
	}
}
