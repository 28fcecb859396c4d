/*
 * Lets the listener type a message to the show host and send it by HTTP GET to a URL handed in
 * through setUrl. Pressing Done, Enter or the send button leads to submitRequest, which answers a
 * blank message with an error dialog and otherwise starts MessageHostTask. The task disables the
 * button and sends the text as comments, together with the first name from AuthenticationService.
 * Back on the UI thread it shows a success or failure dialog, re-enables the button, clears the
 * field and asks NowPlayingActivity to close this fragment.
 */
package com.solrotix.radio.ui.nowplaying;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solrotix.radio.R;
import com.solrotix.radio.io.ApiSyncTask;
import com.solrotix.radio.service.authentication.AuthenticationService;
import com.solrotix.radio.ui.BaseActivity;
import com.solrotix.radio.ui.BaseOrientationActivity;
import com.solrotix.radio.ui.EspnDialogFragment;

public class NowPlayingMessageHostFragment extends NowPlayingBaseFragment {

	@SuppressWarnings("unused")
    private static final String TAG = "NowPlayingMessageHostFragment";

	private EditText mMessageEdit;
	private ImageButton mButton;
	private ViewGroup mRoot;
	private String mSubmitUrl;
	protected AuthenticationService mAuthService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mAuthService = AuthenticationService.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = (ViewGroup) inflater.inflate(R.layout.fragment_now_playing_message_host, container, false);
		
		mMessageEdit = (EditText) mRoot.findViewById(R.id.now_playing_message);
		mButton = (ImageButton) mRoot.findViewById(R.id.send_message);

		TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE ||
				    (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					submitRequest();
					handled = true;
		        }
				return handled;
			}
		};
		mMessageEdit.setOnEditorActionListener(editorListener);

		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRequest();
			}
		});
		
		return mRoot;
	}

	private void submitRequest() {
		// Trimming first means a message of only spaces counts as empty and gets the error dialog.
		String message = mMessageEdit.getText().toString().trim();
		
		if (TextUtils.isEmpty(message)) {
			((BaseActivity) getActivity()).openDialog(EspnDialogFragment.ERROR_MESSAGE, R.string.message_host_error);
		} else {
    		new MessageHostTask(getActivity()).execute(message);
		}
	}

	@Override
	public void onResume() {
		//retitles the actionbar to our fragment
		((BaseOrientationActivity) getActivity()).getActivityHelper().redrawActionBar(this, true);
		super.onResume();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.now_playing_image_menu_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public void setUrl(String url) {
		mSubmitUrl = url;
	}

	private class MessageHostTask extends ApiSyncTask<String, Void, String> {
		
		private static final String TAG = "MessageHostTask";

		public MessageHostTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The button stays disabled until runOnPostExecute, so repeated taps cannot start a
			// second send in the meantime.
			mButton.setEnabled(false);
			asyncActionStarted();
		}

		@Override
		protected String runInBackground(String... params) {
			String message = params[0];
			String response = null;
			
			urlParams.put("comments", message);
			urlParams.put("name", mAuthService.getFirstName());
			
			// When setUrl was never called or running is false, no request is made and the null
			// result leads to the failure dialog.
			if (running) {
				try {
					if (mSubmitUrl != null) {
						String url = mApiManager.buildUrl(mSubmitUrl + "&", urlParams, false);
						response = mHttpExecutor.executeGet(url, null);
					}
				} catch (Exception e) {
					//ignored; a missing response leads to the failure dialog
				}
			}
			
			return response;
		}

		@Override
		protected void runOnPostExecute(String result) {
			// A detached fragment has no activity, and then nothing is reset: the button stays
			// disabled and the text remains.
			if (getActivity() != null) {
				// Success needs the body to equal exactly "302"; a body of "200" or "OK" shows the
				// failure dialog.
				boolean success = result != null && result.equals("302");
				if (success) {
					((BaseActivity) getActivity()).openDialog(EspnDialogFragment.TEXT_MESSAGE, R.string.message_host_success);
				} else {
					((BaseActivity) getActivity()).openDialog(EspnDialogFragment.TEXT_MESSAGE, R.string.message_host_failure);
				}
				dismissLoadingDialog();
				mButton.setEnabled(true);
				mMessageEdit.setText("");
				
				((NowPlayingActivity) getActivity()).closeMessageHostFragment();
			}
		}
	}
}
