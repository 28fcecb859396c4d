/*
 * Shows the title, show time and schedule text for the playing item in three text views. Values
 * can arrive before the views exist, through the three-argument constructor or setValues. They are
 * kept in fields, and hasValues tells onCreateView to copy them in once the layout is inflated.
 * After that, setValues writes to the views directly. In portrait the fragment adds its menu
 * items, redraws the action bar on resume and can hide the info menu item.
 */
package com.solrotix.radio.ui.nowplaying;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrotix.radio.R;
import com.solrotix.radio.ui.BaseOrientationActivity;

/**
 * A fragment that shows show information in a player.
 * 
 */
public class NowPlayingInfoFragment extends NowPlayingBaseFragment {

    // Logging
    private static final String TAG = "NowPlayingInfoFragment";

    private ViewGroup mRoot;
    private String mTitle;
    private String mShowTime;
    private String mShowSchedule;
    private TextView mTitleView;
    private TextView mShowTimeView;
    private TextView mShowScheduleView;
    /**
     * Becomes true once any values are stored; onCreateView fills the views only when it is set.
     */
    private boolean hasValues = false;

    /**
     * Only stores the text, since no views exist yet when the fragment is constructed.
     */
    public NowPlayingInfoFragment(String title, String showTime, String showSchedule) {

        mTitle = title;
        mShowTime = showTime;
        mShowSchedule = showSchedule;

        hasValues = true;
    }

    public NowPlayingInfoFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        mRoot = (ViewGroup) inflater.inflate(R.layout.fragment_now_playing_info, container, false);

        mTitleView = (TextView) mRoot.findViewById(R.id.now_playing_info_title);
        mShowTimeView = (TextView) mRoot.findViewById(R.id.now_playing_info_show_time);
        mShowScheduleView = (TextView) mRoot.findViewById(R.id.now_playing_info_schedule);

        if (hasValues) {
            mTitleView.setText(mTitle);
            mShowTimeView.setText(mShowTime);
            mShowScheduleView.setText(mShowSchedule);
        }

        return mRoot;
    }

    public void setValues(String title, String showTime, String showSchedule) {

        mTitle = title;
        mShowTime = showTime;
        mShowSchedule = showSchedule;

        // Each view is null until onCreateView runs; in that case the text is just kept for it.
        if (mTitleView != null) {
            mTitleView.setText(mTitle);
        }

        if (mShowTimeView != null) {
            mShowTimeView.setText(mShowTime);
        }

        if (mShowScheduleView != null) {
            mShowScheduleView.setText(mShowSchedule);
        }

        hasValues = true;
    }

    /**
     * Requests a redraw of each inflated view and skips views not yet created.
     */
    public void invalidateViews() {

        if (mTitleView != null) {
            mTitleView.invalidate();
        }

        if (mShowTimeView != null) {
            mShowTimeView.invalidate();
        }

        if (mShowScheduleView != null) {
            mShowScheduleView.invalidate();
        }
    }

    @Override
    public void onResume() {

        // getActivity() is null while the fragment is detached, so the action bar is touched only
        // when attached.
        if (getActivity() != null) {
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                final BaseOrientationActivity activity = (BaseOrientationActivity) getActivity();
                activity.getActivityHelper().redrawActionBar(this, true);
            }
        }

        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu items are added only in portrait, using the orientation field this class inherits
        // from its base fragment.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            inflater.inflate(R.menu.now_playing_info_menu_items, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Hides the activity's info menu view in portrait; does nothing when detached or when that
     * view is not found.
     */
    public void hideMenu() {
        if (getActivity() != null) {
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                View v = getActivity().findViewById(R.id.menu_info);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }
}
