package com.telrelix.SplashAutoWash;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationServices;
import com.onesignal.OneSignal;
import com.telrelix.SplashAutoWash.activities.LoadingActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.telrelix.SplashAutoWash.utilities.GeofenceConfigurationManager;
import com.telrelix.SplashAutoWash.utilities.GeofenceConfigurationService;
import com.telrelix.SplashAutoWash.utilities.GeofenceTransitionsIntentService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import standin.web.WebServiceStandIn;

import static com.telrelix.SplashAutoWash.AppTestSupport.idle;
import static com.telrelix.SplashAutoWash.AppTestSupport.idleUntil;
import static com.telrelix.SplashAutoWash.AppTestSupport.nextStartedActivity;
import static com.telrelix.SplashAutoWash.AppTestSupport.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs without a screen: NFC tags, the geofence (on content, on boot and from its service) and the push ids. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Shared-preference key the app reads as its location; each test stores LOC-1001 or LOC-1002
     * under it, and the content and fence chosen follow from it.
     */
    private static final String LOCATION_ID = "com.telrelix.SplashAutoWash.KEY_LOCATION_ID";
    private static final String DEVICE_ID = "com.telrelix.SplashAutoWash.KEY_DEVICE_ID";

    /**
     * Fresh per test, and read by stored() while the app's requests may still be arriving.
     */
    private WebServiceStandIn service;

    @Before
    public void startService() throws Exception {
        service = WebServiceStandIn.start();
        // Set before any launch, because the loading screen checks the active network's Internet
        // capability before it loads.
        AppTestSupport.online();
    }

    @After
    public void stopService() throws Exception {
        AppTestSupport.stop();
    }

    // Jobs

    @Test
    public void nfcTagTextReachesTheServiceWithDeviceAndLocation() throws Exception {
        startApp();
        // Stored after the first launch, so the tag launch (a second LoadingActivity) posts
        // LOC-1001 alongside the device id that the first launch saved.
        preferences().edit().putString(LOCATION_ID, "LOC-1001").commit();

        launchWithTag(NdefRecord.createTextRecord("en", "BAY-7"));

        idleUntil("the tag posted", () -> nfcTags().length() == 1);
        JSONObject tag = nfcTags().getJSONObject(0);
        assertEquals("BAY-7", tag.getString("nfcId"));
        assertEquals(preferences().getString(DEVICE_ID, ""), tag.getString("deviceId"));
        assertTrue(tag.getString("deviceId").startsWith("DEV-"));
        assertEquals("LOC-1001", tag.getString("locationId"));
    }

    @Test
    public void contentWithGeofenceReplacesTheAppsFence() {
        // Granted before the launch; withoutLocationPermissionNoFenceIsHeld shows that without it
        // no fence is added.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        preferences().edit().putString(LOCATION_ID, "LOC-1001").commit();

        startApp();

        // The request id joins latitude, longitude and radius as the asserts below confirm:
        // 39.7990, -89.6440 and 150 give "39.7990--89.6440-150", the double dash being the
        // longitude's minus sign.
        idleUntil("the fence of LOC-1001 held", () -> GeofencingApi.getCurrentGeofences().size() == 1
                && GeofencingApi.getCurrentGeofences().get(0).getRequestId().equals("39.7990--89.6440-150"));
        Geofence fence = GeofencingApi.getCurrentGeofences().get(0);
        assertEquals(39.799, fence.getLatitude(), 1e-9);
        assertEquals(-89.644, fence.getLongitude(), 1e-9);
        assertEquals(150f, fence.getRadius(), 0f);
    }

    @Test
    public void afterARebootTheGeofenceTheAppLastHadIsAddedAgain() throws Exception {
        startAppThenForgetItsFence();
        // The reboot: the device has forgotten its fences, and the process it starts has no content and no manager yet.
        AppManager.getInstance().appContent = null;
        // Clearing the manager's private static singleton by reflection makes the boot path build
        // its own manager and content instead of reusing what startApp left.
        Field instanceField = GeofenceConfigurationManager.class.getDeclaredField("instance");
        instanceField.setAccessible(true);
        instanceField.set(null, null);

        // Delivered to every receiver registered for ACTION_BOOT_COMPLETED; the fence must come
        // back from that path alone.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // LOC-1002's fence: latitude 39.7610, longitude -89.7030, radius 200, per the request id.
        idleUntil("the fence of LOC-1002 held after boot", () -> GeofencingApi.getCurrentGeofences().size() == 1
                && GeofencingApi.getCurrentGeofences().get(0).getRequestId().equals("39.7610--89.7030-200"));
    }

    @Test
    public void theConfigurationServiceAddsTheFenceBeforeItStops() throws Exception {
        startAppThenForgetItsFence();

        // As Android runs it: onHandleIntent on the service's worker thread, and onDestroy on the main thread once it returns.
        ServiceController<GeofenceConfigurationService> configuration = Robolectric.buildService(GeofenceConfigurationService.class).create();
        // onHandleIntent is not public, so reflection calls it as the service's worker would.
        Method onHandleIntent = GeofenceConfigurationService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        Thread worker = new Thread(() -> {
            try {
                onHandleIntent.invoke(configuration.get(), new Intent());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // destroy is posted only after onHandleIntent returns, so it always runs after the
            // handling, on the main looper.
            main.post(configuration::destroy);
        });
        worker.start();
        // Bounds the wait to 500 ms; anything the service posts to the main looper runs in the
        // idleUntil below, which also waits for the worker to end.
        worker.join(500);

        idleUntil("the fence added again and the service stopped", () -> !worker.isAlive()
                && GeofencingApi.getCurrentGeofences().size() == 1);
    }

    @Test
    public void pushIdsReachTheServiceOnceTheDeviceExists() throws Exception {
        startApp();

        // The device entry can exist before it carries playerId, so the wait checks both the
        // single entry and that field.
        idleUntil("the push ids saved on the device", () -> devices().length() == 1
                && devices().optJSONObject(0).has("playerId"));
        JSONObject device = devices().getJSONObject(0);
        assertEquals(preferences().getString(DEVICE_ID, ""), device.getString("deviceId"));
        assertEquals(OneSignal.getPlayerId(), device.getString("playerId"));
        assertEquals(OneSignal.getPushToken(), device.getString("deviceToken"));
        // Exactly one save request: the push ids are sent once, not on each retry or start-up
        // step.
        assertEquals(1, service.requests("/ws/mobile/savedevicetokenplayerid.php").size());
    }

    // Rules

    @Test
    public void nfcRecordsWithEmptyPayloadOrLanguagePastPayloadAreSkipped() throws Exception {
        // The first record has an empty payload; the second claims a 5-byte language in a 3-byte
        // payload; the third leaves no text after its 2-byte language. Only BAY-2, the first
        // usable record, should be posted, and BAY-3 after it should not.
        launchWithTag(
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], new byte[0]),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], new byte[] {5, 'e', 'n'}),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], new byte[] {2, 'e', 'n'}),
                NdefRecord.createTextRecord("en", "BAY-2"),
                NdefRecord.createTextRecord("en", "BAY-3"));

        idleUntil("the tag posted", () -> nfcTags().length() == 1);
        // Extra rounds give any further post time to arrive, so the count of 1 shows the later
        // records were skipped rather than still pending.
        idle(10);
        assertEquals(1, nfcTags().length());
        assertEquals("BAY-2", nfcTags().getJSONObject(0).getString("nfcId"));
    }

    @Test
    public void nfcTextInUtf16IsDecoded() throws Exception {
        byte[] text = "BAY-9".getBytes(StandardCharsets.UTF_16BE);
        byte[] payload = new byte[3 + text.length];
        // NFC text status byte: the high bit marks UTF-16 and the low bits give the language
        // length, so 128|2 = 130 means UTF-16 with the 2-byte "en", and the text starts at offset
        // 3.
        payload[0] = (byte) (128 | 2);
        payload[1] = 'e';
        payload[2] = 'n';
        System.arraycopy(text, 0, payload, 3, text.length);

        launchWithTag(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload));

        idleUntil("the tag posted", () -> nfcTags().length() == 1);
        assertEquals("BAY-9", nfcTags().getJSONObject(0).getString("nfcId"));
    }

    @Test
    public void withoutLocationPermissionNoFenceIsHeld() throws Exception {
        preferences().edit().putString(LOCATION_ID, "LOC-1001").commit();

        startApp();
        // Waits until the content for LOC-1001 holds its geofence, the point at which a permitted
        // app would add the fence; idle(25) then lets any such attempt finish.
        idleUntil("the content's geofence loaded", () -> AppManager.getInstance().appContent != null
                && AppManager.getInstance().appContent.optJSONObject("geofence").optString("latitude").equals("39.7990"));
        idle(25);

        assertTrue(GeofencingApi.getCurrentGeofences().isEmpty());
    }

    // Helpers

    /** Launches the app and lets it load until it opens its next screen. */
    private void startApp() {
        // Returns once the loading screen starts its next activity, so loading and its requests
        // have begun.
        nextStartedActivity(Robolectric.buildActivity(LoadingActivity.class).setup().get());
    }

    /** Starts the app at LOC-1002 with location permission, lets it add its fence, then has the device forget it. */
    private void startAppThenForgetItsFence() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        preferences().edit().putString(LOCATION_ID, "LOC-1002").commit();
        startApp();
        idleUntil("the fence of LOC-1002 held", () -> GeofencingApi.getCurrentGeofences().size() == 1);
        // A separate client reaches the same device fence store as the app's.
        GoogleApiClient device = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(LocationServices.API).build();
        device.blockingConnect();
        // Removal by a PendingIntent for GeofenceTransitionsIntentService; the assertion below
        // shows it reached the app's fence.
        LocationServices.GeofencingApi.removeGeofences(device, PendingIntent.getService(RuntimeEnvironment.getApplication(), 0,
                new Intent(RuntimeEnvironment.getApplication(), GeofenceTransitionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        assertTrue(GeofencingApi.getCurrentGeofences().isEmpty());
    }

    /** Dispatches a tag as Android does: to the activity whose manifest filter takes NDEF text. */
    private void launchWithTag(NdefRecord... records) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain");
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(records)});
        // Resolution goes through the manifest's intent filters for ACTION_NDEF_DISCOVERED with
        // text/plain, and the assert checks that LoadingActivity is the one chosen.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(LoadingActivity.class.getName(), target.activityInfo.name);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        Robolectric.buildActivity(LoadingActivity.class, intent).setup();
    }

    private JSONArray nfcTags() {
        return stored("nfcTags");
    }

    private JSONArray devices() {
        return stored("devices");
    }

    /** A copy of one of the stand-in's arrays, taken under its lock. */
    private JSONArray stored(String name) {
        synchronized (service) {
            try {
                return new JSONArray(service.array(name).toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
