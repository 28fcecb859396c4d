/*
 * Downloads a JSON array of alerts and lists them, then turns a tap into playback.
 * NotificationsTask fetches the text in the background and installs a fresh adapter on the UI
 * thread. In a tapped alert, payload.type picks the action. A station starts its live AAC stream
 * in Now Playing. A podcast episode is first stored through NotificationClipSyncTask, and Now
 * Playing opens once that task finishes. Any other type does nothing.
 */
package com.solrotix.radio.ui.overflow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solrotix.radio.R;
import com.solrotix.radio.adapters.NotificationsAdapter;
import com.solrotix.radio.io.ApiSyncTask;
import com.solrotix.radio.io.NotificationClipSyncTask;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.service.MediaPlayerService;
import com.solrotix.radio.ui.BaseSyncListFragment;
import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;
import com.solrotix.radio.util.IntentHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends BaseSyncListFragment {

	private static final String TAG = "NotificationsFragment";
	private ImageView mTooltip;
	
	protected NotificationsAdapter mAdapter;
	
	@Override
	public void runRefreshTask() {
		new NotificationsTask(getActivity()).execute();
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notifications, container, false);
		mList = (PullToRefreshListView) view.findViewById(R.id.notifications_list);
		mTooltip = (ImageView) view.findViewById(R.id.tooltip);
		mProgressIndicator = (ProgressBar) view.findViewById(R.id.notifications_empty);
		return view;
	}
    
    public class NotificationsTask extends ApiSyncTask<Void, Void, String> {

    	private String mJsonResponse;
		
		public NotificationsTask(Context context) {
			super(context);
		}

		@Override
		protected String runInBackground(Void... unused) {
			String jsonResponse = null;
			String url = mApiManager.buildUrl("http://api.solrotix.com/radio/alerts?", null, false, true);
			// The running flag is checked once; when it is off, the task returns null and the list
			// is left unchanged.
			if (running) {
				try {
					mJsonResponse = mHttpExecutor.executeGet(url, null);
				} catch (Exception e) {
				}
				jsonResponse = mJsonResponse;
			}
			return jsonResponse;
		}
		
		@Override
		protected void runOnPostExecute(String jsonResponse) {
			try {
				// A null response or a detached fragment skips building the adapter, but the
				// refresh state below is still cleared.
				if (jsonResponse != null && getActivity() != null) {
						JSONArray notificationJson = new JSONArray(jsonResponse);
						mAdapter = new NotificationsAdapter(notificationJson, getActivity());
						mList.getRefreshableView().setAdapter(mAdapter);
						// The spinner is hidden only after a successful parse.
						mProgressIndicator.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (mList != null) {
				mList.onRefreshComplete();
			}
		}
	}
    
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// List positions are one ahead of adapter positions, so position 1 is alert 0.
		JSONObject json = (JSONObject) mAdapter.getItem(position - 1);
		
		try {
			// Each alert carries payload.type and payload.item, with item.id naming the station or
			// clip.
			String type = json.getJSONObject("payload").getString("type");
			JSONObject item = json.getJSONObject("payload").getJSONObject("item");
			String itemId = item.getString("id");
			if (type.equals("station")) {
				Uri stationUri = EspnRadioContract.LiveStations.buildLiveStationUri(itemId);
				
				// The live station plays its streams.aac URL as live radio, with the station URI
				// telling Now Playing what is playing.
				Intent startNowPlayingIntent = IntentHelper.generateNowPlayingIntent(getActivity(), item.getJSONObject("streams").getString("aac"), MediaPlayerService.PLAY_LIVE_RADIO_SHOUTCAST, stationUri);
				IntentHelper.startNowPlayingActivity(getActivity(), startNowPlayingIntent);

			} else if (type.equals("podcastEpisode")) {
				final Uri clipUri = EspnRadioContract.Clips.buildClipUri(itemId);
				final String enclosureUrl = item.getString("enclosureUrl");
				// The context is captured now so the callback, which runs after the sync, does not
				// depend on the fragment still being attached.
				final Context context = getActivity();
				// Now Playing reads the episode's text from the provider, so the clip is stored first.
				new NotificationClipSyncTask(context) {
					@Override
					protected void runOnPostExecute(String data) {
						// Opens Now Playing for the stored clip once the sync has run, whatever
						// data it returned.
						Intent startNowPlayingIntent = IntentHelper.generateNowPlayingIntent(context, enclosureUrl, MediaPlayerService.PLAY_ON_DEMAND, clipUri);
						IntentHelper.startNowPlayingActivity(context, startNowPlayingIntent);
					}
				}.execute(itemId);
			}
		} catch (JSONException e) {
			// A malformed alert is only logged, and nothing is played.
			e.printStackTrace();
		}
	}
    
    @Override
	public String getOmniTag() {
		return "notifications";
	}
}
