package com.dortevel.media.shoutcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioTrack;

import com.solrotix.radio.ServerTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.URI;
import java.util.concurrent.locks.LockSupport;

/** The player on the replacement server's streams: the PCM that reaches the AudioTrack is the tone. */
@Config(application = Application.class, shadows = ShoutcastMediaPlayerTest.PcmShadow.class)
public class ShoutcastMediaPlayerTest extends ServerTestCase {

	/** The host's part of AudioTrack.write(short[]): takes the samples' playing time, as a device does, and keeps the first 88200. */
	@Implements(AudioTrack.class)
	public static class PcmShadow extends ShadowAudioTrack {
		static final short[] sPcm = new short[88200];
		static volatile int sCount, sChannels, sRate;
		@RealObject AudioTrack mTrack;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			synchronized (sPcm) {
				int n = Math.min(size, sPcm.length - sCount);
				System.arraycopy(data, offset, sPcm, sCount, n);
				sCount += n;
				sChannels = mTrack.getChannelCount();
				sRate = mTrack.getSampleRate();
			}
			LockSupport.parkNanos(size * 1000000000L / (mTrack.getChannelCount() * mTrack.getSampleRate()));
			return size;
		}
	}

	@Test
	public void playsMp3Stream() throws Exception {
		assertPlaysTone("/streams/tone.mp3");
	}

	@Test
	public void playsAacStream() throws Exception {
		assertPlaysTone("/streams/tone.aac");
	}

	/** The server redirects, then sends the stream chunked. */
	@Test
	public void followsRedirectAndDecodesChunkedBody() throws Exception {
		assertPlaysTone("/redirect/streams/tone.mp3");
	}

	private void assertPlaysTone(String path) throws Exception {
		PcmShadow.sCount = 0;
		ShoutcastMediaPlayer player = new ShoutcastMediaPlayer(10, 20);
		player.setOnPreparedListener(mp -> player.start());
		player.setOnErrorListener((mp, what, extra) -> {
			throw new AssertionError("onError " + what);
		});
		player.setDataSource(RuntimeEnvironment.getApplication(), URI.create(sServer.base() + path));
		player.prepareAsync();
		waitFor(() -> PcmShadow.sCount == PcmShadow.sPcm.length);
		player.release();
		// The file holds a 440 Hz sine at half scale: an RMS near 11600 and two sign changes a cycle
		// (counted on the first channel, past a dead band that the decoders' start-up noise stays in).
		double sum = 0;
		int changes = 0, ch = PcmShadow.sChannels;
		boolean negative = false;
		for (int i = 0; i < PcmShadow.sPcm.length; i += ch) {
			short s = PcmShadow.sPcm[i];
			sum += s * (double) s;
			if (Math.abs(s) > 1000 && s < 0 != negative) {
				negative = !negative;
				changes++;
			}
		}
		int frames = PcmShadow.sPcm.length / ch;
		assertTrue("silent", Math.sqrt(sum / frames) > 5000);
		assertEquals(440, changes / 2.0 * PcmShadow.sRate / frames, 25);
	}
}
