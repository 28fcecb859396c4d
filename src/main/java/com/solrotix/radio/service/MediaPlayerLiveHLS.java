package com.solrotix.radio.service;

import android.content.Context;

/**
 * Live HLS stream played by the platform MediaPlayer through the wrapper. A live stream cannot be
 * sought (the wrapper's default), so the controller shows stop instead of pause.
 */
public class MediaPlayerLiveHLS extends MediaPlayerWrapper {

	protected MediaPlayerLiveHLS(Context context) {
		super(context);
	}

	@Override
	public boolean isHLS() {
		return true;
	}

	@Override
	public boolean canStop() {
		return true;
	}
}
