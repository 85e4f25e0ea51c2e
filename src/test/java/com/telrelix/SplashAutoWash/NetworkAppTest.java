/*
 * Robolectric tests of the network-app start path. startWith serves a chosen data file from a
 * WebServiceStandIn, runs LoadingActivity until it hands off, and returns the intent it started.
 * It also clears the application's queue of started activities, so later checks see only starts
 * made by the screen under test. summary builds on this with the network data set and opens the
 * summary screen. The tests drive that screen through choosing a car wash and starting its app,
 * then check the service's recorded requests, broadcasts with the network-app source, and the
 * content AppManager holds.
 */
package com.telrelix.SplashAutoWash;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.telrelix.SplashAutoWash.activities.LoadingActivity;
import com.telrelix.SplashAutoWash.activities.NetworkAppLocationsActivity;
import com.telrelix.SplashAutoWash.activities.NetworkAppSummaryActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.activities.WelcomeActivity;
import com.telrelix.SplashAutoWash.fragments.AccountOverviewFragment;
import com.telrelix.SplashAutoWash.utilities.AppManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.web.WebServiceStandIn;

import static com.telrelix.SplashAutoWash.AppTestSupport.idleUntil;
import static com.telrelix.SplashAutoWash.AppTestSupport.nextStartedActivity;
import static com.telrelix.SplashAutoWash.AppTestSupport.preferences;
import static com.telrelix.SplashAutoWash.AppTestSupport.showsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A network app starts at its summary: the user chooses one of the network's car washes and starts that app. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAppTest {

    /**
     * Assigned only in startWith, so requested and any test that reads it must run after
     * startWith.
     */
    private WebServiceStandIn service;

    @After
    public void stop() throws Exception {
        // JUnit runs @After methods after every test, passed or failed, so this cleanup also
        // follows tests that never start the service.
        AppTestSupport.stop();
    }

    /** Starts the app from its loading screen with the given data set; returns the screen it opens. */
    private Intent startWith(String dataFile) throws Exception {
        // Started before the loading screen is built, so the screen's first requests are answered
        // from dataFile.
        service = WebServiceStandIn.start(dataFile);
        AppTestSupport.online();
        // setup() takes the activity through create, start and resume in one call, after which the
        // screen it started can be read.
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent next = nextStartedActivity(loading.get());
        // The loading screen must finish itself once it hands off; otherwise it would stay on the
        // back stack beneath the next screen.
        assertTrue(loading.get().isFinishing());
        loading.pause().stop().destroy();
        // Without clearing, a later getNextStartedActivity could return the loading screen's own
        // start instead of one made by the screen under test.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return next;
    }

    private ActivityController<NetworkAppSummaryActivity> summary() throws Exception {
        Intent next = startWith("stubs/data/network.json");
        assertEquals(NetworkAppSummaryActivity.class.getName(), next.getComponent().getClassName());
        // Building from the returned intent hands the summary the same extras the loading screen
        // gave it.
        return Robolectric.buildActivity(NetworkAppSummaryActivity.class, next).setup();
    }

    /** Content and menu-item answers broadcast to the summary screen. */
    private static long networkAppLoadsReceived() {
        // Counts every matching broadcast since the test began, so callers compare it with a count
        // taken before their action rather than with a fixed number.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "com.telrelix.SplashAutoWash.SOURCE_LOAD_NETWORK_APP".equals(intent.getStringExtra("com.telrelix.SplashAutoWash.SOURCE"))).count();
    }

    private boolean requested(String path, String appId) {
        // True when any recorded request to path carried appId as its appid parameter.
        return service.requests(path).stream().anyMatch(request -> request.param("appid").equals(appId));
    }

    @Test
    public void chosenCarWashIsStarted() throws Exception {
        ActivityController<NetworkAppSummaryActivity> controller = summary();
        NetworkAppSummaryActivity summary = controller.get();
        Button startWashing = summary.findViewById(R.id.button_network_app_summary_start_washing);
        // With no car wash chosen, the summary shows its placeholder and keeps the start button
        // disabled.
        assertTrue(showsText(summary.getWindow().getDecorView(), "No Car Wash"));
        assertFalse(startWashing.isEnabled());

        summary.findViewById(R.id.button_network_app_summary_select_car_wash).performClick();
        Intent select = nextStartedActivity(summary);
        assertEquals(NetworkAppLocationsActivity.class.getName(), select.getComponent().getClassName());
        // The summary is paused and stopped, as Android does when another activity covers it, so
        // the later restart().resume() follows a real return.
        controller.pause().stop();
        NetworkAppLocationsActivity locations = Robolectric.buildActivity(NetworkAppLocationsActivity.class, select).setup().get();
        ListView carWashes = locations.findViewById(R.id.listview_network_app_locations);
        assertTrue(showsText(carWashes, "Splash Auto Wash Main Street"));
        // Clicks position 1, the second row; its car wash is the one the summary must show after
        // the return.
        carWashes.performItemClick(carWashes.getChildAt(1), 1, 1);
        // Choosing a row finishes the locations screen, which sends the user back to the summary.
        assertTrue(locations.isFinishing());

        controller.restart().resume();
        // The restart asks for content again; the wait holds until getmenuitems.php has been
        // requested a second time.
        idleUntil("the restart's content", () -> service.requests("/ws/mobile/getmenuitems.php").size() == 2);
        assertTrue(showsText(summary.getWindow().getDecorView(), "Splash Auto Wash Lake Road"));
        assertFalse(showsText(summary.getWindow().getDecorView(), "Splash Auto Wash Main Street"));
        assertTrue(startWashing.isEnabled());

        // The baseline is taken before the click because the count includes every earlier load.
        long loadsBefore = networkAppLoadsReceived();
        startWashing.performClick();
        // Starting the chosen app broadcasts two answers with the network-app source, its content
        // and its menu items, so the wait is for the baseline plus 2.
        idleUntil("the chosen app's content and menu received", () -> networkAppLoadsReceived() == loadsBefore + 2);
        // Extra idling lets work queued by those answers run, so a second start of the tabs would
        // show up in the assertNull below.
        AppTestSupport.idle(2);
        // Both requests must carry the chosen app's id rather than the id stored earlier.
        assertTrue(requested("/ws/mobile/getappcontent.php", "SPLASH-LAKES") && requested("/ws/mobile/getmenuitems.php", "SPLASH-LAKES"));
        Intent tabs = shadowOf(summary).getNextStartedActivity();
        assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
        assertNull("the tabs start once", shadowOf(summary).getNextStartedActivity());
        // AppManager's shared content now belongs to the chosen app, and its first location is the
        // chosen car wash.
        assertEquals("SPLASH-LAKES", AppManager.getInstance().appContent.getJSONObject("app").getString("appId"));
        assertEquals("LOC-1002", AppManager.getInstance().appContent.getJSONArray("locations").getJSONObject(0).getString("locationId"));
        // A new user of the chosen app: its first tab asks them to sign in.
        AppTestSupport.waitForFragment(Robolectric.buildActivity(TabsActivity.class, tabs).setup().get(), AccountOverviewFragment.class);
    }

    @Test
    public void withoutNetworkAppTheStartGoesToWelcome() throws Exception {
        // The default data set has no network app, so loading goes to the welcome screen after a
        // single network-content request.
        Intent next = startWith(WebServiceStandIn.DEFAULT_DATA_FILE);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, service.requests("/ws/mobile/getnetworkappcontent.php").size());
    }

    @Test
    public void selectionShownOnlyWhenItsAppAndLocationMatchACarWash() throws Exception {
        // The selection is stored before the summary is built. Its app and location together match
        // no car wash in network.json, so nothing may be shown as selected.
        preferences().edit().putString("com.telrelix.SplashAutoWash.KEY_APP_ID_SELECTED", "SPLASH-NORTH")
                .putString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID_SELECTED", "LOC-1002").commit();
        NetworkAppSummaryActivity summary = summary().get();
        assertTrue(showsText(summary.getWindow().getDecorView(), "No Car Wash"));
        assertFalse(summary.findViewById(R.id.button_network_app_summary_start_washing).isEnabled());
    }

    @Test
    public void appIdIsTheStoredOneElseTheFixedOne() {
        // With no stored app id the fixed value is returned. The same AppManager instance returns
        // the stored one right after the commit.
        assertEquals("YOUR_APP_ID", AppManager.getInstance().getAppId());
        preferences().edit().putString("com.telrelix.SplashAutoWash.KEY_APP_ID", "SPLASH-NORTH").commit();
        assertEquals("SPLASH-NORTH", AppManager.getInstance().getAppId());
    }
}
