/*
 * Robolectric tests that start a local web service before each test and launch a
 * RecordingTabsActivity with a check-in location stored. They drive the account and wash-code
 * screens by clicking tabs or by calling displayFragment directly. Assertions read the views, the
 * screen ids and parameter maps the activity recorded, the requests and data the service kept, and
 * shared preferences. The first group walks each screen's main job, and the second checks the
 * routing and server rules behind those jobs. Every test relies on startService having run and
 * calls launch before opening any screen.
 */
package com.telrelix.SplashAutoWash;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.fragments.BalanceMonerisFragment;
import com.telrelix.SplashAutoWash.fragments.BalanceRealexFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashFleetFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashFleetWashCodeFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMembershipFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMembershipWashCodeFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashRainCheckWashCodeFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashScanQrCodeFragment;
import com.telrelix.SplashAutoWash.fragments.LoyaltyPointsFragment;
import com.telrelix.SplashAutoWash.fragments.ReferralCodeFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.web.WebServiceStandIn;

import static com.telrelix.SplashAutoWash.AppTestSupport.message;
import static com.telrelix.SplashAutoWash.AppTestSupport.press;
import static com.telrelix.SplashAutoWash.AppTestSupport.waitForDialog;
import static com.telrelix.SplashAutoWash.AppTestSupport.waitForImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screens as a signed-in member uses them from the tabs, and the wash-code screens the larger program opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private static final String ALEX = "alex.rivera@example.com";
    private static final String JORDAN = "jordan.lee@example.com";
    /**
     * Prefix of every preference and parameter key, so parameters and pref let tests write only
     * the suffix.
     */
    private static final String KEY = "com.telrelix.SplashAutoWash.KEY_";

    /** TabsActivity as the app runs it, noting each screen id and params it is asked to display. */
    public static class RecordingTabsActivity extends TabsActivity {
        /**
         * Ids in request order, so the last element is the most recent screen asked for, which
         * tests read as get(size - 1).
         */
        final List<String> displayedIds = new ArrayList<>();
        /**
         * Keeps only the latest map per id, so a screen requested twice keeps the second call's
         * parameters.
         */
        final Map<String, HashMap> parameters = new HashMap<>();

        @Override
        public Fragment displayFragment(String fragmentId, String menuItemTitle, boolean includeBackButton, HashMap parameters) {
            displayedIds.add(fragmentId);
            this.parameters.put(fragmentId, parameters);
            // Delegates so the screen is really shown; tests both inspect the record and wait for
            // the fragment this produces.
            return super.displayFragment(fragmentId, menuItemTitle, includeBackButton, parameters);
        }
    }

    /**
     * Fresh for each test. Tests may edit its data before launch to shape what the app loads, and
     * they read back its request log and records.
     */
    private WebServiceStandIn service;
    private RecordingTabsActivity tabs;

    @Before
    public void startService() throws Exception {
        service = WebServiceStandIn.start();
    }

    @After
    public void stopService() throws Exception {
        AppTestSupport.stop();
    }

    /**
     * Signs the member in (none when null) at LOC-1001, where the member checked in, and starts the app, online, as a
     * returning user.
     */
    private void launch(String email) throws Exception {
        if (email != null) {
            AppTestSupport.signIn(email);
        }
        // commit writes the location synchronously, so it is in place before launchTabs starts the
        // activity that reads it.
        AppTestSupport.preferences().edit().putString(KEY + "LOCATION_ID", "LOC-1001").commit();
        tabs = AppTestSupport.launchTabs(RecordingTabsActivity.class);
        AppTestSupport.idle(2);
    }

    /** Clicks the tab and waits for the screen it leads to. */
    private <T extends Fragment> T openTab(String fragmentId, Class<T> shownClass) {
        AppTestSupport.clickTab(tabs, fragmentId);
        // The returned fragment's class can differ from the tab id when the tab forwards
        // elsewhere; e.g. the CarWashFleet tab yields CarWashScanQrCodeFragment for an active
        // fleet member under attendant activation.
        return AppTestSupport.waitForFragment(tabs, shownClass);
    }

    private <T extends Fragment> T display(String fragmentId, HashMap<String, String> parameters, Class<T> fragmentClass) {
        // Goes through the recording override, so screens opened this way also land in
        // displayedIds and parameters. A null map is passed as is, as the Realex balance test
        // does.
        tabs.displayFragment(fragmentId, "", false, parameters);
        return AppTestSupport.waitForFragment(tabs, fragmentClass);
    }

    private void waitForDisplayOf(String fragmentId) {
        // Checks the record rather than the shown fragment, so it succeeds as soon as the id has
        // been requested.
        AppTestSupport.idleUntil(fragmentId + " asked for", () -> tabs.displayedIds.contains(fragmentId));
    }

    private static TextView text(Fragment fragment, int id) {
        return (TextView) fragment.getView().findViewById(id);
    }

    /** Waits until the wash-code screen shows a code in place of its dots. */
    private static void waitForWashCode(TextView code) {
        // The screen shows five dots until a code arrives, and any other text counts as arrived.
        AppTestSupport.idleUntil("wash code", () -> !code.getText().toString().equals("....."));
    }

    private JSONObject member(String email) throws Exception {
        // Reads the member's record from the service's data, so assertions see server-side changes
        // such as points left after a redemption.
        return service.find("members", "emailAddress", email);
    }

    private JSONObject issuedCode(String washCode) throws Exception {
        // Finds the service's record for a displayed code, which carries the member, type,
        // program, location and barcodeValue it was issued with.
        return service.find("issuedWashCodes", "washCode", washCode);
    }

    private static String pref(String key) {
        // A missing key reads as "", which is how the finished-wash tests check that a stored code
        // was cleared.
        return AppTestSupport.preferences().getString(KEY + key, "");
    }

    private static HashMap<String, String> parameters(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        // Arguments alternate key suffix and value, so an odd count makes the last keysAndValues[i
        // + 1] read past the end and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(KEY + keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Program PRG-101 at a mobilepos location with code39 barcodes. An empty pre-authorization
     * with timeCharge N gives a plain code, while 15.00 with Y takes the pre-authorized path
     * tested below.
     */
    private static HashMap<String, String> fleetProgram(String preAuthorizationAmount, String timeCharge) {
        return parameters("SELECTED_SERVICE_ID", "SRV-101", "SELECTED_PROGRAM_ID", "PRG-101", "SELECTED_PROGRAM_NAME", "Basic Wash",
                "POS_TYPE", "mobilepos", "BARCODE_TYPE", "code39", "BARCODE_PERCENT_WIDTH", "0.9",
                "TIME_CHARGE", timeCharge, "PRE_AUTHORIZATION_AMOUNT", preAuthorizationAmount);
    }

    // One test per job.

    @Test
    public void balanceTabShowsTheMembersBalanceAndHandsTheChosenReloadOn() throws Exception {
        launch(ALEX);
        BalanceMonerisFragment balance = openTab("BalanceMoneris", BalanceMonerisFragment.class);
        // The stored balance shows formatted with the currency sign and two decimals.
        assertEquals("$12.50", text(balance, R.id.text_virtual_card_balance).getText().toString());
        assertEquals("Splash Card", text(balance, R.id.text_virtual_card_name).getText().toString());
        // Waits until the screen has asked the service for the customer, so that startup call has
        // gone out before a reload is chosen.
        AppTestSupport.idleUntil("Moneris customer", () -> !service.requests("/ws/mobile/monerisgetcustomer.php").isEmpty());

        LinearLayout tiles = (LinearLayout) balance.getView().findViewById(R.id.reload_buttons_container);
        // Three reload tiles. The second, 25 with a 2.50 bonus, is chosen, and the payment text
        // combines both amounts.
        assertEquals(3, tiles.getChildCount());
        assertTrue(AppTestSupport.showsText(tiles.getChildAt(1), "+ $2.50 FREE"));
        tiles.getChildAt(1).performClick();
        assertEquals("$25 (+ $2.50 FREE)", text(balance, R.id.text_balance_moneris_payment_amount).getText().toString());
        balance.getView().findViewById(R.id.button_balance_moneris_select_payment_method).performClick();

        // The last recorded id shows the button led straight to the payment screen, and the
        // amounts travel with two decimals.
        assertEquals("BalanceMonerisPayment", tabs.displayedIds.get(tabs.displayedIds.size() - 1));
        assertEquals(parameters("BALANCE_RELOAD_AMOUNT", "25.00", "BALANCE_RELOAD_BONUS_AMOUNT", "2.50"), tabs.parameters.get("BalanceMonerisPayment"));
    }

    @Test
    public void balanceRealexScreenHandsTheChosenReloadToTheHostedPaymentPage() throws Exception {
        launch(ALEX);
        BalanceRealexFragment balance = display("BalanceRealex", null, BalanceRealexFragment.class);
        assertEquals("$12.50", text(balance, R.id.text_virtual_card_balance).getText().toString());
        // Pay starts disabled because no amount has been chosen yet.
        assertFalse(balance.getView().findViewById(R.id.button_balance_realex_pay).isEnabled());

        LinearLayout tiles = (LinearLayout) balance.getView().findViewById(R.id.reload_buttons_container);
        assertTrue(AppTestSupport.showsText(tiles.getChildAt(2), "+ $7.50 BONUS"));
        tiles.getChildAt(2).performClick();
        assertEquals("$50 (+ $7.50 BONUS)", text(balance, R.id.text_balance_realex_payment_amount).getText().toString());
        balance.getView().findViewById(R.id.button_balance_realex_pay).performClick();

        // The third tile gives 50.00 with a 7.50 bonus. The map is compared as a whole, so any
        // extra key would fail the assert.
        assertEquals(parameters("BALANCE_RELOAD_AMOUNT", "50.00", "BALANCE_RELOAD_BONUS_AMOUNT", "7.50"), tabs.parameters.get("BalanceRealexHostedPaymentPage"));
    }

    @Test
    public void loyaltyTabRedeemsAnAffordableRewardAndRefusesOneBeyondThePoints() throws Exception {
        launch(ALEX);
        LoyaltyPointsFragment loyalty = openTab("LoyaltyPoints", LoyaltyPointsFragment.class);
        TextView points = text(loyalty, R.id.text_loyalty_points_balance);
        // With 350 points, a reward needing 150 more (500) is refused by the app itself: the
        // dialog shows and no redeem request reaches the service.
        assertEquals("350", points.getText().toString());

        redeemButton(loyalty, "$5.00 Wash Credit").performClick();
        assertEquals("Not enough points yet! You need 150 more points to redeem.", message(waitForDialog("Oops!")));
        assertTrue(service.requests("/ws/mobile/redeemloyaltypointsreward.php").isEmpty());

        // The affordable reward costs 300: 350 - 300 leaves 50, both on screen and on the member's
        // record.
        redeemButton(loyalty, "Free Basic Wash").performClick();
        press(waitForDialog("Ready to Redeem?"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("You just redeemed your Free Basic Wash. Enjoy!", message(waitForDialog("Congratulations, Alex!")));
        AppTestSupport.idleUntil("new points shown", () -> points.getText().toString().equals("50"));
        assertEquals("50", member(ALEX).getString("loyaltyPoints"));
    }

    @Test
    public void referralTabShowsTheMembersCodeAndSharesIt() throws Exception {
        launch(ALEX);
        ReferralCodeFragment referral = openTab("ReferralCode", ReferralCodeFragment.class);
        TextView code = text(referral, R.id.text_referral_code);
        assertEquals("ALEX5", code.getText().toString());

        // Tapping the code copies it to the clipboard as plain text.
        code.performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ALEX5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        referral.getView().findViewById(R.id.button_referral_email_invite).performClick();
        // The email invite is wrapped in a chooser, so the real intent is the EXTRA_INTENT of the
        // started one.
        Intent email = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("'ALEX5'"));
        referral.getView().findViewById(R.id.button_referral_facebook_invite).performClick();
        // The Facebook invite shares the location page as the encoded u query parameter.
        assertTrue(shadowOf(tabs).getNextStartedActivity().getDataString().endsWith("u=https%3A%2F%2Fwww.vendor-host.example%2Flocations%2Fmain-street"));
        referral.getView().findViewById(R.id.button_referral_twitter_invite).performClick();
        // Twitter and WhatsApp invites both carry the code inside the text query parameter.
        assertTrue(shadowOf(tabs).getNextStartedActivity().getData().getQueryParameter("text").contains("Just enter 'ALEX5'"));
        referral.getView().findViewById(R.id.button_referral_whatsapp_invite).performClick();
        assertTrue(shadowOf(tabs).getNextStartedActivity().getData().getQueryParameter("text").contains("Just enter 'ALEX5'"));
    }

    @Test
    public void scanQrCodeTabShowsTheMembersQrCodeBrightAndBackGoesHome() throws Exception {
        launch(ALEX);
        CarWashScanQrCodeFragment scan = openTab("CarWashScanQrCode", CarWashScanQrCodeFragment.class);
        assertEquals("100001", text(scan, R.id.text_car_wash_scan_qr_code_id).getText().toString());
        assertEquals("Welcome, Alex!", text(scan, R.id.text_car_wash_scan_qr_code_welcome).getText().toString());
        waitForImage((ImageView) scan.getView().findViewById(R.id.img_car_wash_scan_qr_code));
        // The QR code is requested with the signed-in member's email.
        assertEquals(ALEX, service.requests("/ws/mobile/getqrcode.php").get(0).param("email"));
        // Window brightness is raised to full (1F) while the code is shown.
        assertEquals(1F, tabs.getWindow().getAttributes().screenBrightness, 0F);

        // Back from this tab goes to HomeDashboard, not to the previously shown screen.
        tabs.onBackPressed();
        assertEquals("HomeDashboard", tabs.displayedIds.get(tabs.displayedIds.size() - 1));
    }

    @Test
    public void fleetTabShowsTheFleetInformationAndContactsUs() throws Exception {
        launch(ALEX);
        // Counts content loads made during launch, so the wait below can see the extra load that
        // opening the fleet tab makes.
        int contentLoads = service.requests("/ws/mobile/getappcontent.php").size();
        CarWashFleetFragment fleet = openTab("CarWashFleet", CarWashFleetFragment.class);
        assertTrue(AppTestSupport.showsText(fleet.getView(), "Keep your company's vehicles clean"));
        assertEquals("Fleet Wash Program", text(fleet, R.id.text_car_wash_fleet_title).getText().toString());
        AppTestSupport.idleUntil("content refreshed", () -> service.requests("/ws/mobile/getappcontent.php").size() > contentLoads);
        View container = fleet.getView().findViewById(R.id.fragment_car_wash_fleet_container);
        // The background image arrives later, so waitForImage polls the container's getBackground.
        waitForImage("blurred background", container::getBackground);

        fleet.getView().findViewById(R.id.button_car_wash_fleet_contact_us).performClick();
        // The contact email is also wrapped in a chooser; the fleet screen stays shown afterwards.
        Intent email = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("fleet@vendor-host.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(CarWashFleetFragment.class, AppTestSupport.shownFragment(tabs).getClass());
    }

    @Test
    public void membershipTabOffersTheProgramToANonMemberAndContinues() throws Exception {
        launch(JORDAN);
        CarWashMembershipFragment membership = openTab("CarWashMembership", CarWashMembershipFragment.class);
        assertEquals("Welcome to the Splash Wash Club!", text(membership, R.id.text_car_wash_membership_welcome_1).getText().toString());
        Button continueButton = (Button) membership.getView().findViewById(R.id.button_car_wash_membership_continue);
        // Continue is not clickable at first, so the test waits for it to become enabled instead
        // of clicking at once.
        AppTestSupport.idleUntil("Continue enabled by the refreshed content", continueButton::isEnabled);

        continueButton.performClick();
        assertEquals("CarWashMembershipOnboarding2", tabs.displayedIds.get(tabs.displayedIds.size() - 1));
    }

    @Test
    public void fleetWashCodeShowsTheIssuedCodeAndClearsOnFinished() throws Exception {
        launch(JORDAN);
        // Empty pre-authorization with timeCharge N issues a plain fleet code. Its record ties it
        // to the member, the fleet type, PRG-101 and the LOC-1001 stored by launch.
        CarWashFleetWashCodeFragment washCode = display("CarWashFleetWashCode", fleetProgram("", "N"), CarWashFleetWashCodeFragment.class);
        TextView code = text(washCode, R.id.text_car_wash_fleet_wash_code);
        waitForWashCode(code);
        JSONObject issued = issuedCode(code.getText().toString());
        assertEquals(JORDAN + " fleet PRG-101 LOC-1001", issued.getString("emailAddress") + " " + issued.getString("codeType") + " "
                + issued.getString("programId") + " " + issued.getString("locationId"));
        assertEquals("Fleet Account (Acme Deliveries)", text(washCode, R.id.text_car_wash_fleet_company_name).getText().toString());
        assertEquals("Basic Wash", text(washCode, R.id.text_car_wash_fleet_program_name).getText().toString());
        waitForImage((ImageView) washCode.getView().findViewById(R.id.img_car_wash_fleet_barcode_top_screen));
        // The barcode image is requested with the record's barcodeValue, not with the displayed
        // code.
        assertEquals(issued.getString("barcodeValue"), service.requests("/lib/barcode/barcode.php").get(0).param("text"));
        // The code is also stored in WASH_CODE_FLEET, which lets the fleet tab bring it back
        // later.
        assertEquals(code.getText().toString(), pref("WASH_CODE_FLEET"));

        // Confirming Wash Complete clears the stored code and returns to fleet check-in.
        washCode.getView().findViewById(R.id.button_car_wash_fleet_finished).performClick();
        press(waitForDialog("Wash Complete"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", pref("WASH_CODE_FLEET"));
        assertEquals("CarWashFleetCheckIn", tabs.displayedIds.get(tabs.displayedIds.size() - 1));
    }

    @Test
    public void membershipWashCodeShowsTheIssuedCodeAndClearsOnFinished() throws Exception {
        launch(ALEX);
        CarWashMembershipWashCodeFragment washCode = display("CarWashMembershipWashCode",
                parameters("SELECTED_SERVICE_ID", "SRV-102", "SELECTED_PROGRAM_ID", "PRG-102", "SELECTED_PROGRAM_NAME", "Deluxe Wash"),
                CarWashMembershipWashCodeFragment.class);
        TextView code = text(washCode, R.id.text_car_wash_membership_wash_code);
        waitForWashCode(code);
        JSONObject issued = issuedCode(code.getText().toString());
        // Membership codes carry the member, the membership type and the program.
        assertEquals(ALEX + " membership PRG-102", issued.getString("emailAddress") + " " + issued.getString("codeType") + " " + issued.getString("programId"));
        assertEquals("Deluxe Wash", text(washCode, R.id.text_car_wash_membership_program_name).getText().toString());
        waitForImage((ImageView) washCode.getView().findViewById(R.id.img_car_wash_membership_barcode));
        assertEquals(issued.getString("barcodeValue"), service.requests("/lib/barcode/barcode.php").get(0).param("text"));

        washCode.getView().findViewById(R.id.button_car_wash_membership_finished).performClick();
        // Membership uses its own confirm dialog and clears WASH_CODE instead of the fleet key.
        press(waitForDialog("Finished Your Wash?"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", pref("WASH_CODE"));
        assertEquals("CarWashMembershipCheckIn", tabs.displayedIds.get(tabs.displayedIds.size() - 1));
    }

    @Test
    public void rainCheckWashCodeShowsTheIssuedCodeAsAQrCodeAndClearsOnFinished() throws Exception {
        launch(ALEX);
        CarWashRainCheckWashCodeFragment washCode = display("CarWashRainCheckWashCode", rainCheck("RC-7001", "Deluxe Wash"), CarWashRainCheckWashCodeFragment.class);
        TextView code = text(washCode, R.id.text_car_wash_rain_check_wash_code);
        waitForWashCode(code);
        JSONObject issued = issuedCode(code.getText().toString());
        // The record links the code to the rain-check id it was issued for.
        assertEquals("RC-7001 PRG-102", issued.getString("rainCheckWashId") + " " + issued.getString("programId"));
        assertEquals("Deluxe Wash", text(washCode, R.id.text_car_wash_rain_check_program_name).getText().toString());
        waitForImage((ImageView) washCode.getView().findViewById(R.id.img_car_wash_rain_check_barcode_top_screen));
        // A qrcode barcode type sends the image request to the QR endpoint, with the barcodeValue
        // in its code parameter.
        assertEquals(issued.getString("barcodeValue"), service.requests("/lib/qrcode/getqrcode.php").get(0).param("code"));

        washCode.getView().findViewById(R.id.button_car_wash_rain_check_finished).performClick();
        press(waitForDialog("Wash Complete"), DialogInterface.BUTTON_POSITIVE);
        // Finishing clears WASH_CODE_RAIN_CHECK and returns to the rain-check list.
        assertEquals("", pref("WASH_CODE_RAIN_CHECK"));
        assertEquals("CarWashRainCheck", tabs.displayedIds.get(tabs.displayedIds.size() - 1));
    }

    // The rules these jobs rest on.

    @Test
    public void fleetTabRoutesAnActiveFleetMemberByTheActivationMethod() throws Exception {
        // Changed before launch so the content the app loads already has attendant activation; the
        // active fleet member is then sent to the QR scan screen.
        service.data.getJSONObject("appContent").getJSONObject("carwashmembership").put("memberActivationMethod", "attendant");
        launch(JORDAN);
        openTab("CarWashFleet", CarWashScanQrCodeFragment.class);
        assertEquals("CarWashScanQrCode", tabs.displayedIds.get(tabs.displayedIds.size() - 1));
    }

    @Test
    public void fleetTabRoutesAMemberMadeActiveSinceLoadingOnceTheContentIsRefreshed() throws Exception {
        launch(ALEX);
        // Made active on the server after launch, so the tab first shows the plain fleet screen
        // and asks for check-in only after its content refresh.
        member(ALEX).put("fleetActiveMember", "Y");
        openTab("CarWashFleet", CarWashFleetFragment.class);
        waitForDisplayOf("CarWashFleetCheckIn");
    }

    @Test
    public void fleetTabSendsASignedOutUserToSignIn() throws Exception {
        launch(null);
        AppTestSupport.clickTab(tabs, "CarWashFleet");
        waitForDisplayOf("AccountSignIn");
        // The sign-in screen is told which tab to return to through PRE_LOGIN_FRAGMENT_ID.
        assertEquals("CarWashFleet", tabs.parameters.get("AccountSignIn").get(KEY + "PRE_LOGIN_FRAGMENT_ID"));
    }

    @Test
    public void balanceTabAnnouncesADownloadCreditOnce() throws Exception {
        // Set before launch so the first balance visit finds the credit.
        member(ALEX).put("downloadCredit", "5.00");
        launch(ALEX);
        int contentRequests = service.requests("/ws/mobile/getappcontent.php").size();
        openTab("BalanceMoneris", BalanceMonerisFragment.class);
        AlertDialog alert = waitForDialog("Congratulations, Alex!");
        assertEquals("You just earned a FREE $5.00 credit on your Splash Card for signing up and being a valued customer!", message(alert));
        // The neutral button dismisses the announcement.
        press(alert, DialogInterface.BUTTON_NEUTRAL);
        // The tab's balance refresh lands before the tab is left.
        AppTestSupport.idleUntil("the balance refresh", () -> service.requests("/ws/mobile/getappcontent.php").size() > contentRequests);
        AppTestSupport.idle(10);

        // Leaving and reopening the tab must not announce again: if no new dialog appears, the
        // latest one is still the dismissed first one, which is not showing.
        openTab("LoyaltyPoints", LoyaltyPointsFragment.class);
        openTab("BalanceMoneris", BalanceMonerisFragment.class);
        AppTestSupport.idle(5);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void membershipTabSendsAMemberToCheckIn() throws Exception {
        launch(ALEX);
        openTab("CarWashMembership", CarWashMembershipFragment.class);
        // A member is routed straight to check-in without the offer screen.
        assertEquals("CarWashMembershipCheckIn", tabs.displayedIds.get(tabs.displayedIds.size() - 1));
    }

    @Test
    public void serverRefusesARewardTheMemberCanNoLongerAfford() throws Exception {
        launch(ALEX);
        LoyaltyPointsFragment loyalty = openTab("LoyaltyPoints", LoyaltyPointsFragment.class);
        // The server record drops to 100 after the screen loaded 350, so the app's own check
        // passes and the server refuses instead. 300 - 100 = 200 more are needed, and the stored
        // points stay 100.
        member(ALEX).put("loyaltyPoints", "100");

        redeemButton(loyalty, "Free Basic Wash").performClick();
        press(waitForDialog("Ready to Redeem?"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Not enough points yet! You need 200 more points to redeem Free Basic Wash.", message(waitForDialog("Error")));
        assertEquals("100", member(ALEX).getString("loyaltyPoints"));
    }

    @Test
    public void fleetTimeChargeIsPreAuthorizedThenPolledUntilTheFleetAccountIsCharged() throws Exception {
        launch(JORDAN);
        display("CarWashFleetWashCode", fleetProgram("15.00", "Y"), CarWashFleetWashCodeFragment.class);
        // Before billing is set to approve, the 15.00 pre-authorization is declined, and no code
        // is stored.
        assertTrue(message(waitForDialog("Oops!")).startsWith("The pre-authorization of $15.00 on your company's fleet account was declined."));
        assertEquals("", pref("WASH_CODE_FLEET"));

        // From here every billing request the service sees is approved.
        WebServiceStandIn.billingApproves = request -> true;
        CarWashFleetWashCodeFragment washCode = display("CarWashFleetWashCode", fleetProgram("15.00", "Y"), CarWashFleetWashCodeFragment.class);
        Button finished = (Button) washCode.getView().findViewById(R.id.button_car_wash_fleet_finished);
        // The code is ready once TRANSACTION_ID is stored. Until the charge completes, the button
        // reads Show Phone to Cashier and stays disabled.
        AppTestSupport.idleUntil("pre-authorized code", () -> !pref("TRANSACTION_ID").isEmpty());
        assertEquals("Please have the cashier scan this code", text(washCode, R.id.text_car_wash_fleet_instructions).getText().toString());
        assertEquals("Show Phone to Cashier", finished.getText().toString());
        assertFalse(finished.isEnabled());

        // Completion is found by polling the transaction status with the stored transaction id,
        // after which the button is enabled.
        assertTrue(message(waitForDialog("Transaction Complete!")).startsWith("Your company's fleet account has been charged $15.00"));
        assertTrue(finished.isEnabled());
        assertEquals(pref("TRANSACTION_ID"), service.requests("/ws/exacta/gettransactionstatus.php").get(0).param("id"));
    }

    @Test
    public void storedFleetCodeComesBackFromTheFleetTabWithoutANewCode() throws Exception {
        launch(JORDAN);
        TextView code = text(display("CarWashFleetWashCode", fleetProgram("", "N"), CarWashFleetWashCodeFragment.class), R.id.text_car_wash_fleet_wash_code);
        waitForWashCode(code);

        // Reopening through the tab restores the same code and program name from storage; only one
        // code request ever reached the service.
        CarWashFleetWashCodeFragment restored = openTab("CarWashFleet", CarWashFleetWashCodeFragment.class);
        assertEquals(code.getText().toString(), text(restored, R.id.text_car_wash_fleet_wash_code).getText().toString());
        assertEquals("Basic Wash", text(restored, R.id.text_car_wash_fleet_program_name).getText().toString());
        assertEquals(1, service.requests("/ws/mobile/getcarwashcodefleet.php").size());
    }

    @Test
    public void storedMembershipAndRainCheckCodesComeBackWithoutNewCodes() throws Exception {
        launch(ALEX);
        TextView code = text(display("CarWashMembershipWashCode",
                parameters("SELECTED_SERVICE_ID", "SRV-101", "SELECTED_PROGRAM_ID", "PRG-101", "SELECTED_PROGRAM_NAME", "Basic Wash"),
                CarWashMembershipWashCodeFragment.class), R.id.text_car_wash_membership_wash_code);
        waitForWashCode(code);
        CarWashMembershipWashCodeFragment restored = openTab("CarWashMembership", CarWashMembershipWashCodeFragment.class);
        assertEquals(code.getText().toString(), text(restored, R.id.text_car_wash_membership_wash_code).getText().toString());
        assertEquals(1, service.requests("/ws/mobile/getcarwashcode.php").size());

        TextView rainCheckCode = text(display("CarWashRainCheckWashCode", rainCheck("RC-7001", "Deluxe Wash"), CarWashRainCheckWashCodeFragment.class), R.id.text_car_wash_rain_check_wash_code);
        waitForWashCode(rainCheckCode);
        // A second display with a different rain check still shows the first code and its Deluxe
        // Wash name, so a stored code wins over new arguments, and one request was made.
        CarWashRainCheckWashCodeFragment again = display("CarWashRainCheckWashCode", rainCheck("RC-7002", "Express Wash"), CarWashRainCheckWashCodeFragment.class);
        assertEquals(rainCheckCode.getText().toString(), text(again, R.id.text_car_wash_rain_check_wash_code).getText().toString());
        assertEquals("Deluxe Wash", text(again, R.id.text_car_wash_rain_check_program_name).getText().toString());
        assertEquals(1, service.requests("/ws/mobile/getcarwashcoderaincheck.php").size());
    }

    private static HashMap<String, String> rainCheck(String rainCheckWashId, String packageName) {
        // Empty POS type and qrcode barcodes at 0.9 width; only the id and package name vary
        // between calls.
        return parameters("RAIN_CHECK_WASH_ID", rainCheckWashId, "RAIN_CHECK_WASH_PACKAGE_NAME", packageName, "RAIN_CHECK_POS_TYPE", "",
                "RAIN_CHECK_BARCODE_TYPE", "qrcode", "RAIN_CHECK_BARCODE_PERCENT_WIDTH", "0.9");
    }

    /** The Redeem button of the reward row with the title, once the list has laid its rows out. */
    private static Button redeemButton(LoyaltyPointsFragment loyalty, String title) {
        // Only laid-out children are searched, so the lookup is retried until the row appears, and
        // a row off screen is never found.
        ListView rewards = (ListView) loyalty.getView().findViewById(R.id.listview_loyalty_points_rewards);
        // One-slot array so the lambda can hand back the row it found.
        View[] row = new View[1];
        AppTestSupport.idleUntil("reward row " + title, () -> {
            for (int i = 0; i < rewards.getChildCount(); i++) {
                if (AppTestSupport.showsText(rewards.getChildAt(i), title)) {
                    row[0] = rewards.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return (Button) row[0].findViewById(R.id.button_loyalty_points_reward_redeem);
    }
}
