/*
 * Exposes the radio app's SQLite tables through Android's ContentProvider API. One shared
 * UriMatcher turns each incoming URI into an integer code, and that code picks a table and a row
 * filter. Reads go through buildExpandedSelection, which may join clips with shows or search a
 * full-text table. Update and delete go through buildSimpleSelection, which names one table only,
 * and inserts call insertOrThrow directly. Each query cursor watches its URI, and writes other
 * than a single-download update call notifyChange so open cursors reload; mOpenHelper is set in
 * onCreate and every other method depends on it.
 */
package com.solrotix.radio.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.solrotix.radio.util.SelectionBuilder;

/**
 * Content provider for the "com.solrotix.radio" authority, backed by the clips, shows, live_stations,
 * users, keywords and user_stations tables. Queries may join related tables and full-text search
 * tables, while writes always target a single table.
 */
public class EspnRadioProvider extends ContentProvider {
    private static final String TAG = "EspnRadioProvider";

    /**
     * Created once in onCreate; every read and write method gets its database from it, so it must
     * be set before any of them runs.
     */
    private EspnRadioDatabase mOpenHelper;

    /**
     * Match codes: the hundreds digit groups a table family (100 clips, 200 shows, 300 live
     * stations and so on), and the low digits tell a collection, a single row or a special view
     * apart.
     */
    private static final int CLIPS = 100;
    private static final int CLIPS_ID = 101;
    private static final int CLIPS_DOWNLOAD = 102;
    private static final int CLIP_DOWNLOAD = 103;

    private static final int SHOWS = 200;
    private static final int SHOWS_ID = 201;
    private static final int SHOWS_ID_CLIPS = 203;
    private static final int SHOWS_SEARCH = 204;

    private static final int LIVE_STATIONS = 300;
    private static final int LIVE_STATIONS_ID = 301;
    private static final int LIVE_STATION_SEARCH = 302;

    private static final int USERS = 400;
    private static final int USERS_ID = 401;

    private static final int KEYWORDS = 500;
    private static final int KEYWORDS_ID = 501;

    private static final int USER_STATION = 600;
    private static final int USER_STATION_ID = 601;

    /**
     * Built once when the class loads and shared by getType, the write methods, query and both
     * selection builders.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    
    /**
     * SQLite full-text snippet() expressions, exposed as the search_snippet column: matched terms
     * are wrapped in braces and trimmed text is marked with an ellipsis character.
     */
    private interface Subquery {
        String ON_DEMAND_SNIPPET = "snippet(on_demand_search,'{','}','\u2026')";

        String LIVE_STATION_SNIPPET = "snippet(live_station_search,'{','}','\u2026')";
    }

    /**
     * Column names prefixed with their table, needed where two joined tables carry the same
     * column, such as show_key in both on_demand_search and shows.
     */
    private interface Qualified {
        String ON_DEMAND_SEARCH_KEYWORDS = "on_demand_search.keywords";

        String LIVE_STATION_SEARCH_KEYWORDS = "live_station_search.keywords";

        String SHOWS_SHOW_KEY = "shows.show_key";

        String CLIPS_CLIP_TITLE = "clips.title";
    }

    /**
     * Build and return a {@link UriMatcher} that catches all
     * {@link com.solrotix.radio.provider.EspnRadioContract} URI's.
     */
    private static UriMatcher buildUriMatcher() {
        // UriMatcher tries the children of a path node in the order they were added, so the
        // literal "download" and "search" segments are registered before the "*" wildcard at the
        // same level; otherwise the wildcard would take those segments and paths like
        // shows/search/x would fail to match.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.solrotix.radio";

        matcher.addURI(authority, "clips", CLIPS);
        matcher.addURI(authority, "clips/download/*", CLIP_DOWNLOAD);
        matcher.addURI(authority, "clips/*", CLIPS_ID);
        matcher.addURI(authority, "downloads", CLIPS_DOWNLOAD);
        matcher.addURI(authority, "shows", SHOWS);
        matcher.addURI(authority, "shows/search/*", SHOWS_SEARCH);
        matcher.addURI(authority, "shows/*/clips", SHOWS_ID_CLIPS);
        matcher.addURI(authority, "shows/*", SHOWS_ID);
        matcher.addURI(authority, "live_stations", LIVE_STATIONS);
        matcher.addURI(authority, "live_stations/search/*", LIVE_STATION_SEARCH);
        matcher.addURI(authority, "live_stations/*", LIVE_STATIONS_ID);
        matcher.addURI(authority, "users", USERS);
        matcher.addURI(authority, "users/*", USERS_ID);
        matcher.addURI(authority, "keywords", KEYWORDS);
        matcher.addURI(authority, "keywords/*", KEYWORDS_ID);
        matcher.addURI(authority, "user_stations", USER_STATION);
        matcher.addURI(authority, "user_stations/*", USER_STATION_ID);
        
        return matcher;
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        mOpenHelper = new EspnRadioDatabase(context);
        return true;
    }

    @Override
    public String getType(final Uri uri) {
        // Download and show-clips URIs reuse the clip MIME types because they return clip rows,
        // and search URIs use the directory type because a search can yield many rows.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case CLIPS:
                return "vnd.android.cursor.dir/vnd.espn.clip";
            case CLIPS_ID:
                return "vnd.android.cursor.item/vnd.espn.clip";
            case CLIPS_DOWNLOAD:
                return "vnd.android.cursor.dir/vnd.espn.clip";
            case CLIP_DOWNLOAD:
                return "vnd.android.cursor.item/vnd.espn.clip";
            case SHOWS:
                return "vnd.android.cursor.dir/vnd.espn.show";
            case SHOWS_ID:
                return "vnd.android.cursor.item/vnd.espn.show";
            case SHOWS_ID_CLIPS:
                return "vnd.android.cursor.dir/vnd.espn.clip";
            case SHOWS_SEARCH:
                return "vnd.android.cursor.dir/vnd.espn.show";
            case LIVE_STATIONS:
                return "vnd.android.cursor.dir/vnd.espn.liveStation";
            case LIVE_STATIONS_ID:
                return "vnd.android.cursor.item/vnd.espn.liveStation";
            case LIVE_STATION_SEARCH:
                return "vnd.android.cursor.dir/vnd.espn.liveStation";
            case KEYWORDS:
                return "vnd.android.cursor.dir/vnd.espn.keyword";
            case KEYWORDS_ID:
                return "vnd.android.cursor.item/vnd.espn.keyword";
            case USER_STATION:
                return "vnd.android.cursor.dir/vnd.espn.userStation";
            case USER_STATION_ID:
                return "vnd.android.cursor.item/vnd.espn.userStation";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // The URI returned is built from the key column in values (clip_key, show_key, station_key
        // and so on), not from the row id insertOrThrow returns, so the result depends on the
        // caller putting that key in values.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        Uri result = null;
        switch (match) {
            case CLIPS: {
                // insertOrThrow raises SQLException on failure, so in that case no notification is
                // sent and no URI is returned.
                db.insertOrThrow("clips", null, values);
                // A new clip changes three views: the clip list of the show named by its show_key,
                // the whole clips collection and the URI written to.
                getContext().getContentResolver().notifyChange(EspnRadioContract.Shows.buildClipsUri(values.getAsString("show_key")), null);
                getContext().getContentResolver().notifyChange(EspnRadioContract.Clips.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(uri, null);
                result = EspnRadioContract.Clips.buildClipUri(values.getAsString("clip_key"));
                break;
            }
            case SHOWS: {
                db.insertOrThrow("shows", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                result = EspnRadioContract.Shows.buildShowUri(values.getAsString("show_key"));
                break;
            }
            case LIVE_STATIONS: {
                db.insertOrThrow("live_stations", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                result = EspnRadioContract.LiveStations.buildLiveStationUri(values.getAsString("station_key"));
                break;
            }
            case USERS: {
                db.insertOrThrow("users", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                result = EspnRadioContract.Users.buildUserUri(values.getAsString("user_id"));
                break;
            }
            case KEYWORDS: {
                db.insertOrThrow("keywords", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                result = EspnRadioContract.Keywords.buildKeywordUri(values.getAsString("_id"));
                break;
            }
            case USER_STATION: {
                db.insertOrThrow("user_stations", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                result = EspnRadioContract.UserStations.buildUserStationUri(values.getAsString("user_station_id"));
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int insertCount = 0;
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case CLIPS:
            case SHOWS:
            case LIVE_STATIONS:
            case KEYWORDS:
            case USERS: {
                // Each of these collection URIs is named after its table.
                insertCount = insertRows(db, uri.getPathSegments().get(0), values);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        // Sent once after the batch, even when the batch rolled back and insertCount is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return insertCount;
    }

    /**
     * Inserts every row in one transaction and counts rows that got a positive row id. For
     * example, three valid rows give 3. If the second row throws, the transaction is never marked
     * successful, endTransaction rolls back the first row, and the result is 0.
     */
    private int insertRows(SQLiteDatabase db, String table, ContentValues[] allValues) {
        int rowsAdded = 0;
        try {
            db.beginTransaction();
            for (ContentValues initialValues : allValues) {
                // Each row is copied into a new ContentValues, and a null entry becomes an empty
                // one, so the caller's array elements are not modified here.
                ContentValues values = (initialValues == null) ? new ContentValues() : new ContentValues(initialValues);
                long rowId = db.insertOrThrow(table, null, values);
                if (rowId > 0) {
                    rowsAdded++;
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // A failed insert rolls back the batch, so no row was added
            rowsAdded = 0;
        } finally {
            db.endTransaction();
        }
        return rowsAdded;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);
        // Reads use the expanded selection, so single-clip and download URIs also carry show
        // columns from the join, and search URIs read the full-text tables.
        final SelectionBuilder builder = buildExpandedSelection(uri, match);
        final Cursor c = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
        // Lets the returned cursor observe this URI, so the notifyChange calls in the write
        // methods make it reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        // Writes use the join-free selection because an UPDATE or DELETE statement targets a
        // single table.
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).update(db, values);
        switch (match) {
            // An update through a single download URI sends no notification, unlike every other
            // matched code.
            case CLIP_DOWNLOAD:
            	break;
            // Also notifies the clips collection, so list cursors refresh as well as the
            // single-clip cursor.
            case CLIPS_ID: {
                getContext().getContentResolver().notifyChange(EspnRadioContract.Clips.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            default: {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return retVal;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Uses the same join-free selection as update, and the URI is notified even when no row
        // was deleted.
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).delete(db);
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    /**
     * Maps a URI to one table plus, for single-row and download URIs, a key filter; used by update
     * and delete. It has no cases for search or show-clips URIs, so those throw here.
     */
    private SelectionBuilder buildSimpleSelection(final Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case CLIPS: {
                return builder.table("clips");
            }
            case CLIPS_ID: {
                final String clipKey = EspnRadioContract.Clips.getClipKey(uri);
                return builder.table("clips").where("clip_key=?", clipKey);
            }
            // Only finished downloads (is_downloaded=1) are touched here, whereas a query on the
            // same URI also returns rows whose is_downloading is 1 or 2.
            case CLIPS_DOWNLOAD: {
                return builder.table("clips").where("is_downloaded=?", "1");
            }
            case CLIP_DOWNLOAD: {
                final String clipKey = EspnRadioContract.Clips.getDownloadClipKey(uri);
                return builder.table("clips").where("clip_key=?", clipKey);
            }
            case SHOWS: {
                return builder.table("shows");
            }
            case SHOWS_ID: {
                final String showKey = EspnRadioContract.Shows.getShowKey(uri);
                return builder.table("shows").where("show_key=?", showKey);
            }
            case LIVE_STATIONS: {
                return builder.table("live_stations");
            }
            case LIVE_STATIONS_ID: {
                final String stationKey = EspnRadioContract.LiveStations.getStationKey(uri);
                return builder.table("live_stations").where(
                        "station_key=?", stationKey);
            }
            case USERS: {
                return builder.table("users");
            }
            case USERS_ID: {
                final String userId = EspnRadioContract.Users.getUserId(uri);
                return builder.table("users").where("user_id=?", userId);
            }
            case KEYWORDS: {
                return builder.table("keywords");
            }
            case USER_STATION: {
                return builder.table("user_stations");
            }
            case USER_STATION_ID: {
                final String userStationId = EspnRadioContract.Users.getUserId(uri);
                return builder.table("user_stations").where("user_station_id=?", userStationId);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * Maps a matched URI to the FROM clause, column mappings and filter used by query. Clips from
     * single, download and show-clips URIs are LEFT OUTER JOINed with shows, so a clip with no
     * matching show row is still returned with null show columns.
     */
    private SelectionBuilder buildExpandedSelection(final Uri uri, final int match) {
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case CLIPS: {
                return builder.table("clips");
            }
            case CLIPS_ID: {
                final String clipKey = EspnRadioContract.Clips.getClipKey(uri);
                // _id is pinned to the clips table, so the id returned is the clip's rather than a
                // joined show's.
                return builder.table("clips LEFT OUTER JOIN shows ON clips.show_key=shows.show_key")
                        .mapToTable("_id", "clips")
                        .where("clip_key=?", clipKey);
            }
            case CLIPS_DOWNLOAD: {
                // The three placeholders bind in order: is_downloaded=1, is_downloading=2,
                // is_downloading=1.
                return builder.table("clips LEFT OUTER JOIN shows ON clips.show_key=shows.show_key")
                        .mapToTable("_id", "clips")
                        .where("is_downloaded=? OR is_downloading=? OR is_downloading=?", "1", "2", "1");
            }
            case CLIP_DOWNLOAD: {
                final String clipKey = EspnRadioContract.Clips.getDownloadClipKey(uri);
                return builder.table("clips LEFT OUTER JOIN shows ON clips.show_key=shows.show_key")
                        .mapToTable("_id", "clips")
                        .where("clip_key=?", clipKey);
            }
            case SHOWS_SEARCH: {
                // Appending "*" turns the term into a full-text prefix query, for example "foot"
                // becomes "foot*" and matches keywords such as "football".
                final String query = EspnRadioContract.Shows.getSearchQuery(uri);
    
                // Rows come from the on_demand_search full-text table, joined to shows for
                // display; _id and show_key are mapped to shows because both tables carry
                // show_key.
                return builder.table("on_demand_search LEFT OUTER JOIN shows ON on_demand_search.show_key=shows.show_key ")
                        .map("search_snippet", Subquery.ON_DEMAND_SNIPPET)
                        .mapToTable("_id", "shows")
                        .mapToTable("show_key", "shows")
                        .where(Qualified.ON_DEMAND_SEARCH_KEYWORDS + " MATCH ?", query + "*");
            }
            case SHOWS: {
                return builder.table("shows");
            }
            case SHOWS_ID: {
                final String showKey = EspnRadioContract.Shows.getShowKey(uri);
                return builder.table("shows").where("show_key=?", showKey);
            }
            case SHOWS_ID_CLIPS: {
                // The filter uses shows.show_key because clips also has a show_key column; for the
                // URI shows/abc/clips it selects clips whose joined show has key abc.
                final String showKey = EspnRadioContract.Shows.getShowKey(uri);
                return builder.table("clips LEFT OUTER JOIN shows ON clips.show_key=shows.show_key")
                        .mapToTable("_id", "clips")
                        .mapToTable("clip_key", "clips")
                        .where(Qualified.SHOWS_SHOW_KEY + "=?", showKey);
            }
            case LIVE_STATIONS: {
                return builder.table("live_stations");
            }
            case LIVE_STATIONS_ID: {
                final String stationKey = EspnRadioContract.LiveStations.getStationKey(uri);
                return builder.table("live_stations").where(
                        "station_key=?", stationKey);
            }
            case LIVE_STATION_SEARCH: {
                // The same prefix search as SHOWS_SEARCH, run over live_station_search and joined
                // to live_stations on station_key.
                final String query = EspnRadioContract.LiveStations.getSearchQuery(uri);
                return builder.table("live_station_search LEFT OUTER JOIN live_stations ON live_station_search.station_key=live_stations.station_key ")
                        .map("search_snippet", Subquery.LIVE_STATION_SNIPPET)
                        .mapToTable("_id", "live_stations")
                        .mapToTable("station_key", "live_stations")
                        .where(Qualified.LIVE_STATION_SEARCH_KEYWORDS + " MATCH ?", query + "*");
            }
            case USERS: {
                return builder.table("users");
            }
            case USERS_ID: {
                final String userId = EspnRadioContract.Users.getUserId(uri);
                return builder.table("users").where("user_id=?", userId);
            }
            case KEYWORDS: {
                return builder.table("keywords");
            }
            case USER_STATION: {
                return builder.table("user_stations");
            }
            case USER_STATION_ID: {
                final String userStationId = EspnRadioContract.Users.getUserId(uri);
                return builder.table("user_stations").where("user_station_id=?", userStationId);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

}
