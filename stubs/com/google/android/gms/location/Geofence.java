// Stand-in for Google Play services' Geofence (not served as a jar): a circular zone.
package com.google.android.gms.location;

public class Geofence {

    public static final long NEVER_EXPIRE = -1L;
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    private String requestId;
    private double latitude;
    private double longitude;
    private float radius;

    public String getRequestId() {
        return requestId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public static final class Builder {
        private final Geofence geofence = new Geofence();

        public Builder setRequestId(String requestId) {
            geofence.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        /** The stand-in keeps a zone until it is removed. */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        /** The stand-in delivers entries only. */
        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        /**
         * Only the request ID is checked here; the public builder also rejects a build with no
         * region, expiration or transition types set.
         */
        public Geofence build() {
            if (geofence.requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            return geofence;
        }
    }
}
