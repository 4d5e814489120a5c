// Stand-in for Google Play services' GeofencingEvent (not served as a jar): reads what the
// stand-in GeofencingApi put in the intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    static final String EXTRA_TRANSITION = "gms.location.geofence.transition";
    static final String EXTRA_REQUEST_IDS = "gms.location.geofence.request_ids";
    static final String EXTRA_ERROR_CODE = "gms.location.geofence.error_code";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return intent.hasExtra(EXTRA_ERROR_CODE);
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    /**
     * Zones here carry only their request ID, with coordinates and radius at zero; the public API
     * returns them with their regions.
     */
    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> list = new ArrayList<Geofence>();
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                list.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return list;
    }
}
