package com.telrelix.SplashAutoWash.utilities;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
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
import java.util.concurrent.CountDownLatch;

/**
 * Does the same remove-then-add work as GeofenceConfigurationManager, but builds a fresh client
 * for each intent instead of using the singleton. Changes to the fence rules belong in both.
 */
public class GeofenceConfigurationService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
                                                GoogleApiClient.OnConnectionFailedListener  {

    private GoogleApiClient googleApiClient;
    // Counted down when the removal and add end, or cannot go on
    private final CountDownLatch geofenceConfigurationEnded = new CountDownLatch(1);

    public GeofenceConfigurationService() {
        super(GeofenceConfigurationService.class.getSimpleName());
    }

    /**
     * Runs on the IntentService worker thread, where blocking is allowed. blockingConnect returns
     * once the attempt ends, and the registered callbacks carry out the removal and add on the
     * main thread. The service waits for them, as it stops and disconnects once this returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.i("INFO","Geofence Configuration Service Started...");

        // build google API client
        googleApiClient = new GoogleApiClient.Builder(this.getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // perform connection in a synchronous manner (block until call completes)
        // meant for use in background threads
        googleApiClient.blockingConnect();

        try {
            geofenceConfigurationEnded.await();
        }
        catch(InterruptedException ex) {
            Log.e("ERROR","Interrupted Waiting for Geofence Configuration... Message [" + ex.getMessage() + "]");
        }
    }

    /**
     * Disconnects only a connected client, so a failed connection is not disconnected.
     */
    @Override
    public void onDestroy() {
        Log.i("INFO","Geofence Configuration Service Destroyed...");

        // disconnect from Google API Services
        if(googleApiClient.isConnected())
            googleApiClient.disconnect();

        super.onDestroy();
    }

    /**
     * Removal is attempted only when permission is present and the client reports connected.
     * Otherwise nothing is added either, because the add runs only from the removal callback.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i("INFO","Google API Services Connection Success");

        // run time permissions introduced in Android Marshmallow
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            Log.i("INFO","Ready to Remove Existing Geofence");

            // remove old geofence
            if(googleApiClient.isConnected()) {
                PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(googleApiClient, getGeofenceTransitionPendingIntent());
                result.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        Log.i("INFO","Remove Geofence Request Completed... Success [" + status.isSuccess() + "], Message [" + status.getStatusMessage() + "], Code [" + status.getStatusCode() + "]");
                        // Called regardless of the removal status, so a failed removal still adds
                        // the new fence.
                        addGeofence();
                    }
                });
            } else {
                geofenceConfigurationEnded.countDown();
            }
        } else {
            geofenceConfigurationEnded.countDown();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("INFO","Google API Services Connection Suspended... Cause [" + i + "]");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i("INFO","Google API Services Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
        geofenceConfigurationEnded.countDown();
    }

    /**
     * Skips silently without permission. A missing key leaves that value and the later ones null,
     * and a JSON null arrives as the text "null". Either case ends in the "no geofence" branch.
     */
    private void addGeofence() {

        Log.i("INFO","Add New Geofence");

        // run time permissions introduced in Android Marshmallow
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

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
                        geofenceConfigurationEnded.countDown();
                    }
                });
            } else {

                Log.i("INFO","No Geofence Defined by User... Nothing to Monitor...");
                geofenceConfigurationEnded.countDown();

            }
        } else {
            geofenceConfigurationEnded.countDown();
        }
    }

    /**
     * A non-numeric value throws NumberFormatException here. The request id joins the raw strings,
     * so latitude "40.7", longitude "-74.0" and radius "150" give "40.7--74.0-150".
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
     * Builds the same PendingIntent as the manager, with the same target, request code 0 and
     * application context. Fences added by either class can therefore be removed by the other.
     */
    private PendingIntent getGeofenceTransitionPendingIntent() {
        Intent intent = new Intent(getApplicationContext(), GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
