package com.telrelix.SplashAutoWash;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubCheckInFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubPostCheckInFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubQrCodeAutomaticFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubQrCodeAutomaticScanFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubQrCodeTimerCountUpFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubQrCodeTimerFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubQrCodeTimerScanFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubSelectServiceFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubSummaryFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubWashCodeFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import standin.web.WebServiceStandIn;

import static com.telrelix.SplashAutoWash.AppTestSupport.clickTab;
import static com.telrelix.SplashAutoWash.AppTestSupport.idleUntil;
import static com.telrelix.SplashAutoWash.AppTestSupport.lastEquipmentRequest;
import static com.telrelix.SplashAutoWash.AppTestSupport.message;
import static com.telrelix.SplashAutoWash.AppTestSupport.preferences;
import static com.telrelix.SplashAutoWash.AppTestSupport.scanBayToFinalStatus;
import static com.telrelix.SplashAutoWash.AppTestSupport.showsText;
import static com.telrelix.SplashAutoWash.AppTestSupport.shownFragment;
import static com.telrelix.SplashAutoWash.AppTestSupport.statusText;
import static com.telrelix.SplashAutoWash.AppTestSupport.title;
import static com.telrelix.SplashAutoWash.AppTestSupport.waitForDialog;
import static com.telrelix.SplashAutoWash.AppTestSupport.waitForFragment;
import static com.telrelix.SplashAutoWash.AppTestSupport.waitForImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A member's wash: check-in, choosing a program of the plan, the member wash code, and QR activation at the bay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberWashTest {

    /**
     * Shared prefix of every preference key and fragment parameter key used here; names such as
     * LOCATION_ID are appended to it.
     */
    private static final String KEY = "com.telrelix.SplashAutoWash.KEY_";
    private static final String ALEX = "alex.rivera@example.com";
    /**
     * Latitude and longitude reported as the device fix; checking in here stores LOC-1001 as the
     * location.
     */
    private static final double[] MAIN_STREET = {39.7990, -89.6440};
    /**
     * Checking in here stores LOC-1002 as the location.
     */
    private static final double[] LAKE_ROAD = {39.7612, -89.7031};

    /**
     * Started anew before each test; its arrays and request log are read after each flow.
     */
    private WebServiceStandIn service;
    private TabsActivity tabs;

    @Before
    public void setUp() throws Exception {
        service = WebServiceStandIn.start();
        // Location and camera permissions, plus an enabled location mode, are in place before
        // launch so the check-in and scan screens find them allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        tabs = AppTestSupport.launchTabsAs(ALEX);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stop();
    }

    @Test
    public void checkInChooseProgramAndTheMemberWashCodeShowsUntilFinished() throws Exception {
        // A stored billing ZIP code lets START go straight to check-in without the ZIP code
        // prompt.
        preferences().edit().putString(KEY + "BILLING_ZIP_CODE", "62701").commit();
        clickTab(tabs, "CarWashMemberClub");
        CarWashMemberClubSummaryFragment summary = waitForFragment(tabs, CarWashMemberClubSummaryFragment.class);
        idleUntil("the member's plans", () -> showsText(summary.getView(), "Gold Wash Club"));
        summary.getView().findViewById(R.id.button_car_wash_member_club_start_washing).performClick();

        Fragment checkIn = waitForFragment(tabs, CarWashMemberClubCheckInFragment.class);
        checkInAt(checkIn, MAIN_STREET);
        // The fix stores the location ID locally at once, while the save to the service happens
        // later, hence the poll before reading its parameter.
        assertEquals("LOC-1001", preferences().getString(KEY + "LOCATION_ID", ""));
        idleUntil("the new location saved", () -> service.requests("/ws/mobile/savelocationid.php").size() == 1);
        assertEquals("LOC-1001", service.requests("/ws/mobile/savelocationid.php").get(0).param("locationid"));
        checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in_yes).performClick();

        // The Gold plan's programs at Main Street.
        CarWashMemberClubSelectServiceFragment selectService = waitForFragment(tabs, CarWashMemberClubSelectServiceFragment.class);
        assertTrue(showsText(selectService.getView(), "Splash Auto Wash Main Street"));
        // The container holds one child besides the program buttons, so three programs leave a
        // child count of four.
        assertEquals(3, programButtons(selectService).getChildCount() - 1);
        programButton(selectService, "Deluxe Wash").performClick();

        confirmCheckInAt(waitForFragment(tabs, CarWashMemberClubPostCheckInFragment.class), MAIN_STREET);

        CarWashMemberClubWashCodeFragment washCodeScreen = waitForFragment(tabs, CarWashMemberClubWashCodeFragment.class);
        TextView washCode = washCodeScreen.getView().findViewById(R.id.text_car_wash_member_club_wash_code);
        idleUntil("the member wash code", () -> washCode.getText().toString().matches("\\d{6}"));
        JSONObject kept = service.array("memberWashCodes").getJSONObject(0);
        assertEquals(kept.getString("washCode"), washCode.getText().toString());
        assertEquals("PRG-102", kept.getString("programId"));
        assertEquals("VP-5001", kept.getString("vehiclePlanId"));
        assertEquals(kept.getString("washCode"), preferences().getString(KEY + "WASH_CODE", ""));
        waitForImage((ImageView) washCodeScreen.getView().findViewById(R.id.img_car_wash_member_barcode_top_screen));
        // The barcode image is requested with the wash code as its text.
        assertEquals(kept.getString("washCode"), service.requests("/lib/barcode/barcode.php").get(0).param("text"));
        idleUntil("the vehicle", () -> showsText(washCodeScreen.getView(), "Honda Civic Blue"));
        assertTrue(showsText(washCodeScreen.getView(), "Plate # ABC1234 (IL)"));

        // The club tab brings the kept code back from the stored keys without asking for another.
        clickTab(tabs, "CarWashMemberClub");
        // Waits for the shown fragment to differ from the old instance, so the wait below cannot
        // return the screen that was already open.
        idleUntil("the club tab's screen", () -> shownFragment(tabs) != washCodeScreen);
        CarWashMemberClubWashCodeFragment restored = waitForFragment(tabs, CarWashMemberClubWashCodeFragment.class);
        assertEquals(kept.getString("washCode"), ((TextView) restored.getView().findViewById(R.id.text_car_wash_member_club_wash_code)).getText().toString());
        assertTrue(showsText(restored.getView(), "Deluxe Wash"));
        // Still one code request: the restored screen rebuilt the code and program name from
        // stored keys.
        assertEquals(1, service.requests("/ws/mobile/getcarwashcodemember.php").size());

        restored.getView().findViewById(R.id.button_car_wash_member_club_finished).performClick();
        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wash Complete", title(finished));
        finished.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForFragment(tabs, CarWashMemberClubSummaryFragment.class);
        // The default "x" tells a cleared key, which reads as "", apart from a missing one.
        assertEquals("", preferences().getString(KEY + "WASH_CODE", "x"));
    }

    @Test
    public void qrTimerScannedAtTheBayCountsUpAndStopsOnConfirmation() throws Exception {
        // Self Serve Bay at the second location leads to the timer hand-off, which stores its
        // program ID.
        confirmCheckInAt(chooseProgramAt("LOC-1002", "Self Serve Bay"), LAKE_ROAD);

        Fragment handOff = waitForFragment(tabs, CarWashMemberClubQrCodeTimerFragment.class);
        assertEquals("PRG-202", preferences().getString(KEY + "MEMBER_QR_CODE_TIMER_PROGRAM_ID", ""));
        handOff.getView().findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();

        // Scans the bay code on the timer scan screen and returns the final status dialog; its
        // text is also the assertion message.
        AlertDialog status = scanBayToFinalStatus(tabs, CarWashMemberClubQrCodeTimerScanFragment.class, "200202");
        assertTrue(statusText(status), statusText(status).contains("timer on Lake Road Self Serve Bay 2 has started"));
        JSONObject timer = lastEquipmentRequest(service);
        assertEquals("/ws/iotdevice/timeractivation/processrequestmember.php", timer.getString("path"));
        assertEquals("VP-5001", timer.getString("vehicleplanid"));
        status.findViewById(R.id.button_qr_code_status_close).performClick();

        CarWashMemberClubQrCodeTimerCountUpFragment countUp = waitForFragment(tabs, CarWashMemberClubQrCodeTimerCountUpFragment.class);
        TextView elapsed = countUp.getView().findViewById(R.id.text_car_wash_qr_code_count_up_timer);
        // Waits until the count-up shows minutes and two-digit seconds.
        idleUntil("the count-up", () -> elapsed.getText().toString().matches("\\d+:\\d\\d"));
        countUp.getView().findViewById(R.id.button_qr_code_count_up_timer_stop).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ready to Stop?", title(confirm));
        // Before the stop is confirmed, the timer record for this transaction is still running.
        assertEquals("running", timer(timer.getString("transactionId")).getString("status"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Confirming sends one stop request, after which the record reads stopped and a completion
        // dialog appears.
        idleUntil("the timer stopped", () -> service.requests("/ws/iotdevice/timeractivation/stoptimer.php").size() == 1);
        AlertDialog complete = waitForDialog("Transaction Complete!");
        assertEquals("stopped", timer(timer.getString("transactionId")).getString("status"));
        complete.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitForFragment(tabs, CarWashMemberClubSummaryFragment.class);
        // Leaving the completion dialog clears the stored timer program ID.
        assertEquals("", preferences().getString(KEY + "MEMBER_QR_CODE_TIMER_PROGRAM_ID", "x"));
    }

    @Test
    public void qrAutomaticScannedAtTheBayActivatesTheMemberWash() throws Exception {
        // Express Wash at the second location leads to the automatic hand-off, which names the
        // program.
        confirmCheckInAt(chooseProgramAt("LOC-1002", "Express Wash"), LAKE_ROAD);

        Fragment handOff = waitForFragment(tabs, CarWashMemberClubQrCodeAutomaticFragment.class);
        assertTrue(showsText(handOff.getView(), "Express Wash"));
        handOff.getView().findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();

        AlertDialog status = scanBayToFinalStatus(tabs, CarWashMemberClubQrCodeAutomaticScanFragment.class, "200201");
        assertTrue(statusText(status), statusText(status).contains("activated on Lake Road Automatic Bay 1"));
        // The newest equipment record must use the member automatic path, be complete, and name
        // the plan and vehicle.
        JSONObject activation = lastEquipmentRequest(service);
        assertEquals("/ws/iotdevice/automaticwashactivation/processrequestmember.php", activation.getString("path"));
        assertEquals("complete", activation.getString("status"));
        assertEquals("PLAN-GOLD", activation.getString("planid"));
        assertEquals("VEH-3001", activation.getString("vehicleid"));
        status.findViewById(R.id.button_qr_code_status_close).performClick();
        waitForFragment(tabs, CarWashMemberClubSummaryFragment.class);
    }

    @Test
    public void secondCodeTheSameDayAlertsTheLimit() throws Exception {
        preferences().edit().putString(KEY + "LOCATION_ID", "LOC-1001").commit();
        // Opens the wash code screen directly with a Basic Wash at the first location.
        tabs.displayFragment("CarWashMemberClubWashCode", "", false, basicWashCodeParameters());
        TextView firstCode = waitForFragment(tabs, CarWashMemberClubWashCodeFragment.class).getView().findViewById(R.id.text_car_wash_member_club_wash_code);
        idleUntil("the first code", () -> firstCode.getText().toString().matches("\\d{6}"));
        // The first code arrives without any alert.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // Clearing the stored code makes the next display request a new code instead of restoring
        // the kept one.
        preferences().edit().putString(KEY + "WASH_CODE", "").commit();

        tabs.displayFragment("CarWashMemberClubWashCode", "", false, basicWashCodeParameters());
        TextView secondCode = waitForFragment(tabs, CarWashMemberClubWashCodeFragment.class).getView().findViewById(R.id.text_car_wash_member_club_wash_code);
        assertEquals("You have reached today's wash limit for this vehicle.", message(waitForDialog("Wash Code Alert")));
        assertEquals(firstCode.getText().toString(), secondCode.getText().toString());
        assertEquals(1, service.array("memberWashCodes").length());
    }

    @Test
    public void refusedAccessTokenGetsNoWashCode() throws Exception {
        preferences().edit().putString(KEY + "ACCESS_TOKEN", "expired-token").commit();
        preferences().edit().putString(KEY + "LOCATION_ID", "LOC-1001").commit();
        tabs.displayFragment("CarWashMemberClubWashCode", "", false, basicWashCodeParameters());
        waitForFragment(tabs, CarWashMemberClubWashCodeFragment.class);

        AlertDialog refusal = waitForDialog("Oops!");
        assertTrue(message(refusal).contains("session has expired"));
        // No code is created or stored, and the alert's negative button returns to the summary.
        assertEquals(0, service.array("memberWashCodes").length());
        assertEquals("", preferences().getString(KEY + "WASH_CODE", ""));
        refusal.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForFragment(tabs, CarWashMemberClubSummaryFragment.class);
    }

    @Test
    public void farAwayFixIsRefused() throws Exception {
        preferences().edit().putString(KEY + "LOCATION_ID", "LOC-1001").commit();
        tabs.displayFragment("CarWashMemberClubCheckIn", "", false, checkInParameters());
        Fragment checkIn = waitForFragment(tabs, CarWashMemberClubCheckInFragment.class);

        // A fix away from both known places.
        checkInAt(checkIn, new double[] {39.90, -89.50});

        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry!", title(refusal));
        assertTrue(message(refusal).contains("not close enough"));
        // The refusal hides the confirm button but leaves Check In enabled for another try.
        assertEquals(View.GONE, checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in_yes).getVisibility());
        assertTrue(checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in).isEnabled());
        // The failed check-in is also reported to the service as a debug message.
        idleUntil("the failed check-in reported", () -> service.requests("/ws/mobile/senddebugmessage.php").size() == 1);
        assertTrue(service.requests("/ws/mobile/senddebugmessage.php").get(0).param("debugmessage").contains("Member Check In Failed"));
    }

    @Test
    public void checkingInAtAnotherLocationAsksItsMenuFirst() throws Exception {
        // Starts from a program chosen at the first location.
        Fragment postCheckIn = chooseProgramAt("LOC-1001", "Deluxe Wash");

        // Checking in at the other place switches the stored location ID.
        checkInAt(postCheckIn, LAKE_ROAD);
        assertEquals("LOC-1002", preferences().getString(KEY + "LOCATION_ID", ""));
        postCheckIn.getView().findViewById(R.id.button_car_wash_member_club_check_in_yes).performClick();

        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        View close = status.findViewById(R.id.button_location_change_status_close);
        // The close button appears only once the menu check has answered.
        idleUntil("the menu check", () -> close.getVisibility() == View.VISIBLE);
        // The menu check sends the chosen program's ID; the description reports it is missing from
        // the new location's menu.
        assertEquals("PRG-102", service.requests("/ws/app/processcarwashmenulocationchangeextras.php").get(0).param("programid"));
        assertTrue(((TextView) status.findViewById(R.id.location_change_status_description)).getText().toString()
                .contains("not on the menu at Splash Auto Wash Lake Road"));
        close.performClick();
        // Closing sends the member to the wash menu, matched by the class's simple name.
        idleUntil("the wash menu", () -> shownFragment(tabs).getClass().getSimpleName().equals("CarWashServicesFragment"));
    }

    @Test
    public void storedTimerAndOrderResumeBeforeAnyCheckIn() throws Exception {
        // Stored timer keys with the count-up flag set make the check-in screen go straight to the
        // count-up.
        preferences().edit()
                .putString(KEY + "MEMBER_QR_CODE_TIMER_PROGRAM_ID", "PRG-202")
                .putString(KEY + "MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "Self Serve Bay")
                .putString(KEY + "MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "TRX-000001")
                .putBoolean(KEY + "MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", true).commit();
        tabs.displayFragment("CarWashMemberClubCheckIn", "", false, checkInParameters());
        waitForFragment(tabs, CarWashMemberClubQrCodeTimerCountUpFragment.class);

        // A pending automatic order comes before the timer.
        preferences().edit()
                .putString(KEY + "QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "ORD-9001")
                .putString(KEY + "QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "Express Wash")
                .putString(KEY + "QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "iotdevice").commit();
        // With automatic order keys also stored, the same display shows the automatic hand-off
        // instead, so a pending order is checked before the timer.
        tabs.displayFragment("CarWashMemberClubCheckIn", "", false, checkInParameters());
        Fragment handOff = waitForFragment(tabs, CarWashMemberClubQrCodeAutomaticFragment.class);
        assertTrue(showsText(handOff.getView(), "Express Wash"));
    }

    // What the summary's START hands on for Alex's plan.
    private static HashMap<String, String> checkInParameters() {
        // The vehicle plan, vehicle, plan and e-mail of the first member's plan.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(KEY + "VEHICLE_PLAN_ID", "VP-5001");
        parameters.put(KEY + "VEHICLE_ID", "VEH-3001");
        parameters.put(KEY + "SELECTED_PLAN_ID", "PLAN-GOLD");
        parameters.put(KEY + "VEHICLE_PLAN_EMAIL_ADDRESS", ALEX);
        return parameters;
    }

    // What the post check-in screen hands on for a Basic Wash at Main Street.
    private static HashMap<String, String> basicWashCodeParameters() {
        // Builds on the check-in keys and adds the program, its service, its name, and a discount
        // club flag of "N".
        HashMap<String, String> parameters = checkInParameters();
        parameters.put(KEY + "SELECTED_PROGRAM_ID", "PRG-101");
        parameters.put(KEY + "SELECTED_SERVICE_ID", "SRV-101");
        parameters.put(KEY + "SELECTED_PROGRAM_NAME", "Basic Wash");
        parameters.put(KEY + "CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");
        return parameters;
    }

    /** The service selection as the check-in at the location hands it on, and a tap on the program. */
    private Fragment chooseProgramAt(String locationId, String programName) throws Exception {
        // The location ID is stored first because the screens read it from preferences as well as
        // from the parameters.
        preferences().edit().putString(KEY + "LOCATION_ID", locationId).commit();
        HashMap<String, String> parameters = checkInParameters();
        // Any ID other than LOC-1001 gets the second location's name.
        parameters.put(KEY + "LOCATION_NAME", "LOC-1001".equals(locationId) ? "Splash Auto Wash Main Street" : "Splash Auto Wash Lake Road");
        parameters.put(KEY + "LOCATION_IMAGE_URL", "https://www.vendor-host.example/images/location.png");
        tabs.displayFragment("CarWashMemberClubSelectService", "", false, parameters);
        // Taps the program, and returns the post check-in screen that follows.
        programButton(waitForFragment(tabs, CarWashMemberClubSelectServiceFragment.class), programName).performClick();
        return waitForFragment(tabs, CarWashMemberClubPostCheckInFragment.class);
    }

    /** Taps Check In and lets the device report a fix at the given place. */
    private static void checkInAt(Fragment screen, double[] place) {
        // Delegates to AppTestSupport with the screen's Check In button and the fix.
        AppTestSupport.checkInAt(screen.getView().findViewById(R.id.button_car_wash_member_club_check_in), place);
    }

    /** Checks in at the place after choosing a program, and confirms the location. */
    private static void confirmCheckInAt(Fragment postCheckIn, double[] place) {
        checkInAt(postCheckIn, place);
        // The confirm button is tapped right after the fix is reported, so it must already be
        // visible by the time checkInAt returns.
        postCheckIn.getView().findViewById(R.id.button_car_wash_member_club_check_in_yes).performClick();
    }

    private static ViewGroup programButtons(Fragment selectService) {
        return selectService.getView().findViewById(R.id.container_car_wash_member_club_programs);
    }

    private static Button programButton(Fragment selectService, String programName) {
        ViewGroup buttons = programButtons(selectService);
        // Matches only Button children with exactly this text; the test fails with an
        // AssertionError if the program is not offered.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof Button && ((Button) buttons.getChildAt(i)).getText().toString().equals(programName)) {
                return (Button) buttons.getChildAt(i);
            }
        }
        throw new AssertionError("No program [" + programName + "] offered");
    }

    private JSONObject timer(String transactionId) throws Exception {
        synchronized (service) {
            return new JSONObject(service.find("equipmentRequests", "transactionId", transactionId).toString());
        }
    }
}
