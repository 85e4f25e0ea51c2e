package com.telrelix.SplashAutoWash;

import android.app.Fragment;
import android.content.Intent;
import android.view.ViewGroup;

import com.telrelix.SplashAutoWash.activities.LoadingActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.activities.WelcomeActivity;
import com.telrelix.SplashAutoWash.fragments.AccountOverviewFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubDisclaimerFragment;
import com.telrelix.SplashAutoWash.utilities.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.web.WebServiceStandIn;

import static com.telrelix.SplashAutoWash.AppTestSupport.idleUntil;
import static com.telrelix.SplashAutoWash.AppTestSupport.nextStartedActivity;
import static com.telrelix.SplashAutoWash.AppTestSupport.preferences;
import static com.telrelix.SplashAutoWash.AppTestSupport.shownFragment;
import static com.telrelix.SplashAutoWash.AppTestSupport.showsText;
import static com.telrelix.SplashAutoWash.AppTestSupport.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A first run: loading, the welcome screen, Get Started, and the tabs built from the web service's menu items. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * Started anew for each test; its data is the JSON it serves, so the tab count can be checked
     * against the served menu items.
     */
    private WebServiceStandIn service;

    @Before
    public void startService() throws Exception {
        service = WebServiceStandIn.start();
        AppTestSupport.online();
    }

    @After
    public void stopService() throws Exception {
        AppTestSupport.stop();
    }

    @Test
    public void firstRunLoadsToWelcomeAndGetStartedOpensTheTabs() throws Exception {
        // setup runs the loading activity through create, start and resume, so its requests go
        // out; nextStartedActivity waits for the intent it starts, which on a first run names the
        // welcome screen.
        Intent welcome = nextStartedActivity(Robolectric.buildActivity(LoadingActivity.class).setup().get());
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        // Built from that very intent, so any extras the loading screen set reach the welcome
        // screen.
        WelcomeActivity welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        assertTrue(showsText(welcomeActivity.getWindow().getDecorView(), "Ready to experience the"));
        welcomeActivity.findViewById(R.id.button_welcome_get_started).performClick();
        // The onboarding flag must already be stored when the click is handled; false is the
        // default, so a missing key fails here.
        assertTrue(preferences().getBoolean("com.telrelix.SplashAutoWash.KEY_USER_COMPLETED_ONBOARDING", false));

        Intent tabsIntent = nextStartedActivity(welcomeActivity);
        assertEquals(TabsActivity.class.getName(), tabsIntent.getComponent().getClassName());
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, tabsIntent).setup().get();
        ViewGroup bar = tabs.getBottomButtonBar();
        // One button per menu item: if the service serves three items, the bar must hold three
        // children.
        assertEquals(service.data.getJSONArray("menuItems").length(), bar.getChildCount());
        assertTrue(showsText(bar.getChildAt(0), "Single Wash"));
        assertTrue(bar.getChildAt(0).isSelected());
        // The first tab's wash screen hands a user with no account to sign-in.
        waitForFragment(tabs, AccountOverviewFragment.class);
    }

    @Test
    public void loadingWaitsForTheMenuItemsAsWellAsTheContent() throws Exception {
        // The menu items request fails with 500 and an empty body, so only the content answer ever
        // arrives.
        service.on("/ws/mobile/getmenuitems.php", (request, state) -> new WebServiceStandIn.Response(500, "text/plain", new byte[0]));
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        idleUntil("the app content", () -> AppManager.getInstance().appContent != null);
        // Gives the loading screen further idle rounds after the content has landed, room to move
        // on wrongly if it waited for the content alone.
        AppTestSupport.idle(25);
        assertNull(shadowOf(loading).getNextStartedActivity());
        assertFalse(loading.isFinishing());
    }

    @Test
    public void loadingLeftBeforeItsAnswersLoadsAgainOnReturn() throws Exception {
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        // Paused and stopped right after setup, before the service has answered.
        loading.pause().stop();
        List<String> loadingAnswers = Arrays.asList("com.telrelix.SplashAutoWash.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED",
                "com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED", "com.telrelix.SplashAutoWash.WEB_SERVICE_MENU_ITEMS_RECEIVED");
        // Counts the matching broadcasts until there are three, one per action above, all sent
        // while the activity was stopped.
        idleUntil("the loading answers broadcast while away", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> loadingAnswers.contains(intent.getAction())).count() == loadingAnswers.size());
        assertNull(shadowOf(loading.get()).getNextStartedActivity());

        // Coming back to the foreground must load again and, with the answers in, move on to the
        // welcome screen.
        loading.restart().resume();
        assertEquals(WelcomeActivity.class.getName(), nextStartedActivity(loading.get()).getComponent().getClassName());
    }

    @Test
    public void displayFragmentHandsEveryScreenItsArgumentsAndKeepsTheScreenForAnUnknownId() throws Exception {
        TabsActivity tabs = AppTestSupport.launchTabs();
        // With no account the home tab settles on the account overview, the screen the later
        // checks compare against.
        Fragment home = waitForFragment(tabs, AccountOverviewFragment.class);

        // An id that displayFragment does not know gives null and, after idling, leaves the same
        // fragment instance showing.
        assertNull(tabs.displayFragment("ReferralHistory", "Completed Referrals", false, null));
        AppTestSupport.idle(5);
        assertSame(home, shownFragment(tabs));

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("com.telrelix.SplashAutoWash.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClub");
        Fragment disclaimer = tabs.displayFragment("CarWashMemberClubDisclaimer", "Wash Club", true, parameters);
        assertSame(disclaimer, waitForFragment(tabs, CarWashMemberClubDisclaimerFragment.class));
        assertEquals("CarWashMemberClubDisclaimer", disclaimer.getArguments().getString("FRAGMENT_ID"));
        assertEquals("Wash Club", disclaimer.getArguments().getString("MENU_ITEM_TITLE"));
        assertTrue(disclaimer.getArguments().getBoolean("INCLUDE_BACK_BUTTON"));
        // The map travels as a serializable argument; assertEquals compares its entries, so the
        // same keys and values must come back.
        assertEquals(parameters, disclaimer.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"));

        // With null parameters the screen still gets its id and a false back-button flag.
        Fragment withoutParameters = tabs.displayFragment("CarWashScanQrCode", "Scan QR Code", false, null);
        assertEquals("CarWashScanQrCode", withoutParameters.getArguments().getString("FRAGMENT_ID"));
        assertFalse(withoutParameters.getArguments().getBoolean("INCLUDE_BACK_BUTTON"));
    }
}
