package com.solrotix.radio.util;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing helpers for the ad XML and for Shoutcast playlists.
 */
public class ParserUtils {

	/** A playlist entry such as "File1=http://host/stream". */
	private static final Pattern PLS_FILE = Pattern.compile("File\\d+=(.+)", Pattern.CASE_INSENSITIVE);

	public static XmlPullParser newPullParser(InputStream in) throws XmlPullParserException {
		final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(in, null);
		return parser;
	}

	/**
	 * Fetches a .pls playlist and returns its first FileN= URL, or the given url when it has none.
	 */
	public static String parsePLS(Context context, String url) throws IOException {
		final EspnHttpClient client = EspnHttpClient.newInstance(context.getPackageName());
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(
					client.execute(new HttpGet(url)).getEntity().getContent(), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				final Matcher file = PLS_FILE.matcher(line.trim());
				if (file.matches()) {
					return file.group(1).trim();
				}
			}
		} finally {
			client.close();
		}
		return url;
	}
}
