package com.solrotix.radio.ui.overflow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.solrotix.radio.R;
import com.solrotix.radio.ui.BaseSubActivity;

/**
 * OverflowActivity - Sub activity that is launched from the Overflow menu.
 * Uses onCreatePane to open the fragment selected by the intent.
 */
public class OverflowActivity extends BaseSubActivity {

    /**
     * Intent extra holding one of the target constants below.
     */
    public static final String DISPLAY_FRAG = "display";

    /* sub activity target fragments */
    public static final int MORE_APPS = 1; // MoreAppsFragment
    public static final int NOTIFICATIONS = 2; // NotificationsFragment
    public static final int SETTINGS = 3; // SettingsFragment

    public static final int SEND_FEEDBACK = 5; // WebViewFragment
    public static final int PRIVACY_POLICY = 6; // WebViewFragment
    public static final int TERMS = 7; // WebViewFragment

    /** Used to detect webview handling */
    public static Fragment mCurrentFragment;

    @Override
    protected Fragment onCreatePane() {
        // Built from the launching intent. It is stored so onNewIntent can tell whether the new
        // request needs a different fragment.
        Intent intent = getIntent();
        mCurrentFragment = getFragment(intent);
        return mCurrentFragment;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Set the intent so we can get the Extra params again if needed
        setIntent(intent);

        Fragment fragment = getFragment(intent);
        boolean newWebView = false;
        if (mCurrentFragment != null) {
            // Two WebViewFragments count as different only when their URL resource ids differ.
            if (mCurrentFragment instanceof WebViewFragment && fragment instanceof WebViewFragment) {
                WebViewFragment currentWebView = (WebViewFragment) mCurrentFragment;
                if ( ((WebViewFragment) fragment).getUrlResource() != currentWebView.getUrlResource()) {
                    newWebView = true;
                } else {
                    newWebView = false;
                }
            }
        }

        // The same fragment type, or the same web page, keeps the current fragment and leaves the
        // title as it is.
        if (fragment.getClass() != mCurrentFragment.getClass() || newWebView) {
            mCurrentFragment = fragment;

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            ft.replace(R.id.root_container, mCurrentFragment);
            ft.commit();

            // The title comes from EXTRA_TITLE on the new intent. It may be null if the caller
            // sets none.
            String title = intent.getStringExtra(android.content.Intent.EXTRA_TITLE);
            getActivityHelper().setActionBarTitle(title);
        }

    }

    /**
     * Creates the fragment that will be used based on the intent. Optionally
     * can be passed extra parameters via the intent.
     * 
     * @param intent - The calling intent.
     * @return - The desired fragment for the calling intent.
     */
    private Fragment getFragment(Intent intent) {
        Fragment fragment = null;
        // A missing extra reads as 0. Any value without a case, including 0 and 4, returns null.
        int display = intent.getIntExtra(DISPLAY_FRAG, 0);
        switch (display) {
            case MORE_APPS:
                fragment = new MoreAppsFragment();
                break;
            case NOTIFICATIONS:
                fragment = new NotificationsFragment();
                break;
            case SETTINGS:
                fragment = new SettingsFragment();
                break;
            case SEND_FEEDBACK:
                fragment = new WebViewFragment(R.string.webview_url_sendfeedback);
                break;
            case PRIVACY_POLICY:
                fragment = new WebViewFragment(R.string.webview_url_privacy_policy);
                break;
            case TERMS:
                fragment = new WebViewFragment(R.string.webview_url_terms);
                break;
        }
        return fragment;
    }

    @Override
	protected void onConnectionChange(boolean isConnected) {
    	
    }
    

}
