package com.solrotix.radio.ui.nowplaying;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.solrotix.radio.R;
import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.ui.BaseOrientationActivity;
import com.solrotix.radio.util.SimpleMenu;

/**
 * Helper for displaying My Station streams in NowPlaying views.
 * 
 */
public class NowPlayingHelperMyStations extends NowPlayingHelperOnDemand {

    // Logging
    private static final String TAG = "NowPlayingMyStationHelper";

    /**
     * Constructor takes BaseOrientationActivity as context.   
     * @param activity
     */
    public NowPlayingHelperMyStations(BaseOrientationActivity activity) {
        // The on-demand parent supplies favoriting, the thumb handling and the column getters that
        // are not overridden here.
        super(activity);
    }


    @Override
    public String[] setupProjection() {
        // The column getters in this class index into this projection, including getKeyColumn (1)
        // and getFavoriteKeyColumn (12), which are inherited unchanged.
        return Queries.MyStationNowPlayingQuery.PROJECTION;
    }

    /**
     * Generates and inflates the secondary menu in Now Playing views.
     * @param secondaryMenu - Group of menu items to be inflated in the action bar
     */
    @Override
    public void createSecondaryMenu(ViewGroup secondaryMenu) {
        Menu menu = new SimpleMenu(mActivity);
        mActivity.getMenuInflater().inflate(R.menu.secondary_now_playing_my_stations, menu);
        mActivity.getActivityHelper().onSecondaryMenuCreate(secondaryMenu, menu);
    }

    /**
     * Handle item selection on the action bar menu items
     * 
     * @param item - Selected menu item passed from onOptionsItemSelected
     * @param objectValues - Bundled values for the content item
     */
    @Override
    public void onOptionsItemSelected(MenuItem item, Bundle objectValues) {

        // Handle item selection
        switch (item.getItemId()) {
        // The active favorite item removes the favorite and the plain one adds it. Both use "key",
        // not the "favorite_key" the parent reads.
        case R.id.menu_favorite_active:
            
            favoriteItem(false, objectValues.getString(NowPlayingHelper.KEY));
            break;

        case R.id.menu_favorite:
            
            favoriteItem(true, objectValues.getString(NowPlayingHelper.KEY));
            break;

        case R.id.menu_share:
            
            shareItem(objectValues);
            break;

        default:
            // Items not handled here, such as thumb up and thumb down, fall through to the
            // on-demand handling.
            super.onOptionsItemSelected(item, objectValues);
        }
    }

    /**
     * -1 means this projection has no favorite column.
     */
    @Override
    public int getFavoriteColumn() {
        // not in use
        return -1;
    }


    @Override
    public int getIsLikedColumn() {

        return 17;
    }


    @Override
    public int getImageColumn() {

        return 15;
    }


    @Override
    public int getObjectKeyColumn() {

        return 1;
    }


    @Override
    public int getTitleColumn() {

        return 12;
    }


    @Override
    public int getDescriptionColumn() {

        return 14;
    }


    @Override
    public int getTimeColumn() {

        return 16;
    }


    @Override
    public String getOmniturePage(Uri dataUri) {
        // Unlike the on-demand helper, this does not check dataUri for null before passing it on.
        return EspnRadioContract.Clips.getClipKey(dataUri);
    }

    @Override
    public String getOmnitureSection() {
        return "my_stations";
    }
}
