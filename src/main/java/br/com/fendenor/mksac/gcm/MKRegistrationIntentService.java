/*
 * Registers the device for push messages. init, called from an activity, starts this service only
 * when Play Services are available. onHandleIntent then fetches the instance-ID token, saves it
 * under DEVICE_TOKEN in default shared preferences and subscribes it to each topic in TOPICS. It
 * sends the local REGISTRATION_COMPLETE broadcast whether or not that work succeeded. Static
 * helpers subscribe the device to a per-client topic and read back the saved token.
 */
package br.com.fendenor.mksac.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.com.fendenor.mksac.g6internet.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class MKRegistrationIntentService extends IntentService {

    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    private static final String TAG = "GCM_MK_RegIntentService";
    private static final String[] TOPICS = { "global" };
    private static final String REGISTRATION_COMPLETE = "GCM_REGISTRATION_COMPLETE";
    private static final String DEVICE_TOKEN_SENT = "GCM_DEVICE_TOKEN_SENT";
	private static final String DEVICE_TOKEN = "GCM_DEVICE_TOKEN";

    public MKRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // In the (unlikely) event that multiple refresh operations occur simultaneously,
            // ensure that they are processed sequentially.
            synchronized (TAG) {
                // Initially this call goes out to the network to retrieve the token, subsequent calls
                // are local.
                String token = getInstanceIdToken(this);
                
                Log.i(TAG, "GCM Registration Token received");
                
                // Saved before subscribing, so getCurrentToken can return the token even when a
                // subscription fails.
                sharedPreferences.edit().putString(DEVICE_TOKEN, token).apply();

                // Subscribe to topic channels
                subscribeTopics(token);
                
            }
        } catch (Exception e) {
            // Any failure, from the token fetch or from a subscription, is only logged, and the
            // completion broadcast below is still sent.
            Log.d(TAG, "Failed to complete token refresh", e);
        }
        
        
        
        // Notify that registration has completed.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
    
    private static String getInstanceIdToken(Context c) throws IOException{
    	InstanceID instanceID = InstanceID.getInstance(c);
    	// Sender ID comes from the gcm_defaultSenderId string resource.
    	String senderId = c.getString(R.string.gcm_defaultSenderId);
    	return instanceID.getToken(senderId,
    	    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null/* options */);
    }

    /**
     * Fetches the token again on each call and subscribes it to "/topics/provedor" followed by the
     * client id, so "42" gives "/topics/provedor42". An IOException is printed and otherwise
     * ignored.
     */
    public static void subscribeProvedor(Context c, String id_cliente) {
    	try {
			GcmPubSub pubSub = GcmPubSub.getInstance(c);
			
			String token = getInstanceIdToken(c);
			
			pubSub.subscribe(token, "/topics/provedor"+id_cliente, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
        	
        	GcmPubSub pubSub = GcmPubSub.getInstance(this);
        	
			pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    
    
    public static void init(Activity act) {
		// When the check fails, no service starts and registration is skipped for this launch.
		if (checkPlayServices(act)) {
			Intent intent = new Intent(act, MKRegistrationIntentService.class);
			act.startService(intent);
		}
	}
    
    private static boolean checkPlayServices(Activity act) {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
	    // Any result other than SUCCESS returns false. Recoverable errors first show the Play
	    // Services dialog tied to PLAY_SERVICES_RESOLUTION_REQUEST, and the rest are only logged.
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, act,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i(TAG, "This device is not supported.");
	        }
	        return false;
	    }
	    return true;
	}
    
    public static void refreshToken(Context c) {
    	 SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
         sharedPreferences.getString(DEVICE_TOKEN_SENT, null);
    }
    
    public static String getCurrentToken(Context c) {
    	// Returns an empty string until onHandleIntent has saved a token.
    	String token = PreferenceManager.getDefaultSharedPreferences(c).getString(DEVICE_TOKEN, "");
    	return token;
    }
    
    
    
}
