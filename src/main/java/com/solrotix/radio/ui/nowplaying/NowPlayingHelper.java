/*
 * Abstract per-content-type adapter for the now-playing screen. createInstance maps a player type
 * to a subclass. The subclass supplies the query projection, column indexes into that projection,
 * text formatting, menu handling and tracking names. The activity reads one cursor row through
 * these indexes into a Bundle keyed by the constants here, and shareItem turns that Bundle into a
 * plain-text share chooser.
 */
package com.solrotix.radio.ui.nowplaying;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.solrotix.radio.R;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.ui.BaseOrientationActivity;

public abstract class NowPlayingHelper {
	public static final String IS_FAVORITE = "is_favorite";
	public static final String FAVORITE_KEY = "favorite_key";
	public static final String TITLE = "title";
	public static final String IMAGE_URL = "image_url";
	public static final String DESCRIPTION = "description";
	public static final String TRACKING_KEY = "tracking_key";
	public static final String KEY = "key";
	/**
	 * Static, so every construction overwrites it with the same resource string, which all helper
	 * instances then share.
	 */
	protected static String mBaseShareUrl;
	protected BaseOrientationActivity mActivity;


	/**
	 * The two live radio types share the live radio helper, PLAY_MY_STATIONS gives my stations and
	 * PLAY_ON_DEMAND on-demand. Any other value, including DISPLAY_CURRENT and -1, returns null.
	 */
	public static NowPlayingHelper createInstance(BaseOrientationActivity activity, int nowPlayingType){
		NowPlayingHelper helper = null;
		if(nowPlayingType == MediaPlayerService.PLAY_LIVE_RADIO_SHOUTCAST || nowPlayingType == MediaPlayerService.PLAY_LIVE_RADIO_HLS){
			helper = new NowPlayingHelperLiveRadio(activity);
		} else if(nowPlayingType == MediaPlayerService.PLAY_ON_DEMAND){
			helper = new NowPlayingHelperOnDemand(activity);
		} else if(nowPlayingType == MediaPlayerService.PLAY_MY_STATIONS){
			helper = new NowPlayingHelperMyStations(activity);
		} 

		return helper;
	}	
	
	public NowPlayingHelper(BaseOrientationActivity activity){
		mActivity = activity;
		mBaseShareUrl = mActivity.getString(R.string.ShareClipUrl);
	}
	
	public abstract String[] setupProjection();
	public abstract void onOptionsItemSelected(MenuItem item, Bundle objectValues);

	public abstract void createSecondaryMenu(ViewGroup parent);
	public abstract void update(String time, String favoriteKey);
	
	public abstract int getImageColumn();
	public abstract int getTitleColumn();
	public abstract int getTimeColumn();
	public abstract int getDescriptionColumn();
	public abstract int getKeyColumn();
	/**
	 * The column getters return indexes into setupProjection's array. The activity treats -1 from
	 * the favorite and liked getters as a missing column.
	 */
	public abstract int getFavoriteColumn();
	public abstract int getFavoriteKeyColumn();
	public abstract int getObjectKeyColumn();
	public abstract int getIsLikedColumn();
	public abstract String getOmnitureSection();
	public abstract String getOmniturePage(Uri contentUri);
	
	public abstract String formatTime(String timeString);
	public abstract String formatInfo(String description);

	/**
	 * By default there is no message URL, and the activity passes that null to the message
	 * fragment.
	 */
	public String getMessageUrl(String string) {
		return null;
	}
	public String buildShareUrl(String id) {
		// The leading space separates the URL from the description in buildShareBody. For example,
		// id "42" gives " <base>id=42".
		return " " + mBaseShareUrl + "id=" + id;
		
	}
	public String buildShareBody(String baseDescription, String id){
		return baseDescription + buildShareUrl(id);
		
	}
	
	public void shareItem(Bundle values){
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// The image URL goes into EXTRA_STREAM as a parsed Uri, while the text is the description
		// followed by the share URL built from KEY.
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(values.getString(NowPlayingHelper.IMAGE_URL)));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, values.getString(NowPlayingHelper.TITLE));
		shareIntent.putExtra(Intent.EXTRA_TITLE, values.getString(NowPlayingHelper.TITLE));
		shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareBody(values.getString(NowPlayingHelper.DESCRIPTION), values.getString(NowPlayingHelper.KEY)));
		mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.dialog_share)));
	}

	

}
