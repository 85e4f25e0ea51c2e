/*
 * Logs each intent the service is handed: its action and every extra, as key=value pairs on one
 * line. It keeps no state and starts no other work.
 */
package com.telrelix.SplashAutoWash.utilities;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Target of the geofence PendingIntent built by GeofenceConfigurationManager and
 * GeofenceConfigurationService. It records each transition it is handed.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    /**
     * The no-argument constructor is the one the platform uses to create the service; the simple
     * class name names its worker thread.
     */
    public GeofenceTransitionsIntentService() {
        super(GeofenceTransitionsIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, which is ignored here.
        if (intent == null) {
            return;
        }
        StringBuilder extras = new StringBuilder();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // bundle.get reads each value whatever its type, and append uses its string form.
                // Pairs are separated by spaces and trim drops the trailing one, e.g. "a=1 b=2".
                extras.append(key).append("=").append(bundle.get(key)).append(" ");
            }
        }
        Log.i("INFO", "Geofence Transition Received... Action [" + intent.getAction() + "], Extras [" + extras.toString().trim() + "]");
    }
}
