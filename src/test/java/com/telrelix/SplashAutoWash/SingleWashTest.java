/*
 * Drives the app's wash tab end to end under Robolectric against WebServiceStandIn. Each test
 * checks what the screens show, what the app sends to the service and what it keeps in shared
 * preferences. setUp starts the service and grants fine location; each test then signs in through
 * openWashTab and steps through check-in, program choice and payment using the helpers at the
 * bottom. Those helpers idle until a condition holds rather than assuming a step finishes at once,
 * because the app's requests complete asynchronously. Dialogs are found by comparing the latest
 * shown dialog before and after an action, so each action handed to newDialog must open a new one.
 */
package com.telrelix.SplashAutoWash;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.stripe.android.view.CardInputWidget;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesPaymentRealexFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesPaymentStripeFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesQrCodeAutomaticFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesQrCodeTimerCountUpFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesQrCodeTimerFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesQrCodeTimerScanFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesSelectServiceFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesWashCodeFragment;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.telrelix.SplashAutoWash.utilities.Constants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.web.WebServiceStandIn;

import static com.telrelix.SplashAutoWash.AppTestSupport.idleUntil;
import static com.telrelix.SplashAutoWash.AppTestSupport.lastEquipmentRequest;
import static com.telrelix.SplashAutoWash.AppTestSupport.message;
import static com.telrelix.SplashAutoWash.AppTestSupport.preferences;
import static com.telrelix.SplashAutoWash.AppTestSupport.scanBayToFinalStatus;
import static com.telrelix.SplashAutoWash.AppTestSupport.showsText;
import static com.telrelix.SplashAutoWash.AppTestSupport.statusText;
import static com.telrelix.SplashAutoWash.AppTestSupport.title;
import static com.telrelix.SplashAutoWash.AppTestSupport.waitForDialog;
import static com.telrelix.SplashAutoWash.AppTestSupport.waitForFragment;
import static com.telrelix.SplashAutoWash.AppTestSupport.waitForImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A single wash: check in, choose a program, pay, and redeem it by wash code; the amount rules and refusals. */
@RunWith(RobolectricTestRunner.class)
public class SingleWashTest {

    /**
     * Prefix of the app's shared-preference keys; the tests append names such as LOCATION_ID or
     * WASH_CODE_PURCHASE to read or seed what the app keeps.
     */
    private static final String KEY = "com.telrelix.SplashAutoWash.KEY_";
    /**
     * Account whose orders in these tests go to the card for the whole amount, e.g. the 8.00 Basic
     * Wash less a 5.00 coupon is charged as 300 cents.
     */
    private static final String NEW_USER = "sam.taylor@example.com";
    /**
     * Account holding a 12.50 wallet balance: the 8.00 Basic Wash leaves 4.50, and the pay-station
     * flow reports 12.50 as its starting balance.
     */
    private static final String ALEX = "alex.rivera@example.com";
    /** About 55 m from Main Street (radius 150 m), and about 1.1 km from it. */
    private static final double[] NEAR_MAIN_STREET = {39.7995, -89.6440};
    /**
     * Outside Main Street's check-in radius, so checking in here is refused and no location is
     * stored.
     */
    private static final double[] FAR_AWAY = {39.8090, -89.6440};
    /**
     * A point near the Lake Road location, which offers the Self Serve Bay and Touchless Wash
     * programs used below.
     */
    private static final double[] NEAR_LAKE_ROAD = {39.7612, -89.7031};

    /**
     * A fresh service for each test; its data set and recorded requests are what the assertions
     * read.
     */
    private WebServiceStandIn service;
    /**
     * Set by openWashTab and used by every wait for a fragment, so openWashTab must run before the
     * other helpers.
     */
    private TabsActivity tabs;

    @Before
    public void setUp() throws Exception {
        // Started before the app is launched so that the app's first requests reach it.
        service = WebServiceStandIn.start();
        // Granting fine location up front lets check-in read a position without a permission
        // prompt; the timer test adds the camera permission the same way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // High-accuracy mode makes location services read as on; the test that needs them off
        // overwrites this before launching.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    @After
    public void tearDown() throws Exception {
        // PAYMENT_PROCESSOR is static and outlives a test, so the Realex tests' change is undone
        // here to keep later tests on Stripe.
        Constants.PAYMENT_PROCESSOR = Constants.PaymentProcessor.STRIPE;
        AppTestSupport.stop();
    }

    // The jobs

    @Test
    public void checkInAtAHeldLocationLeadsToItsProgramsAndFarAwayIsRefused() throws Exception {
        openWashTab(NEW_USER);
        Fragment services = waitForFragment(tabs, CarWashServicesFragment.class);

        // The far fix must open a refusal dialog and must store no location id.
        AlertDialog refused = newDialog(() -> checkInAt(services, FAR_AWAY));
        assertTrue(message(refused).contains("not close enough to the wash"));
        assertEquals("", preferences().getString(KEY + "LOCATION_ID", ""));

        // Near Main Street the check-in succeeds: the location icon shows, LOC-1001 is stored,
        // sent to savelocationid.php and kept as a push tag.
        checkInAt(services, NEAR_MAIN_STREET);
        assertEquals(View.VISIBLE, services.getView().findViewById(R.id.img_car_wash_services_location).getVisibility());
        assertEquals("LOC-1001", preferences().getString(KEY + "LOCATION_ID", ""));
        // Both requests are made asynchronously, so the test idles until each was made exactly
        // once before reading their parameters.
        idleUntil("the new location saved", () -> service.requests("/ws/mobile/savelocationid.php").size() == 1
                && service.requests("/ws/mobile/stripecreatecustomerid.php").size() == 1);
        assertEquals("LOC-1001", service.requests("/ws/mobile/savelocationid.php").get(0).param("locationid"));
        assertEquals("LOC-1001", OneSignal.getKeptTags().getString("locationId"));

        // Confirming the location opens program selection for it.
        services.getView().findViewById(R.id.button_car_wash_services_check_in_yes).performClick();
        CarWashServicesSelectServiceFragment selectService = waitForFragment(tabs, CarWashServicesSelectServiceFragment.class);
        assertTrue(showsText(selectService.getView(), "Splash Auto Wash Main Street"));
        // One child of the program container is not counted, which leaves three programs offered
        // at Main Street.
        assertEquals(3, programButtons(selectService).getChildCount() - 1);
    }

    @Test
    public void payWithCardAndCouponIsDeclinedByDefaultAndTheErrorShows() throws Exception {
        // Basic Wash costs 8.00; with the 5.00 coupon the card is asked for 3.00, sent as 300
        // cents.
        Fragment payment = choose(NEW_USER, NEAR_MAIN_STREET, "Basic Wash");
        enterCard(payment);

        // A blank code is refused in the app with a prompt to enter one.
        AlertDialog emptyCoupon = enterCoupon(payment, "  ");
        assertTrue(message(emptyCoupon).contains("Please be sure to enter a coupon code"));
        enterCoupon(payment, "SPLASH5");
        // An applied coupon shows in the price line as the 8 price with 5.00 used.
        idleUntil("the coupon applied", () -> showsText(payment.getView(), "$8 (Use $5.00 Coupon)"));

        // The billing stub declines by default, so no order is recorded and Pay stays enabled for
        // another try.
        AlertDialog declined = newDialog(() -> pay(payment));
        assertEquals("Your card was declined.", message(declined));
        assertEquals("300", service.requests("/ws/mobile/stripechargecustomer.php").get(0).param("amount"));
        assertEquals(0, service.array("orders").length());
        assertTrue(payment.getView().findViewById(R.id.button_car_wash_services_pay).isEnabled());
    }

    @Test
    public void paidOrderShowsItsWashCodeAndBarcodeUntilFinished() throws Exception {
        // Makes the billing stub approve each request for this test.
        WebServiceStandIn.billingApproves = request -> true;
        // A plus sign in the address reaches the service as a plus sign, so the order is found.
        String plusAddress = "sam.taylor+wash@example.com";
        Fragment payment = choose(plusAddress, NEAR_MAIN_STREET, "Basic Wash");
        enterCard(payment);
        enterCoupon(payment, "SPLASH5");
        idleUntil("the coupon applied", () -> showsText(payment.getView(), "Use $5.00 Coupon"));

        // The completion dialog names the order id, and the order records the 3.00 charge, the
        // 8.00 order amount and the coupon code.
        AlertDialog orderComplete = newDialog(() -> pay(payment));
        JSONObject order = service.array("orders").getJSONObject(0);
        assertTrue(message(orderComplete).contains(order.getString("orderid")));
        assertEquals("3.00 8.00 SPLASH5", order.getString("chargeamount") + " " + order.getString("orderamount") + " " + order.getString("couponcode"));
        // Dismissing the completion dialog moves on to the wash code screen.
        orderComplete.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        CarWashServicesWashCodeFragment washCodeScreen = waitForFragment(tabs, CarWashServicesWashCodeFragment.class);
        TextView washCode = washCodeScreen.getView().findViewById(R.id.text_car_wash_services_wash_code);
        // The code arrives asynchronously; the test waits for six digits before comparing it with
        // the code the service issued for this order.
        idleUntil("the wash code", () -> washCode.getText().toString().matches("\\d{6}"));
        JSONObject kept = service.array("purchaseWashCodes").getJSONObject(0);
        assertEquals(kept.getString("washCode"), washCode.getText().toString());
        assertEquals(order.getString("orderid"), kept.getString("orderId"));
        // The barcode image is fetched from the service with the wash code as its text, in code39.
        waitForImage((ImageView) washCodeScreen.getView().findViewById(R.id.img_car_wash_services_barcode_top_screen));
        assertEquals(kept.getString("washCode"), service.requests("/lib/barcode/barcode.php").get(0).param("text"));
        assertEquals("code39", service.requests("/lib/barcode/barcode.php").get(0).param("codetype"));
        // The coupon is redeemed after purchase, and the redemption record must carry the plus
        // address unchanged.
        idleUntil("the coupon redeemed", () -> service.requests("/ws/mobile/processcouponcode.php").size() == 1);
        assertEquals(plusAddress, service.array("couponRedemptions").getJSONObject(0).getString("emailAddress"));

        // Finishing asks for confirmation; confirming returns to check-in and clears the kept wash
        // code.
        washCodeScreen.getView().findViewById(R.id.button_car_wash_services_finished).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForFragment(tabs, CarWashServicesFragment.class);
        assertEquals("", preferences().getString(KEY + "WASH_CODE_PURCHASE", ""));
    }

    @Test
    public void realexShowsItsHostedPaymentPageForTheProgramPrice() throws Exception {
        // Switches payment to Realex; tearDown restores Stripe.
        Constants.PAYMENT_PROCESSOR = Constants.PaymentProcessor.REALEX;
        openWashTab(NEW_USER);
        programButton(checkIn(NEAR_MAIN_STREET), "Deluxe Wash").performClick();

        CarWashServicesPaymentRealexFragment payment = waitForFragment(tabs, CarWashServicesPaymentRealexFragment.class);
        // The hosted page loads asynchronously and the fragment's view may not exist yet, so both
        // are checked; 1200 is the 12.00 Deluxe price in cents.
        idleUntil("the hosted payment page", () -> payment.getView() != null
                && showsText(payment.getView().findViewById(R.id.fragment_container_hpp), "Amount 1200 USD"));
        assertTrue(showsText(payment.getView(), "https://pay.sandbox.realexpayments.com/pay"));
    }

    @Test
    public void aBalanceThatCoversARealexOrderSavesItAtTheProgramPrice() throws Exception {
        Constants.PAYMENT_PROCESSOR = Constants.PaymentProcessor.REALEX;
        openWashTab(ALEX);
        // With Realex the balance is checked as soon as the program is tapped: 12.50 covers the
        // 8.00 Basic Wash and leaves 4.50.
        AlertDialog covered = newDialog(() -> programButton(checkIn(NEAR_MAIN_STREET), "Basic Wash").performClick());
        assertTrue(message(covered).contains("Your new account balance is $4.50"));

        // Accepting records the order with 0.00 charged against the full 8.00 order amount.
        newDialog(() -> covered.getButton(AlertDialog.BUTTON_NEUTRAL).performClick());
        JSONObject order = service.array("orders").getJSONObject(0);
        assertEquals("0.00 8.00", order.getString("chargeamount") + " " + order.getString("orderamount"));
    }

    // Check-in and the kept wash code

    @Test
    public void aComingSoonLocationAndAnswerNoAreRefused() throws Exception {
        // The data is edited under the service's lock before launch, so the locations the app
        // loads mark the second one as coming soon.
        synchronized (service) {
            service.data.getJSONObject("appContent").getJSONArray("locations").getJSONObject(1).put("comingSoon", "Y");
        }
        openWashTab(NEW_USER);
        Fragment services = waitForFragment(tabs, CarWashServicesFragment.class);
        // Checking in near that location is refused and nothing is stored.
        AlertDialog comingSoon = newDialog(() -> checkInAt(services, NEAR_LAKE_ROAD));
        assertTrue(message(comingSoon).contains("not yet available in the app"));
        assertEquals("", preferences().getString(KEY + "LOCATION_ID", ""));

        checkInAt(services, NEAR_MAIN_STREET);
        // Answering no to the location question is refused like a far fix, brings back the Check
        // In button and hides the yes button.
        AlertDialog no = newDialog(() -> services.getView().findViewById(R.id.button_car_wash_services_check_in_no).performClick());
        assertTrue(message(no).contains("not close enough to the wash"));
        assertEquals(View.VISIBLE, services.getView().findViewById(R.id.button_car_wash_services_check_in).getVisibility());
        assertEquals(View.GONE, services.getView().findViewById(R.id.button_car_wash_services_check_in_yes).getVisibility());
    }

    @Test
    public void withLocationServicesOffCheckInSendsToTheLocationSettings() throws Exception {
        // Overrides setUp's high-accuracy mode so location services read as off.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        openWashTab(NEW_USER);
        Fragment services = waitForFragment(tabs, CarWashServicesFragment.class);
        AlertDialog turnOn = newDialog(() -> services.getView().findViewById(R.id.button_car_wash_services_check_in).performClick());
        assertEquals("Turn on Location Services", title(turnOn));
        // The dialog's button must open the system location settings.
        turnOn.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, lastStartedActivity().getAction());
    }

    @Test
    public void aKeptWashCodeComesBackOnTheWashTabWithTheOldCodeAlert() throws Exception {
        // Seeds a wash code bought seven hours earlier (25,200,000 ms), as the purchase flow would
        // keep it.
        preferences().edit().putString(KEY + "WASH_CODE_PURCHASE", "482913").putString(KEY + "WASH_BARCODE_PURCHASE", "482913")
                .putString(KEY + "SELECTED_PROGRAM_NAME", "Basic Wash")
                .putLong(KEY + "WASH_CODE_PURCHASE_TIMESTAMP", System.currentTimeMillis() - 7 * 60 * 60 * 1000L).commit();
        // On launch the tab goes straight to the kept code instead of check-in and warns that it
        // is old; the service is never asked for the purchase.
        openWashTab(NEW_USER);
        CarWashServicesWashCodeFragment washCodeScreen = waitForFragment(tabs, CarWashServicesWashCodeFragment.class);
        assertTrue(showsText(washCodeScreen.getView(), "482913"));
        assertTrue(showsText(washCodeScreen.getView(), "Basic Wash"));
        assertEquals("Old Wash Code Alert", title(latestDialog()));
        assertTrue(service.requests("/ws/mobile/getcarwashcodepurchase.php").isEmpty());
    }

    // The amounts: balance, coupon, tax, minimum charge

    @Test
    public void aBalanceThatCoversTheOrderPaysWithoutACard() throws Exception {
        Fragment payment = choose(ALEX, NEAR_MAIN_STREET, "Basic Wash");
        Button payButton = payment.getView().findViewById(R.id.button_car_wash_services_pay);
        // Pay stays disabled until the wash's state has loaded.
        idleUntil("the wash open", () -> payButton.isEnabled());
        // When the balance covers the whole 8.00, the button switches to buying with the balance
        // and no card is entered.
        assertEquals(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_BUY_USING_BALANCE"), payButton.getText().toString());
        assertTrue(showsText(payment.getView(), "$8 (Use $8.00 Balance)"));

        // 12.50 less 8.00 leaves 4.50 in the wallet.
        AlertDialog covered = newDialog(() -> pay(payment));
        assertTrue(message(covered).contains("Your new app wallet balance is $4.50"));
        newDialog(() -> covered.getButton(AlertDialog.BUTTON_NEUTRAL).performClick());

        // The stored member balance updates asynchronously; the order shows 0.00 charged and 4.50
        // left, and no card charge is requested.
        idleUntil("the balance updated", () -> "4.50".equals(memberBalance(ALEX)));
        assertEquals("0.00 4.50", service.array("orders").getJSONObject(0).getString("chargeamount") + " "
                + service.array("orders").getJSONObject(0).getString("balanceamountupdated"));
        assertTrue(service.requests("/ws/mobile/stripechargecustomer.php").isEmpty());
    }

    @Test
    public void taxIsAddedAndWhatTheBalanceLeavesIsChargedAtLeastTheMinimum() throws Exception {
        WebServiceStandIn.billingApproves = request -> true;
        // 12.00 + 0.96 tax less the 12.50 balance leaves 0.46, below Stripe's 0.50 minimum charge.
        Fragment payment = choose(ALEX, NEAR_MAIN_STREET, "Deluxe Wash");
        // Deluxe is 12.00 plus 0.96 tax (8%), 12.96 in all. Only 12.46 is taken from the balance
        // so that the card part reaches the 0.50 minimum.
        assertTrue(showsText(payment.getView(), "$12.96 (Use $12.46 Balance) (Includes $0.96 Tax)"));
        enterCard(payment);

        // The card is charged the 0.50 minimum and the wallet keeps 12.50 − 12.46 = 0.04.
        AlertDialog balanceApplied = newDialog(() -> pay(payment));
        assertTrue(message(balanceApplied).contains("The remaining payment amount is $0.50 and your new wallet balance is $0.04"));
        newDialog(() -> balanceApplied.getButton(AlertDialog.BUTTON_NEUTRAL).performClick());
        // 0.50 is sent in cents as 50.
        assertEquals("50", service.requests("/ws/mobile/stripechargecustomer.php").get(0).param("amount"));
        assertEquals("0.96", service.array("orders").getJSONObject(0).getString("salestaxamount"));
        idleUntil("the balance updated", () -> "0.04".equals(memberBalance(ALEX)));
    }

    // Refusals

    @Test
    public void unknownInactiveAndEmptyCodesAreRefused() throws Exception {
        // Each refusal below leaves the price line unchanged, at 12.96 with 12.46 from the
        // balance.
        Fragment payment = choose(ALEX, NEAR_MAIN_STREET, "Deluxe Wash");
        assertEquals("The coupon code NOPE is not valid.", message(enterCoupon(payment, "NOPE")));
        // SUMMER10 gets the same refusal message as the unknown NOPE.
        assertEquals("The coupon code SUMMER10 is not valid.", message(enterCoupon(payment, "SUMMER10")));
        // The account's own referral code is refused by the service.
        assertEquals("You cannot use your own referral code.", message(enterReferralCode(payment, "ALEX5")));
        // An empty referral code is refused in the app without a request, so only the own-code
        // check reaches validatereferralcode.php.
        assertEquals(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_REFERRAL_CODE_ERROR"), message(enterReferralCode(payment, "")));
        assertTrue(showsText(payment.getView(), "$12.96 (Use $12.46 Balance) (Includes $0.96 Tax)"));
        assertEquals(1, service.requests("/ws/mobile/validatereferralcode.php").size());
    }

    @Test
    public void aWashOutOfServiceKeepsPayDisabled() throws Exception {
        synchronized (service) {
            // Marks the first location, Main Street, out of service before launch.
            service.data.getJSONObject("appContent").getJSONArray("locations").getJSONObject(0).put("outOfService", "Y");
        }
        // A one-element array lets the lambda hand back the dialog it found.
        AlertDialog[] outOfService = new AlertDialog[1];
        Fragment payment = choose(ALEX, NEAR_MAIN_STREET, "Basic Wash");
        idleUntil("the out-of-service notice", () -> (outOfService[0] = latestDialog()) != null);
        assertTrue(message(outOfService[0]).contains("temporarily out of service"));
        assertFalse(payment.getView().findViewById(R.id.button_car_wash_services_pay).isEnabled());
    }

    // Routing by activation method

    @Test
    public void aQrCodeAutomaticProgramLeadsToItsActivationScreen() throws Exception {
        WebServiceStandIn.billingApproves = request -> true;
        // Ultimate Wash paid partly from the balance leaves a card remainder charged as 550 cents;
        // Pay brings two dialogs, the balance notice and then order completion.
        Fragment payment = choose(ALEX, NEAR_MAIN_STREET, "Ultimate Wash");
        enterCard(payment);
        AlertDialog balanceApplied = newDialog(() -> pay(payment));
        AlertDialog orderComplete = newDialog(() -> balanceApplied.getButton(AlertDialog.BUTTON_NEUTRAL).performClick());
        orderComplete.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // This activation method keeps the order id for its activation screen instead of showing a
        // wash code.
        CarWashServicesQrCodeAutomaticFragment activation = waitForFragment(tabs, CarWashServicesQrCodeAutomaticFragment.class);
        assertEquals("550", service.requests("/ws/mobile/stripechargecustomer.php").get(0).param("amount"));
        assertEquals(service.array("orders").getJSONObject(0).getString("orderid"),
                preferences().getString(KEY + "QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
        assertTrue(showsText(activation.getView(), "Ultimate Wash"));
    }

    @Test
    public void aCardPaidTimerWashCountsUpUntilStoppedThenTheTabChecksInAgain() throws Exception {
        WebServiceStandIn.billingApproves = request -> true;
        // Scanning the bay's QR code needs the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Fragment payment = choose(NEW_USER, NEAR_LAKE_ROAD, "Self Serve Bay");
        // Timer programs are priced per minute, and a fixed 10.00 is pre-authorized on the card
        // before use.
        assertTrue(showsText(payment.getView(), "$0.50 per minute"));
        enterCard(payment);
        AlertDialog notice = newDialog(() -> pay(payment));
        assertTrue(message(notice).contains("pre-authorized up to $10.00"));
        notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        waitForFragment(tabs, CarWashServicesQrCodeTimerFragment.class).getView()
                .findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        // The pre-authorization request carries 10.00, program PRG-202 and the qrcodetimer method.
        WebServiceStandIn.Request preAuthorization = service.requests("/ws/mobile/stripechargecustomerpreauthorize.php").get(0);
        assertEquals("10.00 PRG-202 qrcodetimer", preAuthorization.param("preauthamount") + " " + preAuthorization.param("programid")
                + " " + preAuthorization.param("activationmethod"));
        // Scanning bay 200202 starts the timer; the service's equipment request is tied to the
        // pre-authorization's transaction id.
        AlertDialog status = scanBayToFinalStatus(tabs, CarWashServicesQrCodeTimerScanFragment.class, "200202");
        assertTrue(statusText(status), statusText(status).contains("timer on Lake Road Self Serve Bay 2 has started"));
        JSONObject timer = lastEquipmentRequest(service);
        assertEquals("/ws/iotdevice/timeractivation/processrequestpurchase.php", timer.getString("path"));
        String transactionId = service.array("preAuthorizations").getJSONObject(0).getString("transactionId");
        assertEquals(transactionId, timer.getString("transactionId"));
        // Closing the status opens the count-up screen.
        status.findViewById(R.id.button_qr_code_status_close).performClick();

        Fragment countUp = waitForFragment(tabs, CarWashServicesQrCodeTimerCountUpFragment.class);
        assertTrue(showsText(countUp.getView(), "Self Serve Bay"));
        TextView elapsed = countUp.getView().findViewById(R.id.text_car_wash_qr_code_count_up_timer);
        // Time shows as m:ss; the test waits for a first value, then a later one, which string
        // comparison orders correctly while under ten minutes.
        idleUntil("the count-up", () -> elapsed.getText().toString().matches("0:0[0-9]"));
        String first = elapsed.getText().toString();
        idleUntil("the count rising", () -> elapsed.getText().toString().compareTo(first) > 0);
        // While running, the screen polls the transaction status by the same id.
        assertEquals(transactionId, service.requests("/ws/iotdevice/timeractivation/gettransactionstatus.php").get(0).param("id"));
        // Stop asks for confirmation, and the timer is still running until it is confirmed.
        countUp.getView().findViewById(R.id.button_qr_code_count_up_timer_stop).performClick();
        AlertDialog confirm = latestDialog();
        assertEquals("Ready to Stop?", title(confirm));
        assertEquals("running", timer.getString("status"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Confirming stops the timer by id and ends with a completion dialog.
        AlertDialog complete = waitForDialog("Transaction Complete!");
        assertEquals(transactionId, service.requests("/ws/iotdevice/timeractivation/stoptimer.php").get(0).param("id"));
        assertEquals("stopped", timer.getString("status"));
        complete.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitForFragment(tabs, CarWashServicesFragment.class);
        // Reopening the tab shows check-in again and the timer's kept state is cleared: the
        // started flag reads false and the transaction id is empty rather than the defaults.
        clickWashTab();
        Fragment services = waitForFragment(tabs, CarWashServicesFragment.class);
        assertEquals(View.VISIBLE, services.getView().findViewById(R.id.button_car_wash_services_check_in).getVisibility());
        assertFalse(preferences().getBoolean(KEY + "QR_CODE_TIMER_COUNT_UP_STARTED", true));
        assertEquals("", preferences().getString(KEY + "QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "x"));
    }

    @Test
    public void aPreAuthorizedWashCodeWaitsForThePayStationThenSettlesTheBalance() throws Exception {
        WebServiceStandIn.billingApproves = request -> true;
        // Touchless Wash at Lake Road waits for the pay station: Finished stays disabled until
        // completion, which reports a 12.50 start, 10.00 used and 2.50 left.
        Fragment payment = choose(ALEX, NEAR_LAKE_ROAD, "Touchless Wash");
        enterCard(payment);
        newDialog(() -> pay(payment)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        CarWashServicesWashCodeFragment washCodeScreen = waitForFragment(tabs, CarWashServicesWashCodeFragment.class);
        Button finished = washCodeScreen.getView().findViewById(R.id.button_car_wash_services_finished);
        assertFalse(finished.isEnabled());
        assertEquals("Starting Wallet Balance: $12.50\nBalance Used Today: $10.00\nCurrent Wallet Balance: $2.50", message(waitForDialog("Transaction Complete!")));
        assertTrue(finished.isEnabled());
        TextView washCode = washCodeScreen.getView().findViewById(R.id.text_car_wash_services_wash_code);
        assertEquals(service.array("purchaseWashCodes").getJSONObject(0).getString("washCode"), washCode.getText().toString());
        assertEquals("2.50", memberBalance(ALEX));
    }

    // The review prompt

    @Test
    public void theGoogleReviewPromptComesWithTheFourthWashNotWithVisitsAndOpensTheReviewsPage() throws Exception {
        WebServiceStandIn.billingApproves = request -> true;
        // Three washes done, as the wash screens leave the counter.
        preferences().edit().putInt(KEY + "GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 3).commit();
        openWashTab(NEW_USER);
        waitForFragment(tabs, CarWashServicesFragment.class);
        // Four more visits to the tab must not count toward the prompt.
        for (int visit = 0; visit < 4; visit++) {
            clickWashTab();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Finishing one more wash takes the count to 4 and brings the prompt as the tab returns to
        // check-in.
        Fragment payment = choose(NEAR_MAIN_STREET, "Basic Wash");
        enterCard(payment);
        newDialog(() -> pay(payment)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        CarWashServicesWashCodeFragment washCodeScreen = waitForFragment(tabs, CarWashServicesWashCodeFragment.class);
        TextView washCode = washCodeScreen.getView().findViewById(R.id.text_car_wash_services_wash_code);
        idleUntil("the wash code", () -> washCode.getText().toString().matches("\\d{6}"));
        washCodeScreen.getView().findViewById(R.id.button_car_wash_services_finished).performClick();
        AlertDialog prompt = newDialog(() -> latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        waitForFragment(tabs, CarWashServicesFragment.class);
        assertEquals(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_RATE_APP_HOW_DO_YOU_LIKE") + "?", title(prompt));
        // Answering positively twice opens the Google reviews page and records that the user
        // responded.
        newDialog(() -> prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent reviews = lastStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reviews.getAction());
        assertEquals("https://www.vendor-host.example/reviews/google", reviews.getDataString());
        assertTrue(preferences().getBoolean(KEY + "APP_STORE_REVIEW_PROMPT_USER_RESPONDED", false));
        assertEquals(4, preferences().getInt(KEY + "GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0));
    }

    @Test
    public void withoutGoogleReviewsTheYelpPageIsOffered() throws Exception {
        synchronized (service) {
            // An empty Google reviews address makes the app offer the other reviews page; with its
            // count preset to 4, the prompt shows on launch.
            service.data.getJSONObject("appContent").getJSONObject("googlereviews").put("googleReviewsUrl", "");
        }
        preferences().edit().putInt(KEY + "YELP_REVIEW_PROMPT_INTERACTION_COUNT", 4).commit();
        openWashTab(NEW_USER);
        waitForFragment(tabs, CarWashServicesFragment.class);
        AlertDialog prompt = latestDialog();
        newDialog(() -> prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://www.vendor-host.example/reviews/yelp", lastStartedActivity().getDataString());
    }

    // Helpers

    /** Signs in and starts the app, which opens on the wash tab. */
    private void openWashTab(String email) throws Exception {
        tabs = AppTestSupport.launchTabsAs(email);
    }

    /** Checks in at the place on the wash tab and confirms the location. */
    private CarWashServicesSelectServiceFragment checkIn(double[] place) {
        Fragment services = waitForFragment(tabs, CarWashServicesFragment.class);
        checkInAt(services, place);
        services.getView().findViewById(R.id.button_car_wash_services_check_in_yes).performClick();
        return waitForFragment(tabs, CarWashServicesSelectServiceFragment.class);
    }

    /** Checks in at the place and taps the program, which opens payment. */
    private Fragment choose(String email, double[] place, String programName) throws Exception {
        openWashTab(email);
        return choose(place, programName);
    }

    /** Checks in at the place on the open wash tab and taps the program, which opens payment. */
    private Fragment choose(double[] place, String programName) throws Exception {
        // The payment screen fetches the Stripe customer after it opens; waiting for that request
        // and then idling a little longer lets the price and Pay state settle before the test
        // acts.
        programButton(checkIn(place), programName).performClick();
        CarWashServicesPaymentStripeFragment payment = waitForFragment(tabs, CarWashServicesPaymentStripeFragment.class);
        idleUntil("the Stripe customer", () -> !service.requests("/ws/mobile/stripegetcustomer.php").isEmpty());
        AppTestSupport.idle(5);
        return payment;
    }

    /**
     * The tab click replaces the shown fragment, so the wait is for a different fragment instance
     * that already has a view.
     */
    private void clickWashTab() {
        Fragment before = AppTestSupport.shownFragment(tabs);
        AppTestSupport.clickTab(tabs, "CarWashServices");
        idleUntil("the wash tab shown again", () -> AppTestSupport.shownFragment(tabs) != before
                && AppTestSupport.shownFragment(tabs).getView() != null);
    }

    /** Taps Check In and lets the device report a fix at the given place. */
    private static void checkInAt(Fragment services, double[] place) {
        AppTestSupport.checkInAt(services.getView().findViewById(R.id.button_car_wash_services_check_in), place);
    }

    /** The activity started last, once the dialog button clicks posted to the main looper have run. */
    private Intent lastStartedActivity() {
        // getNextStartedActivity removes the intent it returns, so a second call sees the activity
        // started after it.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(tabs).getNextStartedActivity();
    }

    /**
     * Opens card entry, fills in a Stripe test card, and checks that the payment method line shows
     * its last four digits.
     */
    private void enterCard(Fragment payment) {
        payment.getView().findViewById(R.id.text_car_wash_services_payment_method).performClick();
        CardInputWidget card = payment.getView().findViewById(R.id.card_input_widget);
        card.setCardNumber("4242424242424242");
        card.setExpiryDate(12, 2030);
        card.setCvcCode("123");
        payment.getView().findViewById(R.id.text_stripe_card_widget_done).performClick();
        assertTrue(((TextView) payment.getView().findViewById(R.id.text_car_wash_services_payment_method)).getText().toString().contains("**** 4242"));
    }

    /** Types the code in the coupon dialog and answers the dialog that follows. */
    private AlertDialog enterCoupon(Fragment payment, String code) {
        // The coupon icon opens the entry dialog as a new dialog.
        AlertDialog entry = newDialog(() -> payment.getView().findViewById(R.id.img_enter_coupon_code).performClick());
        ((EditText) entry.findViewById(R.id.input_coupon_code)).setText(code);
        return dialogAfterDone(entry, R.id.button_coupon_code_done);
    }

    private AlertDialog enterReferralCode(Fragment payment, String code) {
        AlertDialog entry = newDialog(() -> payment.getView().findViewById(R.id.img_enter_referral_code).performClick());
        ((EditText) entry.findViewById(R.id.input_referral_code)).setText(code);
        return dialogAfterDone(entry, R.id.button_referral_code_done);
    }

    /** Done either validates (a valid code shows no dialog, so the entry dialog is answered) or refuses in a new dialog. */
    private AlertDialog dialogAfterDone(AlertDialog entry, int doneButton) {
        // Counting shown dialogs tells whether Done opened another dialog; if it did not, the
        // entry dialog itself is returned.
        int before = ShadowAlertDialog.getShownDialogs().size();
        entry.findViewById(doneButton).performClick();
        try {
            // A fixed idle lets validation finish, since a valid code may open nothing that could
            // be waited for.
            AppTestSupport.idle(10);
        } catch (InterruptedException e) {
            // Interruption becomes a test failure so callers need not declare it.
            throw new AssertionError(e);
        }
        return ShadowAlertDialog.getShownDialogs().size() > before ? latestDialog() : entry;
    }

    private void pay(Fragment payment) {
        // Waits for Pay to be enabled, since the screen loads its state asynchronously.
        Button payButton = payment.getView().findViewById(R.id.button_car_wash_services_pay);
        idleUntil("the Pay button enabled", payButton::isEnabled);
        payButton.performClick();
    }

    private static AlertDialog newDialog(Runnable action) {
        // The wait ends only once a different dialog is latest and showing, so an action that
        // opens none fails the wait.
        android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
        action.run();
        idleUntil("a new dialog", () -> ShadowAlertDialog.getLatestDialog() != before && ShadowAlertDialog.getLatestDialog().isShowing());
        return latestDialog();
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ViewGroup programButtons(Fragment selectService) {
        return selectService.getView().findViewById(R.id.container_car_wash_services_programs);
    }

    private static Button programButton(Fragment selectService, String programName) {
        ViewGroup buttons = programButtons(selectService);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Only buttons count, and the label must start with the program name followed by a
            // space, so a name cannot match a longer name that shares its start.
            if (buttons.getChildAt(i) instanceof Button && ((Button) buttons.getChildAt(i)).getText().toString().startsWith(programName + " ")) {
                return (Button) buttons.getChildAt(i);
            }
        }
        // Fails the test when the location does not offer the program.
        throw new AssertionError("No program [" + programName + "] offered");
    }

    private String memberBalance(String email) {
        // Reads under the service's lock, the same lock the tests hold while editing its data.
        synchronized (service) {
            try {
                return service.find("members", "emailAddress", email).getString("balanceAmount");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
