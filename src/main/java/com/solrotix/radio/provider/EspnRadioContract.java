/*
 * Defines the content-provider contract: the authority, the URI shape for each table, MIME types,
 * column names and sort orders that a provider and its callers must agree on. Package-private
 * column interfaces hold the column-name strings. Each public nested class implements one or more
 * of them together with BaseColumns, so callers reach every column, plus _ID and _COUNT, through a
 * single class name. Each nested class builds its CONTENT_URI from BASE_CONTENT_URI and one path
 * constant. It offers builders that append more segments and getters that read those segments back
 * by fixed index, so a builder and its getter must agree on segment positions.
 */
package com.solrotix.radio.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

/**
 * EspnRadio contract handles all content-provider authority and query parameters.
 *
 */
public class EspnRadioContract {
    /**
     * Column names for the users table; being package-private, they reach outside callers only as
     * constants inherited through Users.
     */
    interface UsersColumns {
        /** Regular String */
        String USER_ID = "user_id";

        /** Regular String */
        String USER_EMAIL = "email";

        /** Regular String */
        String USER_PASSWORD = "password";

        /** Regular String */
        String USER_AUTHENTICATION_TOKEN = "authentication_token";
    }

    /**
     * Column names for live stations, exposed through LiveStations, whose DEFAULT_SORT orders by
     * STATION_ORDER.
     */
    interface LiveStationsColumns {
        // Basic data
        /** Regular String */
        String STATION_KEY = "station_key";

        /** Regular String */
        String STATION_LINK_KEY = "link_key";

        /** Regular String */
        String STATION_NAME = "name";

        /** Regular String */
        String STATION_CALLSIGN = "call_sign";

        /** Regular String */
        String STATION_ZIP_CODE = "zip_code";

        /** Regular String */
        String STATION_FREQUENCY = "frequency";

        /** Regular String */
        String STATION_ORDER = "station_order";

        /** Regular String */
        String STATION_KEYWORDS = "keywords";

        /** Regular String */
        String STATION_IS_FAVORITE = "favorite";

        /** Regular String */
        String STATION_CREATION_DATE = "creation_date";

        /** Regular String */
        String STATION_TWITTER_URL = "twitter_url";

        /** Regular String */
        String STATION_SMALL_IMAGE_URL = "small_image_url";

        /** Regular String */
        String STATION_LARGE_IMAGE_URL = "large_image_url";

        String STATION_SCHEDULE_DATA = "station_schedule_data";

        String STATION_TIMEZONE = "station_timezone";

        String STATION_NOW_PLAYING_TITLE = "now_playing_title";


        // Stream URLs
        /** Regular String */
        String STATION_HLS_URL = "hls_url";

        /** Regular String */
        String STATION_AAC_URL = "aac_url";

        /** Regular String */
        String STATION_MP3_URL = "mp3_url";

        /** Regular String */
        String STATION_AKAMAI_URL = "akamai_url";


        //Schedule data endpoint URL
        /** Regular String */
        String STATION_SCHEDULE_URL = "schedule_url";

        //Program list endpoint URL
        /** Regular String */
        String STATION_PROGRAM_LIST_URL = "program_list_url";
    }

    /**
     * Columns for live-station search rows; LIVE_STATION_ID holds the same string as STATION_KEY,
     * so a search row and a station row name their key column identically.
     */
    interface LiveStationSearchColumns {
        // Basic data
        /** Regular String */
        String LIVE_STATION_ID = "station_key";

        // Keywords
        /** Regular String */
        String KEYWORDS = "keywords";

    }

    /**
     * Column names for shows, exposed through Shows and also through Clips.
     */
    interface ShowsColumns {
        // Basic data
        /** Regular String */
        String SHOW_KEY = "show_key";

        /** Regular String */
        String SHOW_TYPE = "type";

        /** Regular String */
        String SHOW_TITLE = "title";

        /** Regular String */
        String SHOW_KEYWORDS = "keywords";

        /** Regular String */
        String SHOW_IMAGE_URL = "image_url";

        /** Regular String */
        String SHOW_SUMMARY = "summary";

        /** Regular String */
        String SHOW_CAN_MESSAGE_HOST = "can_message_host";

        /** Regular String */
        String SHOW_IS_FAVORITE = "favorite";

        /** Regular String */
        String SHOW_CREATION_DATE = "creation_date";

        /** Regular String */
        String SHOW_LAST_UPDATED = "last_updated";

        /** Regular String */
        String SHOW_LAST_UPDATED_FROM_SERVER = "last_updated_from_server";
    }
    
    /**
     * Columns for on-demand search rows; SHOW_ID holds the same string as SHOW_KEY.
     */
    interface OnDemandSearchColumns {
        // Basic data
        /** Regular String */
        String SHOW_ID = "show_key";

        // Keywords
        /** Regular String */
        String KEYWORDS = "keywords";

    }
    
    /**
     * Column names for clips. CLIP_TITLE, CLIP_SUMMARY, CLIP_IMAGE_URL and CLIP_CREATION_DATE use
     * the same strings as the matching ShowsColumns entries, and Clips implements both interfaces.
     */
    interface ClipsColumns {
		/** Regular String */
		String CLIP_KEY = "clip_key";
		/** Regular String */
		String CLIP_PLAY_POINT = "play_point";
		/** Regular String */
		String CLIP_LAST_DATA_OFFSET = "last_data_offset";
		/** Regular String */
		String CLIP_LAST_BYTE_OFFSET = "last_byte_offset";
		/** Regular String */
		String CLIP_LAST_PACKET_NUMBER = "last_packet_number";
		/** Regular String */
		String CLIP_TITLE = "title";
		/** Regular String */
		String CLIP_SUMMARY = "summary";
		/** Regular String */
		String CLIP_BROADCAST_DATE = "broadcast_date";
		/** Regular String */
		String CLIP_IMAGE_URL = "image_url";
		/** Regular String */
		String CLIP_AUDIO_STREAM_URL = "audio_stream_url";
		/** Regular String */
		String CLIP_AUDIO_FILENAME = "audio_filename";
		/** Regular String */
		String CLIP_DOWNLOAD_URL = "download_url";
		/** Regular String */
		String CLIP_RATING = "rating";
		/** Regular String */
		String CLIP_EXPIRATION_DATE = "expiration_date";
		/** Regular String */
		String CLIP_AUDIO_ENCODING = "audio_encoding";
		/** Regular String */
		String CLIP_AUDIO_LENGTH = "audio_length";
		/** Regular String */
		String CLIP_AUDIO_STREAM_SIZE = "audio_stream_size";
		/** Regular String */
		String CLIP_AUDIO_DATA_SIZE_TOTAL = "audio_data_size_total";
		/** Regular String */
		String CLIP_AUDIO_DATA_SIZE_DOWNLOAD = "audio_data_size_downloaded";
		/** Regular String */
		String CLIP_DOWNLOAD_START_TIME = "download_start_time";
		/** Regular String */
		String CLIP_CREATION_DATE = "creation_date";
		/** Regular String */
		String CLIP_IS_PLAYING = "is_playing";
		/** Regular String */
		String CLIP_IS_DOWNLOADING = "is_downloading";
		/** Regular String */
		String CLIP_IS_DOWNLOADED = "is_downloaded";
		/** Regular String */
		String CLIP_IS_LIKED = "is_liked";
    }

    /**
     * These fields spell out public static final, which interface fields already are implicitly,
     * so they behave like the fields of the other interfaces.
     */
    interface UserStationsColumns {
        public static final String USER_STATION_ID = "user_station_id";
        public static final String USER_STATION_TITLE = "title";
        public static final String USER_STATION_SORT_ORDER = "sort_order";
        public static final String USER_STATION_CREATION_DATE = "creation_date";
        public static final String USER_STATION_CLIP_DATA = "clip_data";
    }

    /**
     * Column names for keywords, exposed through Keywords.
     */
    interface KeywordsColumns {
        // Basic data
        /** Regular String */
        String KEYWORD_TITLE = "title";

        /** Regular String */
        String KEYWORD_CREATION_DATE = "creation_date";
    }

    /**
     * Authority on which every URI in this contract is built; a provider serving these URIs has to
     * be registered under the same string for the resolver to reach it.
     */
    public static final String CONTENT_AUTHORITY = "com.solrotix.radio";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    private static final String PATH_LIVE_STATIONS = "live_stations";
    private static final String PATH_CLIPS = "clips";
    private static final String PATH_DOWNLOADS = "downloads";
    /**
     * PATH_DOWNLOAD is the singular segment that buildClipDownloadUri inserts after clips, while
     * PATH_DOWNLOADS forms the separate DOWNLOADS_URI root.
     */
    private static final String PATH_DOWNLOAD = "download";
    private static final String PATH_SHOWS = "shows";
    private static final String PATH_USERS = "users";
    private static final String PATH_USER_STATIONS = "user_stations";
    private static final String PATH_KEYWORDS = "keywords";
    /**
     * Segment placed right after the table name to mark a search URI, as in
     * live_stations/search/<query>.
     */
    private static final String PATH_SEARCH = "search";

    /**
     * Private constructor, because the class holds only constants and static helpers.
     */
    private EspnRadioContract() {

    }

    public static class LiveStations implements LiveStationsColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LIVE_STATIONS).build();

        /**
         * Following the Android convention, the dir type describes a cursor of many rows and the
         * item type a single row; every table here has one such pair.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.espn.liveStation";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.espn.liveStation";

        /** Type: TEXT */
        public static final String SEARCH_SNIPPET = "search_snippet";

        /** Generate a default sort */
        public static final String DEFAULT_SORT = STATION_ORDER + " ASC";

        public static Uri buildLiveStationUri(String stationId) {
            return CONTENT_URI.buildUpon().appendPath(stationId).build();
        }

        /**
         * Index 0 is the table segment, so index 1 is the key. On a search URI this returns
         * "search", so isSearchUri has to be tested first wherever both shapes arrive.
         */
        public static String getStationKey(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Uri.Builder encodes the query, so "top ten" is stored as top%20ten and getPathSegments
         * decodes it back to "top ten".
         */
        public static Uri buildSearchUri(String query) {
            return CONTENT_URI.buildUpon().appendPath(PATH_SEARCH).appendPath(query).build();
        }


        /**
         * Checking for at least two segments keeps get(1) from throwing. live_stations/search/x
         * yields true and live_stations/abc yields false, while a bare live_stations/search with
         * no query also yields true.
         */
        public static boolean isSearchUri(Uri uri) {
            List<String> pathSegments = uri.getPathSegments();
            return (pathSegments.size() >= 2 && PATH_SEARCH.equals(pathSegments.get(1)));
        }

        /**
         * Index 2 is the segment after "search"; a URI with fewer than three segments makes get
         * throw IndexOutOfBoundsException.
         */
        public static String getSearchQuery(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    /**
     * Contract for shows. Besides single-show and search URIs, it builds shows/<id>/clips for the
     * clips of one show.
     */
    public static class Shows implements ShowsColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SHOWS).build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.espn.show";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.espn.show";

        /** Type: TEXT */
        public static final String SEARCH_SNIPPET = "search_snippet";

        /** Generate a default sort */
        public static final String ALPHABETICAL_SORT = SHOW_TITLE + " ASC";
        /**
         * Both sort strings are ORDER BY clauses; the default puts the most recently updated show
         * first, so a show updated later lists above one updated earlier.
         */
        public static final String MOST_RECENT_SORT = SHOW_LAST_UPDATED + " DESC";
        public static final String DEFAULT_SORT = MOST_RECENT_SORT;

        public static Uri buildShowUri(String showId) {
            return CONTENT_URI.buildUpon().appendPath(showId).build();
        }
        
        /**
         * Yields shows/<id>/clips; the id stays at index 1, so getShowKey serves both this shape
         * and shows/<id>.
         */
        public static Uri buildClipsUri(String showId) {
            return CONTENT_URI.buildUpon().appendPath(showId).appendPath(PATH_CLIPS).build();
        }
        
        public static Uri buildSearchUri(String query) {
            return CONTENT_URI.buildUpon().appendPath(PATH_SEARCH).appendPath(query).build();
        }

        /**
         * Returns segment 1. Shows has no search test, so on a shows/search/<query> URI this
         * returns "search".
         */
        public static String getShowKey(Uri uri) {
            return uri.getPathSegments().get(1);
        }
        
        /**
         * Reads the query at index 2 of shows/search/<query>; shorter URIs make get throw.
         */
        public static String getSearchQuery(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }
    
    /**
     * Contract for clips. It also implements ShowsColumns, so show columns can be named through
     * Clips alongside clip columns.
     */
    public static class Clips implements ClipsColumns, ShowsColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CLIPS).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.espn.clip";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.espn.clip";
        /**
         * The default sort lists the newest broadcast first, and MY_STATION_SORT orders by rating
         * ascending.
         */
        public static final String DEFAULT_SORT = CLIP_BROADCAST_DATE + " DESC";
        public static final String MY_STATION_SORT = CLIP_RATING + " ASC";
		/**
		 * STREAMER_ID and SHOWS_ID are column names defined only here, not in ClipsColumns.
		 */
		public static final String STREAMER_ID = "streamer_id";
		public static final String SHOWS_ID = "show_id";
    	public static final Uri DOWNLOADS_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_DOWNLOADS).build();
    	public static final String DOWNLOAD_SORT = CLIP_DOWNLOAD_START_TIME + " ASC";

        /**
         * Converts the int by concatenation, so 42 becomes "42" and then clips/42.
         */
        public static Uri buildClipUri(int clipId) {
            return buildClipUri(clipId + "");
        }
        
        public static Uri buildClipUri(String clipId) {
            return CONTENT_URI.buildUpon().appendPath(clipId).build();
        }
        
        public static Uri buildClipDownloadUri(int clipId) {
            return buildClipDownloadUri(clipId + "");
        }
        
        /**
         * Yields clips/download/<id>, putting the id at index 2, where getDownloadClipKey reads
         * it.
         */
        public static Uri buildClipDownloadUri(String clipId) {
            return CONTENT_URI.buildUpon().appendPath(PATH_DOWNLOAD).appendPath(clipId).build();
        }

		/**
		 * Segment 1 is the clip id for clips/<id>, but on a download URI it is "download", so the
		 * two shapes need different getters.
		 */
		public static String getClipKey(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		public static String getDownloadClipKey(Uri uri) {
			return uri.getPathSegments().get(2);
		}
    }
    
    /**
     * Contract for users, sorted by email ascending by default; a user URI is users/<id>, and
     * getUserId reads the id back from index 1.
     */
    public static class Users implements UsersColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USERS).build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.espn.user";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.espn.user";

        public static final String DEFAULT_SORT = USER_EMAIL + " ASC";
        
        public static Uri buildUserUri(String userId) {
            return CONTENT_URI.buildUpon().appendPath(userId).build();
        }

        public static String getUserId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Contract for user stations, newest creation date first by default; the id sits at index 1 of
     * user_stations/<id>.
     */
    public static class UserStations implements UserStationsColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER_STATIONS).build();


        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.espn.userStation";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.espn.userStation";

        public static final String DEFAULT_SORT = USER_STATION_CREATION_DATE + " DESC";

        public static Uri buildUserStationUri(String stationId) {
            return CONTENT_URI.buildUpon().appendPath(stationId).build();
        }

        public static String getStationId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Contract for keywords, newest creation date first by default; the id sits at index 1 of
     * keywords/<id>.
     */
    public static class Keywords implements KeywordsColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_KEYWORDS).build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.espn.keyword";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.espn.keyword";

        public static final String DEFAULT_SORT = KEYWORD_CREATION_DATE + " DESC";

        public static Uri buildKeywordUri(String keywordId) {
            return CONTENT_URI.buildUpon().appendPath(keywordId).build();
        }

        public static String getKeywordId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }
}
