/*
 * Adapts the Now Playing screen to downloaded on-demand clips, with column getters indexing the
 * download query projection from setupProjection. Menu picks start a favorite add or remove task,
 * sharing, or a thumb rating. A thumb rating runs a station genome task, updates the thumb control
 * and sends a tracking request. The item's description and date string pass through formatInfo and
 * formatTime for display. update does nothing, since downloaded clips have no schedule to refresh,
 * and the My Stations helper extends this class and reuses favoriteItem.
 */
package com.solrotix.radio.ui.nowplaying;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.solrotix.radio.R;
import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.io.OnDemandAddFavoriteTask;
import com.solrotix.radio.io.OnDemandRemoveFavoriteTask;
import com.solrotix.radio.io.UserStationGenomeTask;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.service.OmnitureService;
import com.solrotix.radio.ui.BaseOrientationActivity;
import com.solrotix.radio.util.IntentHelper;
import com.solrotix.radio.util.SimpleMenu;
import com.solrotix.radio.util.TimeUtils;

import java.text.ParseException;

public class NowPlayingHelperOnDemand extends NowPlayingHelper {

    private static final String TAG = "NowPlayingOnDemandHelper";

    public NowPlayingHelperOnDemand(BaseOrientationActivity activity) {
        super(activity);
    }

    @Override
    public String[] setupProjection() {
        return Queries.DownloadQuery.PROJECTION;
    }

    @Override
    public void createSecondaryMenu(ViewGroup secondaryMenu) {
        Menu menu = new SimpleMenu(mActivity);
        mActivity.getMenuInflater().inflate(R.menu.secondary_now_playing_on_demand, menu);
        mActivity.getActivityHelper().onSecondaryMenuCreate(secondaryMenu, menu);
    }

    @Override
    public void onOptionsItemSelected(MenuItem item, Bundle objectValues) {

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.menu_favorite:

            // Here the stored flag picks add or remove directly; the My Stations subclass instead
            // passes a fixed true or false with the item KEY.
            favoriteItem(objectValues.getBoolean(NowPlayingHelper.IS_FAVORITE), objectValues.getString(NowPlayingHelper.FAVORITE_KEY));
            break;

        case R.id.menu_share:

            shareItem(objectValues);
            break;

        // Each thumb case passes one value to the genome task and a different one to setThumb. Up
        // sends 0 to the task and shows 1; down sends 1 and shows 0.
        case R.id.menu_thumb_up:

            new UserStationGenomeTask(mActivity, 0).execute(objectValues.getString(NowPlayingHelper.KEY));
            mActivity.getActivityHelper().setThumb(1);
            mActivity.startService(IntentHelper.generateOmnitureIntent(mActivity, OmnitureService.TRACK_THUMB,
                    OmnitureService.OMNI_THUMB_UP));
            break;

        case R.id.menu_thumb_down:

            new UserStationGenomeTask(mActivity, 1).execute(objectValues.getString(NowPlayingHelper.KEY));
            mActivity.getActivityHelper().setThumb(0);
            mActivity.startService(IntentHelper.generateOmnitureIntent(mActivity, OmnitureService.TRACK_THUMB,
                    OmnitureService.OMNI_THUMB_DOWN));
            break;

        default:
            break;
        }
    }

    /**
     * Favorite item
     * 
     * @param isFavorite
     * @param contentId
     */
    public void favoriteItem(boolean isFavorite, String contentId) {

        // True starts the add task and false the remove task; no tracking request is sent here.
        // The button state is set right away, not after the task finishes.
        if (isFavorite) {
            new OnDemandAddFavoriteTask(mActivity).execute(contentId);
        } else {
            new OnDemandRemoveFavoriteTask(mActivity).execute(contentId);
        }

        mActivity.getActivityHelper().setFavoriteButtonState(isFavorite);
    }

    @Override
    public void update(String scheduleJson, String station) {
        // not in use for download list
    }

    /**
     * The key and object key columns are both index 1 of the download projection; all these
     * indexes must match setupProjection.
     */
    @Override
    public int getKeyColumn() {
        return 1;
    }

    @Override
    public int getFavoriteColumn() {
        return 17;
    }

    @Override
    public int getFavoriteKeyColumn() {
        return 12;
    }

    @Override
    public int getIsLikedColumn() {
        return 19;
    }

    @Override
    public int getImageColumn() {
        return 16;
    }

    @Override
    public int getObjectKeyColumn() {
        return 1;
    }

    @Override
    public int getTitleColumn() {
        return 13;
    }

    @Override
    public int getDescriptionColumn() {
        return 15;
    }

    @Override
    public int getTimeColumn() {
        return 18;
    }

    /**
     * The description is shown as given, with no parsing.
     */
    @Override
    public String formatInfo(String description) {
        return description;
    }

    /**
     * Reads the date in the clip input format and rewrites it in the clips output format. A string
     * that does not parse is printed and null is returned.
     */
    @Override
    public String formatTime(String dateString) {

        String formattedDate = null;

        try {
            long time = TimeUtils.parseDate(dateString, TimeUtils.NOW_PLAYING_CLIP_FORMAT).getTime();
            formattedDate = TimeUtils.formatDate(time, TimeUtils.NOW_PLAYING_CLIPS_OUT_FORMAT);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;
    }

    @Override
    public String getOmniturePage(Uri dataUri) {
        // A null URI gives null rather than a clip key.
        return dataUri != null ? EspnRadioContract.Clips.getClipKey(dataUri) : null;
    }

    @Override
    public String getOmnitureSection() {
        return "on_demand";
    }
}
