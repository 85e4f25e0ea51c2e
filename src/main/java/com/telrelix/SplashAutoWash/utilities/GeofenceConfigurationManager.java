package com.telrelix.SplashAutoWash.utilities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

/**
 * Process-wide singleton that replaces the app's single geofence with the one described in app
 * content. It holds its own GoogleApiClient across calls.
 */
public class GeofenceConfigurationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener  {

    private static GeofenceConfigurationManager instance = null;
    private GoogleApiClient googleApiClient = null;

    private GeofenceConfigurationManager() {
        Log.i("INFO","Created Geofence Configuration Manager");
    }

    public static GeofenceConfigurationManager getInstance() {
        if(instance == null)
            instance = new GeofenceConfigurationManager();

        return instance;
    }

    /**
     * Works in two passes. With no connected client it only builds and connects one, and
     * onConnected calls back into this method. On the connected pass it removes the fences tied to
     * the transition PendingIntent, then adds the new fence. Adding inside the removal callback
     * keeps the old fence from outliving a change of coordinates.
     */
    public void configureGeofence() {

        Log.i("INFO","Configure Geofence");

        // if already connected and ready ...
        if(googleApiClient != null && googleApiClient.isConnected()) {

            Log.i("INFO","Ready to Remove Existing Geofence");
            PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(googleApiClient, getGeofenceTransitionPendingIntent());
            result.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    Log.i("INFO","Remove Geofence Request Completed... Success [" + status.isSuccess() + "], Message [" + status.getStatusMessage() + "], Code [" + status.getStatusCode() + "]");
                    // Runs whether or not removal succeeded, so a failed or empty removal still
                    // leads to an add.
                    addGeofence();
                }
            });

        } else {

            // build google API client
            googleApiClient = new GoogleApiClient.Builder(AppManager.getInstance())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // connect to Google API Services
            googleApiClient.connect();
        }
    }

    /**
     * Without location permission this returns silently. A missing "geofence" object or key
     * throws, leaving that value and the later ones null. A JSON null comes back from getString as
     * the text "null", which is why those strings are rejected too. With no content loaded, the
     * values kept from the last content are used.
     */
    private void addGeofence() {

        Log.i("INFO","Add New Geofence");

        // run time permissions introduced in Android Marshmallow
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            String latitude = null;
            String longitude = null;
            String radiusMeters = null;

            // get geofence data from JSON app content
            try {
                latitude = AppManager.getInstance().appContent.getJSONObject("geofence").getString("latitude");
                longitude = AppManager.getInstance().appContent.getJSONObject("geofence").getString("longitude");
                radiusMeters = AppManager.getInstance().appContent.getJSONObject("geofence").getString("radiusMeters");

                Log.i("INFO","Got Geofence Data from JSON App Content... Latitude [" + latitude + "], Longitude [" + longitude + "], Radius Meters [" + radiusMeters + "]");
            }
            catch(Exception ex) {
                Log.e("ERROR","Exception Occurred Getting Geofence Parameters... Message [" + ex.getMessage() + "]");
            }

            // The content's geofence is kept, so that the rebuild after a reboot, in a process
            // with no content loaded, adds the geofence that the app last had.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            if(AppManager.getInstance().appContent == null) {
                latitude = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_GEOFENCE_LATITUDE", null);
                longitude = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_GEOFENCE_LONGITUDE", null);
                radiusMeters = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_GEOFENCE_RADIUS_METERS", null);
            } else {
                sharedPreferences.edit()
                        .putString("com.telrelix.SplashAutoWash.KEY_GEOFENCE_LATITUDE", latitude)
                        .putString("com.telrelix.SplashAutoWash.KEY_GEOFENCE_LONGITUDE", longitude)
                        .putString("com.telrelix.SplashAutoWash.KEY_GEOFENCE_RADIUS_METERS", radiusMeters)
                        .commit();
            }

            // check valid geofencing criteria set up by user
            if(latitude != null && longitude != null && radiusMeters != null &&
                    !latitude.equals("null") && !longitude.equals("null") && !radiusMeters.equals("null")) {

                Log.i("INFO","Ready to Add New Geofence... Latitude [" + latitude + "], Longitude [" + longitude + "], Radius Meters [" + radiusMeters + "]");

                GeofencingRequest geofencingRequest = getGeofencingRequest(latitude,longitude,radiusMeters);

                PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequest, getGeofenceTransitionPendingIntent());
                result.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        Log.i("INFO","Add Geofence Request Completed... Success [" + status.isSuccess() + "], Message [" + status.getStatusMessage() + "], Code [" + status.getStatusCode() + "]");
                    }
                });
            } else {

                Log.i("INFO","No Geofence Defined by User... Nothing to Monitor...");

            }
        }
    }

    /**
     * Numbers are parsed here, not validated earlier. A value such as "abc" throws
     * NumberFormatException out of the result callback. With latitude "40.7", longitude "-74.0"
     * and radius "150", the request id is "40.7--74.0-150", so the same settings always give the
     * same id.
     */
    private GeofencingRequest getGeofencingRequest(String latitude, String longitude, String radiusMeters) {

        // build a geofencing request based on user specified parameters
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // trigger immediately if the device is already inside the geofence
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // add geofences to the GeofencingRequest.
        ArrayList<Geofence> geofenceList = new ArrayList<>();

        // Note: Geofence requestId cannot be null
        String requestId = latitude + "-" + longitude + "-" + radiusMeters;

        double latParam = Double.parseDouble(latitude);
        double lonParam = Double.parseDouble(longitude);
        float radiusMetersParam = Float.parseFloat(radiusMeters);
        geofenceList.add(new Geofence.Builder()
                // set the request ID of the geofence
                // this is a string to identify this geofence
                .setRequestId(requestId)

                .setCircularRegion(
                        latParam,
                        lonParam,
                        radiusMetersParam
                )

                // when should this geofence expire
                // -1 == Never Expires
                .setExpirationDuration(Geofence.NEVER_EXPIRE)

                // notify user only when app user ENTERS, not EXITS the geofence
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)

                .build());

        // log geofence request params
        Log.i("INFO","Creating Geofencing Request... Latitude [" + latParam + "], Longitude [" + lonParam + "], Radius Meters [" + radiusMetersParam + "]");

        // add geofence list to GeofencingRequest builder
        builder.addGeofences(geofenceList);

        return builder.build();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call. That
     * is what lets removeGeofences match fences added earlier.
     */
    private PendingIntent getGeofenceTransitionPendingIntent() {
        Intent intent = new Intent(AppManager.getInstance(), GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(AppManager.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Without permission nothing is configured, but the client stays connected. The next
     * configureGeofence call then goes straight to remove-and-add.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i("INFO","[GeofenceConfigurationManager] Google API Services Connection Success");

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // now that service has connected, configure geofence
            configureGeofence();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("INFO","[GeofenceConfigurationManager] Google API Services Connection Suspended... Cause [" + i + "]");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i("INFO","[GeofenceConfigurationManager] Google API Services Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
    }
}
