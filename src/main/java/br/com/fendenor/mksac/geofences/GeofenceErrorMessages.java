/*
 * Maps the three geofence status codes the location service reports to user-facing text from
 * string resources; the caller passes the error code of a failed GeofencingEvent.
 */
package br.com.fendenor.mksac.geofences;

import android.content.Context;

import br.com.fendenor.mksac.g6internet.R;

import com.google.android.gms.location.GeofenceStatusCodes;

/** Text, from string resources, for the location service's geofence status codes. */
public class GeofenceErrorMessages {

	public static String getErrorString(Context context, int errorCode) {
		switch (errorCode) {
			case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
				return context.getString(R.string.geofence_not_available);
			case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
				return context.getString(R.string.geofence_too_many_geofences);
			case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
				return context.getString(R.string.geofence_too_many_pending_intents);
			// Any other code falls back to the generic unknown-error text.
			default:
				return context.getString(R.string.unknown_geofence_error);
		}
	}
}
