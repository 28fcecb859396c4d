package com.solrotix.radio.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.solrotix.radio.service.authentication.AuthenticationService;
import com.solrotix.radio.util.AppDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the radio API's URLs. The system property {@link #BASE_URL_PROPERTY}, when set, replaces
 * the scheme, host and port of every URL built here (for example to reach a server on this
 * machine); unset, the URLs stay as written.
 */
public class ApiManager {

	public static final String BASE_URL_PROPERTY = "radio.api.base";

	private static final Pattern HOST = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*");

	private static ApiManager sInstance;

	private final Context mContext;

	private ApiManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized ApiManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ApiManager(context);
		}
		return sInstance;
	}

	public String buildUrl(String url, HashMap<String, String> params, boolean auth) {
		return buildUrl(url, params, auth, auth);
	}

	/**
	 * @param auth adds the signed-in user's id
	 * @param ctx adds the app's API key
	 */
	public String buildUrl(String url, HashMap<String, String> params, boolean auth, boolean ctx) {
		String base = System.getProperty(BASE_URL_PROPERTY);
		Matcher host = HOST.matcher(url);
		if (base != null && base.length() > 0 && host.find()) {
			url = base + url.substring(host.end());
		}

		HashMap<String, String> all = new HashMap<String, String>();
		if (params != null) {
			all.putAll(params);
		}
		if (auth) {
			String swid = AuthenticationService.getInstance(mContext).getSWID();
			if (swid != null) {
				all.put("swid", swid);
			}
		}
		if (ctx) {
			all.put("apikey", "YOUR_API_KEY");
		}
		if (all.isEmpty()) {
			return url;
		}

		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : all.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(entry.getKey()).append('=').append(encode(entry.getValue()));
		}
		String separator = (url.endsWith("?") || url.endsWith("&")) ? "" : (url.contains("?") ? "&" : "?");
		return url + separator + query;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String formatUrl(String pattern, String id) {
		return String.format(pattern, id);
	}

	/**
	 * Joins the selected rows' keys (the map's values) with "~".
	 */
	public static String formatMultipleIds(HashMap<Integer, Integer> selected) {
		return TextUtils.join("~", selected.values());
	}

	public static String formatStringKeys(ArrayList<String> keys) {
		return keys == null ? "" : TextUtils.join("~", keys);
	}

	/**
	 * Describes this device and app as JSON text for the sign-in calls.
	 */
	public static String generateDeviceContext(Context context) {
		JSONObject device = new JSONObject();
		try {
			device.put("platform", "android");
			device.put("model", String.valueOf(Build.MODEL));
			device.put("osVersion", String.valueOf(Build.VERSION.RELEASE));
			device.put("appVersion", String.valueOf(AppDetails.getAppVersion(context)));
		} catch (JSONException e) {
			// Only non-null strings are put
		}
		return device.toString();
	}
}
