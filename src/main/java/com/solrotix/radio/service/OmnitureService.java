package com.solrotix.radio.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.solrotix.radio.service.authentication.AuthenticationService;
import com.omniture.AppMeasurement;

import java.util.Locale;

/**
 * An @Class {@link OmnitureService} is an @Class {@link IntentService} meant to off-load Omniture sending away from the
 * UI thread
 */
public class OmnitureService extends IntentService
{

    /**
     * Debug tag
     */
    private static final String TAG = OmnitureService.class.getSimpleName();

    /**
     * Int extra that picks the tracking call; a missing or unknown value sends nothing.
     */
    public static final String SEND_MESSAGE_ID = "send_id";

    public static final int TRACK_PAGE_VIEW = 1;
    public static final int TRACK_NOW_PLAYING = 2;

    public static final int TRACK_STATION_CREATION = 3;
    public static final int TRACK_BANNER_CLICK = 4;
    public static final int TRACK_DOWNLOAD_ALL = 5;
    public static final int TRACK_DOWNLOAD_SINGLE = 6;
    public static final int TRACK_SKIP = 7;
    public static final int TRACK_FAVORITE = 8;
    public static final int TRACK_THUMB = 9;

    public static final String OMNI_SECTION = "section";
    public static final String OMNI_PAGE = "page";
    public static final String OMNI_THUMB_UP = "up";
    public static final String OMNI_THUMB_DOWN = "down";

    /**
     * One or two colon-separated segments after a fixed prefix; OMNI_BASE_TWO with "skip" and
     * "jazz" gives "ma:espn:hearespn:android:skip:jazz".
     */
    private static final String OMNI_BASE = "ma:espn:hearespn:android:%s";
    private static final String OMNI_BASE_TWO = "ma:espn:hearespn:android:%s:%s";

    /** Instance of our personal AppMeasurement */
    private AppMeasurement s;

    /** Instance of our personal authentication service */
    private AuthenticationService authService;

    private PackageInfo packageInfo;

    public OmnitureService()
    {
        super("OmnitureService");
    }

    /**
     * Sets the values common to every hit once per service instance. An IntentService stops when
     * its queue empties, so this runs again for later intents. Each track method overwrites only
     * its own fields.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        authService = AuthenticationService.getInstance(this);

        try
        {
            // Flags 0 are enough here, since only versionName is read.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        s = new AppMeasurement(getApplication());

        s.account = "YOUR_REPORT_SUITE_ID";
        s.prop1 = "ma:espn:hearespn";
        s.prop2 = authService.getSWID();

        s.channel = "ma:espn:hearespn:android";

        // Prop 17 and eVar 19 carry the current language
        s.prop17 = String.format("ma:espn:%s", Locale.getDefault().getLanguage());
        s.eVar19 = String.format("ma:espn:%s", Locale.getDefault().getLanguage());

        s.prop47 = String.format(OMNI_BASE, packageInfo.versionName);

        s.prop48 = String.format(OMNI_BASE, Build.VERSION.RELEASE);

        s.eVar38 = buildAppInfo();

        s.pageName = "";
        s.pageURL = "";

        s.currencyCode = "USD";

        s.debugTracking = false;
        s.trackingServer = "tracking.example";
    }

    /**
     * Pipe-separated fields: a fixed prefix, package name, "Android", app version, OS release,
     * device model and network operator name, followed by a literal last field.
     */
    private String buildAppInfo()
    {
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return String.format("%s|%s|%s|%s|%s|%s|%s|<empty>", "ma:espn:hearespn", getPackageName(), "Android",
                packageInfo.versionName, Build.VERSION.RELEASE, Build.MODEL, t.getNetworkOperatorName());

    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so the shared s fields are
     * never set by two hits at once.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {

        int bundle = intent.getIntExtra(SEND_MESSAGE_ID, -1);

        switch (bundle)
        {
            case TRACK_PAGE_VIEW:
                trackPageView(intent);
                break;
            case TRACK_NOW_PLAYING:
                trackNowPlaying(intent);
                break;
            case TRACK_STATION_CREATION:
                trackEventStationCreated(intent);
                break;
            case TRACK_BANNER_CLICK:
                trackEventBannerClick(intent);
                break;
            case TRACK_DOWNLOAD_ALL:
                trackEventDownloadAll(intent);
                break;
            case TRACK_DOWNLOAD_SINGLE:
                trackEventDownloadSingle(intent);
                break;
            case TRACK_SKIP:
                trackEventSkip(intent);
                break;
            case TRACK_FAVORITE:
                trackEventFavorite(intent);
                break;
            case TRACK_THUMB:
                trackEventThumb(intent);
                break;
            default:
                break;
        }

    }

    /**
     * The page name is the section under OMNI_BASE, plus ":" and the page when one is given;
     * section "scores" and page "nfl" give "ma:espn:hearespn:android:scores:nfl". A missing
     * section is formatted as the text "null". Fields another method set, such as prop9 or prop45,
     * keep their last value in this hit.
     */
    private void trackPageView(Intent extras)
    {

        s.events = "event1";

        s.prop5 = String.format(OMNI_BASE, extras.getStringExtra(OMNI_SECTION));

        if (extras.getStringExtra(OMNI_PAGE) != null)
        {
            s.pageName = String.format("%s:%s", s.prop5, extras.getStringExtra(OMNI_PAGE));
            s.eVar13 = s.pageName;
        }
        else
        {
            s.pageName = s.prop5;
            s.eVar13 = s.prop5;
        }

        s.track();
    }

    /**
     * The page is lowercased for pageName and prop45, while eVar31 gets the raw section without
     * the prefix.
     */
    private void trackNowPlaying(Intent extras)
    {

        s.events = "event1";

        s.prop5 = String.format(OMNI_BASE, extras.getStringExtra(OMNI_SECTION));

        if (extras.getStringExtra(OMNI_PAGE) != null)
        {
            s.pageName = String.format("%s:%s", s.prop5, extras.getStringExtra(OMNI_PAGE).toLowerCase());
            s.eVar13 = s.pageName;

            s.prop45 = String.format(OMNI_BASE, extras.getStringExtra(OMNI_PAGE).toLowerCase());
            s.eVar31 = extras.getStringExtra(OMNI_SECTION);
        }
        else
        {
            s.pageName = s.prop5;
            s.eVar13 = s.prop5;
        }

        s.track();
    }

    /**
     * Ignores its extras; the values sent are always the same.
     */
    private void trackEventStationCreated(Intent extras)
    {

        s.events = "event5,event31";
        s.prop9 = String.format(OMNI_BASE, "create_station");
        s.eVar6 = s.prop9;
        s.eVar44 = s.prop9;

        s.track();
    }

    private void trackEventBannerClick(Intent extras)
    {

        // A missing section becomes an empty last segment, giving
        // "ma:espn:hearespn:android:exit:".
        String bannerName = extras.getStringExtra(OMNI_SECTION) != null ? extras.getStringExtra(OMNI_SECTION) : "";

        s.events = "event31";

        s.prop9 = String.format(OMNI_BASE_TWO, "exit", bannerName);
        s.eVar44 = s.prop9;

        s.track();

    }

    private void trackEventDownloadAll(Intent extras)
    {

        s.events = "event31";
        s.prop9 = String.format(OMNI_BASE, "download:all");
        s.eVar44 = s.prop9;

        s.track();

    }

    private void trackEventDownloadSingle(Intent extras)
    {

        String stationName = extras.getStringExtra(OMNI_SECTION) != null ? extras.getStringExtra(OMNI_SECTION) : "";

        s.events = "event31";

        s.prop9 = String.format(OMNI_BASE_TWO, "download", stationName);
        s.eVar44 = s.prop9;

        s.track();

    }

    private void trackEventSkip(Intent extras)
    {

        String stationName = extras.getStringExtra(OMNI_SECTION) != null ? extras.getStringExtra(OMNI_SECTION) : "";

        s.events = "event31";

        s.prop9 = String.format(OMNI_BASE_TWO, "skip", stationName);
        s.eVar44 = s.prop9;

        s.track();

    }

    private void trackEventFavorite(Intent extras)
    {

        // Only this event lowercases the station name before it is formatted.
        String stationName = extras.getStringExtra(OMNI_SECTION) != null ? extras.getStringExtra(OMNI_SECTION)
                .toLowerCase() : "";

        s.events = "event31,event5";

        s.prop9 = String.format(OMNI_BASE_TWO, "add_favorite", stationName);
        s.eVar44 = s.prop9;

        s.track();

    }

    private void trackEventThumb(Intent extras)
    {

        String intention = extras.getStringExtra(OMNI_SECTION) != null ? extras.getStringExtra(OMNI_SECTION) : "";

        s.events = "event31";

        s.prop9 = String.format(OMNI_BASE_TWO, "thumbs", intention);
        s.eVar44 = s.prop9;

        s.track();

    }
}
