/*
 * Builds and maintains the app's SQLite schema through Android's SQLiteOpenHelper, which calls
 * onCreate for a new database and onUpgrade when the stored version is below DATABASE_VERSION.
 * Plain tables hold clips, live stations, shows, user stations, users and keywords. Two FTS3
 * tables index live stations and shows for full-text search. Triggers on the base tables fill
 * those search tables, so callers write only to live_stations and shows. Base tables must exist
 * before the search setup runs, because the triggers name them.
 */
package com.solrotix.radio.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EspnRadioDatabase extends SQLiteOpenHelper
{
	private static final String TAG = "EspnRadioDatabase";

	private static final String DATABASE_NAME = "espn_radio.db";
	/**
	 * A stored version below 9 sends SQLiteOpenHelper to onUpgrade on open; a missing file goes to
	 * onCreate.
	 */
	private static final int VER_LAUNCH = 8;
	private static final int VER_SEARCH_TRIGGERS = 9;
	private static final int DATABASE_VERSION = VER_SEARCH_TRIGGERS;

	/**
	 * Table names and ready-made FROM clauses that other classes in the package can pass to
	 * queries.
	 */
	interface Tables
	{		
		String KEYWORDS = "keywords";
		String LIVE_STATIONS = "live_stations";
		String SHOWS = "shows";
		String CLIPS = "clips";
		String USER_STATIONS = "user_stations";
		String LIVE_STATION_SEARCH = "live_station_search";
		String ON_DEMAND_SEARCH = "on_demand_search";
		String USERS = "users";
		
		/**
		 * LEFT OUTER JOIN keeps every search hit even when no station row matches. The trailing
		 * space lets a caller append further SQL directly.
		 */
		String LIVE_STATION_SEARCH_JOIN_LIVE_STATIONS = LIVE_STATION_SEARCH + " "
				+ "LEFT OUTER JOIN " + LIVE_STATIONS 
				+ " ON " + LIVE_STATION_SEARCH + ".station_key="
				+ LIVE_STATIONS + ".station_key"
				+ " ";
		
		String ON_DEMAND_SEARCH_JOIN_ON_DEMAND = ON_DEMAND_SEARCH + " "
				+ "LEFT OUTER JOIN " + SHOWS 
				+ " ON " + ON_DEMAND_SEARCH + ".show_key="
				+ SHOWS + ".show_key"
				+ " ";
		
		String SHOWS_JOIN_CLIPS = SHOWS + " " 
				+ "LEFT OUTER JOIN " + CLIPS
				+ " ON " + SHOWS + ".show_key="
				+ CLIPS + ".show_key";
		
		String CLIP_JOIN_SHOW = CLIPS + " "
				+ "LEFT OUTER JOIN " + SHOWS
				+ " ON " + CLIPS + ".show_key="
				+ SHOWS + ".show_key";
	
	}
	
	/**
	 * Column-constraint clauses spliced into CREATE statements. SQLite checks REFERENCES only when
	 * foreign-key enforcement is turned on for the connection.
	 */
	private interface References
	{
		String LIVE_STATION_KEY = "REFERENCES " + Tables.LIVE_STATIONS + "("
				+ "station_key" + ")";
	
		String SHOW_KEY = "REFERENCES " + Tables.SHOWS + "("
				+ "show_key" + ")";
		
		String USER_STATIONS_ID = "REFERENCES " + Tables.USER_STATIONS + "("
				+ "user_station_id" + ")";
		
		String USER_ID = "REFERENCES " + Tables.USERS + "("
				+ "user_id" + ")";
		
		String CLIP_KEY = "REFERENCES " + Tables.CLIPS + "("
				+ "clip_key" + ")";
	}

	/**
	 * Both sides of the join have station_key or show_key columns, so WHERE clauses need these
	 * table-prefixed names. The column-list forms pin the INSERT order the triggers rely on.
	 */
	private interface Qualified
	{
		String LIVE_STATION_SEARCH_STATION_ID = Tables.LIVE_STATION_SEARCH + ".station_key";
		/**
		 * The VALUES in the insert trigger follow this (station_key, keywords) order, not the
		 * table's declared column order.
		 */
		String LIVE_STATION_SEARCH = Tables.LIVE_STATION_SEARCH + "(station_key,keywords)";
		
		String ON_DEMAND_SEARCH_SHOW_ID = Tables.ON_DEMAND_SEARCH + ".show_key";
		String ON_DEMAND_SEARCH = Tables.ON_DEMAND_SEARCH + "(show_key,keywords)";
	}
	
	private interface Triggers
	{
		String LIVE_STATION_SEARCH_INSERT = "live_station_search_insert";
		String LIVE_STATION_SEARCH_DELETE = "live_station_search_delete";
		String LIVE_STATION_SEARCH_UPDATE = "live_station_search_update";
		
		String ON_DEMAND_SEARCH_INSERT = "on_demand_search_insert";
		String ON_DEMAND_SEARCH_DELETE = "on_demand_search_delete";
		String ON_DEMAND_SEARCH_UPDATE = "on_demand_search_update";
	}
	
	/**
	 * Trigger-side expressions that build the indexed text from the new row. coalesce is needed
	 * because || with NULL gives NULL and would blank the whole string.
	 */
	private interface Subquery
	{
		/**
		 * Example: name "Sports 1", keywords NULL gives "Sports 1; ".
		 */
		String LIVE_STATION_KEYWORDS = "(new.name||'; '||" +
				 "coalesce(new.keywords, ''))";
		
		/**
		 * Example: title "Morning Show", summary NULL, keywords "nfl" gives "Morning Show; ; nfl".
		 */
		String ON_DEMAND_KEYWORDS = "(new.title||'; '||coalesce(new." 
				+ "summary, '')||'; '||" + 
				"coalesce(new.keywords, ''))";
	}
	
	public EspnRadioDatabase(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Created only here; onUpgrade neither drops nor recreates this table, so its rows outlive
		// an upgrade.
		db.execSQL("CREATE TABLE " + Tables.KEYWORDS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			    + "creation_date INTEGER,"
				+ "title TEXT)");

		// The base tables are created first, because the trigger statements that follow fail if
		// live_stations or shows does not exist yet.
		createTables(db);
		createLiveStationSearch(db);		
		createOnDemandSearch(db);
	}

	/**
	 * Creates only the base tables. The search tables, the triggers and keywords are set up
	 * elsewhere, so a caller of this alone gets no search indexing.
	 */
	public static void createTables(SQLiteDatabase db)
	{
		// With ON CONFLICT REPLACE, inserting a clip_key that already exists deletes the old row
		// and inserts a new one with a fresh _id. Columns not supplied fall back to their defaults
		// rather than keeping the old values.
		db.execSQL("CREATE TABLE " + Tables.CLIPS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "show_key TEXT " + References.SHOW_KEY + ","
				+ "clip_key TEXT NOT NULL,"
				+ "audio_data_size_downloaded INTEGER DEFAULT 0,"
				+ "audio_data_size_total INTEGER  DEFAULT 0,"
				+ "audio_encoding INTEGER DEFAULT 0,"
				+ "audio_length INTEGER DEFAULT 0,"
				+ "audio_stream_size INTEGER DEFAULT 0,"
				+ "audio_stream_url TEXT,"
				+ "audio_filename TEXT,"
				+ "broadcast_date INTEGER,"
				+ "creation_date INTEGER,"
				+ "download_start_time INTEGER,"
				+ "expiration_date INTEGER,"
				+ "download_url TEXT,"
				+ "is_liked INTEGER DEFAULT 2,"
				+ "is_downloaded INTEGER NOT NULL DEFAULT 0,"
				+ "is_downloading INTEGER NOT NULL DEFAULT 0,"
				+ "is_playing INTEGER NOT NULL DEFAULT 0,"
				+ "last_byte_offset INTEGER DEFAULT 0,"
				+ "last_data_offset INTEGER DEFAULT 0,"
				+ "last_packet_number INTEGER DEFAULT 0,"
				+ "play_point INTEGER DEFAULT 0,"
				+ "rating INTEGER DEFAULT 0,"
				+ "summary TEXT,"
				+ "title TEXT,"
				+ "image_url TEXT,"
				+ "UNIQUE (clip_key) ON CONFLICT REPLACE)");
		
		// station_key is the join and trigger key for live_station_search, so every row needs one
		// (NOT NULL).
		db.execSQL("CREATE TABLE " + Tables.LIVE_STATIONS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "station_key TEXT NOT NULL,"
				+ "aac_url TEXT,"
				+ "mp3_url TEXT,"
				+ "akamai_url TEXT,"
				+ "hls_url TEXT,"
				+ "call_sign TEXT,"
				+ "creation_date INTEGER,"
				+ "frequency TEXT,"
				+ "name TEXT,"
				+ "program_list_url TEXT,"
				+ "schedule_url TEXT,"
				+ "station_schedule_data TEXT,"
				+ "favorite INTEGER NOT NULL DEFAULT 0,"
				+ "station_timezone TEXT,"
				+ "small_image_url TEXT,"
				+ "large_image_url TEXT,"
				+ "twitter_url TEXT,"
				+ "zip_code TEXT,"
				+ "now_playing_title TEXT,"
				+ "keywords TEXT,"
				+ "link_key TEXT,"
				+ "station_order INTEGER NOT NULL DEFAULT 1000," // default show station to bottom of list unless otherwise stated.
				+ "UNIQUE (station_key) ON CONFLICT REPLACE)");
		
		db.execSQL("CREATE TABLE " + Tables.SHOWS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "show_key TEXT NOT NULL,"
				+ "can_message_host INTEGER,"
				+ "creation_date INTEGER,"
				+ "image_url TEXT,"
				+ "last_updated INTEGER,"
				+ "last_updated_from_server INTEGER,"
				+ "favorite INTEGER NOT NULL DEFAULT 0,"
				+ "summary TEXT,"
				+ "title TEXT,"
				+ "type INTEGER NOT NULL DEFAULT 0,"
				+ "keywords TEXT,"
				+ "UNIQUE (show_key) ON CONFLICT REPLACE)");
		
		db.execSQL("CREATE TABLE " + Tables.USER_STATIONS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "user_station_id TEXT NOT NULL,"
				+ "title TEXT,"
				+ "clip_data TEXT,"
				+ "creation_date INTEGER,"
				+ "sort_order INTEGER,"
				+ "UNIQUE (user_station_id) ON CONFLICT REPLACE)");
		
		db.execSQL("CREATE TABLE " + Tables.USERS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "user_id TEXT NOT NULL,"
				+ "authentication_token TEXT,"
				+ "email TEXT,"
				+ "password TEXT,"
				+ "UNIQUE (user_id) ON CONFLICT REPLACE)");
	}
	
	/**
	 * Builds the station index and the three triggers that mirror inserts, deletes and updates
	 * from live_stations into it.
	 */
	private static void createLiveStationSearch(SQLiteDatabase db)
	{
		// porter tokenizing stems words, so a query for "playing" also matches "plays".
		db.execSQL("CREATE VIRTUAL TABLE " + Tables.LIVE_STATION_SEARCH + " USING fts3("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "keywords TEXT NOT NULL,"
				+ "station_key TEXT NOT NULL " + References.LIVE_STATION_KEY + ","
				+ "UNIQUE (station_key) ON CONFLICT REPLACE,"
				+ "tokenize=porter)");
		
		// This trigger, along with the delete and update triggers below, keeps live_station_search
		// in step with live_stations. Writers only touch the base table. A row that ON CONFLICT
		// REPLACE removes fires no delete trigger, so this one first drops the key's old search row.
		db.execSQL("CREATE TRIGGER " + Triggers.LIVE_STATION_SEARCH_INSERT 
				+ " AFTER INSERT ON " + Tables.LIVE_STATIONS + " BEGIN"
				+ " DELETE FROM " + Tables.LIVE_STATION_SEARCH + " WHERE station_key=new.station_key;"
				+ " INSERT INTO " + Qualified.LIVE_STATION_SEARCH 
				+ "  VALUES(new.station_key, " + Subquery.LIVE_STATION_KEYWORDS + "); END;");
		
		// Removes the search row when a station is deleted, so the join never returns a hit for a
		// station that is gone.
		db.execSQL("CREATE TRIGGER " + Triggers.LIVE_STATION_SEARCH_DELETE
				+ " AFTER DELETE ON " + Tables.LIVE_STATIONS + " BEGIN DELETE FROM " + Tables.LIVE_STATION_SEARCH
				+ "  WHERE " + Qualified.LIVE_STATION_SEARCH_STATION_ID + "=old.station_key"
				+ "; END;");

		// Recomputes keywords from the new name and keywords. It matches on the old key, which is
		// where the insert trigger stored the row.
		db.execSQL("CREATE TRIGGER " + Triggers.LIVE_STATION_SEARCH_UPDATE
				+ " AFTER UPDATE ON " + Tables.LIVE_STATIONS + " BEGIN UPDATE " + Tables.LIVE_STATION_SEARCH
				+ " SET keywords = " + Subquery.LIVE_STATION_KEYWORDS 
				+ " WHERE station_key = old.station_key; END;");
	}
	
	private static void createOnDemandSearch(SQLiteDatabase db)
	{
		db.execSQL("CREATE VIRTUAL TABLE " + Tables.ON_DEMAND_SEARCH + " USING fts3("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "keywords TEXT NOT NULL,"
				+ "show_key TEXT NOT NULL " + References.SHOW_KEY + ","
				+ "UNIQUE (show_key) ON CONFLICT REPLACE,"
				+ "tokenize=porter)");
		
		// Works like the live-station insert trigger. The index text here combines title, summary
		// and keywords.
		db.execSQL("CREATE TRIGGER " + Triggers.ON_DEMAND_SEARCH_INSERT 
				+ " AFTER INSERT ON " + Tables.SHOWS + " BEGIN"
				+ " DELETE FROM " + Tables.ON_DEMAND_SEARCH + " WHERE show_key=new.show_key;"
				+ " INSERT INTO " + Qualified.ON_DEMAND_SEARCH 
				+ "  VALUES(new.show_key, " + Subquery.ON_DEMAND_KEYWORDS + "); END;");
		
		// Keeps on_demand_search free of entries for deleted shows.
		db.execSQL("CREATE TRIGGER " + Triggers.ON_DEMAND_SEARCH_DELETE
				+ " AFTER DELETE ON " + Tables.SHOWS + " BEGIN DELETE FROM " + Tables.ON_DEMAND_SEARCH
				+ "  WHERE " + Qualified.ON_DEMAND_SEARCH_SHOW_ID + "=old.show_key"
				+ "; END;");

		// Runs on any update to a show, such as a favorite toggle, and rewrites the indexed text
		// each time.
		db.execSQL("CREATE TRIGGER " + Triggers.ON_DEMAND_SEARCH_UPDATE
				+ " AFTER UPDATE ON " + Tables.SHOWS + " BEGIN UPDATE " + Tables.ON_DEMAND_SEARCH
				+ " SET keywords = " + Subquery.ON_DEMAND_KEYWORDS
				+ " WHERE show_key = old.show_key; END;");
	}
	
	/**
	 * Ignores oldVersion and newVersion: any upgrade drops the listed tables and rebuilds them
	 * empty, discarding stored clips, stations, shows and users.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
			db.execSQL("DROP TABLE IF EXISTS " + Tables.CLIPS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.LIVE_STATIONS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.SHOWS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.USER_STATIONS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS);
			// Dropping the base tables above also removed their triggers. The search tables are
			// dropped here and then rebuilt along with fresh triggers.
			db.execSQL("DROP TABLE IF EXISTS " + Tables.LIVE_STATION_SEARCH);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.ON_DEMAND_SEARCH);
			
			createTables(db);
			createLiveStationSearch(db);
			createOnDemandSearch(db);
	}
}
