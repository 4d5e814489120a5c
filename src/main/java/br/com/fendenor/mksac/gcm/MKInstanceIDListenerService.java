package br.com.fendenor.mksac.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * The registration service is started again whenever the token is first created or later
 * refreshed.
 */
public class MKInstanceIDListenerService extends InstanceIDListenerService {

	/**
	 * Called if InstanceID token is updated. This may occur if the security of
	 * the previous token had been compromised. Note that this is called when
	 * the InstanceID token is initially generated so this is where you would
	 * retrieve the token.
	 */
	@Override
	public void onTokenRefresh() {

		// The registration service fetches the token again, stores it and re-subscribes to topics.
		Intent intent = new Intent(this, MKRegistrationIntentService.class);
		startService(intent);

	}
}
