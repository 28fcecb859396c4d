package com.solrotix.radio.ui.overflow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrotix.radio.R;
import com.solrotix.radio.ui.BaseFragment;

/**
 * Shows a web page (send feedback, privacy policy or terms) whose URL is a string resource. Links
 * open inside the page's view.
 */
public class WebViewFragment extends BaseFragment {
	
	private static final String URL_RESOURCE = "url_resource";
	
	/**
	 * For the framework, which recreates the fragment from its arguments.
	 */
	public WebViewFragment() {
	}
	
	public WebViewFragment(int urlStringRes) {
		Bundle args = new Bundle();
		args.putInt(URL_RESOURCE, urlStringRes);
		setArguments(args);
	}
	
	public int getUrlResource() {
		return getArguments().getInt(URL_RESOURCE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_send_feedback, container, false);
		final View progress = view.findViewById(R.id.send_feedback_empty);
		WebView webView = (WebView) view.findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView v, String url) {
				progress.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(getString(getUrlResource()));
		return view;
	}
	
	/**
	 * The resource name without its prefix: sendfeedback, privacy_policy or terms.
	 */
	@Override
	public String getOmniTag() {
		return getResources().getResourceEntryName(getUrlResource()).replace("webview_url_", "");
	}
}
