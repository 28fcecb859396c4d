package com.dortevel.media;

import static com.solrotix.radio.ServerTestCase.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.Button;
import android.widget.ProgressBar;

import com.dortevel.media.shoutcast.ShoutcastMediaPlayer;
import com.dortevel.media.shoutcast.ShoutcastMediaPlayerTest;
import com.example.shoutcast.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stub.RadioServer;

/** The demo screen on its own stream URLs, which the JVM's hosts file maps to this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShoutcastMediaPlayerTest.PcmShadow.class)
public class EspnShoutcastMainActivityTest {

	/** Writes the hosts file (jdk.net.hosts.file) for the demo's stream hosts and starts the server on their port, 80. */
	public static RadioServer startServer() throws Exception {
		StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n");
		for (String name : new String[] { "MP3_URIS", "AAC_URIS" }) {
			for (String uri : (String[]) field(name).get(new EspnShoutcastMainActivity())) {
				hosts.append("127.0.0.1 ").append(URI.create(uri).getHost()).append('\n');
			}
		}
		Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")), hosts.toString().getBytes(StandardCharsets.UTF_8));
		return RadioServer.start(80);
	}

	private static Field field(String name) throws Exception {
		Field f = EspnShoutcastMainActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void playsStopsAndReportsUnreachableStream() throws Exception {
		RadioServer server = startServer();
		EspnShoutcastMainActivity demo = Robolectric.buildActivity(EspnShoutcastMainActivity.class).setup().get();
		Button mp3 = demo.findViewById(R.id.mp3Button1), aac = demo.findViewById(R.id.aacButton1);
		Button stop = demo.findViewById(R.id.stopButton);
		ProgressBar bar = demo.findViewById(R.id.progressBar2);
		try {
			for (Button stream : new Button[] { mp3, aac }) {
				stream.performClick();
				boolean[] barMoved = { false };
				waitFor(() -> (barMoved[0] |= bar.getProgress() > 0) && stop.isEnabled());
				ShoutcastMediaPlayer player = (ShoutcastMediaPlayer) field("shoutcastMediaPlayer").get(demo);
				assertTrue(player.isPlaying());
				assertFalse(mp3.isEnabled());
				stop.performClick();
				assertFalse(player.isPlaying());
				assertTrue(mp3.isEnabled() && aac.isEnabled() && !stop.isEnabled());
			}
		} finally {
			server.stop();
		}
		mp3.performClick();
		assertFalse(mp3.isEnabled());
		waitFor(mp3::isEnabled);
		assertFalse(stop.isEnabled());
	}
}
