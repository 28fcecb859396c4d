package com.solrotix.radio.io;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.solrotix.radio.api.ApiManager;
import com.solrotix.radio.util.EspnHttpClient;
import com.solrotix.radio.util.IntentHelper;

import java.util.HashMap;

/**
 * Base for tasks that talk to the API. Connectivity is checked once, at construction. The HTTP
 * client is made in onPreExecute and closed in onPostExecute or onCancelled.
 */
public abstract class ApiSyncTask <Params, Progress, Result> extends AsyncTask <Params, Progress, Result> {
	
	private static final String TAG = "ApiSyncTask";
		
	// HTTP resources to close down
	protected EspnHttpClient mHttpClient; 
    
    // URL params
	protected HashMap<String, String> urlParams = new HashMap<String, String>();

	// Backward hook for asyncTask cancellation
    public volatile boolean running = true;
    
	protected boolean isConnected;
	protected Context mContext;
    protected ApiManager mApiManager;
    protected HttpExecutor mHttpExecutor;
    
    // Constructor
    public ApiSyncTask(Context context) {
    	mContext = context;
    	mApiManager = ApiManager.getInstance(mContext);
    	
    	ConnectivityManager connectivityManager = 
    			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);            
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        
        // Connected if the active network is connected, or, when there is no
        // active network, if the mobile network is connected
        if ((activeNetInfo != null)) {
            // When an active network exists but is not connected, the mobile network is not
            // consulted and isConnected stays false.
            if (activeNetInfo.isConnected()) {
            	isConnected = true;
            }
        } else if (mobNetInfo != null) {
            if (mobNetInfo.isConnected()) {
            	isConnected = true;
            }
        } else { 
        	isConnected = false; 
        }
	}
    
    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	
		// The client and executor are created here, before doInBackground, so runInBackground can
		// use mHttpExecutor. The user agent is null if the package lookup fails.
		mHttpClient = EspnHttpClient.newInstance(buildUserAgent(mContext));
		ContentResolver resolver = mContext.getContentResolver();
		mHttpExecutor = new HttpExecutor(mHttpClient, resolver);    	
    }
    
    @Override
    protected final void onPostExecute(Result result) {
        super.onPostExecute(result);
        mHttpClient.close();
        runOnPostExecute(result);
    }
    
    protected void runOnPostExecute(Result result) {
    	
    }
    

    @Override
    protected final Result doInBackground(Params... params) {
    	
    	// When offline the result is null, so runOnPostExecute must handle null.
    	return isConnected ? runInBackground(params) : null;
    }

    /**
     * Does the actual work in a background thread; only called when connected.
     * @param params the task parameters
     * @return the task result
     */
    protected abstract Result runInBackground(Params... params);

    @Override
    protected void onCancelled() {
    	// Subclasses check running before starting a request.
    	running = false;
    	mHttpClient.close();
    }
    
    /**
     * Build and return a user-agent string that can identify this application
     * to remote servers. Contains the package name, version name and version code.
     */
    private static String buildUserAgent(Context context) {
        try {
            final PackageManager manager = context.getPackageManager();
            final PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);

            // For example "pkg/1.2 (12) (gzip)".
            return info.packageName + "/" + info.versionName
                    + " (" + info.versionCode + ") (gzip)";
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    
    /**
     * Tags the current task for omniture analytics
     */
    protected void trackEvent(int action, String key) {
    
    	Intent trackingIntent = IntentHelper.generateOmnitureIntent(mContext, action, key);
    	mContext.startService(trackingIntent);
    }

}
