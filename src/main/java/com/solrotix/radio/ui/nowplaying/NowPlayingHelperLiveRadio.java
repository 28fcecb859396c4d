/*
 * Adapts the Now Playing screen to live radio stations. The column getters index into the live
 * stations list projection returned by setupProjection. The schedule methods read a JSON schedule
 * with "start", "end", "guests" and a nested "show" object and turn it into display strings,
 * returning null when parsing fails. Menu picks go to favoriteItem, which starts an add or remove
 * task and updates the favorite button, or to shareItem, which builds a chooser intent. update
 * starts a one-station sync once the schedule's end time has passed.
 */
package com.solrotix.radio.ui.nowplaying;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.solrotix.radio.R;
import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.io.LiveStationsAddFavoriteTask;
import com.solrotix.radio.io.LiveStationsRemoveFavoriteTask;
import com.solrotix.radio.io.LiveStationsSingleSyncTask;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.service.OmnitureService;
import com.solrotix.radio.ui.BaseOrientationActivity;
import com.solrotix.radio.util.IntentHelper;
import com.solrotix.radio.util.SimpleMenu;
import com.solrotix.radio.util.TimeUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NowPlayingHelperLiveRadio extends NowPlayingHelper {

    private static final String TAG = "NowPlayingHelperLiveRadio";

    public NowPlayingHelperLiveRadio(BaseOrientationActivity activity) {
        super(activity);
    }

    @Override
    public String[] setupProjection() {
        return Queries.LiveStationsList.PROJECTION;
    }

    @Override
    public void createSecondaryMenu(ViewGroup secondaryMenu) {
        Menu menu = new SimpleMenu(mActivity);
        mActivity.getMenuInflater().inflate(R.menu.secondary_now_playing_live, menu);
        mActivity.getActivityHelper().onSecondaryMenuCreate(secondaryMenu, menu);
    }

    @Override
    public void onOptionsItemSelected(MenuItem item, Bundle objectValues) {

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.menu_favorite:

            favoriteItem(objectValues);
            break;

        case R.id.menu_share:

            shareItem(objectValues);
            break;

        default:
            break;
        }
    }

    /**
     * Only an ended schedule triggers a sync. With an end of 10:00 checked at 10:05, a
     * LiveStationsSingleSyncTask runs for the station; checked at 09:59, nothing happens. A JSON
     * or date parse error is printed and no sync starts.
     */
    @Override
    public void update(String scheduleJson, String station) {
        // If the current time is later then the ended date, perform a sync request.

        try {

            JSONObject jsonObject = new JSONObject(scheduleJson);
            long endTime = TimeUtils.parseDate(jsonObject.getString("end"), TimeUtils.FEED_FORMAT).getTime();

            if (System.currentTimeMillis() > endTime) {
                new LiveStationsSingleSyncTask(mActivity).execute(station);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void shareItem(Bundle values) {

        // The image URL goes in as a stream extra and the title as the subject. The body is the
        // description followed by the share link.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(values.getString(NowPlayingHelper.IMAGE_URL)));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, values.getString(NowPlayingHelper.TITLE));
        shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareBody(values.getString(NowPlayingHelper.DESCRIPTION), values.getString(NowPlayingHelper.KEY)));

        mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.dialog_share)));
    }

    /**
     * The leading space separates the link from the description it is appended to. With key "42"
     * the body becomes the description, a space, the base share URL, then "s=42".
     */
    @Override
    public String buildShareUrl(String objectKey) {
        return " " + mBaseShareUrl + "s=" + objectKey;
    }

    @Override
    public String buildShareBody(String description, String objectKey) {
        return description + buildShareUrl(objectKey);
    }

    /**
     * IS_FAVORITE is read as the state to move to. True starts the add task and a favorite
     * tracking request with the TRACKING_KEY; false only starts the remove task. The favorite
     * button is set to that same state at once, without waiting for either task.
     */
    public void favoriteItem(Bundle objectValues) {

        boolean isFavorite = objectValues.getBoolean(NowPlayingHelper.IS_FAVORITE);
        String contentId = objectValues.getString(NowPlayingHelper.FAVORITE_KEY);
        String contentKey = objectValues.getString(NowPlayingHelper.TRACKING_KEY);

        if (isFavorite) {
            new LiveStationsAddFavoriteTask(mActivity).execute(contentId);
            mActivity.startService(IntentHelper.generateOmnitureIntent(mActivity, OmnitureService.TRACK_FAVORITE, contentKey));
        } else {
            new LiveStationsRemoveFavoriteTask(mActivity).execute(contentId);
        }
        mActivity.getActivityHelper().setFavoriteButtonState(isFavorite);
    }

    /**
     * Column getters return indexes into the live stations projection from setupProjection, so
     * they must change together with that projection.
     */
    @Override
    public int getKeyColumn() {
        return 12;
    }

    @Override
    public int getFavoriteColumn() {
        return 10;
    }

    @Override
    public int getTimeColumn() {
        return 5;
    }

    @Override
    public int getImageColumn() {
        return 4;
    }

    @Override
    public int getObjectKeyColumn() {
        return 13;
    }

    @Override
    public int getFavoriteKeyColumn() {
        return 1;
    }

    @Override
    public int getTitleColumn() {
        return 9;
    }

    @Override
    public int getDescriptionColumn() {
        return 5;
    }

    /**
     * -1 marks the column as absent for live stations.
     */
    @Override
    public int getIsLikedColumn() {
        // Not in use for live stations
        return -1;
    }

    /**
     * Each guest becomes one line of "time - name". The literal "TBD" is kept and other times are
     * reformatted from the feed format, so a guest with name "Ann" and time "TBD" yields "TBD -
     * Ann" plus a newline. A missing "guests" array or any bad entry returns null and drops the
     * lines already built.
     */
    @Override
    public String formatInfo(String scheduleJson) {

        try {

            StringBuilder guestList = new StringBuilder();

            JSONObject jsonObject = new JSONObject(scheduleJson);
            JSONArray guestsJson = jsonObject.getJSONArray("guests");

            for (int i = 0; i < guestsJson.length(); i++) {

                String name = guestsJson.getJSONObject(i).getString("name");
                String time = guestsJson.getJSONObject(i).getString("time");

                if (time.equals("TBD")) {
                    guestList.append(time);
                } else {
                    Date scheduleTime = TimeUtils.parseDate(time, TimeUtils.FEED_FORMAT);
                    guestList.append(TimeUtils.formatDate(scheduleTime.getTime(), TimeUtils.NOW_PLAYING_FORMAT));
                }

                guestList.append(" - ");
                guestList.append(name);
                guestList.append("\n");
            }

            return guestList.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Joins the reformatted start and end as "start - end". If either field is missing or cannot
     * be parsed, the result is null.
     */
    @Override
    public String formatTime(String scheduleJson) {

        try {

            JSONObject jsonObject = new JSONObject(scheduleJson);
            long startTime = TimeUtils.parseDate(jsonObject.getString("start"), TimeUtils.FEED_FORMAT).getTime();
            long endTime = TimeUtils.parseDate(jsonObject.getString("end"), TimeUtils.FEED_FORMAT).getTime();

            String start = TimeUtils.formatDate(startTime, TimeUtils.NOW_PLAYING_FORMAT);
            String end = TimeUtils.formatDate(endTime, TimeUtils.NOW_PLAYING_FORMAT);

            return start + " - " + end;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when the JSON is invalid or lacks the "show" object or its "messageUrl"; these
     * errors are swallowed.
     */
    @Override
    public String getMessageUrl(String scheduleJson) {

        String messageUrl = null;

        try {

            JSONObject jsonObject = new JSONObject(scheduleJson);
            JSONObject showObject = jsonObject.getJSONObject("show");
            messageUrl = showObject.getString("messageUrl");

        } catch (JSONException e) {
            // do nothing
        }

        return messageUrl;
    }

    /**
     * A null URI gives null rather than a show key.
     */
    @Override
    public String getOmniturePage(Uri dataUri) {
        return dataUri != null ? EspnRadioContract.Shows.getShowKey(dataUri) : null;
    }

    @Override
    public String getOmnitureSection() {
        return "live_radio";
    }
}
