package com.solrotix.radio.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrotix.radio.util.UIUtils;

/**
 * Shows a running download's progress (result code 1 from DownloadThread) in one list row. A row
 * view may be recycled for another clip, so results for any other clip are ignored.
 */
public class DownloadReceiver extends ResultReceiver {

	private final ProgressBar mProgressBar;
	private final TextView mDownloadedData;
	private final TextView mDownloadPercent;
	private final String mClipId;

	public DownloadReceiver(Handler handler, ProgressBar progressBar, TextView downloadedData,
			TextView downloadPercent, String clipId) {
		super(handler);
		mProgressBar = progressBar;
		mDownloadedData = downloadedData;
		mDownloadPercent = downloadPercent;
		mClipId = clipId;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (resultCode != 1 || !String.valueOf(resultData.getLong("current_uri")).equals(mClipId)) {
			return;
		}
		long total = resultData.getLong("total_bytes");
		long current = resultData.getLong("current_bytes");
		mProgressBar.setMax((int) total);
		mProgressBar.setProgress((int) current);
		mDownloadedData.setText(UIUtils.buildDownloadString(total, current));
		mDownloadPercent.setText(UIUtils.humanReadablePercent((int) total, (int) current));
	}
}
