package com.dortevel.media.shoutcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioTrack;

import com.solrotix.radio.ServerTestCase;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/** The player on the replacement server's streams and on small servers of its own: the PCM that reaches the AudioTrack is the tone. */
@Config(application = Application.class, shadows = ShoutcastMediaPlayerTest.PcmShadow.class)
public class ShoutcastMediaPlayerTest extends ServerTestCase {

	/**
	 * The host's part of AudioTrack.write(short[]), as on a device: a track not yet playing takes no
	 * more than its buffer holds (the rest counts as refused), a playing one takes the samples'
	 * playing time. Keeps the first 88200.
	 */
	@Implements(AudioTrack.class)
	public static class PcmShadow extends ShadowAudioTrack {
		static final short[] sPcm = new short[88200];
		static volatile int sCount, sChannels, sRate, sRefused;
		@RealObject AudioTrack mTrack;
		private int mQueued;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			if (mTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				int room = mTrack.getBufferSizeInFrames() * mTrack.getChannelCount() - mQueued;
				sRefused += Math.max(0, size - room);
				size = Math.min(size, room);
				mQueued += size;
			}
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
		assertPlaysTone(sServer.base() + "/streams/tone.mp3");
	}

	@Test
	public void playsAacStream() throws Exception {
		assertPlaysTone(sServer.base() + "/streams/tone.aac");
	}

	/** The server redirects, then sends the stream chunked. */
	@Test
	public void followsRedirectAndDecodesChunkedBody() throws Exception {
		assertPlaysTone(sServer.base() + "/redirect/streams/tone.mp3");
	}

	/** A URL with no path asks for the root, which this server redirects to the stream. */
	@Test
	public void playsUrlWithoutPath() throws Exception {
		HttpServer root = serve(x -> {
			x.getResponseHeaders().set("Location", sServer.base() + "/streams/tone.mp3");
			x.sendResponseHeaders(302, -1);
			x.close();
		});
		assertPlaysTone("http://127.0.0.1:" + root.getAddress().getPort());
		root.stop(0);
	}

	/** A prepared player let go before it starts closes its connection. */
	@Test
	public void releaseClosesPreparedStream() throws Exception {
		ShoutcastMediaPlayer player = new ShoutcastMediaPlayer(10, 20);
		player.setDataSource(null, URI.create(sServer.base() + "/streams/tone.mp3"));
		player.prepare();
		Field f = ShoutcastMediaPlayer.class.getDeclaredField("shoutcastSocketReader");
		f.setAccessible(true);
		ShoutcastSocketReader reader = (ShoutcastSocketReader) f.get(player);
		player.release();
		assertEquals(-1, reader.waitUntilCanRead(1, 1));
	}

	/** A stream of a type the player cannot decode fails the prepare, and its connection is closed. */
	@Test
	public void closesStreamOfUnknownType() throws Exception {
		CountDownLatch closed = new CountDownLatch(1);
		HttpServer ogg = serve(x -> {
			x.getResponseHeaders().set("Content-Type", "audio/ogg");
			x.sendResponseHeaders(200, 0);
			try (OutputStream out = x.getResponseBody()) {
				while (true) {
					out.write(new byte[16000]);
					Thread.sleep(100);
				}
			} catch (Exception e) {
				closed.countDown();
			}
		});
		ShoutcastMediaPlayer player = new ShoutcastMediaPlayer(10, 20);
		player.setDataSource(null, URI.create("http://127.0.0.1:" + ogg.getAddress().getPort() + "/live.ogg"));
		player.prepare();
		assertEquals(ShoutcastMediaPlayer.State.unprepared, player.getState());
		assertTrue("connection left open", closed.await(10, TimeUnit.SECONDS));
		ogg.stop(0);
	}

	private static HttpServer serve(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	private void assertPlaysTone(String url) throws Exception {
		PcmShadow.sCount = PcmShadow.sRefused = 0;
		ShoutcastMediaPlayer player = new ShoutcastMediaPlayer(10, 20);
		player.setOnPreparedListener(mp -> player.start());
		player.setOnErrorListener((mp, what, extra) -> {
			throw new AssertionError("onError " + what);
		});
		player.setDataSource(RuntimeEnvironment.getApplication(), URI.create(url));
		player.prepareAsync();
		waitFor(() -> PcmShadow.sCount == PcmShadow.sPcm.length);
		player.release();
		assertEquals("samples refused by the track before it played", 0, PcmShadow.sRefused);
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
