package com.solrotix.radio.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

/**
 * Screen helpers.
 */
public class Screen {
	
	/**
	 * Landscape when the display is wider than it is tall, portrait otherwise. The display's own
	 * size is read rather than the configuration's orientation flag.
	 */
	@SuppressWarnings("deprecation")
	public static int getBetterOrientation(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getWidth() > display.getHeight() ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
	}
}
