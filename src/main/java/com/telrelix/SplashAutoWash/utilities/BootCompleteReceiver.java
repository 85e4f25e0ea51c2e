/*
 * Handles the boot broadcast by handing geofence setup to the shared GeofenceConfigurationManager
 * singleton on a background thread.
 */
package com.telrelix.SplashAutoWash.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i("INFO","Device Reboot Broadcast Received!");

        // reconfigure the geofence off the main thread after reboot
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final GeofenceConfigurationManager geofenceConfigurationManager = GeofenceConfigurationManager.getInstance();
                geofenceConfigurationManager.configureGeofence();
            }
        });
    }
}
