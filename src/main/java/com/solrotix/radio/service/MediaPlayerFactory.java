/*
 * Chooses a player implementation from a MediaPlayerService media type and returns it as
 * MediaPlayerInterface. That interface adds source, playback, handler, phone-state and audio-focus
 * calls to the controller's control interface. Both clip types share MediaPlayerClip, and each
 * live radio format gets its own class.
 */
package com.solrotix.radio.service;

import android.content.Context;
import android.os.Handler;

import com.solrotix.radio.ui.widget.MediaPlayerController;

public class MediaPlayerFactory {

	public static MediaPlayerInterface createMediaPlayer(Context context, int mediaType) {
		MediaPlayerInterface mp = null;
		switch (mediaType) {
		// both clip media types use the clip player
		case MediaPlayerService.PLAY_MY_STATIONS:
		case MediaPlayerService.PLAY_ON_DEMAND:
			mp = new MediaPlayerClip(context);
			break;
		case MediaPlayerService.PLAY_LIVE_RADIO_SHOUTCAST:
			mp = new MediaPlayerShoutcast(context);
			break;
		case MediaPlayerService.PLAY_LIVE_RADIO_HLS:
			mp = new MediaPlayerLiveHLS(context);
			break;
		// Any other media type falls back to the base MediaPlayerWrapper, so this method never
		// returns null.
		default:
			mp = new MediaPlayerWrapper(context);
			break;
		}

		return mp;
	}

	public interface MediaPlayerInterface extends MediaPlayerController.MediaPlayerControl {
		public void setHandler(Handler handler);
		public void setDataSource(String path, boolean isAdvertisementPlaying);
		public void play();
		public void stop();
		public void reset();
		public void setHasNext(boolean hasPrevNext);
		public void setIsOnPhone(boolean isOnPhone);
		public void setHasPrevious(boolean hasPrevious);
		public void abandonAudioFocus();
		public boolean isInErrorState();
	}
}
