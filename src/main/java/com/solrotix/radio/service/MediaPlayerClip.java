/*
 * Player for the clip media types. It reports every seek, thumb and previous/next capability as
 * available, and it hands clip changes to the handler as messages.
 */
package com.solrotix.radio.service;

import android.content.Context;

public class MediaPlayerClip extends MediaPlayerWrapper {

	protected MediaPlayerClip(Context context) {
		super(context);
	}

	@Override
	public boolean canSeek() {
		return true;
	}

	@Override
	public boolean hasPrevNext() {
		return true;
	}

	@Override
	public void startNextClip() {
		// message code for starting the next clip
		sHandler.sendEmptyMessage(MediaPlayerService.MSG_PLAY_NEXT);
	}

	@Override
	public void startPreviousClip() {
		// message code for starting the previous clip
		sHandler.sendEmptyMessage(MediaPlayerService.MSG_PLAY_PREVIOUS);
	}
	
	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public boolean showThumbs() {
		return true;
	}
}
