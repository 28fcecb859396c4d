/*
 * Registers the device for push alerts in steps chosen by the first execute argument: register the
 * user, register a news alert preference, or enable or disable that preference. setupUrlParams
 * fills the inherited urlParams for the step, runInBackground sends a GET, and handleResponse
 * stores the outcome in a private shared preferences file. Once a REGISTER_USER request returns, a
 * new task is started for REGISTER_PREFERENCE. The alertPrefId that step stores is what
 * UPDATE_PREFERENCE later sends, so the steps depend on running in that order.
 */
package com.solrotix.radio.io;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrotix.radio.R;
import com.solrotix.radio.service.authentication.AuthenticationService;
import com.solrotix.radio.ui.BaseActivity;
import com.solrotix.radio.ui.EspnDialogFragment;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationRegistrationTask extends ApiSyncTask<Integer, Void, Void> {

    private final String TAG = "NotificationRegistrationTask";
    /**
     * Step codes are passed as the first execute argument. ACTION_ENABLE and ACTION_DISABLE go
     * second and only affect UPDATE_PREFERENCE.
     */
    public final static int REGISTER_USER = 2;
    public final static int REGISTER_PREFERENCE= 3;
    public final static int UPDATE_PREFERENCE = 4;
    public final static int ACTION_ENABLE = 5;
    public final static int ACTION_DISABLE = 6;
    /**
     * Preference file that carries notificationsRegistered, alertPrefId and notifications_enabled
     * from one step to the next.
     */
    SharedPreferences sp;
    
    private final AuthenticationService mAuthInstance;

    public NotificationRegistrationTask(Context context){
        super(context);
       
        mAuthInstance = AuthenticationService.getInstance( context );
         sp = mContext.getApplicationContext().getSharedPreferences("espnPreferences",
                Context.MODE_PRIVATE);
        
    }

    @Override
    protected Void runInBackground(Integer... params) {
        // The action defaults to 0, which matches neither action code. An UPDATE_PREFERENCE run
        // without a second argument therefore sends no action parameter and stores no flag.
        int type = params[0];
        int action = 0;
        if(params.length>1) {
        	action = params[1];
        }
        
        if (running) {
            try {
            	
            	  // Parameters must be in urlParams before buildUrl reads them on the next line.
            	  setupUrlParams( type, action );

                final String url = mApiManager.buildUrl( "http://m.sportsradio.example/alerts/apps/alerthome?", urlParams, false, false );
                // No handler is passed, and the returned string is parsed as JSON by
                // handleResponse for the steps that need it.
                final String data = mHttpExecutor.executeGet( url, null );
                handleResponse( data, type, action);
            } catch ( final Exception ex ) {
            }
        
        }
        return null;
    }



	/**
	 * Applies a step's result to the preferences. A JSON error is printed and leaves the stored
	 * values unchanged.
	 */
	private void handleResponse( String data, int type, int action ) {
		SharedPreferences.Editor edit = sp.edit();
		JSONObject json;
		switch ( type ) {
			case REGISTER_USER:
			// The response body is not read for this step. Completing the request is enough to
			// mark the device registered and start the preference step on a new task instance.
			edit.putBoolean( "notificationsRegistered", true );
			edit.commit();
			new NotificationRegistrationTask( mContext ).execute( NotificationRegistrationTask.REGISTER_PREFERENCE );
			break;
			
			case REGISTER_PREFERENCE: 
				
				 try {
					json = new JSONObject( data );
	                  // UPDATE_PREFERENCE later sends this stored id. Until it exists, that step
	                  // sends an empty alertPrefId.
	                  edit.putString("alertPrefId",json.getString( "alertPrefId" ));
	                  edit.commit();
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
				break;
				
			case UPDATE_PREFERENCE:
				try {
					json = new JSONObject( data );
	                  String success = json.getString( "success" );
	                  // Only a success value that reads as the string true counts as success. Any
	                  // other value opens the error dialog, which casts mContext to BaseActivity,
	                  // so this step needs an activity context.
	                  if(success.equals( "true" )){
	                	  if(action == ACTION_ENABLE)
	                		  edit.putBoolean( "notifications_enabled", true );
	                	  else  if(action == ACTION_DISABLE) 
	                		  edit.putBoolean( "notifications_enabled", false );
	                		    // The commit runs after either action. With neither action code
	                		    // nothing has been put, so it writes no change.
	                		    edit.commit();
	                	}else{
	                		((BaseActivity) mContext).openDialog( EspnDialogFragment.ERROR_MESSAGE, R.string.notification_registration_error );
	                    	
	                	}
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
				
				break;
		}
	}



	/**
	 * Fills urlParams for the chosen step. Every step sends the SWID from AuthenticationService as
	 * udid, while the push id read from the push manager is sent only as REGISTER_USER's token.
	 */
	private void setupUrlParams( int type, int action ) {

		PushPreferences push = PushManager.shared().getPreferences();
		String pushid = push.getPushId();
		switch ( type ) {
			case REGISTER_USER:
				urlParams.put( "appName", "hearespn" );
				urlParams.put( "platform", "android" );
				urlParams.put( "udid", mAuthInstance.getSWID() );
				urlParams.put( "output", "json" );
				urlParams.put( "token", pushid );
				break;
			case REGISTER_PREFERENCE: 
				  
				urlParams.put( "appName", "hearespn" );
				urlParams.put( "platform", "android" );
				urlParams.put( "udid", mAuthInstance.getSWID() );
				urlParams.put( "output", "json" );
				urlParams.put( "type", "5" );
				urlParams.put( "category", "55" );
				urlParams.put( "filterName", "news" );
				urlParams.put( "filterValue", "1" );
				break;
				
			case UPDATE_PREFERENCE:
				// Falls back to an empty string when REGISTER_PREFERENCE has not yet stored an id.
				urlParams.put( "alertPrefId", sp.getString("alertPrefId", "") );
				urlParams.put( "udid", mAuthInstance.getSWID() );
				urlParams.put( "output", "json" );
				urlParams.put( "appName", "hearespn" );
				if(action == ACTION_ENABLE)
					urlParams.put( "action", "enable" );
				else if(action == ACTION_DISABLE)
					urlParams.put( "action", "disable" );
				break;
		}

	}
}
