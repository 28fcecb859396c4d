/*
 * Sends analytics hits through AppMeasurement on the IntentService worker thread, so senders stay
 * off the UI thread. onCreate fills in the fields that every hit shares: account, user id from
 * AuthenticationService, language, app and OS version, and device info. Each intent names a
 * tracker through its SEND_MESSAGE_ID extra; onHandleIntent picks the tracker, which sets its own
 * fields and calls track(). Fields are never cleared, so a value set by one hit stays on
 * appMeasurement and goes out again with later hits until another tracker overwrites it.
 */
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
     * Int extra key whose value picks the tracker, one of the TRACK_ constants below.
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

    /**
     * Extra read as the section for page hits, and as the banner, station or thumb value for event
     * hits.
     */
    public static final String OMNI_SECTION = "section";
    public static final String OMNI_PAGE = "page";
    public static final String OMNI_THUMB_UP = "up";
    public static final String OMNI_THUMB_DOWN = "down";

    /**
     * OMNI_BASE takes one %s and OMNI_BASE_TWO takes two; both share the same prefix.
     */
    private static final String OMNI_BASE = "ma:espn:hearespn:android:%s";
    private static final String OMNI_BASE_TWO = "ma:espn:hearespn:android:%s:%s";

    /** Instance of our personal AppMeasurement */
    private AppMeasurement appMeasurement;

    /** Instance of our personal authentication service */
    private AuthenticationService authService;

    private PackageInfo packageInfo;

    public OmnitureService()
    {
        super("OmnitureService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before prop2 is filled from getSWID() below.
        authService = AuthenticationService.getInstance(this);

        try
        {
            // Loaded before prop47 and buildAppInfo(), which both read versionName.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        appMeasurement = new AppMeasurement(getApplication());

        appMeasurement.account = "YOUR_REPORT_SUITE_ID";
        appMeasurement.prop1 = "ma:espn:hearespn";
        appMeasurement.prop2 = authService.getSWID();

        appMeasurement.channel = "ma:espn:hearespn:android";

        // Prop 17 and eVar 19 carry the current language
        appMeasurement.prop17 = String.format("ma:espn:%s", Locale.getDefault().getLanguage());
        appMeasurement.eVar19 = String.format("ma:espn:%s", Locale.getDefault().getLanguage());

        // prop47 gets the app version name and prop48 gets the OS release, each behind the
        // OMNI_BASE prefix.
        appMeasurement.prop47 = String.format(OMNI_BASE, packageInfo.versionName);

        appMeasurement.prop48 = String.format(OMNI_BASE, Build.VERSION.RELEASE);

        // Holds device and app details as one pipe-separated string.
        appMeasurement.eVar38 = buildAppInfo();

        // Stay empty until a page-view or now-playing hit sets pageName.
        appMeasurement.pageName = "";
        appMeasurement.pageURL = "";

        appMeasurement.currencyCode = "USD";

        appMeasurement.debugTracking = false;
        appMeasurement.trackingServer = "tracking.example";
    }

    /**
     * Joins eight fields with '|': the app prefix, package name, the platform name, version name,
     * OS release, device model, network operator name and a fixed final field. Needs packageInfo
     * to be loaded already.
     */
    private String buildAppInfo()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return String.format("%s|%s|%s|%s|%s|%s|%s|<empty>", "ma:espn:hearespn", getPackageName(), "Android",
                packageInfo.versionName, Build.VERSION.RELEASE, Build.MODEL, telephonyManager.getNetworkOperatorName());

    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so the shared appMeasurement fields are
     * never set by two hits at once.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {

        // A missing extra gives -1, which matches no case, so no hit is sent.
        int messageId = intent.getIntExtra(SEND_MESSAGE_ID, -1);

        switch (messageId)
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
     * prop5 is OMNI_BASE formatted with the section. With a page extra, pageName is prop5 plus ':'
     * and the page; with section "home" and page "scores" it ends in ":home:scores". Without a
     * page, pageName and eVar13 are prop5 itself.
     */
    private void trackPageView(Intent extras)
    {

        appMeasurement.events = "event1";

        appMeasurement.prop5 = String.format(OMNI_BASE, extras.getStringExtra(OMNI_SECTION));

        if (extras.getStringExtra(OMNI_PAGE) != null)
        {
            appMeasurement.pageName = String.format("%s:%s", appMeasurement.prop5, extras.getStringExtra(OMNI_PAGE));
            appMeasurement.eVar13 = appMeasurement.pageName;
        }
        else
        {
            appMeasurement.pageName = appMeasurement.prop5;
            appMeasurement.eVar13 = appMeasurement.prop5;
        }

        appMeasurement.track();
    }

    /**
     * Like trackPageView, except that the page is lowercased, and prop45 and eVar31 are set only
     * when a page is present. Without a page they keep whatever an earlier hit left.
     */
    private void trackNowPlaying(Intent extras)
    {

        appMeasurement.events = "event1";

        appMeasurement.prop5 = String.format(OMNI_BASE, extras.getStringExtra(OMNI_SECTION));

        if (extras.getStringExtra(OMNI_PAGE) != null)
        {
            // The section is not lowercased here; only the page part is.
            appMeasurement.pageName = String.format("%s:%s", appMeasurement.prop5, extras.getStringExtra(OMNI_PAGE).toLowerCase());
            appMeasurement.eVar13 = appMeasurement.pageName;

            appMeasurement.prop45 = String.format(OMNI_BASE, extras.getStringExtra(OMNI_PAGE).toLowerCase());
            // eVar31 holds the raw section, without the OMNI_BASE prefix.
            appMeasurement.eVar31 = extras.getStringExtra(OMNI_SECTION);
        }
        else
        {
            appMeasurement.pageName = appMeasurement.prop5;
            appMeasurement.eVar13 = appMeasurement.prop5;
        }

        appMeasurement.track();
    }

    /**
     * The intent is not read; the hit uses the fixed name "create_station" and sends two events.
     */
    private void trackEventStationCreated(Intent extras)
    {

        appMeasurement.events = "event5,event31";
        appMeasurement.prop9 = String.format(OMNI_BASE, "create_station");
        appMeasurement.eVar6 = appMeasurement.prop9;
        appMeasurement.eVar44 = appMeasurement.prop9;

        appMeasurement.track();
    }

    private void trackEventBannerClick(Intent extras)
    {

        // A missing section becomes "", so prop9 ends in "exit:" with nothing after the colon.
        String bannerName = extras.getStringExtra(OMNI_SECTION) != null ? extras.getStringExtra(OMNI_SECTION) : "";

        appMeasurement.events = "event31";

        // OMNI_BASE_TWO gets "exit" and the banner name; a banner named "promo" gives a value
        // ending in ":exit:promo".
        appMeasurement.prop9 = String.format(OMNI_BASE_TWO, "exit", bannerName);
        appMeasurement.eVar44 = appMeasurement.prop9;

        appMeasurement.track();

    }

    /**
     * The intent is not read; prop9 always ends in "download:all".
     */
    private void trackEventDownloadAll(Intent extras)
    {

        appMeasurement.events = "event31";
        appMeasurement.prop9 = String.format(OMNI_BASE, "download:all");
        appMeasurement.eVar44 = appMeasurement.prop9;

        appMeasurement.track();

    }

    private void trackEventDownloadSingle(Intent extras)
    {

        // Same pattern as the banner hit, with "download" as the first part.
        String stationName = extras.getStringExtra(OMNI_SECTION) != null ? extras.getStringExtra(OMNI_SECTION) : "";

        appMeasurement.events = "event31";

        appMeasurement.prop9 = String.format(OMNI_BASE_TWO, "download", stationName);
        appMeasurement.eVar44 = appMeasurement.prop9;

        appMeasurement.track();

    }

    private void trackEventSkip(Intent extras)
    {

        // A missing section gives a value ending in "skip:".
        String stationName = extras.getStringExtra(OMNI_SECTION) != null ? extras.getStringExtra(OMNI_SECTION) : "";

        appMeasurement.events = "event31";

        appMeasurement.prop9 = String.format(OMNI_BASE_TWO, "skip", stationName);
        appMeasurement.eVar44 = appMeasurement.prop9;

        appMeasurement.track();

    }

    private void trackEventFavorite(Intent extras)
    {

        // Only this tracker lowercases the station name before formatting it.
        String stationName = extras.getStringExtra(OMNI_SECTION) != null ? extras.getStringExtra(OMNI_SECTION)
                .toLowerCase() : "";

        // Sends event5 along with event31, in the reverse order from the station-creation hit.
        appMeasurement.events = "event31,event5";

        appMeasurement.prop9 = String.format(OMNI_BASE_TWO, "add_favorite", stationName);
        appMeasurement.eVar44 = appMeasurement.prop9;

        appMeasurement.track();

    }

    private void trackEventThumb(Intent extras)
    {

        // The section extra carries the thumb direction; an absent one gives a value ending in
        // "thumbs:".
        String intention = extras.getStringExtra(OMNI_SECTION) != null ? extras.getStringExtra(OMNI_SECTION) : "";

        appMeasurement.events = "event31";

        appMeasurement.prop9 = String.format(OMNI_BASE_TWO, "thumbs", intention);
        appMeasurement.eVar44 = appMeasurement.prop9;

        appMeasurement.track();

    }
}
