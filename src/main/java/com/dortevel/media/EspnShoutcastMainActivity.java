package com.dortevel.media;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.example.shoutcast.library.R;
import com.dortevel.media.shoutcast.ShoutcastMediaPlayer;
import com.dortevel.media.shoutcast.Worker;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Plays one stream at a time, chosen from the MP3 and AAC button rows. It shows a spinner while
 * connecting and a bar for how full the buffer is.
 */
public class EspnShoutcastMainActivity extends Activity {
	// Player state and components
	private ShoutcastMediaPlayer shoutcastMediaPlayer = null;
	
	// Buffer fill-level monitor components
	private ProgressBar bufferFull;
	private Worker bufferMonitorTask;
	
	// Network (connecting to server) indicator
	private ProgressBar spinner;
	
	// Stop button
	private Button stopButton;
	
	// These are the variables that need to be updated for each Shoutcast
	// stream this app is used with.
	final private String[] URL_NAMES = {
			"ESPN Radio",
			"ESPN New York 98.7",
			"ESPN Dallas",
			"ESPN Deportes",
	};
	/**
	 * MP3_URIS and AAC_URIS are indexed by button position. onCreate looks up exactly four buttons
	 * per row, so adding a stream also needs a layout button and another findViewById line.
	 */
	final private String[] MP3_URIS = {
			"http://espn-network.akacast.akamaistream.net/7/245/126490/v1/espn.akacast.akamaistream.net/espn-network",
			"http://espn-wepn.akacast.akamaistream.net/7/569/126490/v1/espn.akacast.akamaistream.net/espn-wepn",
			"http://espn-kesn.akacast.akamaistream.net/7/822/126490/v1/espn.akacast.akamaistream.net/espn-kesn",
			"http://espn-deportes.akacast.akamaistream.net/7/957/126490/v1/espn.akacast.akamaistream.net/espn-deportes",
	};
	final private String[] AAC_URIS = {
			"http://espn-network-aac.akacast.akamaistream.net/7/685/126490/v1/espn.akacast.akamaistream.net/espn-network-aac",
			"http://espn-wepn-aac.akacast.akamaistream.net/7/456/126490/v1/espn.akacast.akamaistream.net/espn-wepn-aac",
			"http://espn-kesn-aac.akacast.akamaistream.net/7/640/126490/v1/espn.akacast.akamaistream.net/espn-kesn-aac",
			"http://espn-deportes-aac.akacast.akamaistream.net/7/450/126490/v1/espn.akacast.akamaistream.net/espn-deportes-aac",
	};
	
	// These are the actual GUI buttons themselves
	final private Button[] mp3Buttons = new Button[MP3_URIS.length];
	/**
	 * These arrays take their size from the URI arrays, but only slots 0 to 3 are filled below.
	 * Any extra slot stays null and makes the listener loops throw NullPointerException.
	 */
	final private Button[] aacButtons = new Button[AAC_URIS.length];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Assemble the buttons as arrays; each button index matches the
		// index of its stream URI.
		mp3Buttons[0] = (Button) findViewById(R.id.mp3Button1);
		mp3Buttons[1] = (Button) findViewById(R.id.mp3Button2);
		mp3Buttons[2] = (Button) findViewById(R.id.mp3Button3);
		mp3Buttons[3] = (Button) findViewById(R.id.mp3Button4);
		aacButtons[0] = (Button) findViewById(R.id.aacButton1);
		aacButtons[1] = (Button) findViewById(R.id.aacButton2);
		aacButtons[2] = (Button) findViewById(R.id.aacButton3);
		aacButtons[3] = (Button) findViewById(R.id.aacButton4);
		stopButton = (Button) findViewById(R.id.stopButton);
		
		// Set up the spinner that will be enabled until we connect to a Shoutcast
		// server, so the user will know something is going on
		spinner = (ProgressBar) findViewById(R.id.progressBar1);
		spinner.setVisibility(View.INVISIBLE);
		
		// Set up the horizontal progress bar that monitors the buffer fill level.
		bufferFull = (ProgressBar) findViewById(R.id.progressBar2);
		bufferFull.setIndeterminate(false);
		// A max of 1000 matches doUpdate, which scales getAmountBuffered by 1000. For example, 0.5
		// shows as 500, a half-full bar.
		bufferFull.setMax(1000);
		bufferFull.setProgress(0);
		
		// Make sure the stop button is disabled to start out
		stopButton.setEnabled(false);

		// Set all the MP3 buttons to initiate the proper stream from an
		// OnClickListener.
		for (int i = 0; i < mp3Buttons.length; ++i) {
			// The listener captures this copy because the loop variable itself is not final.
			final int buttonIndex = i;
	        mp3Buttons[i].setOnClickListener( new Button.OnClickListener() {
	        	public void onClick( View v ) {
					// Try to make a URI from a passed string
					URI uri;
					try {
						uri = new URI(MP3_URIS[buttonIndex]);
					} catch (URISyntaxException e) {
						e.printStackTrace();
						// The URIs are constants, so a syntax error is a programming error. It is
						// rethrown unchecked because onClick cannot throw checked exceptions.
						throw new RuntimeException(e);
					}
					
					// Release the existing player if it wasn't released yet, then prep the new player
					prepPlayer(uri);
	        	}
			});
		}
		// Set all the AAC buttons to initiate the proper stream from an
		// OnClickListener
		for (int i = 0; i < aacButtons.length; ++i) {
			final int buttonIndex = i;
			aacButtons[i].setOnClickListener( new Button.OnClickListener() {
				public void onClick( View v ) {
					// Try to make a URI from a passed string
					URI uri;
					try {
						uri = new URI(AAC_URIS[buttonIndex]);
					} catch (URISyntaxException e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					}
					
					// Release the existing player if it wasn't released yet, then prep the new player
					prepPlayer(uri);
				}
			});
		}
		// Set the stop button to stop the player and the buffer monitor and
		// re-enable the playback buttons.
		stopButton.setOnClickListener( new Button.OnClickListener() {
			public void onClick( View v ) {
				// The player is only stopped here, not released. The next prepPlayer call or
				// onStop releases it.
				if (shoutcastMediaPlayer != null) shoutcastMediaPlayer.stop();
				stopBufferMonitor();
				stopButton.setEnabled(false);
				enablePlaybackButtons(true);
				spinner.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Nulling the field after release stops a later prepPlayer from releasing the same
		// instance again.
		if (shoutcastMediaPlayer != null) shoutcastMediaPlayer.release();
		shoutcastMediaPlayer = null;
		stopBufferMonitor();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	private void prepPlayer( URI uri ) {
		// Release the existing player if it wasn't released yet
		if (shoutcastMediaPlayer != null) shoutcastMediaPlayer.release();
		
		// Disable the playback controls
		enablePlaybackButtons(false);
		// Stop stays disabled while connecting and is enabled only in onPrepared.
		stopButton.setEnabled(false);
		spinner.setVisibility(View.VISIBLE);
		
		// Create the new player
		shoutcastMediaPlayer = new ShoutcastMediaPlayer(15f, 30f);
		// The monitor starts before preparing, so the bar tracks filling during connection.
		startBufferMonitor();
		
		// Add a general error handler
		shoutcastMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true reports the error as handled.
				if (shoutcastMediaPlayer != null) shoutcastMediaPlayer.release();
				stopButton.setEnabled(false);
				enablePlaybackButtons(true);
				spinner.setVisibility(View.INVISIBLE);
				stopBufferMonitor();
				return true;
			}
		});
		
		// Add a handler for when the player is ready to use
		shoutcastMediaPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
			public void onPrepared( MediaPlayer mp ) {
				spinner.setVisibility(View.INVISIBLE);
				// Playback starts only once the player is prepared.
				shoutcastMediaPlayer.start();
				stopButton.setEnabled(true);
			}
        });
		
		// Optional: add a monitor on mediaPlayer that warns if the buffer is getting low
		shoutcastMediaPlayer.setOnLowWatermarkListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				Log.w("Shoutcast player", "Buffer low: %" + percent);
			}
		}, 0.5f, 1000L);
		
		
		// Prepare the player with the new selection asynchronously; the
		// prepared handler above runs when the player is fully set up
		shoutcastMediaPlayer.setDataSource(getApplicationContext(), uri);
	    // Preparing asynchronously keeps the connection off the UI thread. onPrepared runs later.
	    shoutcastMediaPlayer.prepareAsync();
	}
	
	private void enablePlaybackButtons(boolean enabled) {
		for (int i = 0; i < mp3Buttons.length; ++i) {
			mp3Buttons[i].setEnabled(enabled);
		}
		for (int i = 0; i < aacButtons.length; ++i) {
			aacButtons[i].setEnabled(enabled);
		}
	}
	
	
	private void startBufferMonitor() {
		// Stopping any previous monitor first means at most one polling Worker exists at a time.
		stopBufferMonitor();
		bufferMonitorTask = new Worker() {
			protected void doInBackground() {
				// Polls every 250 ms until cancelled. An interrupt is ignored and the loop checks
				// isCancelled again.
				while (!isCancelled()) {
					update();
					try {
						Thread.sleep(250L);
					} catch (InterruptedException e) {
					}
				}
			}

			@Override
			protected void doUpdate() {
				if (shoutcastMediaPlayer == null) {
					bufferFull.setProgress(0);
					return;
				}
				
				float amtBuffered = shoutcastMediaPlayer.getAmountBuffered();
				// A negative amount shows as 0. Otherwise the value is rounded to the nearest
				// thousandth, e.g. 0.4567 × 1000 + 0.5 = 457.2, which truncates to 457.
				int asMillis = amtBuffered < 0 ? 0 : (int)((amtBuffered * 1000f) + 0.5);
				bufferFull.setProgress(asMillis);
			}

			@Override
			protected void doOnFailure(Exception e) {
				Log.e("Shoutcast player", "error monitoring buffer fullness", e);
				bufferFull.setProgress(0);
			}

			@Override
			protected void doWhenComplete() {
				bufferFull.setProgress(0);
			}
		};
		bufferMonitorTask.execute();
	}
	
	private void stopBufferMonitor() {
		// The bar is reset at once rather than waiting for the cancelled Worker to finish.
		bufferFull.setProgress(0);
		if (bufferMonitorTask != null) {
			bufferMonitorTask.cancel();
			bufferMonitorTask = null;
		}
	}
}
