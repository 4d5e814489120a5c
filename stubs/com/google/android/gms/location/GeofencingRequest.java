// Stand-in for Google Play services' GeofencingRequest (not served as a jar).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<Geofence>();

        /** The stand-in delivers entries when asked (GeofencingApi.deliverEnter). */
        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        /**
         * A null list throws here; the public builder skips a null or empty list and any null
         * entry.
         */
        public Builder addGeofences(List<Geofence> list) {
            geofences.addAll(list);
            return this;
        }

        public GeofencingRequest build() {
            if (geofences.isEmpty()) {
                throw new IllegalArgumentException("No geofence has been added to this request.");
            }
            return new GeofencingRequest(geofences);
        }
    }
}
