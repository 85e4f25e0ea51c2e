// Stand-in for Google Play services' com.google.android.gms.location.GeofencingApi, not the real library:
// a plain stand-in that keeps the fences it is given, each with the PendingIntent it was added under, and
// reports success. Nothing watches the device's position, so no transition is ever sent. Tests read the
// fences through getCurrentGeofences().
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    // Fences by request id, as the real service keys them; a fence added again replaces the old one.
    private static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> pendingIntents = new LinkedHashMap<>();

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        checkConnected(client);
        synchronized (geofences) {
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), geofence);
                pendingIntents.put(geofence.getRequestId(), pendingIntent);
            }
        }
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        checkConnected(client);
        synchronized (geofences) {
            Iterator<Map.Entry<String, PendingIntent>> entries = pendingIntents.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, PendingIntent> entry = entries.next();
                if (entry.getValue().equals(pendingIntent)) {
                    geofences.remove(entry.getKey());
                    entries.remove();
                }
            }
        }
        return new PendingResult<>(new Status(0));
    }

    public static List<Geofence> getCurrentGeofences() {
        synchronized (geofences) {
            return new ArrayList<>(geofences.values());
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
