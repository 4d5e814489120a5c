package br.com.fendenor.mksac.geofences;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

/** The zones loaded from the MK server: zone ID -> centre, and the radius of every zone. */
public final class Constants {

	public static final float GEOFENCE_RADIUS_IN_METERS = 100;

	public static final HashMap<String, LatLng> ZONE_CENTERS = new HashMap<String, LatLng>();

	private Constants() {
	}
}
