package com.dortevel.media;

import static com.solrotix.radio.ServerTestCase.waitFor;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.shoutcast.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stub.RadioServer;

/**
 * Starts the library demo (`mvn -B test -Dtest=DemoStart`): the replacement server on the demo's
 * stream hosts, the demo screen under Robolectric playing its first MP3 stream; prints the screen's
 * texts and saves it to target/screens/demo.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoStart {

	@Test
	public void start() throws Exception {
		RadioServer server = EspnShoutcastMainActivityTest.startServer();
		EspnShoutcastMainActivity demo = Robolectric.buildActivity(EspnShoutcastMainActivity.class).setup().get();
		demo.findViewById(R.id.mp3Button1).performClick();
		waitFor(() -> demo.findViewById(R.id.stopButton).isEnabled());
		View screen = demo.getWindow().getDecorView();
		print(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		new File("target/screens").mkdirs();
		try (OutputStream out = new FileOutputStream("target/screens/demo.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screens/demo.png");
		server.stop();
	}

	private static void print(View view) {
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) System.out.println(text + (view.isEnabled() ? "" : " (disabled)"));
		} else if (view.getId() == R.id.progressBar2) {
			System.out.println("Buffer: " + ((ProgressBar) view).getProgress() / 10 + "%");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
