// Stand-in for Google Play services' geofencing service (not served as a jar): keeps the
// registered zones with their PendingIntent, and delivers a zone entry or an error to them as
// GeofencingEvent.fromIntent reads it. No location is watched: a run or test asks for the entry.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    private final Map<String, Geofence> geofences = new LinkedHashMap<String, Geofence>();
    private final Map<String, PendingIntent> intents = new LinkedHashMap<String, PendingIntent>();

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent pendingIntent) {
        checkConnected(client);
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
            intents.put(geofence.getRequestId(), pendingIntent);
        }
        return new PendingResult<Status>(new Status(0));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        checkConnected(client);
        Iterator<Map.Entry<String, PendingIntent>> it = intents.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PendingIntent> entry = it.next();
            if (entry.getValue().equals(pendingIntent)) {
                geofences.remove(entry.getKey());
                it.remove();
            }
        }
        return new PendingResult<Status>(new Status(0));
    }

    /** The zones registered now. */
    public synchronized List<Geofence> getGeofences() {
        return new ArrayList<Geofence>(geofences.values());
    }

    /** Delivers the entry into a registered zone; false when no such zone is registered. */
    public boolean deliverEnter(Context context, String requestId) throws PendingIntent.CanceledException {
        PendingIntent pendingIntent;
        synchronized (this) {
            pendingIntent = intents.get(requestId);
        }
        if (pendingIntent == null) {
            return false;
        }
        Intent event = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[] { requestId });
        pendingIntent.send(context, 0, event);
        return true;
    }

    /** Delivers a geofencing error (a GeofenceStatusCodes code) to every registered PendingIntent. */
    public void deliverError(Context context, int errorCode) throws PendingIntent.CanceledException {
        List<PendingIntent> targets;
        synchronized (this) {
            targets = new ArrayList<PendingIntent>(new LinkedHashSet<PendingIntent>(intents.values()));
        }
        for (PendingIntent pendingIntent : targets) {
            pendingIntent.send(context, 0, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, errorCode));
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
