/*
 * Activities that extend this class share lifecycle logging and a set of calls to the mobile web
 * service that refresh the app's data whenever a connection is available. Each fetch method builds
 * either a GET URL or a JSON POST body from the app ID in AppManager and from values in the app's
 * shared preferences. It then queues a Volley request on AppManager's shared queue. On success, it
 * stores the parsed JSON in an AppManager field and announces it with a named broadcast so that
 * other components can react. applicationDidBecomeActive registers the device when no ID is stored
 * and logs access otherwise; the registration response writes the ID to preferences for later
 * calls. An app-content response can start further requests, such as saving a sole location and
 * fetching everything again.
 */
package com.telrelix.SplashAutoWash.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.telrelix.SplashAutoWash.utilities.GeofenceConfigurationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class has no fields of its own, so all fetched data and the request queue it uses are held
 * by the AppManager singleton rather than by the activity.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The logged flag tells a fresh start (null) apart from re-creation after the system saved
        // state.
        Log.i("INFO", "Inside BaseActivity onCreate..." + " savedInstanceState is null [" + (savedInstanceState == null) + "]");

    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i("INFO", "Inside BaseActivity onStart...");

    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.i("INFO", "Inside BaseActivity onPause...");

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.i("INFO", "Inside BaseActivity onRestart...");

        // onRestart runs only when a stopped activity is started again, not on first creation, so
        // this refresh covers coming back to the activity. The source string travels with the
        // later broadcasts so receivers can tell why the data changed.
        applicationDidBecomeActive("com.telrelix.SplashAutoWash.SOURCE_RESTART");

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("INFO", "Inside BaseActivity onResume...");

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        Log.i("INFO", "Inside BaseActivity onSaveInstanceState...");

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.i("INFO", "Inside BaseActivity onRestoreInstanceState...");

    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.i("INFO", "Inside BaseActivity onStop...");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i("INFO", "Inside BaseActivity onDestroy...");

    }

    /**
     * Every network call made here is asynchronous, so this method returns, and sends its own
     * broadcast, before any response arrives.
     */
    public void applicationDidBecomeActive(String source) {
        Log.i("INFO", "Application Did Become Active... Source [" + source + "]");

        // With no connection, nothing is requested and no broadcast is sent; the user only sees
        // the dialog below.
        if (this.isInternetActive()) {

            // An empty app ID skips every fetch, but when a connection exists the
            // APPLICATION_DID_BECOME_ACTIVE broadcast below still goes out.
            if (!AppManager.getInstance().getAppId().isEmpty()) {
                // Content, menu items and notification history are requested side by side. Each
                // reads preferences at call time, so on a first run they carry whatever device ID
                // getStoredDeviceId gives before registration has finished.
                getAppContent(source);
                getMenuItems(source);
                getPushNotificationHistory();
                final String deviceId = AppManager.getInstance().getStoredDeviceId();
                // An empty ID means this install has not been registered, so createAppUserDevice
                // asks for an ID and stores it; otherwise logAccess reports the visit. One
                // activation does one or the other, never both.
                if (deviceId.isEmpty()) {
                    createAppUserDevice();
                }
                else {
                    Log.i("INFO", "Loaded Device ID [" + deviceId + "]");
                    logAccess();
                }
            }

            // This broadcast is sent whenever a connection is found, whatever the app ID is, and
            // before any of the responses above has come back.
            Intent intent = new Intent();
            intent.setAction("com.telrelix.SplashAutoWash.APPLICATION_DID_BECOME_ACTIVE");
            sendBroadcast(intent);
        }
        else {
            // The dialog is built on this activity. Dismissing it starts no retry; the next
            // refresh comes with the next restart.
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("No Internet Connection");
            alert.setMessage("This app requires an active Internet connection to function. Please try again once your connection is restored.");
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * On API 23 (M) and later, this checks the capabilities of the active network; on earlier
     * versions it uses NetworkInfo. Only the INTERNET capability is tested, not VALIDATED, so a
     * network that claims internet access counts as active even if requests through it fail.
     */
    public boolean isInternetActive() {
        // Every branch below assigns a value, so this starting value is never returned as it
        // stands.
        boolean returnValue = true;

        // Lower-casing makes the match independent of how the manufacturer string is capitalised.
        if (Build.MANUFACTURER.toLowerCase().equals("samsung")) {
            // For Samsung models whose name starts with SM-G or SM-N, the connectivity service is
            // never consulted and the result is true whatever the network state; for example, a
            // model "SM-G991B" always gives true.
            if (Build.MODEL.startsWith("SM-G") || Build.MODEL.startsWith("SM-N")) {
                returnValue = true;
            }
            else {
                // Other Samsung models go through the same checks as every other manufacturer
                // below; only the API 23+ test is written as a single expression.
                ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    final NetworkInfo ni = conMgr.getActiveNetworkInfo();
                    if (ni != null) {
                        // isConnectedOrConnecting also counts a network that is still being set up
                        // as active.
                        returnValue = (ni.isConnectedOrConnecting());
                    } else {
                        returnValue = false;
                    }
                } else {
                    // A null capabilities result counts as offline.
                    final NetworkCapabilities activeNetwork = conMgr.getNetworkCapabilities(conMgr.getActiveNetwork());
                    returnValue = (activeNetwork != null && activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                }
            }
        }
        else {
            ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                final NetworkInfo ni = conMgr.getActiveNetworkInfo();
                if (ni != null) {
                    returnValue = ni.isConnectedOrConnecting();
                } else {
                    returnValue = false;
                }
            } else {
                final NetworkCapabilities activeNetwork = conMgr.getNetworkCapabilities(conMgr.getActiveNetwork());
                if (activeNetwork != null) {
                    returnValue = activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                } else {
                    returnValue = false;
                }
            }
        }

        Log.i("INFO", "Internet Active [" + returnValue + "], Manufacturer [" + Build.MANUFACTURER + "], Model [" + Build.MODEL + "]");

        return returnValue;
    }

    /**
     * This returns true only when the whole string matches Android's EMAIL_ADDRESS pattern, so an
     * empty string gives false. The argument must not be null, because matcher() throws on null.
     */
    public boolean isValidEmail(String email) {
        boolean returnValue = false;

        Log.i("INFO", "Checking for Email Validity [" + email + "]");

        returnValue = Patterns.EMAIL_ADDRESS.matcher(email).matches();

        return returnValue;
    }

    /**
     * This computes HMAC-SHA256 of blueprint keyed with key, both taken as UTF-8 bytes, and
     * returns the 32-byte digest in Base64, which is 44 characters ending in a single '='. Any
     * exception is logged and the empty string is returned instead, so callers can receive "" as a
     * hash.
     */
    private String generateHashHMAC(String blueprint, String key) {
        Log.i("INFO", "Generate Hash HMAC... Blueprint [" + blueprint + "], Key [" + key + "]");

        String hash = "";

        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), sha256_HMAC.getAlgorithm());
            sha256_HMAC.init(secret_key);

            byte[] hash_in_bytes = sha256_HMAC.doFinal(blueprint.getBytes("UTF-8"));
            // NO_WRAP keeps the value on one line, so it can be placed in a JSON field unchanged.
            hash = Base64.encodeToString(hash_in_bytes, Base64.NO_WRAP);
            Log.i("INFO", "Generated Hash HMAC [" + hash + "]");
        }
        catch (Exception e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        return hash;
    }

    /**
     * This registers the install with the web service and saves the returned device ID in shared
     * preferences under KEY_DEVICE_ID. Unlike most requests in this class, it keeps Volley's
     * default retry policy.
     */
    public void createAppUserDevice() {
        Log.i("INFO", "Create App User Device...");

        final Map<String, String> postParametersMap = new HashMap<String, String>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("ostype", "android");
        postParametersMap.put("osversion", Build.VERSION.RELEASE);
        // The same "1.9" literal also appears in logAccess and in the updateAccountBalance
        // blueprint; the three are separate strings.
        postParametersMap.put("appversion", "1.9");
        postParametersMap.put("devicemodel", Build.MANUFACTURER + " " + Build.MODEL);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Create App User Device) = [" + response.toString() + "]");

                try {
                    // getBoolean throws JSONException when "error" is missing or not boolean, and
                    // the catch below logs it. A true value is only logged, and no ID is saved.
                    if (response.getBoolean("error")) {
                        Log.i("INFO", "Error Creating App User Device...");

                    }
                    else {
                        // A response without "deviceId" throws here, so nothing is written and
                        // none of the tags below are sent.
                        final String deviceId = response.getString("deviceId");
                        Log.i("INFO", "Got Device ID [" + deviceId + "]");
                        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("com.telrelix.SplashAutoWash.KEY_DEVICE_ID", deviceId);
                        // commit writes synchronously, so code that runs after this line finds the
                        // ID in preferences.
                        editor.commit();

                        final JSONObject oneSignalTag = new JSONObject();
                        oneSignalTag.put("deviceId", deviceId);
                        // This tags the OneSignal user with the device ID; the next line attaches
                        // the same ID to Crashlytics crash reports.
                        OneSignal.sendTags(oneSignalTag);

                        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", deviceId);

                        // Save (Send) device token/player GUID now that a Device ID exists
                        final String deviceToken = prefs.getString("com.telrelix.SplashAutoWash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "");
                        final String playerId = prefs.getString("com.telrelix.SplashAutoWash.KEY_ONESIGNAL_PLAYER_ID", "");
                        // The token and player ID are forwarded only when both are already stored.
                        // If either is missing at this moment, this path does not send them.
                        if (!deviceToken.equals("") && !playerId.equals("")) {
                            AppManager.getInstance().saveDeviceTokenPlayerId(deviceToken, playerId);
                        }
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Create App User Device)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed registration is only logged. With no ID saved, the next activation
                // takes the createAppUserDevice branch again.
                Log.i("INFO", "Error in Web Service Response (Create App User Device)... Error Message [" + error.getMessage() + "]");

            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                "https://ws.mobileservice.example/ws/mobile/createappuserdevice.php",
                new JSONObject(postParametersMap),
                successListener,
                errorListener
        );
        // With caching off, every call goes to the network instead of being answered from Volley's
        // response cache.
        jsonObjectRequest.setShouldCache(false);
        // The listeners above run when Volley delivers the response, which is after this method
        // has returned.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://ws.mobileservice.example/ws/mobile/createappuserdevice.php], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * This blocks the calling thread for up to 10 seconds (10000 ms) while waiting for a JSON
     * object from the test endpoint, and returns true only when one arrives. Interruption, a
     * request error (wrapped in ExecutionException) and the timeout all give false. If it is
     * called on the thread that delivers Volley responses, the future cannot complete, and the
     * wait ends only at the timeout.
     */
    private boolean testInternetConnection() {
        boolean returnValue = false;

        Log.i("INFO", "Test Internet Connection");

        // The future serves as both the success and the error listener, so get() either returns
        // the response or throws the error.
        RequestFuture<JSONObject> futureRequest = RequestFuture.newFuture();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                "https://ws.mobileservice.example/ws/mobile/testinternetconnection.php",
                null,
                futureRequest,
                futureRequest
        );

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Added URL Request to Queue for URL [" + "https://ws.mobileservice.example/ws/mobile/testinternetconnection.php" + "]");

        try {
            JSONObject wsoData = futureRequest.get(10000, TimeUnit.MILLISECONDS);
            Log.i("INFO", "Web Service Response (Test Internet Connection) [Length " + wsoData.length() + "]:");
            AppManager.getInstance().printFormattedJsonObject(wsoData);

            returnValue = true;

        } catch (InterruptedException e) {
            Log.i("INFO", "InterruptedException [" + e.getMessage() + "]");

        } catch (ExecutionException e) {
            Log.i("INFO", "ExecutionException [" + e.getMessage() + "]");

        } catch (TimeoutException e) {
            Log.i("INFO", "TimeoutException [" + e.getMessage() + "]");

        }

        return returnValue;
    }

    /**
     * This fetches content for the network app ID fixed in the URL, stores it in
     * AppManager.networkAppContent and broadcasts WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED with
     * the caller's source.
     */
    public void getNetworkAppContent(final String source) {
        Log.i("INFO", "Get Network App Content... Source [" + source + "]");

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Network App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                AppManager.getInstance().networkAppContent = response;

                Intent intent = new Intent();
                intent.setAction("com.telrelix.SplashAutoWash.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // The source extra lets receivers tell which trigger caused the fetch.
                intent.putExtra("com.telrelix.SplashAutoWash.SOURCE", source);
                sendBroadcast(intent);
            }
        };

        // On failure, the same action and source are sent, but without
        // FLAG_INCLUDE_STOPPED_PACKAGES and without touching networkAppContent, so the intent
        // alone does not tell success from failure.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Network App Content)... Error Message [" + error.getMessage() + "]");
                // No network app content: networkAppContent stays null, and the loading screen waiting for it goes on.
                sendBroadcast(new Intent("com.telrelix.SplashAutoWash.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED").putExtra("com.telrelix.SplashAutoWash.SOURCE", source));

            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                "https://ws.mobileservice.example/ws/mobile/getnetworkappcontent.php?networkappid=xxxxxxxxxxxx",
                null,
                successListener,
                errorListener
        );
        jsonObjectRequest.setShouldCache(false);
        // A zero initial timeout and a maximum of -1 retries make Volley's DefaultRetryPolicy stop
        // after the first failure, so the request is tried only once. Most requests below use the
        // same settings.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + "https://ws.mobileservice.example/ws/mobile/getnetworkappcontent.php?networkappid=xxxxxxxxxxxx" + "]");
    }

    /**
     * In the usual case, this stores the response, syncs the subscription tag, broadcasts
     * WEB_SERVICE_APP_CONTENT_RECEIVED and configures geofences. When no location is saved and the
     * server lists a single one, it saves that location instead and starts the whole fetch again.
     */
    public void getAppContent(final String source) {
        Log.i("INFO", "Get App Content... Source [" + source + "]");

        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String emailAddress = prefs.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        final String deviceId = AppManager.getInstance().getStoredDeviceId();
        // This value is captured now; the response handler tests this captured value, not whatever
        // preferences hold when the response arrives.
        final String locationId = prefs.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

        // Only the email goes through Uri.encode; the app ID, device ID and location ID are
        // appended unchanged, so they must already be URL-safe. Empty values produce empty
        // parameters, for example "&deviceid=&locationid=".
        String wsURL = "https://ws.mobileservice.example/ws/mobile/getappcontent.php?appid=" + AppManager.getInstance().getAppId()
                + "&email=" + Uri.encode(emailAddress) + "&deviceid=" + deviceId + "&locationid=" + locationId;

        String finalWsURL = wsURL;

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                // appContent is replaced before the JSON is examined, so it changes even if the
                // parsing below fails.
                AppManager.getInstance().appContent = response;

                Context context = getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();
                try {
                    // Auto-assignment runs only when the server lists exactly one location and
                    // none was saved when the request was built. A missing "locations" array
                    // throws JSONException, which is caught at the end, so neither branch runs and
                    // nothing is broadcast.
                    if (AppManager.getInstance().appContent.getJSONArray("locations").length() == 1 && "".equals(locationId)) {
                        JSONArray locationsJSONArray = AppManager.getInstance().appContent.getJSONArray("locations");
                        int l = 0;
                        // If the single entry has no "locationId", optString gives "" and the loop
                        // ends without doing anything, so this response produces no broadcast at
                        // all.
                        for (l = 0; l < locationsJSONArray.length(); l++) {
                            String obtainedLocationId = locationsJSONArray.getJSONObject(l).optString("locationId");
                            if (!obtainedLocationId.isEmpty()) {
                                // Progressive behaviour... if a location can be automatically assigned (only one location in the system), save this
                                // location as the default location for the device

                                editor.putString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", obtainedLocationId);
                                // Because commit is synchronous, the refresh calls below read the
                                // new ID from preferences. The refreshed response therefore takes
                                // the else branch instead of repeating this one: if "5" is saved
                                // here, the second request sends locationid=5 and its handler sees
                                // the captured "5", not "".
                                editor.commit();

                                // Check preconditions to kick off call to Stripe Customer ID ws and kick it off
                                if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                    AppManager.getInstance().createStripeCustomerId();
                                }

                                try {
                                    JSONObject oneSignalTag = new JSONObject();
                                    oneSignalTag.put("locationId", obtainedLocationId);
                                    OneSignal.sendTags(oneSignalTag);
                                }
                                catch (JSONException e) {
                                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                }
                                // This tells the server about the device's new location, then
                                // refetches content, menu items and notification history, all
                                // tagged SOURCE_UPDATED_LOCATION_REFRESH. The content RECEIVED
                                // broadcast comes from that second response, not from this one.
                                BaseActivity.this.saveLocationId(obtainedLocationId);
                                BaseActivity.this.getAppContent("com.telrelix.SplashAutoWash.SOURCE_UPDATED_LOCATION_REFRESH");
                                BaseActivity.this.getMenuItems("com.telrelix.SplashAutoWash.SOURCE_UPDATED_LOCATION_REFRESH");
                                BaseActivity.this.getPushNotificationHistory();

                                break;
                            }
                        }
                    }
                    else {
                        // This is the normal path: a location was already known, or the server
                        // listed zero locations or several.
                        AppManager.getInstance().preloadImages();

                        // A missing "settings" object or "activeSubscription" value throws here,
                        // which skips the tag, the broadcast and geofencing.
                        final String activeSubscription = AppManager.getInstance().appContent.getJSONObject("settings").getString("activeSubscription");
                        final String existingVal = prefs.getString("com.telrelix.SplashAutoWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "");
                        // The tag is sent only when the value differs from the last one saved, so
                        // an unchanged subscription is not re-sent on every refresh. An empty
                        // stored value always triggers a send, even when the new value is also
                        // empty.
                        if (existingVal.equals("") || !existingVal.equals(activeSubscription)) {
                            try {
                                JSONObject oneSignalTag = new JSONObject();
                                oneSignalTag.put("activeSubscription", activeSubscription);
                                OneSignal.sendTags(oneSignalTag);
                            } catch (JSONException e) {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }
                            editor.putString("com.telrelix.SplashAutoWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", activeSubscription);
                            editor.commit();
                        }

                        // The broadcast is sent after appContent and the preferences are updated,
                        // so receivers see the new data.
                        Intent intent = new Intent();
                        intent.setAction("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
                        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        intent.putExtra("com.telrelix.SplashAutoWash.SOURCE", source);
                        sendBroadcast(intent);

                        // Configure Geofencing
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Geofence setup runs on AsyncTask's background executor after the
                                // broadcast, off the thread that handles the response.
                                GeofenceConfigurationManager.getInstance().configureGeofence();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure is only logged: appContent keeps its previous value and no broadcast
                // is sent.
                Log.i("INFO", "Error in Web Service Response (Get App Content)... Error Message [" + error.getMessage() + "]");

            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                finalWsURL,
                null,
                successListener,
                errorListener
        );
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + finalWsURL + "]");
    }

    /**
     * This fetches menu items for the saved location and email as a JSON array, stores them in
     * AppManager.menuItems and broadcasts WEB_SERVICE_MENU_ITEMS_RECEIVED with the source. The
     * location ID is read from preferences at call time, so a refresh made after auto-assignment
     * uses the new location.
     */
    public void getMenuItems(final String source) {
        Log.i("INFO", "Get Menu Items... Source [" + source + "]");

        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String locationId = prefs.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        final String emailAddress = prefs.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String wsURL = "https://ws.mobileservice.example/ws/mobile/getmenuitems.php?appid=" + AppManager.getInstance().getAppId()
                + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress);

        String finalWsURL = wsURL;

        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Menu Items) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonArray(response);
                AppManager.getInstance().menuItems = response;

                Intent intent = new Intent();
                intent.setAction("com.telrelix.SplashAutoWash.WEB_SERVICE_MENU_ITEMS_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("com.telrelix.SplashAutoWash.SOURCE", source);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure is only logged; menuItems is left unchanged and no broadcast is sent.
                Log.i("INFO", "Error in Web Service Response (Get Menu Items)... Error Message [" + error.getMessage() + "]");

            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                Request.Method.GET,
                finalWsURL,
                null,
                successListener,
                errorListener
        );
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + finalWsURL + "]");
    }

    /**
     * This fetches past push notifications for this device, email and location. Unlike the content
     * and menu broadcasts, its success broadcast carries no source extra.
     */
    public void getPushNotificationHistory() {
        Log.i("INFO", "Get Push Notification History...");

        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String deviceId = AppManager.getInstance().getStoredDeviceId();
        final String emailAddress = prefs.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        final String locationId = prefs.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

        String wsURL = "https://ws.mobileservice.example/ws/mobile/getpushnotificationhistory.php?appid=" + AppManager.getInstance().getAppId()
                + "&deviceid=" + deviceId + "&email=" + Uri.encode(emailAddress) + "&locationid=" + locationId;

        String finalWsURL = wsURL;

        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Push Notification History) = [" + response.toString() + "]");

                // The whole history is replaced by the new array rather than merged with the old
                // one.
                AppManager.getInstance().pushNotificationHistory = response;

                Intent intent = new Intent();
                intent.setAction("com.telrelix.SplashAutoWash.WEB_SERVICE_PUSH_NOTIFICATION_HISTORY_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Push Notification History)... Error Message [" + error.getMessage() + "]");

            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                Request.Method.GET,
                finalWsURL,
                null,
                successListener,
                errorListener
        );
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + finalWsURL + "]");
    }

    /**
     * This reports an access for a registered device, and the response is only logged. Within this
     * class, it is called only when a stored device ID exists.
     */
    public void logAccess() {
        Log.i("INFO", "Log Access...");

        final String deviceId = AppManager.getInstance().getStoredDeviceId();

        final Map<String, String> postParametersMap = new HashMap<String, String>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("deviceid", deviceId);
        postParametersMap.put("appversion", "1.9");
        postParametersMap.put("osversion", Build.VERSION.RELEASE);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Log Access) = [" + response.toString() + "]");

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Log Access)... Error Message [" + error.getMessage() + "]");

            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                "https://ws.mobileservice.example/ws/mobile/logaccess.php",
                new JSONObject(postParametersMap),
                successListener,
                errorListener
        );
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://ws.mobileservice.example/ws/mobile/logaccess.php], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * This posts the chosen location with the stored device ID. Unlike the other POST bodies here,
     * it carries no appid, and the response is only logged.
     */
    public void saveLocationId(String locationId) {
        Log.i("INFO", "Save Location ID [" + locationId + "]");

        final String deviceId = AppManager.getInstance().getStoredDeviceId();

        final Map<String, String> postParametersMap = new HashMap<String, String>();
        postParametersMap.put("locationid", locationId);
        postParametersMap.put("deviceid", deviceId);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Location ID) = [" + response.toString() + "]");

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Location ID)... Error Message [" + error.getMessage() + "]");

            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                "https://ws.mobileservice.example/ws/mobile/savelocationid.php",
                new JSONObject(postParametersMap),
                successListener,
                errorListener
        );
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://ws.mobileservice.example/ws/mobile/savelocationid.php], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * This fetches the customer record for the saved email and location, stores it in
     * AppManager.stripeCustomer and broadcasts WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED without a
     * source extra.
     */
    public void stripeGetCustomer() {
        Log.i("INFO", "Stripe Get Customer...");

        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String emailAddress = prefs.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        final String locationId = prefs.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

        String wsURL = "https://ws.mobileservice.example/ws/mobile/stripegetcustomer.php?appid=" + AppManager.getInstance().getAppId()
                + "&email=" + Uri.encode(emailAddress) + "&locationid=" + locationId;

        String finalWsURL = wsURL;

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Stripe Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                AppManager.getInstance().stripeCustomer = response;

                Intent intent = new Intent();
                intent.setAction("com.telrelix.SplashAutoWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure is only logged; stripeCustomer keeps its previous value and no
                // broadcast is sent.
                Log.i("INFO", "Error in Web Service Response (Stripe Get Customer)... Error Message [" + error.getMessage() + "]");

            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                finalWsURL,
                null,
                successListener,
                errorListener
        );
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + finalWsURL + "]");
    }

    /**
     * This follows the same flow as stripeGetCustomer but stores monerisCustomer and broadcasts
     * WEB_SERVICE_MONERIS_CUSTOMER_RECEIVED. It sets no retry policy, so Volley's default applies.
     */
    public void monerisGetCustomer() {
        Log.i("INFO", "Moneris Get Customer...");

        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String emailAddress = prefs.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        final String locationId = prefs.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

        String wsURL = "https://ws.mobileservice.example/ws/mobile/monerisgetcustomer.php?appid=" + AppManager.getInstance().getAppId()
                + "&email=" + Uri.encode(emailAddress) + "&locationid=" + locationId;

        String finalWsURL = wsURL;

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Moneris Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                AppManager.getInstance().monerisCustomer = response;

                Intent intent = new Intent();
                intent.setAction("com.telrelix.SplashAutoWash.WEB_SERVICE_MONERIS_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Moneris Get Customer)... Error Message [" + error.getMessage() + "]");

            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                finalWsURL,
                null,
                successListener,
                errorListener
        );
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + finalWsURL + "]");
    }

    /**
     * This posts a balance change along with an HMAC over the same fields. On success it refetches
     * app content, so the new balance reaches receivers through the usual
     * WEB_SERVICE_APP_CONTENT_RECEIVED broadcast. The amount is sent exactly as the string given,
     * without parsing.
     */
    public void updateAccountBalance(String amount) {
        Log.i("INFO", "Update Account Balance [" + amount + "]");

        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String deviceId = AppManager.getInstance().getStoredDeviceId();
        final String email = prefs.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String hash = "";
        // The blueprint joins the device ID, app ID, email, the "1.9" literal and the amount with
        // dots. For example, device "42", app "7", email E and amount "10.00" give
        // "42.7.E.1.9.10.00". Changing the order, a separator or the version literal changes the
        // hash for the same values.
        String blueprint = deviceId + "." + AppManager.getInstance().getAppId() + "." + email + ".1.9." + amount;
        // The key is the app ID's UTF-8 bytes. If hashing fails, the empty string it returns is
        // still posted as the hash.
        hash = generateHashHMAC(blueprint, AppManager.getInstance().getAppId());

        final Map<String, String> postParametersMap = new HashMap<String, String>();
        postParametersMap.put("deviceid", deviceId);
        postParametersMap.put("amount", amount);
        postParametersMap.put("hash", hash);
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", email);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Account Balance) = [" + response.toString() + "]");

                try {
                    // A missing "error" field throws and is logged, which skips the refresh; an
                    // error value of true also skips it.
                    if (!response.getBoolean("error")) {
                        BaseActivity.this.getAppContent("com.telrelix.SplashAutoWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Account Balance)... Message [" + e.getMessage() + "]");
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Account Balance)... Error Message [" + error.getMessage() + "]");

            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                "https://ws.mobileservice.example/ws/mobile/updatebalance.php",
                new JSONObject(postParametersMap),
                successListener,
                errorListener
        );
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://ws.mobileservice.example/ws/mobile/updatebalance.php], Post Parameters [" + postParametersMap.toString() + "]");
    }
}
