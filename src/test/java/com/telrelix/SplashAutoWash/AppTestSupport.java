package com.telrelix.SplashAutoWash;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.activities.LoadingActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as the program joins it: loading, tabs, the web-service stand-in answering. */
public final class AppTestSupport {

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
        online();
        preferences().edit().putBoolean("com.telrelix.SplashAutoWash.KEY_USER_COMPLETED_ONBOARDING", true).commit();
        Intent next = nextStartedActivity(Robolectric.buildActivity(LoadingActivity.class).setup().get());
        assertEquals(TabsActivity.class.getName(), next.getComponent().getClassName());
        TabsActivity tabsActivity = Robolectric.buildActivity(TabsActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return tabsActivity;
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
     * inside this test rather than the next, then stops the web-service stand-in.
     */
    public static void stop() throws Exception {
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(20, java.util.concurrent.TimeUnit.SECONDS);
        // Answers still in flight, and the geofence chain they start, run now rather than in the next test's set-up.
        idle(25);
        standin.web.WebServiceStandIn.stop();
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
}
