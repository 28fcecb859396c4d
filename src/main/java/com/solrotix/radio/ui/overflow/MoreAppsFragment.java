/*
 * Downloads a promotional JSON array in the background and shows it as two lists: one with the
 * items under the "android" entry and one with the items under the "mw" entry. MoreAppsTask
 * fetches the text, parses it on the UI thread and installs a new adapter on each list. A tap
 * opens the item's Android link, or its web link when the Android link is the empty store link, as
 * long as some activity can handle it. Otherwise an error dialog is shown. Pull to refresh is
 * turned off on both lists, so the task runs through runRefreshTask.
 */
package com.solrotix.radio.ui.overflow;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solrotix.radio.R;
import com.solrotix.radio.adapters.MoreAppsAdapter;
import com.solrotix.radio.io.ApiSyncTask;
import com.solrotix.radio.ui.BaseActivity;
import com.solrotix.radio.ui.BaseSyncListFragment;
import com.solrotix.radio.ui.EspnDialogFragment;
import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreAppsFragment extends BaseSyncListFragment {

	private static final String TAG = "MoreAppsFragment";
	
	/**
	 * JSON keys: each top-level entry's "type" value picks the list, and its "items" array fills
	 * it.
	 */
	private interface Columns {
        final static String TYPE = "type";
        final static String MOBILE_WEB = "mw";
        final static String ANDROID = "android";
        final static String ITEMS = "items";
    }
	
	protected MoreAppsAdapter mAdapter;
	private MoreAppsAdapter mMobileWebAdapter;
	private PullToRefreshListView mWebList;
	
	
	@Override
	public void runRefreshTask() {
		new MoreAppsTask(getActivity()).execute();
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more_apps, container, false);
		mList = (PullToRefreshListView) view.findViewById(R.id.more_apps_list);
		mWebList = (PullToRefreshListView) view.findViewById(R.id.more_web_list);
		// The web list is a separate view from mList, so the inherited item click listener is
		// attached to it here by hand.
		mWebList.getRefreshableView().setOnItemClickListener(mOnItemClickListener);
		mList.setPullToRefreshEnabled(false);
		mWebList.setPullToRefreshEnabled(false);
		
		mProgressIndicator = (ProgressBar) view.findViewById(R.id.notifications_empty);
		return view;
	}
    
    public class MoreAppsTask extends ApiSyncTask<Void, Void, String> {

    	private String mJsonResponse;
		
		public MoreAppsTask(Context context) {
			super(context);
		}

		@Override
		protected String runInBackground(Void... unused) {
			String jsonResponse = null;
			String url = mApiManager.buildUrl("http://m.espn.go.com/general/apps/util/promo?app=radio&json=true", null, false, false);
			// The running flag is checked once before the request; when it is off, null is
			// returned and nothing is parsed.
			if (running) {
				try {
					mJsonResponse = mHttpExecutor.executeGet(url, null);
				} catch (Exception e) {
				}
				// If the request throws, mJsonResponse keeps its earlier value, which is null on a
				// fresh task, so the post-execute step skips parsing.
				jsonResponse = mJsonResponse;
			}
			return jsonResponse;
		}
		
		@Override
		protected void runOnPostExecute(String jsonResponse) {
			// With the fragment detached, nothing is updated, not even the refresh state.
			if(getActivity() == null) return;
			if (jsonResponse != null) {
				try {
					JSONArray moreAppsJson = new JSONArray(jsonResponse);
					JSONArray androidJson = null;
					JSONArray mobWebJson = null;
					// Scans every entry. A later entry of the same type replaces an earlier one,
					// and a missing type leaves its array null for the adapter.
					for (int i = 0; i < moreAppsJson.length(); i++) {
						
						if (moreAppsJson.getJSONObject(i).getString(Columns.TYPE).equals(Columns.ANDROID)) {
							androidJson = moreAppsJson.getJSONObject(i).getJSONArray(Columns.ITEMS);
						} else if (moreAppsJson.getJSONObject(i).getString(Columns.TYPE).equals(Columns.MOBILE_WEB)) {
							mobWebJson = moreAppsJson.getJSONObject(i).getJSONArray(Columns.ITEMS);
						}
					}
					mAdapter = new MoreAppsAdapter(androidJson, getActivity());
					mMobileWebAdapter = new MoreAppsAdapter(mobWebJson, getActivity());
					mList.getRefreshableView().setAdapter(mAdapter);
					mWebList.getRefreshableView().setAdapter(mMobileWebAdapter);
					// The spinner is hidden only after both adapters are set, so a parse failure
					// leaves it showing.
					mProgressIndicator.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The refresh state is cleared whether the response was null, failed to parse or
			// succeeded.
			if (mList != null) {
				mList.onRefreshComplete();
			}
		}
	}
    
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Reads the item from the clicked list's own adapter, so taps on either list resolve
		// correctly and the position needs no offset.
		JSONObject json = (JSONObject) l.getAdapter().getItem(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try {
			Uri androidDeepLink = Uri.parse(json.getString("androidlink"));
			Uri mobileLink = Uri.parse(json.getString("link"));
			// An empty market id means the app has no store listing, so fall back to the web link
			if (androidDeepLink.toString().equals("market://details?id=")) {
				intent.setData(mobileLink);
			} else {
				intent.setData(androidDeepLink);
			}

			// Checks that at least one activity can handle the link before starting it; with none,
			// the dialog reports that the store was not found.
			PackageManager packageManager = getActivity().getPackageManager();
			List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
			boolean isIntentSafe = activities.size() > 0;

			if (!isIntentSafe) {
				((BaseActivity) getActivity()).openDialog(EspnDialogFragment.ERROR_MESSAGE, R.string.market_not_found);
			} else {
				startActivity(intent);
			}
		} catch (JSONException e) {}
		super.onListItemClick(l, v, position, id);
	}
    
    @Override
	public String getOmniTag() {
		return "more_apps";
	}
}
