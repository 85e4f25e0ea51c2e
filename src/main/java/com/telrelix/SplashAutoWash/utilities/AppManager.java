/*
 * Acts as the process-wide Application object. onCreate stores the single instance, builds the
 * Volley request queue, registers activity lifecycle logging, and starts OneSignal push handling
 * and text to speech; every other method reaches shared state through getInstance(). Screens read
 * the downloaded appContent JSON through helpers that style views and pick fonts, currency and
 * localized strings. Small request methods post JSON to the web service and then only log the
 * reply or set a preference flag. Shared preferences under one file key carry the device,
 * location, user and app ids between launches. Two text codecs pack menu option values and car
 * wash extras into delimited strings and back, and background downloads fill a bitmap cache.
 */
package com.telrelix.SplashAutoWash.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.stripe.android.model.Card;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object exists per process, and its public fields act as global state that any class can read
 * or replace. Volley listeners, AsyncTask.onPostExecute and dialog clicks are delivered on the
 * main thread, so the writes made in this class happen there. The exception is bitmapCache, which
 * is a concurrent map and can also be read from other threads.
 */
public class AppManager extends Application {

    // Application specific attributes...
    private static AppManager instance;
    /**
     * Holds the downloaded app configuration; this class reads its "styles", "app", "balance" and
     * "locations" members. Most readers below dereference it with no null check, so it must be
     * assigned before any styling, currency, credit or preload call. Only getStripePublishableKey,
     * getFavoriteLocationName and getLocalizedString have a fallback when it is still null.
     */
    public JSONObject appContent = null;
    public JSONObject networkAppContent = null;
    public JSONArray menuItems = null;
    public JSONArray pushNotificationHistory = null;
    public JSONObject stripeCustomer = null;
    public JSONObject monerisCustomer = null;

    // HTTP Request Queue reference...
    public RequestQueue httpRequestQueue = null;

    // Temporary Credit Card...
    public Card creditDebitCard = null;

    // Data structure for Shopping Cart items...
    public ArrayList<ShoppingCartItem> shoppingCartItems = new ArrayList<ShoppingCartItem>();

    /**
     * Created in onCreate, but its engine finishes setting up asynchronously. Text must not be
     * sent through it until textToSpeechReady becomes true.
     */
    public TextToSpeech textToSpeech = null;
    /**
     * Set only inside the init callback, and only when the status is SUCCESS. speakText checks it,
     * so text requested before init finishes, or after a failed init, is dropped rather than
     * queued.
     */
    private boolean textToSpeechReady = false;

    /**
     * Raised by PushNotificationOpenedHandler when the user opens a push message. Nothing in this
     * class clears it, so any reader that wants one-shot behaviour has to reset it after acting on
     * it.
     */
    public boolean openedPushNotification = false;

    /**
     * Maps an image URL to its decoded bitmap. ConcurrentHashMap rejects null keys and values,
     * which is why DownloadBitmapTask stores only non-null results. This class never removes
     * entries, so every cached image stays in memory for the life of the process.
     */
    public ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();

    // App instance...
    public static AppManager getInstance() {
        // Returns null until onCreate has run. Every method here goes through this call, including
        // the static getLocalizedString, so none of them can be used from code that runs before
        // the Application is created. The static initializer below does not call it.
        return instance;
    }

    @Override
    public void onCreate() {
        // The framework base call comes first. instance is then set before anything that can call
        // back into getInstance(), such as the OneSignal ids callback registered below.
        super.onCreate();
        instance = this;
        // All web service methods add their requests to this one queue. It therefore has to exist
        // before the ids callback below can reach saveDeviceTokenPlayerId.
        this.httpRequestQueue = Volley.newRequestQueue(getApplicationContext());

        Log.i("INFO", "Inside Application onCreate()... Current SDK [" + Build.VERSION.SDK_INT + "]");

        // The registered callbacks only log each transition. Registering on the Application covers
        // every activity created in the process, including ones started later.
        registerActivityLifecycleCallbacks(new AppManagerActivityLifecycleCallbacks());

        // OneSignal...
        OneSignal.startInit(this)
            .setNotificationReceivedHandler(new PushNotificationReceivedHandler())
            .setNotificationOpenedHandler(new PushNotificationOpenedHandler())
            .init();
        // The handler can fire after onCreate returns. It saves both ids first, so they persist
        // even when they cannot be sent yet. It posts them to the server only when a device id is
        // already stored; with no device id, nothing is sent from here.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String playerId, String deviceToken) {
                Log.i("INFO", "----------------------------------------------------------------");
                Log.i("INFO", "OneSignal Player ID [" + playerId + "], Device Token [" + deviceToken + "]");
                Log.i("INFO", "----------------------------------------------------------------");
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_ONESIGNAL_PLAYER_ID", playerId);
                sharedPreferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", deviceToken);
                // commit() writes synchronously, so both ids are stored before the device id check
                // and before any request below reads preferences.
                sharedPreferencesEditor.commit();
                // getStoredDeviceId returns "" when the key was never written, and that exact
                // value holds back the upload.
                if(AppManager.getInstance().getStoredDeviceId().equals("")) {
                    Log.i("INFO", "Can't Save Device Token and Player ID on Server Yet... Missing Device ID");
                } else {
                    AppManager.getInstance().saveDeviceTokenPlayerId(deviceToken, playerId);
                }
            }
        });

        // Text to Speech Initialization...
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The status is logged whatever it is, so a failed engine setup shows up here and
                // nowhere else.
                Log.i("INFO", "Text to Speech Initialization Complete... Status [" + status + "]");
                if(status == TextToSpeech.SUCCESS) {
                    // The locale is fixed to US English whatever language appContent selects for
                    // on-screen text.
                    textToSpeech.setLanguage(Locale.US);
                    // Only a successful init makes speakText audible. With any other status the
                    // flag stays false for the rest of the process.
                    textToSpeechReady = true;
                }
            }
        });

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only logs. No cache is trimmed when memory runs low, and that includes bitmapCache.
        Log.i("INFO", "Inside Application onLowMemory()...");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Only logs. The platform does not call onTerminate on production devices, so no cleanup
        // may depend on it.
        Log.i("INFO", "Inside Application onTerminate()...");
    }

    /**
     * Posts four ids as a JSON body under the keys appid, deviceid, devicetoken and playerid. The
     * device id is read again from preferences rather than passed in, so a call made before a
     * device id is stored sends "". The reply is only logged, so a failed upload is not retried
     * and leaves no trace except the log line.
     */
    public void saveDeviceTokenPlayerId(String deviceToken, String playerId) {
        Log.i("INFO", "Save Device Token [" + deviceToken + "] and OneSignal Player ID [" + playerId + "]");
        String deviceId = AppManager.getInstance().getStoredDeviceId();
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("deviceid", deviceId);
        postParams.put("devicetoken", deviceToken);
        postParams.put("playerid", playerId);
        // The map holds only strings, so every field goes out as a JSON string member.
        JSONObject jsonRequest = new JSONObject(postParams);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Device Token and Player ID) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Device Token and Player ID)... Error Message [" + error.getMessage() + "]");
            }
        };
        // This constructor has no method argument. Volley chooses POST because a request body is
        // supplied, and sends the body as JSON.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                "https://www.vendor-host.example/ws/mobile/savedevicetokenplayerid.php",
                jsonRequest,
                success,
                error);
        // Caching is turned off so that every call reaches the server instead of being answered
        // from Volley's cache.
        jsonObjectRequest.setShouldCache(false);
        httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.vendor-host.example/ws/mobile/savedevicetokenplayerid.php], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Sends one debug line to the web service, but only when the styles flag sendDebugEmailEnabled
     * is set. Requires appContent with a styles object already loaded. When the flag is off, the
     * method does nothing and writes no log.
     */
    public void sendDebugMessage(String debugMessage) {
        String sendDebugEmailEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("sendDebugEmailEnabled");
        // Only the exact value "Y" enables sending. "y", "yes", an empty value or an absent key
        // all count as off.
        boolean shouldSendDebugMessage = !sendDebugEmailEnabled.isEmpty() && sendDebugEmailEnabled.equals("Y");

        if (shouldSendDebugMessage) {
            Log.i("INFO", "Send Debug Message [" + debugMessage + "]");
            HashMap<String, String> postParams = new HashMap<String, String>();
            postParams.put("debugmessage", debugMessage);
            // Only the message itself is posted. Unlike the other requests in this class, no app
            // id or device id is attached.
            JSONObject jsonRequest = new JSONObject(postParams);
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("INFO", "Web Service Response (Send Debug Message) = [" + response.toString() + "]");
                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("INFO", "Error in Web Service Response (Send Debug Message)... Error Message [" + error.getMessage() + "]");
                }
            };
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    "https://www.vendor-host.example/ws/mobile/senddebugmessage.php",
                    jsonRequest,
                    success,
                    error);
            jsonObjectRequest.setShouldCache(false);
            httpRequestQueue.add(jsonObjectRequest);
            Log.i("INFO", "Invoked Web Service at URL [https://www.vendor-host.example/ws/mobile/senddebugmessage.php], Post Parameters [" + postParams.toString() + "]");
        }
    }

    /**
     * Asks the server to create a payment customer for the stored location and email, then records
     * success in preferences. The reply arrives later on the main thread, so the flag is not yet
     * set when this method returns.
     */
    public void createStripeCustomerId() {

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        Log.i("INFO", "Create Stripe Customer ID... Email [" + userEmailAddress + "], Location ID [" + locationId + "]");

        // Both preferences must be non-empty. Otherwise the method returns after the log line
        // above, without sending anything.
        if (!locationId.isEmpty() && !userEmailAddress.isEmpty()) {
            HashMap<String, String> postParams = new HashMap<String, String>();
            postParams.put("appid", AppManager.getInstance().getAppId());
            postParams.put("locationid", locationId);
            postParams.put("email", userEmailAddress);
            JSONObject jsonRequest = new JSONObject(postParams);

            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("INFO", "Web Service Response (Create Stripe Customer ID) = [" + response.toString() + "]");
                    try {
                        // getBoolean throws when "error" is missing or cannot be read as a
                        // boolean. That lands in the catch below and leaves the flag unset. Only
                        // an explicit false marks the customer as created.
                        boolean errorResponse = response.getBoolean("error");
                        if (!errorResponse) {
                            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
                            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                            // Only true is ever written here. A failed or errored call keeps
                            // whatever value was stored before, so this method never clears the
                            // flag.
                            sharedPreferencesEditor.putBoolean("com.telrelix.SplashAutoWash.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                            sharedPreferencesEditor.commit();
                        }
                    } catch (JSONException jsonException) {
                        Log.i("INFO", "Error Parsing JSON (Create Stripe Customer ID)... Message [" + jsonException.getMessage() + "]");
                    }
                }
            };

            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("INFO", "Error in Web Service Response (Create Stripe Customer ID)... Error Message [" + error.getMessage() + "]");
                }
            };

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    "https://www.vendor-host.example/ws/mobile/stripecreatecustomerid.php",
                    jsonRequest,
                    success,
                    error);
            jsonObjectRequest.setShouldCache(false);
            // getInstance() returns this same object once onCreate has run, so the request joins
            // the shared queue.
            AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
            Log.i("INFO", "Invoked Web Service at URL [https://www.vendor-host.example/ws/mobile/stripecreatecustomerid.php], Post Parameters [" + postParams.toString() + "]");
        }

    }

    /**
     * Reports a scanned NFC id together with the stored device id, location id and app id. Missing
     * preferences are sent as empty strings rather than stopping the call. The reply is only
     * logged.
     */
    public void processNfcTag(String nfcId) {
        Log.i("INFO", "Process NFC Tag... NFC ID [" + nfcId + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getStoredDeviceId();
        String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("deviceid", deviceId);
        postParams.put("locationid", locationId);
        postParams.put("nfcid", nfcId);
        JSONObject jsonRequest = new JSONObject(postParams);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process NFC Tag) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process NFC Tag)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                "https://www.vendor-host.example/ws/mobile/processnfctag.php",
                jsonRequest,
                success,
                error);
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.vendor-host.example/ws/mobile/processnfctag.php], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Returns "" when no access token has been stored, so callers have to treat the empty string
     * as absent.
     */
    public String getAccessToken() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        String accessToken = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_ACCESS_TOKEN", "");
        return accessToken;
    }

    /**
     * Read by onCreate, saveDeviceTokenPlayerId and processNfcTag. "" means no device id has been
     * saved yet, and onCreate relies on exactly that value to hold back the token upload.
     */
    public String getStoredDeviceId() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        String deviceId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_DEVICE_ID", "");
        return deviceId;
    }

    /**
     * Looks up the location whose locationId matches the stored KEY_LOCATION_ID and returns its
     * stripeApiPublishableKey. Returns "" when appContent is null or no location matches. The
     * result is logged either way.
     */
    public String getStripePublishableKey() {

        String stripePublishableKey = "";

        if (AppManager.getInstance().appContent != null) {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
            String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
            JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
            // The loop never breaks, so with duplicate ids the last match wins: for ids A, B, A
            // the key comes from the third entry. An empty stored id matches any entry that has no
            // locationId, because optString gives "" for a missing key. Once appContent is set, it
            // must contain a locations array.
            for (int counter = 0; counter < locations.length(); counter++) {
                JSONObject thisLocation = locations.optJSONObject(counter);
                if (thisLocation.optString("locationId").equals(locationId)) {
                    stripePublishableKey = thisLocation.optString("stripeApiPublishableKey");
                }
            }
        }

        Log.i("INFO", "Get Stripe Publishable API Key [" + stripePublishableKey + "]");
        return stripePublishableKey;
    }

    public int getPixelValueFromDpValue(int dpValue) {
        // 160 dpi is the platform's baseline density, so densityDpi / 160.0 is the scale factor.
        // At 480 dpi the factor is 3.0 and 10 dp gives 30 px. The cast truncates, so 1 dp at 240
        // dpi gives 1.5 and returns 1.
        return (int) (dpValue * (getResources().getDisplayMetrics().densityDpi / 160.0));
    }

    /**
     * Returns a blurred copy and leaves the input bitmap untouched. A null input returns null
     * without creating a RenderScript context.
     */
    public Bitmap blurImage(Bitmap originalImage) {
        Bitmap blurredImage = null;
        if (originalImage != null) {
            // The copy is mutable and keeps the source config, so the output allocation can write
            // straight into it.
            blurredImage = originalImage.copy(originalImage.getConfig(), true);
            RenderScript renderScript = RenderScript.create(AppManager.this);
            Allocation sourceAlloc = Allocation.createFromBitmap(renderScript, originalImage);
            Allocation destAlloc = Allocation.createFromBitmap(renderScript, blurredImage);
            // U8_4 is four 8-bit channels per pixel, so the bitmaps are expected in a 32-bit
            // layout such as ARGB_8888.
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            // 25 is the largest radius ScriptIntrinsicBlur accepts, so this is the strongest blur
            // one pass can give.
            blurScript.setRadius(25F);
            blurScript.setInput(sourceAlloc);
            blurScript.forEach(destAlloc);
            // forEach writes the result into the allocation, and copyTo moves those pixels back
            // into the Java bitmap. Without this step, blurredImage would still hold the unblurred
            // copy.
            destAlloc.copyTo(blurredImage);
            // Native resources are released on every call, so each blur creates and tears down a
            // new RenderScript context.
            sourceAlloc.destroy();
            destAlloc.destroy();
            blurScript.destroy();
            renderScript.destroy();
        }
        return blurredImage;
    }

    /**
     * Shows a one-time dialog when balance.downloadCreditReceived is above zero. The preference
     * flag is written right after show(), whether or not the user taps OK, so the prompt appears
     * at most once while the preferences last. The context must be able to host an AlertDialog,
     * and appContent must hold a balance object.
     */
    public void checkDisplayDownloadCreditPrompt(Context context) {

        boolean alertAlreadyDisplayed = false;
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        alertAlreadyDisplayed = sharedPreferences.getBoolean("com.telrelix.SplashAutoWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

        String downloadCreditReceived = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCreditReceived");
        // The value must be numeric text such as "5" or "2.50". Double.valueOf throws
        // NumberFormatException for "" or any other non-numeric text.
        Double creditReceived = Double.valueOf(downloadCreditReceived);
        if (creditReceived > 0 && alertAlreadyDisplayed == false) {

            String firstName = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME", "");
            // With a stored first name, the title is built from literal English text. Without one,
            // the title comes from the localized string table.
            String title = firstName.isEmpty() ? AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CONGRATULATIONS") : "Congratulations, " + firstName + "!";
            String cardName = AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
            // The amount is the raw server text placed after the currency symbol, with no number
            // formatting. A symbol "$" and credit "5" give "$5"; a credit of "5.5" stays "5.5".
            String message = "You earned a FREE " + AppManager.getInstance().getCurrencySymbol() + downloadCreditReceived + " credit on your " + cardName + " for signing up and being a valued customer!";

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

            // Save the flag to note that this alert has now been displayed.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The flag is set only after show() returns. An exception while building the dialog
            // therefore leaves it unset, and the prompt stays eligible on a later call.
            editor.putBoolean("com.telrelix.SplashAutoWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            editor.commit();
        }

    }

    /**
     * Starts from app.currencySymbol and overrides it for five currency codes. Any other code
     * keeps the server's symbol, and if the symbol is absent the result is "". Requires appContent
     * with an app object.
     */
    public String getCurrencySymbol() {

        String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        // Set the currency symbol...
        if(currencyCode.equals("USD")) {
            // USD, CAD and AUD all map to the same dollar sign, so amounts in these three
            // currencies look alike on screen.
            currencySymbol = "$";
        }
        if(currencyCode.equals("CAD")) {
            currencySymbol = "$";
        }
        if(currencyCode.equals("AUD")) {
            currencySymbol = "$";
        }
        if(currencyCode.equals("GBP")) {
            // GBP and EUR get their own symbols. The code is compared case-sensitively, so "gbp"
            // keeps the server's symbol.
            currencySymbol = "£";
        }
        if(currencyCode.equals("EUR")) {
            currencySymbol = "€";
        }

       return currencySymbol;
    }

    /**
     * Turns a timestamp in the pattern below into relative text. The buckets are checked in order
     * and the first match wins: 45 s gives "less than a minute ago", 3000 s gives "50 minutes
     * ago", 7200 s gives "2 hours ago" and 200000 s gives "2 days ago". Anything older than nine
     * days shows an absolute date. If parsing fails, the input is returned unchanged.
     */
    public String getTwitterDisplayDate(String createdAt) 	{
        String displayDate = createdAt;

        // The formatter uses the default locale, so the day and month names in the input must be
        // in the device language for parsing to succeed.
        SimpleDateFormat sdfTwitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy");
        Date mDate = null;
        try {
            mDate = sdfTwitterDate.parse(createdAt);
            // A timestamp in the future makes this negative, and the first branch then reports it
            // as "just now".
            long timeInSeconds = (new Date().getTime() - mDate.getTime()) / 1000;
            int hoursConversion = 60 * 60;
            if (timeInSeconds <= 1) {
                displayDate = "just now";
            } else if (timeInSeconds < 20) {
                displayDate = timeInSeconds + " seconds ago";
            } else if (timeInSeconds < 40) {
                displayDate = "half a minute ago";
            } else if (timeInSeconds < 60) {
                displayDate = "less than a minute ago";
            } else if (timeInSeconds <= 90) {
                displayDate = "one minute ago";
            } else if (timeInSeconds <= 59 * 60) {
                int min = (int) Math.floor(timeInSeconds / (double) 60);
                displayDate = min + " minutes ago";
            } else if (timeInSeconds <= 90 * 60) {
                displayDate = "1 hour ago";
            } else if (timeInSeconds <= 24 * hoursConversion) {
                // The count is floored, so 7200 s through 10799 s all read "2 hours ago". 86400 s
                // is the top of this bucket and reads "24 hours ago".
                int hours = (int) Math.floor(timeInSeconds / (double) hoursConversion);
                displayDate = hours + " hours ago";
            } else if (timeInSeconds <= 36 * hoursConversion) {
                displayDate = "1 day ago";
            } else if (timeInSeconds < 7 * 24 * hoursConversion) {
                // Integer days are floored. For example, 200000 s / 86400 is about 2.3 and shows
                // "2 days ago".
                int days = (int) Math.floor(timeInSeconds / (double) (24 * hoursConversion));
                displayDate = days + " days ago";
            } else if (timeInSeconds <= 9 * 24 * hoursConversion) {
                displayDate = "1 week ago";
            } else {
                // This pattern also uses the default locale, so the month name follows the device
                // language.
                SimpleDateFormat sdfDName = new SimpleDateFormat("MMMM d, yyyy");
                displayDate = sdfDName.format(mDate);
            }
        } catch (ParseException e) {
            // After a parse failure, displayDate still holds the raw input, so callers always get
            // printable text back.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
        return displayDate;
    }

    /**
     * Takes Unix seconds as text and returns a compact age with a one-letter unit. Any input
     * Long.valueOf rejects, including "" and null, ends in the catch and yields "".
     */
    public String getInstagramDisplayDate(String inputTimestamp) {
        String displayDate = "";
        try {
            // Seconds are scaled to milliseconds because Date counts milliseconds, so "1000"
            // becomes 1000000 ms.
            Long timestampLong = Long.valueOf(inputTimestamp) * 1000L;
            Date postDate = new Date(timestampLong);

            long timeInSeconds = (new Date().getTime() - postDate.getTime()) / 1000;
            // A future timestamp gives negative seconds, which only this first branch can take, so
            // it comes out as text such as "-5s".
            if (timeInSeconds < 60) {
                return timeInSeconds + "s";
            } else if (timeInSeconds < 60 * 60) {
                // Integer division floors: 150 s gives 2 and shows "2m".
                int minutes = (int) (timeInSeconds / 60);
                return minutes + "m";
            } else if (timeInSeconds < 60 * 60 * 24) {
                // 5400 s falls in this bucket and divides to 1, shown as "1h". The remaining half
                // hour is dropped.
                int hours = (int) (timeInSeconds / (60 * 60));
                return hours + "h";
            } else if (timeInSeconds < 60 * 60 * 24 * 7) {
                // 200000 s divided by 86400 gives 2, so the result is "2d".
                int days = (int) (timeInSeconds / (60 * 60 * 24));
                return days + "d";
            } else {
                // Ten days (864000 s) gives 864000 / 604800 = 1, so "1w".
                int weeks = (int) (timeInSeconds / (60 * 60 * 24 * 7));
                return weeks + "w";
            }
        } catch (Exception e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
        return displayDate;
    }

    /**
     * Maps a font family name from the server to the file name of a bundled font asset. Lookups
     * are exact and case-sensitive. Any other name returns null, and each caller checks for null
     * before loading a typeface. The map is rebuilt on every call.
     */
    public String getFontFileName(String webServiceFontName) {
        HashMap<String, String> fontMap = new HashMap<String, String>();
        fontMap.put("OpenSansBold", "OpenSans-Bold.ttf");
        fontMap.put("OpenSansBoldItalic", "OpenSans-BoldItalic.ttf");
        fontMap.put("OpenSansExtraBold", "OpenSans-ExtraBold.ttf");
        fontMap.put("OpenSansExtraBoldItalic", "OpenSans-ExtraBoldItalic.ttf");
        fontMap.put("OpenSansItalic", "OpenSans-Italic.ttf");
        fontMap.put("OpenSansLight", "OpenSans-Light.ttf");
        fontMap.put("OpenSansLightItalic", "OpenSans-LightItalic.ttf");
        fontMap.put("OpenSansRegular", "OpenSans-Regular.ttf");
        fontMap.put("OpenSansSemibold", "OpenSans-Semibold.ttf");
        fontMap.put("OpenSansSemiboldItalic", "OpenSans-SemiboldItalic.ttf");
        fontMap.put("RussoOne", "RussoOne.ttf");
        fontMap.put("BaiJamjuree-Bold", "BaiJamjuree-Bold.ttf");
        // This is the only entry with an .otf extension. The file must exist under assets/fonts
        // with exactly this name.
        fontMap.put("RingsideCompressed-Ultra", "RingsideCompressed-Ultra.otf");
        String fontFileName = fontMap.get(webServiceFontName);
        Log.i("INFO", "Got Font File Name [" + fontFileName + "] for Font Family [" + webServiceFontName + "]");
        return fontFileName;
    }

    /**
     * Applies four styles from appContent to a navigation bar: title colour, title font, a
     * transparent background and the back arrow tint. Each setting is skipped when its style value
     * is empty or not in the expected form, and the view then keeps its inflated look. Pass null
     * for backButtonArrow when the bar has no arrow.
     */
    public void configureNavigationBarAppearance(Context context, RelativeLayout navigationBar, TextView navigationBarTitle, ImageView backButtonArrow) {

        // Configure the navigation bar styles...
        String navigationBarTitleColorRgb = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarTitleColor");
        // Only values containing "rgb" reach getColorWithRGB, which expects the rgb(r,g,b) form.
        if (!navigationBarTitleColorRgb.isEmpty() && navigationBarTitleColorRgb.indexOf("rgb") >= 0) {
            navigationBarTitle.setTextColor(AppManager.getInstance().getColorWithRGB(navigationBarTitleColorRgb));
        }

        String navigationBarFontFamily = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarFont");
        if (!navigationBarFontFamily.isEmpty()) {
            String fontFileName = AppManager.getInstance().getFontFileName(navigationBarFontFamily);
            if (fontFileName != null) {
                // createFromAsset throws when the file is missing from assets/fonts. Every name
                // returned by getFontFileName therefore needs a matching asset file.
                Typeface localTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                navigationBarTitle.setTypeface(localTypeface);
            }
        }

        String navigationBarBackgroundClear = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarBackgroundClear");
        if (!navigationBarBackgroundClear.isEmpty() && navigationBarBackgroundClear.equals("Y")) {
            // With alpha at 0 the colour values have no effect, and the bar becomes fully
            // transparent.
            navigationBar.setBackgroundColor(Color.argb(0, 255, 255, 255)); // White and alpha set to zero...
        }

        if (backButtonArrow != null) {
            // The arrow tint is applied through a colour filter, so the image's own colours are
            // replaced by the configured colour.
            String backButtonArrowColorRgb = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarArrowColor");
            if (!backButtonArrowColorRgb.isEmpty() && backButtonArrowColorRgb.indexOf("rgb") >= 0) {
                backButtonArrow.setColorFilter(AppManager.getInstance().getColorWithRGB(backButtonArrowColorRgb));
            }
        }
    }

    /**
     * Same lookup as the navigation bar font, but driven by the actionButtonFont style. An empty
     * or unknown name leaves the button's font as it was.
     */
    public void configureActionButtonFont(Context context, Button actionButton) {
        String actionButtonFontFamily = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionButtonFont");
        if (!actionButtonFontFamily.isEmpty()) {
            String fontFileName = AppManager.getInstance().getFontFileName(actionButtonFontFamily);
            if (fontFileName != null) {
                Typeface localTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                actionButton.setTypeface(localTypeface);
            }
        }
    }

    /**
     * Driven by the headerFont style. An empty or unknown name keeps the view's current typeface.
     */
    public void configureHeaderFont(Context context, TextView headerTextView) {
        String headerFontFamily = AppManager.getInstance().appContent.optJSONObject("styles").optString("headerFont");
        if (!headerFontFamily.isEmpty()) {
            String fontFileName = AppManager.getInstance().getFontFileName(headerFontFamily);
            if (fontFileName != null) {
                Typeface localTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                headerTextView.setTypeface(localTypeface);
            }
        }
    }

    /**
     * Only when leftArrowImageUrl contains "http" does Picasso load it into the view,
     * asynchronously. Otherwise the view keeps the image it was inflated with.
     */
    public void configureBackButtonImage(Context context, ImageView backButtonImageView) {
        String backButtonImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("leftArrowImageUrl");
        if (!backButtonImageUrl.isEmpty() && backButtonImageUrl.indexOf("http") >= 0) {
            Picasso.with(context).load(backButtonImageUrl).into(backButtonImageView);
        }
    }

    /**
     * Parses text of the form rgb(r,g,b) into an opaque colour int. Integer.parseInt does not
     * trim, so the components must have no spaces: "rgb(0,128,255)" gives 0, 128 and 255, while a
     * component such as " 128" throws. Fewer than three components throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getColorWithRGB(String rgb) {
        Log.i("INFO", "Get Color from RGB [" + rgb + "]");
        rgb = rgb.replace("rgb(", "");
        rgb = rgb.replace(")", "");
        String rgbValues[] = rgb.split(",");
        int rValue = Integer.parseInt(rgbValues[0]);
        int gValue = Integer.parseInt(rgbValues[1]);
        int bValue = Integer.parseInt(rgbValues[2]);
        return Color.rgb(rValue, gValue, bValue);
    }

    /**
     * Logs a JSON object pretty-printed with a four-space indent, in slices of at most 4000
     * characters. A 9000-character dump prints as 4000, 4000 and 1000. If pretty printing throws,
     * the compact toString() text is logged instead.
     */
    public void printFormattedJsonObject(JSONObject jsonObject) 	{
        String jsonString = jsonObject.toString();
        try {
            jsonString = jsonObject.toString(4);
        } catch (JSONException e) { }
        // Each pass logs the first 4000 characters and keeps the rest. The tail of 4000 characters
        // or fewer is printed after the loop, and an empty remainder prints nothing.
        while (jsonString.length() > 4000) {
            Log.i("INFO", jsonString.substring(0, 4000));
            jsonString = jsonString.substring(4000);
        }
        if (jsonString.length() > 0) {
            Log.i("INFO", jsonString);
        }
    }

    /**
     * Same slicing as the object version, applied to a JSON array.
     */
    public void printFormattedJsonArray(JSONArray jsonArray) 	{
        String jsonString = jsonArray.toString();
        try {
            jsonString = jsonArray.toString(4);
        } catch (JSONException e) { }
        while (jsonString.length() > 4000) {
            Log.i("INFO", jsonString.substring(0, 4000));
            jsonString = jsonString.substring(4000);
        }
        if (jsonString.length() > 0) {
            Log.i("INFO", jsonString);
        }
    }

    /**
     * The minimum charge depends on the build-time processor constant. The constant has one value,
     * so at most one of the three tests matches; any processor not listed returns 0.0.
     */
    public double getMinimumChargeAmount() {
        double minimumChargeAmount = 0.0;
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) minimumChargeAmount = 0.50;
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) minimumChargeAmount = 0.10;
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) minimumChargeAmount = 0.10;
        return minimumChargeAmount;
    }

    /**
     * Returns the locationName of the stored location id from appContent.locations. Unlike
     * getStripePublishableKey, it stops at the first match. Returns "" when appContent is null or
     * no id matches.
     */
    public String getFavoriteLocationName() {
        String locationName = "";
        if (AppManager.getInstance().appContent != null) {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
            String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
            JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
            for (int counter = 0; counter < locations.length(); counter++) {
                JSONObject thisLocation = locations.optJSONObject(counter);
                if (thisLocation.optString("locationId").equals(locationId)) {
                    locationName = thisLocation.optString("locationName");
                    break;
                }
            }
        }
        return locationName;
    }

    /**
     * Parses text made by serializeMenuItemOptionValues. Records are split on <VALUES> and fields
     * on <PARAMS>, and each field is a name, a colon and a value. A record is kept only when all
     * six fields are non-empty, so partial records are dropped without notice, and "" yields an
     * empty list.
     */
    public ArrayList<MenuItemOptionValue> deserializeMenuItemOptionValues(String serializedMenuItemOptionValues) {
        ArrayList<MenuItemOptionValue> menuItemOptionValues = new ArrayList<MenuItemOptionValue>();
        String valuesArray[] = {};
        // split() takes a regular expression, but <VALUES> has no special characters, so it
        // matches literally. Text without the marker is treated as a single record.
        if (serializedMenuItemOptionValues.contains("<VALUES>")) {
            valuesArray = serializedMenuItemOptionValues.split("<VALUES>");
        } else {
            valuesArray = new String[1];
            valuesArray[0] = serializedMenuItemOptionValues;
        }
        for(String serializedValue : valuesArray) {
            String categoryId = "";
            String itemId = "";
            String optionId = "";
            String valueId = "";
            String title = "";
            String price = "";
            String parametersArray[] = serializedValue.split("<PARAMS>");
            for(String parameter : parametersArray) {
                // The isEmpty guard keeps the first non-empty value when a field name repeats.
                // replace() removes every occurrence of the prefix, so a value must not contain
                // its own field prefix.
                if(parameter.startsWith("categoryId:") && categoryId.isEmpty()) {
                    categoryId = parameter.replace("categoryId:", "");
                }
                if(parameter.startsWith("itemId:") && itemId.isEmpty()) {
                    itemId = parameter.replace("itemId:", "");
                }
                if(parameter.startsWith("optionId:") && optionId.isEmpty()) {
                    optionId = parameter.replace("optionId:", "");
                }
                if(parameter.startsWith("valueId:") && valueId.isEmpty()) {
                    valueId = parameter.replace("valueId:", "");
                }
                if(parameter.startsWith("title:") && title.isEmpty()) {
                    title = parameter.replace("title:", "");
                }
                if(parameter.startsWith("price:") && price.isEmpty()) {
                    price = parameter.replace("price:", "");
                }
            }
            // Example:
            // "categoryId:1<PARAMS>itemId:2<PARAMS>optionId:3<PARAMS>valueId:4<PARAMS>title:Wax<PARAMS>price:5.00"
            // gives one value. Drop the price field and the whole record is skipped.
            if(!categoryId.isEmpty() && !itemId.isEmpty() && !optionId.isEmpty() && !valueId.isEmpty() && !title.isEmpty() && !price.isEmpty()) {
                MenuItemOptionValue newMenuItemOptionValue = new MenuItemOptionValue(categoryId, itemId, optionId, valueId, title, price);
                menuItemOptionValues.add(newMenuItemOptionValue);
            }
        }
        return menuItemOptionValues;
    }

    /**
     * Writes the six fields in a fixed order joined by <PARAMS>, then joins the records with
     * <VALUES>. Values must not contain either marker, or the deserializer will split them
     * wrongly. An empty list gives "", which deserializes back to an empty list.
     */
    public String serializeMenuItemOptionValues(ArrayList<MenuItemOptionValue> menuItemOptionValues) {
        ArrayList<String> serializedMenuItemOptionValues = new ArrayList<String>();
        for(MenuItemOptionValue optionValue : menuItemOptionValues) {
            String serializedMenuItemOptionValue = "categoryId:" + optionValue.getCategoryId() + "<PARAMS>itemId:" + optionValue.getItemId() + "<PARAMS>optionId:" + optionValue.getOptionId() + "<PARAMS>valueId:" + optionValue.getValueId() + "<PARAMS>title:" + optionValue.getTitle() + "<PARAMS>price:" + optionValue.getPrice();
            serializedMenuItemOptionValues.add(serializedMenuItemOptionValue);
        }
        return TextUtils.join("<VALUES>", serializedMenuItemOptionValues);
    }

    /**
     * Reverses serializeCarWashExtras using the same two markers and the same first-value-wins
     * rule for repeated fields. A record that lacks a required field is dropped.
     */
    public ArrayList<CarWashExtraItem> deserializeCarWashExtras(String serializedExtras) {
        ArrayList<CarWashExtraItem> carWashExtras = new ArrayList<>();
        String extrasArray[] = {};
        if (serializedExtras.contains("<VALUES>")) {
            extrasArray = serializedExtras.split("<VALUES>");
        } else {
            extrasArray = new String[1];
            extrasArray[0] = serializedExtras;
        }
        for(String serializedValue : extrasArray) {
            String extraId = "";
            String extraName = "";
            String extraDescription = "";
            String price = "";
            String textColor = "";
            String gradientTopColor = "";
            String gradientBottomColor = "";
            String downgrade = "";
            String tagIds = "";
            String applySalesTax = "";
            String salesTaxAmount = "";
            String parametersArray[] = serializedValue.split("<PARAMS>");
            for(String parameter : parametersArray) {
                if(parameter.startsWith("extraId:") && extraId.isEmpty()) {
                    extraId = parameter.replace("extraId:", "");
                }
                if(parameter.startsWith("extraName:") && extraName.isEmpty()) {
                    extraName = parameter.replace("extraName:", "");
                }
                if(parameter.startsWith("extraDescription:") && extraDescription.isEmpty()) {
                    extraDescription = parameter.replace("extraDescription:", "");
                }
                if(parameter.startsWith("price:") && price.isEmpty()) {
                    price = parameter.replace("price:", "");
                }
                if(parameter.startsWith("textColor:") && textColor.isEmpty()) {
                    textColor = parameter.replace("textColor:", "");
                }
                if(parameter.startsWith("gradientTopColor:") && gradientTopColor.isEmpty()) {
                    gradientTopColor = parameter.replace("gradientTopColor:", "");
                }
                if(parameter.startsWith("gradientBottomColor:") && gradientBottomColor.isEmpty()) {
                    gradientBottomColor = parameter.replace("gradientBottomColor:", "");
                }
                if(parameter.startsWith("downgrade:") && downgrade.isEmpty()) {
                    downgrade = parameter.replace("downgrade:", "");
                }
                if(parameter.startsWith("tagIds:") && tagIds.isEmpty()) {
                    tagIds = parameter.replace("tagIds:", "");
                }
                if(parameter.startsWith("applySalesTax:") && applySalesTax.isEmpty()) {
                    applySalesTax = parameter.replace("applySalesTax:", "");
                }
                if(parameter.startsWith("salesTaxAmount:") && salesTaxAmount.isEmpty()) {
                    salesTaxAmount = parameter.replace("salesTaxAmount:", "");
                }
            }
            // Nine fields are required here. extraDescription and tagIds are left out, so an extra
            // with no description or tags still survives the round trip.
            if(!extraId.isEmpty() &&
                    !extraName.isEmpty() &&
                    !price.isEmpty() &&
                    !textColor.isEmpty() &&
                    !gradientTopColor.isEmpty() &&
                    !gradientBottomColor.isEmpty() &&
                    !downgrade.isEmpty() &&
                    !applySalesTax.isEmpty() &&
                    !salesTaxAmount.isEmpty()) {
                CarWashExtraItem newCarWashExtraItem = new CarWashExtraItem(
                        extraId,
                        extraName,
                        extraDescription,
                        price,
                        textColor,
                        gradientTopColor,
                        gradientBottomColor,
                        downgrade,
                        tagIds,
                        applySalesTax,
                        salesTaxAmount);
                carWashExtras.add(newCarWashExtraItem);
            }
        }
        return carWashExtras;
    }

    /**
     * Writes all eleven fields in a fixed order. The parser matches fields by prefix, so the order
     * is not needed for reading back, but no value may contain <PARAMS> or <VALUES>.
     */
    public String serializeCarWashExtras(ArrayList<CarWashExtraItem> carWashExtras) {
        ArrayList<String> serializedCarWashExtras = new ArrayList<String>();
        for(CarWashExtraItem carWashExtraItem : carWashExtras) {
            String serializedCarWashExtra =
                    "extraId:" + carWashExtraItem.getExtraId() + "<PARAMS>" +
                    "extraName:" + carWashExtraItem.getExtraName() + "<PARAMS>" +
                    "extraDescription:" + carWashExtraItem.getExtraDescription() + "<PARAMS>" +
                    "price:" + carWashExtraItem.getPrice() + "<PARAMS>" +
                    "textColor:" + carWashExtraItem.getTextColor() + "<PARAMS>" +
                    "gradientTopColor:" + carWashExtraItem.getGradientTopColor() + "<PARAMS>" +
                    "gradientBottomColor:" + carWashExtraItem.getGradientBottomColor() + "<PARAMS>" +
                    "downgrade:" + carWashExtraItem.getDowngrade() + "<PARAMS>" +
                    "tagIds:" + carWashExtraItem.getTagIds() + "<PARAMS>" +
                    "applySalesTax:" + carWashExtraItem.getApplySalesTax() + "<PARAMS>" +
                    "salesTaxAmount:" + carWashExtraItem.getSalesTaxAmount();
            serializedCarWashExtras.add(serializedCarWashExtra);
        }
        return TextUtils.join("<VALUES>", serializedCarWashExtras);
    }

    /**
     * Maps each string id to a second map from language code to text. Every entry below supplies
     * exactly "en" and "it".
     */
    private static Map<String, Map<String, String>> localizedStrings = new HashMap<>();

    static {

        // Runs once when the class is first loaded, before any instance exists. It therefore
        // touches only the static table and the log, never getInstance().
        Log.i("INFO", "Inside Static Initializer for App Manager");

        // LOCALIZED STRINGS...
        localizedStrings = new HashMap<>();

        // Welcome Fragment...
        Map<String, String> languageTranslations = new HashMap<>();
        // Every id gets a new inner map. Reusing one map would make earlier ids share it and pick
        // up the texts put in for later ids.
        languageTranslations.put("en", "Welcome");
        languageTranslations.put("it", "Benvenuto");
        // Ids are full strings that include the package prefix. getLocalizedString matches them
        // exactly, so a misspelled id in a caller finds no entry.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_WELCOME", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Ready to experience the");
        languageTranslations.put("it", "Pronto a sperimentare");
        // The greeting is stored as two ids that are translated separately, so a wording change
        // has to update both halves in both languages.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_WELCOME_FRAGMENT_GREETING_LINE_1", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "future of car washing?");
        languageTranslations.put("it", "il futuro del Car Wash?");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_WELCOME_FRAGMENT_GREETING_LINE_2", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Get Started");
        languageTranslations.put("it", "Iniziamo");
        // Like every entry, this one provides only "en" and "it". A languageCode outside these two
        // returns null from getLocalizedString.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_WELCOME_FRAGMENT_GET_STARTED", languageTranslations);

        // Request Location Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Location Verification");
        languageTranslations.put("it", "Verifica Della Posizione");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        // The English text carries explicit \n breaks for layout. The Italian text has none and
        // depends on the view to wrap it.
        languageTranslations.put("en", "In order to activate some of our\ncar wash services in the app, we need\nto verify when you are physically onsite.");
        languageTranslations.put("it", "Per usufruire appieno di tutti i servizi di car wash nell'App ed usufruire di future iniziative dedicate ai clienti che utilizzeranno l'App presso il Centro, dai il consenso per la geolocalizzazione.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_DESCRIPTION", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "No Thanks");
        languageTranslations.put("it", "No Grazie");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_NO", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Yes, Confirm My Location");
        languageTranslations.put("it", "Si, Do Il Mio Consenso");
        // The two languages can differ in length a lot, so the view holding this text needs room
        // for the longer one.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_YES", languageTranslations);

        // Home Dashboard Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Wallet Balance");
        languageTranslations.put("it", "Saldo Disponibile");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_HOME_DASHBOARD_FRAGMENT_WALLET_BALANCE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Reward Points");
        languageTranslations.put("it", "Punti Premio");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_HOME_DASHBOARD_FRAGMENT_REWARD_POINTS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Welcome");
        languageTranslations.put("it", "Benvenuto");
        // This id, the welcome fragment id and the member club summary id hold the same text but
        // are separate entries, so editing one leaves the others unchanged.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME", languageTranslations);

        //  Menu Items...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "More");
        languageTranslations.put("it", "Altro");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_MENU_ITEM_MORE", languageTranslations);

        // Membership Club Summary Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Member Summary");
        languageTranslations.put("it", "Riepilogo Sottoscrizioni");
        // The ids under each section comment share a name prefix, and that prefix is the only link
        // between the text and the screen that asks for it.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Vehicle and Plan");
        languageTranslations.put("it", "Veicolo e Piano");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Your membership summary");
        languageTranslations.put("it", "Il tuo riepilogo sottoscrizioni");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Welcome");
        languageTranslations.put("it", "Benvenuto");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Change Plan");
        languageTranslations.put("it", "Cambia Piano");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "License Plate Scanning");
        languageTranslations.put("it", "Scansione Targa");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Welcome");
        languageTranslations.put("it", "Benvenuto");
        // The same welcome text appears again under its own id, so each screen's copy can be
        // edited on its own.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Update Plan");
        languageTranslations.put("it", "Aggiorna Piano");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN", languageTranslations);

        // Member Club Update Plan Fragment...
        languageTranslations = new HashMap<>();
        // The line break puts the label on two lines in both languages.
        languageTranslations.put("en", "Cancel\nPlan");
        languageTranslations.put("it", "Cancella\nPiano");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Continue");
        languageTranslations.put("it", "Continua");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE", languageTranslations);

        // Member Club Cancel Plan Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Cancel Plan");
        languageTranslations.put("it", "Cancella Piano");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "EMAIL");
        languageTranslations.put("it", "EMAIL");
        // Both languages use identical text here. The Italian entry is still required, or an "it"
        // lookup would return null.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "VEHICLE");
        languageTranslations.put("it", "VEICOLO");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "PLAN");
        languageTranslations.put("it", "PIANO");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Cancel My Plan");
        languageTranslations.put("it", "Annulla il Mio Piano");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "We are sorry to see you go!\n\nTo cancel your wash club plan,\nenter the email linked to your\nplan and tap the button below.");
        languageTranslations.put("it", "Ci dispiace vederti andare!\n\nPer cancellare il tuo piano\nunlimited, inserisci l'email\ncollegata al tuo piano e clicca\nil pulsante sottostante.");
        // Blank-line breaks (\n\n) separate the paragraphs in both languages, so the text is meant
        // for a multi-line view.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Update Billing");
        languageTranslations.put("it", "Aggiorna Fatturazione");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING", languageTranslations);

        // Car Wash Membership Update Billing Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Update Plan");
        languageTranslations.put("it", "Registra");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        languageTranslations.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        // The same English and Italian text is stored again under the add billing id, and the two
        // must be edited separately.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "CARD");
        languageTranslations.put("it", "CARTA");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "VEHICLE");
        languageTranslations.put("it", "VEICOLO");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "PLAN");
        languageTranslations.put("it", "PIANO");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "TOTAL");
        languageTranslations.put("it", "TOTALE");
        // The TOTAL/TOTALE pair is repeated for several payment screens, each under its own id.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL", languageTranslations);

        // Balance Stripe Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Select reload amount above");
        languageTranslations.put("it", "Seleziona un importo qui sopra");
        // The Italian text is identical to the one stored for the gift card amount prompt, but
        // each id is looked up on its own.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_RELOAD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Want to add value to your card?\nSelect a reload amount and pay!");
        languageTranslations.put("it", "Vuoi risparmiare sui singoli servizi?\nSeleziona un importo e guadagna credito bonus!");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_CALL_TO_ACTION", languageTranslations);

        // Car Wash Services Select Program Fragment
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Select your wash type below");
        languageTranslations.put("it", "Seleziona il tipo di lavaggio");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION", languageTranslations);

        // Loyalty Points Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "My Reward Points");
        languageTranslations.put("it", "I Miei Punti Premio");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Reward Chart");
        languageTranslations.put("it", "Tabella Premi");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Ready to Redeem?");
        languageTranslations.put("it", "Pronto a Riscattare?");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM", languageTranslations);

        // Gift Card Stripe Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "eGift Cards");
        languageTranslations.put("it", "eGift Cards");
        // The same text is used in both languages.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_GIFT_CARD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Select your gift amount and pay!");
        languageTranslations.put("it", "Seleziona l'importo da regalare ed esegui il pagamento!");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_CALL_TO_ACTION", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "RECIPIENT");
        languageTranslations.put("it", "DESTINATARIO");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_RECIPIENT", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "CARD");
        languageTranslations.put("it", "CARTA");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_CARD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "DELIVERY DATE");
        languageTranslations.put("it", "DATA DI CONSEGNA");
        // Unlike its neighbours, this id has no _STRIPE_FRAGMENT segment, so callers have to spell
        // it exactly as written here.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIFT_CARD_DELIVERY_DATE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Choose date");
        languageTranslations.put("it", "Scegli la data");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_CHOOSE_DATE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "TOTAL");
        languageTranslations.put("it", "TOTALE");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_TOTAL", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Select gift amount above");
        languageTranslations.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_SELECT_AMOUNT", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Enter gift recipient email");
        languageTranslations.put("it", "Inserisci l'indirizzo email");
        // Each prompt in this section is a separate entry, so adding a third language means adding
        // a key to every inner map.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_ENTER_EMAIL", languageTranslations);

        // Gift Card Recipient Entry Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Enter Recipient Email");
        languageTranslations.put("it", "Inserisci l'E-mail del Destinatario");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Recipient Email Address");
        languageTranslations.put("it", "Indirizzo E-mail del Destinatario");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_EMAIL", languageTranslations);

        // Referral Code Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Earn Free Money");
        languageTranslations.put("it", "Guadagna Soldi Bonus");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_REFERRAL_CODE_FRAGMENT_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "View My Completed Referrals");
        languageTranslations.put("it", "Guarda i Tuoi Passaparola Completati");
        // Only the map key matters for lookup, so renaming an id breaks every caller that uses the
        // old string.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "SEND YOUR PROMO CODE");
        languageTranslations.put("it", "INVIA IL TUO CODICE PROMO");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE", languageTranslations);

        // Contact Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Address");
        languageTranslations.put("it", "Indirizzo");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CONTACT_FRAGMENT_ADDRESS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Get Directions");
        languageTranslations.put("it", "Ottieni Indicazioni Stradali");
        // The Italian texts in this section are often longer than the English ones, so the views
        // need room for both.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CONTACT_FRAGMENT_GET_DIRECTIONS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Phone");
        languageTranslations.put("it", "Telefono");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CONTACT_FRAGMENT_PHONE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Call Us");
        languageTranslations.put("it", "Chiamaci");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CONTACT_FRAGMENT_CALL_US", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Hours");
        languageTranslations.put("it", "Ore");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CONTACT_FRAGMENT_HOURS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Email");
        languageTranslations.put("it", "Email");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CONTACT_FRAGMENT_EMAIL", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Email Us");
        languageTranslations.put("it", "Inviaci Una Email");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CONTACT_FRAGMENT_EMAIL_US", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Website");
        languageTranslations.put("it", "Website");
        // Same text in both languages, kept as two keys so that "it" lookups find a value.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CONTACT_FRAGMENT_WEBSITE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Open");
        languageTranslations.put("it", "Apri");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CONTACT_FRAGMENT_OPEN", languageTranslations);

        // Fleet Wash Program Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Fleet Wash Program");
        languageTranslations.put("it", "Servizi a Flotte Aziendali");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Contact Us");
        languageTranslations.put("it", "Contattaci");
        // Section comments only group entries in the source; at runtime the table is one flat map.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US", languageTranslations);

        // Menu items...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Wash History");
        languageTranslations.put("it", "Cronologia di Utilizzo");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_MENU_ITEM_USAGE_HISTORY", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Messages");
        languageTranslations.put("it", "Messaggi");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_MENU_ITEM_MESSAGES", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Rate This App");
        languageTranslations.put("it", "Valuta la Nostra App");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_MENU_ITEM_RATE_THIS_APP", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Tell a Friend");
        languageTranslations.put("it", "Condividi con un Amico");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_MENU_ITEM_TELL_FRIEND", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Settings");
        languageTranslations.put("it", "Impostazioni");
        // Menu labels follow the same en/it pattern. An id looked up before appContent loads
        // returns the English text.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_MENU_ITEM_SETTINGS", languageTranslations);

        // Settings Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "ACCOUNT");
        languageTranslations.put("it", "ACCOUNT");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SETTINGS_FRAGMENT_ACCOUNT", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Enter Your Phone Number");
        languageTranslations.put("it", "Inserisci il Tuo Numero di Telefono");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Update Phone Number");
        languageTranslations.put("it", "Aggiorna Numero di Telefono");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SETTINGS_FRAGMENT_UPDATE_PHONE_NUMBER", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Update Your Card");
        languageTranslations.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Update Card");
        languageTranslations.put("it", "Aggiorna la Tua Carta");
        // The two password and card ids here have counterparts with the same text further down
        // under shorter ids, and each pair is edited independently.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SETTINGS_FRAGMENT_UPDATE_CARD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Change Your Password");
        languageTranslations.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Change Password");
        languageTranslations.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SETTINGS_FRAGMENT_CHANGE_PASSWORD", languageTranslations);

        // Loyalty Points...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Redeem");
        languageTranslations.put("it", "Riscatta");
        // The Redeem label is stored apart from the other loyalty texts but in the same flat
        // table, so its position in the source has no effect.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM", languageTranslations);

        // Membership Club Activity...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Start Washing");
        languageTranslations.put("it", "Istruzioni Corsia Automatica");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Points");
        languageTranslations.put("it", "Punti");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_POINTS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "BONUS");
        languageTranslations.put("it", "BONUS");
        // BONUS is the same in both languages and appears under two fragment ids.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "BONUS for You");
        languageTranslations.put("it", "BONUS per Te");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS_FOR_YOU", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "BONUS");
        languageTranslations.put("it", "BONUS");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_BONUS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "CARD");
        languageTranslations.put("it", "CARTA");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_CARD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "TOTAL");
        languageTranslations.put("it", "TOTALE");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_TOTAL", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Manage Devices");
        languageTranslations.put("it", "Gestisci i Dispositivi");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "NOTIFICATIONS");
        languageTranslations.put("it", "NOTIFICHE");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Push Notifications");
        languageTranslations.put("it", "Notifiche Push");
        // The settings section headers are upper case in both languages, while the row labels
        // below them use title case.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "HELP");
        languageTranslations.put("it", "AIUTO");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SETTINGS_FRAGMENT_HELP", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Contact Support");
        languageTranslations.put("it", "Contatto di Supporto");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Version");
        languageTranslations.put("it", "Versione");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SETTINGS_FRAGMENT_VERSION", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Sign Out");
        languageTranslations.put("it", "Disconnettiti");
        // Sign Out is the last settings entry; the payment screen entries start with the next
        // block.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SETTINGS_FRAGMENT_SIGN_OUT", languageTranslations);

        // Car Wash Services Payment Fragment (Stripe)...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Ready to get washing?\nJust select your payment\nmethod and pay below!");
        languageTranslations.put("it", "Pronto per il lavaggio?\nBasta inserire le informazioni\ne pagare di seguito!");
        // As with the other payment overview, the English text uses \n line breaks that the
        // Italian text does not repeat.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "CARD");
        languageTranslations.put("it", "CARTA");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "SERVICE");
        languageTranslations.put("it", "SERVIZIO");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "TOTAL");
        languageTranslations.put("it", "TOTALE");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "REFERRAL CODE");
        languageTranslations.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "COUPON CODE");
        languageTranslations.put("it", "CODICE COUPON");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "VEHICLE");
        languageTranslations.put("it", "VEICOLO");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Enter Referral Code");
        languageTranslations.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Please enter your friend's referral code below and you will both save money");
        languageTranslations.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        // These two modal texts appear again, unchanged, under the add billing fragment ids.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Enter Coupon Code");
        languageTranslations.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Please enter a valid coupon code below to save money on your wash program");
        languageTranslations.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY", languageTranslations);

        // Vehicles Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "My Vehicles");
        languageTranslations.put("it", "I Miei Veicoli");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Done");
        languageTranslations.put("it", "Fatto");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_DONE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Select or add a vehicle");
        languageTranslations.put("it", "Seleziona o aggiungi un veicolo");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_OVERVIEW", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Vehicle");
        languageTranslations.put("it", "VEICOLO");
        // The English value here is title case while the Italian is upper case. Each is returned
        // exactly as stored.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_VEHICLE_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Add Vehicle");
        languageTranslations.put("it", "Aggiungi Veicolo");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_VEHICLES_ADD_VEHICLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Add New Plan");
        languageTranslations.put("it", "Nuovo Piano Unlimited");
        // The id says add vehicle while the text concerns a plan. Lookups go by the id only.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE", languageTranslations);

        // Member Club Select Plan Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Select Plan");
        languageTranslations.put("it", "Seleziona Piano");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "per month");
        languageTranslations.put("it", "al mese");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_PER_MONTH", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Continue");
        languageTranslations.put("it", "Continua");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_CONTINUE", languageTranslations);

        // Member Club Add Billing Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Add Billing");
        languageTranslations.put("it", "Aggiungi Fatturazione");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        languageTranslations.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        // Duplicate of the update billing overview text, kept under its own id.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "CARD");
        languageTranslations.put("it", "CARTA");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "VEHICLE");
        languageTranslations.put("it", "VEICOLO");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "PLAN");
        languageTranslations.put("it", "PIANO");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "TOTAL");
        languageTranslations.put("it", "TOTALE");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "COUPON CODE");
        languageTranslations.put("it", "CODICE COUPON");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "REFERRAL CODE");
        languageTranslations.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Select your vehicle");
        languageTranslations.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Enter to save");
        languageTranslations.put("it", "Invio per salvare");
        // The enter-to-save hint is also stored for the payment fragment, with the same text in
        // both languages.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Purchase Plan");
        languageTranslations.put("it", "Registrati");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Per Month");
        languageTranslations.put("it", "Al Mese");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PER_MONTH", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Enter Referral Code");
        languageTranslations.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Please enter your friend's referral code below and you will both save money");
        languageTranslations.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Enter Coupon Code");
        languageTranslations.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Please enter a valid coupon code below to save money on your wash program");
        languageTranslations.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY", languageTranslations);

        // Member Club Update Billing Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Per Month");
        languageTranslations.put("it", "Per Mese");
        // The same per month label exists under three ids, and the Italian wording is not the same
        // in all of them.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PER_MONTH", languageTranslations);

        // Referral History Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Completed Referrals");
        languageTranslations.put("it", "Referral Completati");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_REFERRAL_HISTORY_FRAGMENT_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "No Completed\nReferrals Yet");
        languageTranslations.put("it", "Nessun Referral\nCompletato Ancora");
        // The \n splits the empty-state message over two lines in both languages.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_REFERRAL_HISTORY_FRAGMENT_NO_REFERRALS", languageTranslations);

        // Car Wash Services Payment Stripe Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Enter to save");
        languageTranslations.put("it", "Invio per salvare");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Select your vehicle");
        languageTranslations.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE", languageTranslations);

        // Car Wash Member Club Cancel Plan Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Enter account email");
        languageTranslations.put("it", "Inserisci l'email dell'account");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL", languageTranslations);

        // Gift Card Recipient Entry Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Please enter the email address of the recipient for this gift card. The recipient will receive their eGift Card on this email account.");
        languageTranslations.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        // A second recipient message with nearly the same text is stored further down under
        // STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_MESSAGE.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_MESSAGE", languageTranslations);

        // Car Wash Add Vehicle Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Add New Vehicle");
        languageTranslations.put("it", "Aggiungi Nuovo Veicolo");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Enter the details of your vehicle below");
        languageTranslations.put("it", "Inserisci i dettagli del tuo veicolo qui sotto");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_INSTRUCTIONS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Save");
        languageTranslations.put("it", "Salva");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SAVE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Select Make");
        languageTranslations.put("it", "Seleziona Marca");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MAKE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Select Model");
        languageTranslations.put("it", "Seleziona il Modello");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MODEL", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Select Color");
        languageTranslations.put("it", "Seleziona il Colore");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_COLOR", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Enter License Plate Number");
        languageTranslations.put("it", "Immettere il Numero di Targa");
        // Each add vehicle prompt has its own id, so each field can be relabelled separately.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_ENTER_LICENSE_PLATE", languageTranslations);

        // Car Wash Payment Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        languageTranslations.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        // Ends with a space, and the second part of the message begins with ". ". Both show that
        // the texts are joined around a value, so neither the space nor the period should be
        // trimmed.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", ". The attendant will scan your phone to verify your purchase.");
        languageTranslations.put("it", ". Riceverai il ticket del servizio direttamente nella tua casella email.");
        // The two languages describe different follow-up steps here, and each is returned as
        // stored.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Order Complete!");
        languageTranslations.put("it", "Ordine Completato!");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE", languageTranslations);

        // Car Wash MembershipClub Summary Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Plate");
        languageTranslations.put("it", "Targa");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Next Billing Date");
        languageTranslations.put("it", "Prossima Data di Fatturazione");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Cancellation Date");
        languageTranslations.put("it", "Data di Annullamento");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE", languageTranslations);

        // Loyalty Points Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Not enough points yet! You need ");
        languageTranslations.put("it", "Ancora non abbastanza punti! Per riscattare sono necessari ");
        // The points error is two parts: this one ends with a space and the next begins with one,
        // so a number placed between them reads correctly.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", " more points to redeem.");
        languageTranslations.put("it", " punti in piu.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Just click 'Yes' below if you would like to add ");
        languageTranslations.put("it", "Fai clic su 'Si' di seguito se desideri aggiungere ");
        // Again a two-part message around an amount. Keep the trailing space here and the leading
        // space in the second part.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", " to your account balance (wallet).");
        languageTranslations.put("it", " al saldo del tuo account (portafoglio).");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2", languageTranslations);

        // Balance Stripe Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Please select a card");
        languageTranslations.put("it", "Seleziona una carta");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Pay with ");
        languageTranslations.put("it", "Paga con ");
        // "Pay with " ends with a space so that a card name can follow directly. The same text is
        // stored again under STRING_PAY_WITH.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH", languageTranslations);

        // Gift Card Recipient Entry Fragment...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Please enter the email address of the recipient for this app gift card. The recipient will receive it on this email address.");
        languageTranslations.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_MESSAGE", languageTranslations);

        // Account Overview...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Your Account Balance");
        languageTranslations.put("it", "Il Tuo Credito Prepagato");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Create your account to make\npurchases within the app\nat your convenience.");
        languageTranslations.put("it", "Crea il tuo account e acquista credito da utilizzare a tuo piacimento su piu targhe.");
        // The English text breaks lines with \n; the Italian text is one line.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_DESCRIPTION", languageTranslations);

        // Pay With
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Pay with ");
        languageTranslations.put("it", "Paga con ");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_PAY_WITH", languageTranslations);

        // Please Select Card
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Please select a card");
        languageTranslations.put("it", "Prego selezionare una carta");
        // The Italian text differs from the balance fragment's select-card text, although the
        // English is the same.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_PLEASE_SELECT_CARD", languageTranslations);

        // Processing...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Processing...");
        languageTranslations.put("it", "In Lavorazione...");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_PROCESSING", languageTranslations);

        // Payment Successful
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Payment Successful");
        languageTranslations.put("it", "Pagamento Riuscito");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_PAYMENT_SUCCESSFUL", languageTranslations);

        // Pay
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Pay");
        languageTranslations.put("it", "Pagare");
        // Short action labels such as this are shared entries with no screen prefix in their ids.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_PAY", languageTranslations);

        // Per Month
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Per Month");
        languageTranslations.put("it", "Per Mese");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_PER_MONTH", languageTranslations);

        // Buy Using Balance / Coupon...
        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Buy Using Wallet");
        languageTranslations.put("it", "Acquista Usando Credito Prepagato");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_BUY_USING_BALANCE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Buy Using Coupon");
        languageTranslations.put("it", "Acquista Usando Il Coupon");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_BUY_USING_COUPON", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Use Coupon & Balance");
        languageTranslations.put("it", "Acquista Usando Credito Prepagato i Coupon");
        // Use, Balance and Coupon are also stored as separate single words below, next to the
        // ready-made combined label.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_BUY_USING_BALANCE_COUPON", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Use");
        languageTranslations.put("it", "Usa");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_USE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Balance");
        languageTranslations.put("it", "Prepagato");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_BALANCE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Coupon");
        languageTranslations.put("it", "Coupon");
        // Same in both languages. The Italian key is still required for "it" lookups to return a
        // value.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_COUPON", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Please be sure to enter a referral code in order to save it.");
        languageTranslations.put("it", "Assicurati di inserire un codice di riferimento per salvarlo.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_REFERRAL_CODE_ERROR", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Congratulations!");
        languageTranslations.put("it", "Congratulazioni!");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CONGRATULATIONS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Congratulations, ");
        languageTranslations.put("it", "Congratulazioni, ");
        // Ends with a comma and a space so that a name can follow directly.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CONGRATULATIONS_COMMA", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Is This Email Correct?");
        languageTranslations.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_IS_THIS_EMAIL_CORRECT", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "No");
        languageTranslations.put("it", "No");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_NO", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Yes");
        languageTranslations.put("it", "Si");
        // The yes and no ids are generic, with no screen prefix, so any dialog can share them.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_YES", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Change Password");
        languageTranslations.put("it", "Cambia la Password");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CHANGE_PASSWORD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Current Password");
        languageTranslations.put("it", "Password Attuale");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CURRENT_PASSWORD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "New Password");
        languageTranslations.put("it", "Nuova Password");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_NEW_PASSWORD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Confirm New Password");
        languageTranslations.put("it", "Conferma la Nuova Password");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CONFIRM_NEW_PASSWORD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Change Your Password");
        languageTranslations.put("it", "Cambia la Tua Password");
        // The text matches the settings fragment id for changing the password, but the two entries
        // are independent.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CHANGE_YOUR_PASSWORD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Update Card");
        languageTranslations.put("it", "Aggiorna Tua Carta");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_UPDATE_CARD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Add New Card Details");
        languageTranslations.put("it", "Aggiungi Nuovi Dettagli della Carta");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ADD_NEW_CARD_DETAILS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "No Usage Yet");
        languageTranslations.put("it", "Ancora Nessun Utilizzo");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_NO_USAGE_YET", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Tap Here\nto Continue");
        languageTranslations.put("it", "Tocca Qui\nper Continuare");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_TAP_HERE_TO_CONTINUE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Unable to Access Camera\nOr Save Photos\n\nPlease Check Your\nApp Permissions to\nUse This Feature\nby Tapping Here");
        languageTranslations.put("it", "Impossibile Accedere alla\nFotocamera o Salvare le Foto.\nControlla le Autorizzazioni\nper Utilizzare Questa\nFunzione Toccando Qui");
        // A long text with many \n breaks, sized for a tappable message area. Each language sets
        // its own breaks.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CAMERA_PERMISSION_ERROR", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "No Internet Connection");
        languageTranslations.put("it", "Nessuna Connessione Internet");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_NO_INTERNET_CONNECTION_TITLE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "This app requires an active Internet connection to function. Please try again once your connection is restored.");
        languageTranslations.put("it", "Questa app richiede una connessione Internet attiva per funzionare. Riprova una volta ripristinata la connessione.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_NO_INTERNET_CONNECTION_MESSAGE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Here's a free credit on ");
        languageTranslations.put("it", "Ecco un credito gratuito per ");
        // Ends with a space, so a name can be appended directly to build a subject line.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Error");
        languageTranslations.put("it", "Errore");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ERROR", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Referral Code");
        languageTranslations.put("it", "Codice Passaparola");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_REFERRAL_CODE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Done");
        languageTranslations.put("it", "Fatto");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_DONE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Cancel");
        languageTranslations.put("it", "Cancella");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CANCEL", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Save Card");
        languageTranslations.put("it", "Salva Carta");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SAVE_CARD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Order Complete!");
        languageTranslations.put("it", "Ordine Completato!");
        // Same text as STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE, kept under
        // a generic id.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ORDER_COMPLETE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        languageTranslations.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Loading vehicles... please wait a second and try again.");
        languageTranslations.put("it", "Database veicoli in caricamento... attendi un istante e riprova.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_LOADING_VEHICLES_ERROR_MESSAGE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Is This Email Correct?");
        languageTranslations.put("it", "Questa Email e Corretta?");
        // Two ids, this one and STRING_IS_THIS_EMAIL_CORRECT, hold the same text. A caller must
        // use whichever id it was written against.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_IS_EMAIL_CORRECT", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Current Stored Card");
        languageTranslations.put("it", "Carta Memorizzata");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CURRENT_STORED_CARD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Sign Up or Sign Into Your Account");
        languageTranslations.put("it", "Iscriviti o Accedi al Tuo Account");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SIGN_UP_OR_SIGN_IN", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Check out this great new app I'm using");
        languageTranslations.put("it", "Dai un'occhiata a questa nuova fantastica app che sto usando");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SHARE_EMAIL_BODY", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "How do you like this app so far");
        languageTranslations.put("it", "Ti piace quest'app finora");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_RATE_APP_HOW_DO_YOU_LIKE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "It's OK");
        languageTranslations.put("it", "E' OK");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ITS_OK", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "It's Great!");
        languageTranslations.put("it", "E' GRANDE!");
        // The English and Italian versions use different capitalisation, and each is returned as
        // written.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ITS_GREAT", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "We'd love to hear more");
        languageTranslations.put("it", "Ci piacerebbe saperne di piu");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_RATE_LOVE_TO_HEAR_MORE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Sorry to hear this app is not quite meeting your expectations. Would you mind telling us how we can make it better?");
        languageTranslations.put("it", "Ci dispiace sapere che questa app non soddisfa le tue aspettative. Ti dispiacerebbe dirci come possiamo migliorarla?");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_NEGATIVE_RATING_PROMPT_BODY", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Not Now");
        languageTranslations.put("it", "Non Adesso");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_NOT_NOW", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Give Feedback");
        languageTranslations.put("it", "Scrivici");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIVE_FEEDBACK", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Excellent");
        languageTranslations.put("it", "Eccellente");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_EXCELLENT", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Give Rating");
        languageTranslations.put("it", "Scrivi Recensione");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_GIVE_RATING", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on the App Store?\n\nYour positive feedback is really important and helps us to keep improving this app.");
        languageTranslations.put("it", "Siamo cosi felici che tu abbia avuto un'ottima esperienza finora!\n\nTi dispiacerebbe farci un piccolo favore e votarci sull'App Store?\n\nIl tuo feedback positivo e davvero importante e ci aiuta a continuare a migliorare quest'APP.");
        // Three paragraphs separated by \n\n in both languages.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_POSITIVE_RATING_PROMPT_BODY", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Cancellation Complete");
        languageTranslations.put("it", "Cancellazione Completata");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CANCELLATION_COMPLETE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Reset Your Password");
        languageTranslations.put("it", "Resetta la tua Password");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_RESET_YOUR_PASSWORD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Just enter the email address for your\naccount and we will email you a reset\npassword.");
        languageTranslations.put("it", "Inserisci l'indirizzo email del tuo account e ti invieremo una email per il reset della password.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_RESET_YOUR_PASSWORD_DESCRIPTION", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Email Address");
        languageTranslations.put("it", "Indirizzo Email");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_EMAIL_ADDRESS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Confirm Email Address");
        languageTranslations.put("it", "Conferma l'Indirizzo E-mail");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CONFIRM_EMAIL_ADDRESS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Password");
        languageTranslations.put("it", "Password");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_PASSWORD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Confirm Password");
        languageTranslations.put("it", "Conferma Password");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_CONFIRM_PASSWORD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Reset My Password");
        languageTranslations.put("it", "Resetta la Password");
        // The password reset ids form one group: title, description, field labels and button.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_RESET_MY_PASSWORD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Your Password is Reset");
        languageTranslations.put("it", "La Tua Password e Resettata");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_YOUR_PASSWORD_IS_RESET", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Forgot Your Password?");
        languageTranslations.put("it", "Hai Dimenticato la Password?");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_FORGOT_YOUR_PASSWORD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Sign In");
        languageTranslations.put("it", "Accedi");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SIGN_IN", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Sign Up");
        languageTranslations.put("it", "Iscriviti");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SIGN_UP", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Create New Account");
        languageTranslations.put("it", "Crea Account");
        // The id says join now while the text reads as creating an account. Only the id matters
        // for lookup.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_JOIN_NOW", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Your Membership Awaits");
        languageTranslations.put("it", "La Tua Iscrizione Attende");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_YOUR_MEMBERSHIP_AWAITS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
        languageTranslations.put("it", "Unisciti al nostro programma Unlimited e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Member Sign Up");
        languageTranslations.put("it", "Iscrizione Membro");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_MEMBER_SIGN_UP", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Just enter your info below so we\nknow where to send your member updates.");
        languageTranslations.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare gli aggiornamenti dei membri.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Just enter your login info below\nto access your member perks.");
        languageTranslations.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai premi dei membri.");
        // The sign-in and sign-up descriptions exist in one variant per feature. The suffix
        // selects the variant, and nothing else links them.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Start Washing Now");
        languageTranslations.put("it", "Inizia a Lavare Ora");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_START_WASHING_NOW", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Create your wash account and\nenjoy our convenient and hassle-free\nclean car experience.");
        languageTranslations.put("it", "Crea il tuo account e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Sign Up Now");
        languageTranslations.put("it", "Iscriviti Ora");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SIGN_UP_NOW", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Just enter your login info below\nto access your wash account.");
        languageTranslations.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account di lavaggio.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Your eGift Account");
        languageTranslations.put("it", "Il tuo eGift Account");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_YOUR_EGIFT_ACCOUNT", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Create your account to send\nelectronic gift cards\nat your convenience.");
        languageTranslations.put("it", "Crea il tuo account per inviare buoni regalo elettronici a tuo piacimento.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_GIFT_CARD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Account Sign Up");
        languageTranslations.put("it", "Registrazione dell'Account");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_UP", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Just enter your info below so we\nknow where to send your gift receipts.");
        languageTranslations.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare le ricevute del regalo.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_GIFT_CARD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Just enter your login info below\nto send a gift card now.");
        languageTranslations.put("it", "Inserisci le tue informazioni di accesso qui sotto per inviare un buono regalo ora.");
        // The gift card variants follow the same overview, sign-up and sign-in pattern as the
        // member club ones.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_GIFT_CARD", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Your Bonus Awaits");
        languageTranslations.put("it", "Il Tuo Bonus Attende");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_YOUR_BONUS_AWAITS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Join our referral program and\nearn FREE credit on your purchases\nfor every new customer you bring in.");
        languageTranslations.put("it", "Unisciti al nostro programma passaparola e guadagna credito GRATUITO per ogni nuovo cliente che porti.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Just enter your info below so we\nknow where to send your bonus awards.");
        languageTranslations.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i premi bonus.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Just enter your info below so we\nknow where to send your rewards.");
        languageTranslations.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i tuoi premi.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Just enter your login info below\nto access your rewards.");
        languageTranslations.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi premi.");
        // The balance variant has sign-up and sign-in texts in this block. Its overview title is
        // stored earlier under the balance fragment ids.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_BALANCE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Your Points Balance");
        languageTranslations.put("it", "Il Tuo Saldo Punti");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_YOUR_POINTS_BALANCE", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Create your account to earn\nloyalty reward points on\nevery in-app purchase.");
        languageTranslations.put("it", "Crea il tuo account per guadagnare punti fedelta su ogni acquisto in-app.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Just enter your login info below\nto access your reward points.");
        languageTranslations.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi punti premio.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Just enter the fleet account\nlogin info that was sent to you\nto start washing.");
        languageTranslations.put("it", "Inserirsci i dati di accesso dell'account flotta aziendale che ti sono state inviate per acquistare i lavaggi.");
        // The fleet variant has only a sign-in text, with no overview or sign-up entry.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Your Account");
        languageTranslations.put("it", "Il Tuo Account");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_YOUR_ACCOUNT", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Create a free account for easy\naccess to premium features\nin our app.");
        languageTranslations.put("it", "Crea un account gratuito per accedere facilmente alle funzioni premium della nostra app.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Just enter your info below to\ncreate your account.");
        languageTranslations.put("it", "Inserisci le tue informazioni qui sotto per crea il tuo account.");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Just enter your login info below\nto access your account.");
        languageTranslations.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account.");
        // The settings variants complete the sign-in family; each keeps its own \n layout in
        // English.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "First Name");
        languageTranslations.put("it", "Nome di Battesimo");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_FIRST_NAME", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Sign Me Up");
        languageTranslations.put("it", "Iscrivimi");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_SIGN_ME_UP", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "How to Redeem");
        languageTranslations.put("it", "Come Riscattare");
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_HOW_TO_REDEEM", languageTranslations);

        languageTranslations = new HashMap<>();
        languageTranslations.put("en", "Coupon Details");
        languageTranslations.put("it", "Dettagli del Coupon");
        // This is the last entry. New entries can go anywhere in the block, because the table is a
        // flat map keyed by id.
        localizedStrings.put("com.telrelix.SplashAutoWash.STRING_COUPON_DETAILS", languageTranslations);

    }

    /**
     * Returns the text for the id in the current language, or null when that id has no entry for
     * the language. The id must exist in the table: an unknown id makes localizedStrings.get
     * return null, and the next line then throws NullPointerException. A languageCode other than
     * "en" or "it", or a missing one (optString gives ""), returns null.
     */
    public static String getLocalizedString(String stringId) {
        String appLanguage = "en";
        // Before appContent loads, the language is English. Once it loads, the same id can come
        // back in Italian, so text fetched early keeps its English value.
        if (AppManager.getInstance().appContent != null) appLanguage = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        Map<String, String> languageTranslations = localizedStrings.get(stringId);
        return languageTranslations.get(appLanguage);
    }

    /**
     * Speaks the text only after a successful init. Otherwise the text is logged and nothing is
     * spoken or queued for later.
     */
    public void speakText(String text) {
        Log.i("INFO", "Speak Text [" + text + "]");
        if (textToSpeechReady) {
            // QUEUE_ADD appends after any speech still playing instead of cutting it off. The null
            // third argument passes no extra parameters.
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }

    /**
     * Reports whether bitmapCache already holds this URL. Empty or non-http URLs return false
     * without a lookup. A download still in progress also reads as false, because an entry appears
     * only when it finishes.
     */
    public boolean bitmapCacheContainsImage(String url) {
        boolean cached = false;
        if (!url.isEmpty() && url.indexOf("http") >= 0) {
            Bitmap cachedBitmap = AppManager.getInstance().bitmapCache.get(url);
            if (cachedBitmap != null) {
                cached = true;
            }
        }
        Log.i("INFO", "Bitmap Cache Contains [" + url + "] ... [" + cached + "]");
        return cached;
    }

    /**
     * Starts background downloads for the eight puzzle game images named in styles. Each URL is
     * skipped when it is empty, has no "http", or is already cached. Requires appContent with a
     * styles object. A second call before earlier downloads finish finds no cache entry and starts
     * another task for the same URL; the later result replaces the earlier one.
     */
    public void preloadImages() {
        Log.i("INFO", "Preload Images...");

        // All eight keys are read up front. optString gives "" for absent keys, and the checks
        // below then skip them.
        String puzzleGameBackgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        String puzzleGameTitleImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        String puzzleGamePieceImage1Url = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        String puzzleGamePieceImage2Url = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        String puzzleGamePieceImage3Url = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        String puzzleGamePieceImage4Url = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        String puzzleGamePieceImage5Url = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        String puzzleGamePieceImage6Url = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");

        if (!puzzleGameBackgroundImageUrl.isEmpty() && puzzleGameBackgroundImageUrl.indexOf("http") >= 0) {
            Bitmap cachedBitmap = AppManager.getInstance().bitmapCache.get(puzzleGameBackgroundImageUrl);
            if (cachedBitmap == null) {
                // A new task is created for each URL because an AsyncTask instance can be executed
                // only once.
                new DownloadBitmapTask().execute(puzzleGameBackgroundImageUrl);
            }
        }
        if (!puzzleGameTitleImageUrl.isEmpty() && puzzleGameTitleImageUrl.indexOf("http") >= 0) {
            Bitmap cachedBitmap = AppManager.getInstance().bitmapCache.get(puzzleGameTitleImageUrl);
            if (cachedBitmap == null) {
                new DownloadBitmapTask().execute(puzzleGameTitleImageUrl);
            }
        }
        if (!puzzleGamePieceImage1Url.isEmpty() && puzzleGamePieceImage1Url.indexOf("http") >= 0) {
            Bitmap cachedBitmap = AppManager.getInstance().bitmapCache.get(puzzleGamePieceImage1Url);
            if (cachedBitmap == null) {
                new DownloadBitmapTask().execute(puzzleGamePieceImage1Url);
            }
        }
        if (!puzzleGamePieceImage2Url.isEmpty() && puzzleGamePieceImage2Url.indexOf("http") >= 0) {
            Bitmap cachedBitmap = AppManager.getInstance().bitmapCache.get(puzzleGamePieceImage2Url);
            if (cachedBitmap == null) {
                new DownloadBitmapTask().execute(puzzleGamePieceImage2Url);
            }
        }
        if (!puzzleGamePieceImage3Url.isEmpty() && puzzleGamePieceImage3Url.indexOf("http") >= 0) {
            Bitmap cachedBitmap = AppManager.getInstance().bitmapCache.get(puzzleGamePieceImage3Url);
            if (cachedBitmap == null) {
                new DownloadBitmapTask().execute(puzzleGamePieceImage3Url);
            }
        }
        if (!puzzleGamePieceImage4Url.isEmpty() && puzzleGamePieceImage4Url.indexOf("http") >= 0) {
            Bitmap cachedBitmap = AppManager.getInstance().bitmapCache.get(puzzleGamePieceImage4Url);
            if (cachedBitmap == null) {
                new DownloadBitmapTask().execute(puzzleGamePieceImage4Url);
            }
        }
        if (!puzzleGamePieceImage5Url.isEmpty() && puzzleGamePieceImage5Url.indexOf("http") >= 0) {
            Bitmap cachedBitmap = AppManager.getInstance().bitmapCache.get(puzzleGamePieceImage5Url);
            if (cachedBitmap == null) {
                new DownloadBitmapTask().execute(puzzleGamePieceImage5Url);
            }
        }
        if (!puzzleGamePieceImage6Url.isEmpty() && puzzleGamePieceImage6Url.indexOf("http") >= 0) {
            Bitmap cachedBitmap = AppManager.getInstance().bitmapCache.get(puzzleGamePieceImage6Url);
            if (cachedBitmap == null) {
                new DownloadBitmapTask().execute(puzzleGamePieceImage6Url);
            }
        }
    }

    /**
     * Downloads one URL on a background thread and stores the decoded bitmap in bitmapCache from
     * onPostExecute, which runs on the main thread. As an inner class it holds the Application,
     * not an Activity, so a download in progress keeps no screen in memory.
     */
    private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {

        private String imageUrl = null;

        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            // Only the first URL is used. It is kept in a field because onPostExecute receives
            // just the bitmap.
            imageUrl = urls[0];
            // try-with-resources closes the stream even when decoding fails. decodeStream returns
            // null for data it cannot decode, and any exception also leaves bitmap null.
            try (InputStream stream = new URL(imageUrl).openStream()) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            Log.i("INFO", "Saving Bitmap to Cache from URL [" + imageUrl + "]");
            // A null result is not cached, so a later preloadImages call tries that URL again.
            if(result != null) {
                // Put this Bitmap in the data structure so it's ready when needed on the UI...
                AppManager.getInstance().bitmapCache.put(imageUrl, result);
            }
        }
   }

    /**
     * Handles push messages that arrive while the process is running. It logs the payload and
     * sends a broadcast with a fixed action and no extras, so receivers get only the signal, not
     * the message content.
     */
    class PushNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {
            Log.i("INFO", "Received OneSignal Push Notification... App in Focus [" + notification.isAppInFocus + "], Payload [" + notification.payload.rawPayload + "]");
            Intent intent = new Intent();
            intent.setAction("com.telrelix.SplashAutoWash.PUSH_NOTIFICATION_RECEIVED");
            // sendBroadcast is called on the enclosing AppManager, which this inner class can
            // reach because it is not static.
            sendBroadcast(intent);
        }
    }

    /**
     * Runs when the user opens a push message. It only logs the body and payload and raises
     * openedPushNotification; opening any screen is left to code that reads the flag.
     */
    class PushNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult openResult) {
            Log.i("INFO", "Opened OneSignal Push Notification... Payload Body [" + openResult.notification.payload.body + "], Raw Payload [" + openResult.notification.payload.rawPayload + "]");
            openedPushNotification = true;
        }
    }

    /**
     * Sent as "appid" with every request: the app id stored under KEY_APP_ID (the network car wash
     * started last), else the fixed value.
     */
    public String getAppId() {
        String micrositeAppId = "YOUR_APP_ID";
        return getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE).getString("com.telrelix.SplashAutoWash.KEY_APP_ID", micrositeAppId);
    }

    /**
     * A static nested class, so it holds no reference to AppManager. Each callback only logs the
     * activity's class name and changes no state.
     */
    private static final class AppManagerActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPaused(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Paused [" + activity.getLocalClassName() + "]");
        }
        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Destroyed [" + activity.getLocalClassName() + "]");
        }
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.i("INFO", "App Manager Lifecycle... Activity Created [" + activity.getLocalClassName() + "]");
        }
        @Override
        public void onActivityStopped(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Stopped [" + activity.getLocalClassName() + "]");
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.i("INFO", "App Manager Lifecycle... Activity Save Instance State [" + activity.getLocalClassName() + "]");
        }
        @Override
        public void onActivityStarted(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Started [" + activity.getLocalClassName() + "]");
        }
        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Resumed [" + activity.getLocalClassName() + "]");
        }
    }

}
