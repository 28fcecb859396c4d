/*
 * Reads the installed package's debug flag and version name through the package manager, falling
 * back to false or an empty string when the package lookup fails.
 */
package com.solrotix.radio.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppDetails {
	
	public static boolean isReleaseMode(Context context) {
		return !isDebugMode(context);
	}
	
	public static boolean isDebugMode(Context context) {
		boolean result = false;
		PackageManager pm = context.getPackageManager();
	    try
	    {
	        ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0 );
	        // True only when the debuggable flag is set in this package's application info.
	        result = (0 != ( appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE ));
	    }
	    catch ( final PackageManager.NameNotFoundException e )
	    {
	    	result = false;
	    }
	    
	    return result;
	}
	
	public static String getAppVersion(Context context) {
		// Returned unchanged when the package lookup throws.
		String versionString = "";
		
		try {
	        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        versionString = pInfo.versionName;
	        
	    } catch (PackageManager.NameNotFoundException e) {
	    }
        
		return versionString;
	}
	
}
