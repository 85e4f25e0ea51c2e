package com.telrelix.SplashAutoWash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telrelix.SplashAutoWash.activities.LoadingActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import standin.web.WebServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as the program joins it: loading, tabs, the web-service stand-in answering. */
public final class AppTestSupport {

    /** What a wash bay's QR code holds, the bay's code following. */
    private static final String BAY_URL = "https://www.vendor-host.example/bay/carwashqrcode_";

    private AppTestSupport() {
    }

    /** Idles the main looper until the condition holds (Volley and Picasso answer on it), failing after ~10 s. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Lets queued requests and posts run for a while. */
    public static void idle(int rounds) throws InterruptedException {
        for (int round = 0; round < rounds; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    }

    /**
     * Signs in at the web-service stand-in's sign-in path and stores what the sign-in screen stores, for tests of
     * jobs that begin with a signed-in user (the sign-in screen itself has its own test).
     */
    public static void signIn(String email) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                new java.net.URL("https://ws.mobileservice.example/ws/mobile/signin.php").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        org.json.JSONObject body = new org.json.JSONObject().put("appid", "YOUR_APP_ID")
                .put("deviceid", preferences().getString("com.telrelix.SplashAutoWash.KEY_DEVICE_ID", ""))
                .put("email", email).put("password", "secret");
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        org.json.JSONObject answer = new org.json.JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
        assertEquals(answer.toString(), false, answer.getBoolean("error"));
        preferences().edit()
                .putBoolean("com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", true)
                .putString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", email)
                .putString("com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME", answer.optString("firstName"))
                .putString("com.telrelix.SplashAutoWash.KEY_ACCESS_TOKEN", answer.getString("accessToken"))
                .commit();
    }

    /** Starts the app from LoadingActivity as a returning user (onboarding done) and opens the tabs it leads to. */
    public static TabsActivity launchTabs() {
        return launchTabs(TabsActivity.class);
    }

    /** Signs the member in, then starts the app as launchTabs does. */
    public static TabsActivity launchTabsAs(String email) throws Exception {
        signIn(email);
        return launchTabs();
    }

    /** launchTabs, with the tabs run as the given subclass of TabsActivity. */
    public static <T extends TabsActivity> T launchTabs(Class<T> tabsClass) {
        online();
        preferences().edit().putBoolean("com.telrelix.SplashAutoWash.KEY_USER_COMPLETED_ONBOARDING", true).commit();
        Intent next = nextStartedActivity(Robolectric.buildActivity(LoadingActivity.class).setup().get());
        assertEquals(TabsActivity.class.getName(), next.getComponent().getClassName());
        T tabsActivity = Robolectric.buildActivity(tabsClass, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return tabsActivity;
    }

    /** Clicks the bottom bar's tab that displays the fragment id. */
    public static void clickTab(TabsActivity tabs, String fragmentId) {
        ViewGroup bar = tabs.getBottomButtonBar();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TabsActivity.MenuItem) bar.getChildAt(i).getTag()).getFragmentId().equals(fragmentId)) {
                bar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("No tab [" + fragmentId + "]");
    }

    /** The device is online: its active network offers the Internet, which the loading screen checks. */
    public static void online() {
        android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    /**
     * Lets the start-up's background work (image preloads, geofence set-up on AsyncTask's serial executor) finish
     * inside this test rather than the next, then stops the web-service stand-in. The camera sees nothing again.
     */
    public static void stop() throws Exception {
        System.clearProperty(CameraSource.IMAGE_PROPERTY);
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(20, java.util.concurrent.TimeUnit.SECONDS);
        // Answers still in flight, and the geofence chain they start, run now rather than in the next test's set-up.
        idle(25);
        WebServiceStandIn.stop();
    }

    /** The activity that the given one starts, once the main looper has let it. */
    public static Intent nextStartedActivity(Activity activity) {
        Intent[] next = new Intent[1];
        idleUntil("an activity started by " + activity.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static Fragment shownFragment(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container_tabs);
    }

    /** Waits until the tabs show a fragment of the given class, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitForFragment(Activity activity, Class<T> fragmentClass) {
        idleUntil(fragmentClass.getSimpleName() + " shown", () -> fragmentClass.isInstance(shownFragment(activity))
                && shownFragment(activity).getView() != null);
        return (T) shownFragment(activity);
    }

    /** True when some visible TextView under the view shows the text. */
    public static boolean showsText(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the check-in button and lets the device report a fix at the place (latitude, longitude). */
    public static void checkInAt(Button checkInButton, double[] place) {
        checkInButton.performClick();
        assertFalse(checkInButton.isEnabled());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place[0]);
        fix.setLongitude(place[1]);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        idleUntil("the fix handled", () -> checkInButton.getVisibility() != View.VISIBLE || checkInButton.isEnabled());
    }

    /**
     * Picasso's dispatcher hands finished images to the main thread in batches 200 ms apart on Android's clock, which
     * Robolectric moves only when told, so the clock is moved on while waiting.
     */
    public static void waitForImage(String what, Supplier<Drawable> drawable) {
        idleUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return drawable.get() instanceof BitmapDrawable;
        });
    }

    public static void waitForImage(ImageView imageView) {
        waitForImage("image loaded", imageView::getDrawable);
    }

    public static AlertDialog waitForDialog(String title) {
        idleUntil("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    public static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses a button of the dialog; the dialog hands the press to its listener through the main looper. */
    public static void press(AlertDialog dialog, int whichButton) throws InterruptedException {
        dialog.getButton(whichButton).performClick();
        idle(2);
    }

    /**
     * Points the camera at the bay's QR code, opens the scan screen's surface and returns the dialog the scan shows,
     * once the screen reports the code detected. The test's tear-down clears CameraSource.IMAGE_PROPERTY.
     */
    public static AlertDialog scanBay(TabsActivity tabs, Class<? extends Fragment> scanScreen, String bayCode) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        File picture = File.createTempFile("bay-" + bayCode, ".png");
        picture.deleteOnExit();
        BitMatrix matrix = new QRCodeWriter().encode(BAY_URL + bayCode, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ImageIO.write(image, "png", picture);
        System.setProperty(CameraSource.IMAGE_PROPERTY, picture.getPath());

        Fragment scanner = waitForFragment(tabs, scanScreen);
        SurfaceView cameraView = scanner.getView().findViewById(R.id.live_camera_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cameraView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idleUntil("a dialog after the scan", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("QR Code Detected", ((TextView) scanner.getView().findViewById(R.id.text_qrcodevalue)).getText().toString());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** scanBay, then waits for the activation's final status in the status dialog. */
    public static AlertDialog scanBayToFinalStatus(TabsActivity tabs, Class<? extends Fragment> scanScreen, String bayCode) throws Exception {
        AlertDialog dialog = scanBay(tabs, scanScreen, bayCode);
        View close = dialog.findViewById(R.id.button_qr_code_status_close);
        idleUntil("the activation's final status", () -> close.getVisibility() == View.VISIBLE);
        return dialog;
    }

    public static String statusText(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.qr_code_status_description)).getText().toString();
    }

    /** The last command the equipment stand-in received. */
    public static JSONObject lastEquipmentRequest(WebServiceStandIn service) throws Exception {
        JSONArray requests = service.array("equipmentRequests");
        assertFalse("no equipment request", requests.length() == 0);
        return requests.getJSONObject(requests.length() - 1);
    }
}
