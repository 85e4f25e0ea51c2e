/*
 * Robolectric tests of signing in as a new user. Before each test the service starts.
 * openAsNewUser launches the tabs with no user and waits for the sign-in screen reached from the
 * first tab or a named one, and signIn fills in and submits its form. assertRefusedOnScreen checks
 * a client-side refusal: a visible message, no post to the sign-in path, the same screen still
 * shown and no signed-in flag. The tests check where a successful sign-in lands, what it stores,
 * and how a blank password that reaches the service is refused.
 */
package com.telrelix.SplashAutoWash;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.fragments.AccountOverviewFragment;
import com.telrelix.SplashAutoWash.fragments.AccountSignInFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesFragment;
import com.telrelix.SplashAutoWash.utilities.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.web.WebServiceStandIn;

import static com.telrelix.SplashAutoWash.AppTestSupport.idle;
import static com.telrelix.SplashAutoWash.AppTestSupport.idleUntil;
import static com.telrelix.SplashAutoWash.AppTestSupport.preferences;
import static com.telrelix.SplashAutoWash.AppTestSupport.showsText;
import static com.telrelix.SplashAutoWash.AppTestSupport.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new user opens a screen that needs an account, signs in on AccountOverview and lands back on that screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Every sign-in post is recorded under this path, so counts of its requests show whether the
     * form reached the service.
     */
    private static final String SIGN_IN_PATH = "/ws/mobile/signin.php";

    private WebServiceStandIn service;
    private TabsActivity tabs;

    @Before
    public void startService() throws Exception {
        // Started before any tabs launch, so every request in the test is answered and recorded.
        service = WebServiceStandIn.start();
    }

    @After
    public void stopService() throws Exception {
        AppTestSupport.stop();
    }

    /** Launches the app as a new user; the first tab, or the tab named, hands them to its sign-in screen. */
    private <T extends AccountOverviewFragment> T openAsNewUser(String tabFragmentId, Class<T> screen) {
        // Launched without a user, so account tabs lead to a sign-in screen.
        tabs = AppTestSupport.launchTabs();
        // With null the first tab, shown at launch, is the one used.
        if (tabFragmentId != null) {
            AppTestSupport.clickTab(tabs, tabFragmentId);
        }
        // The type bound lets the result be either AccountOverviewFragment or
        // AccountSignInFragment, a subclass of it, so signIn takes both.
        return waitForFragment(tabs, screen);
    }

    private void signIn(AccountOverviewFragment screen, String email, String password) {
        ((EditText) screen.getView().findViewById(R.id.input_account_sign_in_email_address)).setText(email);
        ((EditText) screen.getView().findViewById(R.id.input_account_sign_in_password)).setText(password);
        // Both screens use the same view ids for the email, password and sign-in button.
        screen.getView().findViewById(R.id.button_account_sign_in).performClick();
    }

    private void assertRefusedOnScreen(AccountOverviewFragment screen, String message) throws Exception {
        // A fixed amount of idling is used because the expected outcome is that no request
        // happens, so there is nothing to wait for.
        idle(20);
        TextView messageText = screen.getView().findViewById(R.id.text_account_sign_in_message);
        assertEquals(View.VISIBLE, messageText.getVisibility());
        assertEquals(message, messageText.getText().toString());
        // Requests are counted over the whole test, so the second call also confirms the first
        // refusal posted nothing.
        assertTrue(service.requests(SIGN_IN_PATH).isEmpty());
        // The same fragment instance must still be shown, not replaced.
        assertSame(screen, AppTestSupport.shownFragment(tabs));
        assertFalse(preferences().getBoolean("com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", false));
    }

    @Test
    public void newUserSignsInFromTheFirstTabAndLandsBackOnItsOwnContent() {
        AccountOverviewFragment screen = openAsNewUser(null, AccountOverviewFragment.class);
        // Before sign-in, the first tab's overview shows the start-washing prompt and the
        // single-wash description.
        assertTrue(showsText(screen.getView(), AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_START_WASHING_NOW")));
        assertTrue(showsText(screen.getView(), AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH")));

        signIn(screen, "alex.rivera@example.com", "secret");

        // After sign-in, the first tab shows its own content again rather than the overview.
        CarWashServicesFragment services = waitForFragment(tabs, CarWashServicesFragment.class);
        Button checkInButton = services.getView().findViewById(R.id.button_car_wash_services_check_in);
        assertEquals(View.VISIBLE, checkInButton.getVisibility());
        assertEquals("Check In", checkInButton.getText().toString());
        // The content was asked for again as the member before the tab came back.
        assertEquals("350", AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance"));
        String accessToken = preferences().getString("com.telrelix.SplashAutoWash.KEY_ACCESS_TOKEN", "");
        // The stored token is one the service issued for this email, so it came from this sign-in.
        assertEquals("alex.rivera@example.com", service.accessTokens.get(accessToken));
        assertEquals("alex.rivera@example.com", preferences().getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", ""));
        assertEquals("Alex", preferences().getString("com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME", ""));
    }

    @Test
    public void malformedEmailAndEmptyPasswordAreRefusedOnTheScreenAndNothingIsPosted() throws Exception {
        AccountOverviewFragment screen = openAsNewUser(null, AccountOverviewFragment.class);
        signIn(screen, "alex.rivera@", "secret");
        assertRefusedOnScreen(screen, "Please enter a valid email address.");
        // The same screen is reused; the second refusal must replace the first message.
        signIn(screen, "alex.rivera@example.com", "");
        assertRefusedOnScreen(screen, "Please enter your password.");
    }

    @Test
    public void blankPasswordIsRefusedByTheServiceInADialog() {
        // The fleet tab hands a new user to AccountSignInFragment with its fleet text.
        AccountSignInFragment screen = openAsNewUser("CarWashFleet", AccountSignInFragment.class);
        assertTrue(showsText(screen.getView(), "Just enter the fleet account"));

        // Three spaces get past the screen's own check and are posted, so the refusal must come
        // from the service.
        signIn(screen, "jordan.lee@example.com", "   ");

        idleUntil("the refusal dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please enter your password.", shadowOf(dialog).getMessage().toString());
        // Exactly one post reached the service and no token was issued.
        assertEquals(1, service.requests(SIGN_IN_PATH).size());
        assertTrue(service.accessTokens.isEmpty());
        assertSame(screen, AppTestSupport.shownFragment(tabs));
        assertFalse(preferences().getBoolean("com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", false));
    }
}
