/*
 * Robolectric tests, with native graphics, of starting a purchased wash by scanning a bay's QR
 * code. setUp starts the service, stores a check-in location, grants the camera and launches the
 * tabs as a signed-in user. Each test shows a QR fragment with an order map built by order(),
 * scans a bay code through AppTestSupport, and checks the status dialog or alert, the last
 * equipment request the service recorded, and the stored order reference. One test loops over POS
 * types to check which equipment path each one uses. waitForFirstTab checks where closing a
 * successful activation leads.
 */
package com.telrelix.SplashAutoWash;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesQrCodeAutomaticFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesQrCodeAutomaticScanFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesQrCodeTimerScanFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;

import standin.web.WebServiceStandIn;

import static com.telrelix.SplashAutoWash.AppTestSupport.idleUntil;
import static com.telrelix.SplashAutoWash.AppTestSupport.lastEquipmentRequest;
import static com.telrelix.SplashAutoWash.AppTestSupport.preferences;
import static com.telrelix.SplashAutoWash.AppTestSupport.scanBay;
import static com.telrelix.SplashAutoWash.AppTestSupport.scanBayToFinalStatus;
import static com.telrelix.SplashAutoWash.AppTestSupport.shownFragment;
import static com.telrelix.SplashAutoWash.AppTestSupport.showsText;
import static com.telrelix.SplashAutoWash.AppTestSupport.statusText;
import static com.telrelix.SplashAutoWash.AppTestSupport.title;
import static com.telrelix.SplashAutoWash.AppTestSupport.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning a wash bay's QR code to start a purchased automatic wash or self-serve timer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrActivationTest {

    /**
     * Shared prefix of preference keys and order-map keys, e.g. KEY + "LOCATION_ID" gives
     * "com.telrelix.SplashAutoWash.KEY_LOCATION_ID".
     */
    private static final String KEY = "com.telrelix.SplashAutoWash.KEY_";

    private WebServiceStandIn service;
    private TabsActivity tabs;

    @Before
    public void setUp() throws Exception {
        // Started before the tabs launch, so the launch's requests are answered.
        service = WebServiceStandIn.start();
        // Checked in at Lake Road, as the wash tab's check-in stores it.
        preferences().edit().putString(KEY + "LOCATION_ID", "LOC-1002").commit();
        // Granted on the application before launch, so any camera permission check by the scan
        // screens sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tabs = AppTestSupport.launchTabsAs("alex.rivera@example.com");
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stop();
    }

    @Test
    public void automaticWashScannedAtTheBayActivatesAndReportsComplete() throws Exception {
        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, order("ORD-7001", "PRG-201", "Express Wash", "iotdevice"));
        Fragment handOff = waitForFragment(tabs, CarWashServicesQrCodeAutomaticFragment.class);
        assertTrue(showsText(handOff.getView(), "Express Wash"));
        // The hand-off screen stores the order reference as soon as it is shown. It is cleared
        // after a successful activation and kept after a refusal.
        assertEquals("ORD-7001", preferences().getString(KEY + "QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
        Button scanButton = handOff.getView().findViewById(R.id.button_car_wash_services_scan_qr_code);
        // The order already names its POS type, so scanning is enabled at once; with a blank POS
        // type the button waits for a lookup.
        assertTrue(scanButton.isEnabled());
        scanButton.performClick();

        // Returns the dialog that shows the activation's final status.
        AlertDialog dialog = scanBayToFinalStatus(tabs, CarWashServicesQrCodeAutomaticScanFragment.class, "200201");

        // statusText is the assertion message, so a failure prints the text actually shown.
        assertTrue(statusText(dialog), statusText(dialog).contains("activated on Lake Road Automatic Bay 1"));
        JSONObject activation = lastEquipmentRequest(service);
        // A POS type of iotdevice sends the activation to the iotdevice automatic-wash path, with
        // the order id and the scanned code.
        assertEquals("/ws/iotdevice/automaticwashactivation/processrequestpurchase.php", activation.getString("path"));
        assertEquals("complete", activation.getString("status"));
        assertEquals("ORD-7001", activation.getString("orderid"));
        assertEquals("200201", activation.getString("qrcodeid"));
        // The default "x" tells a cleared value ("") apart from a missing key.
        assertEquals("", preferences().getString(KEY + "QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "x"));

        dialog.findViewById(R.id.button_qr_code_status_close).performClick();
        waitForFirstTab();
    }

    @Test
    public void posTypeChoosesTheEquipmentPath() throws Exception {
        // Each row holds a POS type, its expected purchase path, and either the path polled for
        // transaction status or null when that type is not polled.
        String[][] routes = {
                {"mobilepos", "/ws/tunneldevice/processrequestpurchase.php", null},
                {"washddi", "/ws/washddi/automaticwashactivation/processrequestpurchase.php", null},
                {"exacta", "/ws/exacta/washbaytriggerpurchase.php", "/ws/exacta/getwashbaytriggertransactionstatus.php"},
                {"unitec", "/ws/unitec/washbaytriggerpurchase.php", "/ws/unitec/gettransactionstatus.php"},
        };
        for (String[] route : routes) {
            // Shows the scan screen directly, skipping the hand-off. The order id is unique per
            // type, e.g. "ORD-exacta", so the checks below tie the request to this iteration.
            tabs.displayFragment("CarWashServicesQrCodeAutomaticScan", "", false, order("ORD-" + route[0], "PRG-201", "Express Wash", route[0]));
            AlertDialog dialog = scanBayToFinalStatus(tabs, CarWashServicesQrCodeAutomaticScanFragment.class, "200201");
            assertEquals(route[1], lastEquipmentRequest(service).getString("path"));
            assertEquals("ORD-" + route[0], lastEquipmentRequest(service).getString("orderid"));
            if (route[2] != null) {
                // The trigger's transaction is polled until the bay reports the wash started.
                assertFalse(service.requests(route[2]).isEmpty());
                // The first poll's id must equal the transactionId sent with the trigger, which
                // ties the poll to that purchase.
                assertEquals(lastEquipmentRequest(service).getString("transactionId"), service.requests(route[2]).get(0).param("id"));
            }
            assertTrue(route[0] + ": " + statusText(dialog), statusText(dialog).contains("activated on Lake Road Automatic Bay 1"));
        }

        // A timer scan with washddi uses the timer path, not the automatic-wash one, so the path
        // depends on both the POS type and the kind of wash.
        tabs.displayFragment("CarWashServicesQrCodeTimerScan", "", false, order("ORD-7003", "PRG-202", "Self Serve Bay", "washddi"));
        scanBayToFinalStatus(tabs, CarWashServicesQrCodeTimerScanFragment.class, "200202");
        assertEquals("/ws/washddi/timeractivation/processrequestpurchase.php", lastEquipmentRequest(service).getString("path"));
    }

    @Test
    public void unknownBayCodeIsRefusedAndCloseReturnsToTheOrder() throws Exception {
        // The code 999999 must match no bay, so the service answers with a refusal.
        HashMap<String, String> order = order("ORD-7004", "PRG-201", "Express Wash", "iotdevice");
        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, order);
        waitForFragment(tabs, CarWashServicesQrCodeAutomaticFragment.class).getView()
                .findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();

        AlertDialog dialog = scanBayToFinalStatus(tabs, CarWashServicesQrCodeAutomaticScanFragment.class, "999999");

        assertTrue(statusText(dialog), statusText(dialog).contains("not recognised"));
        // The refused scan is still recorded as an equipment request, with status refused.
        assertEquals("refused", lastEquipmentRequest(service).getString("status"));
        // The order reference is kept after a refusal, so the user can scan again for the same
        // order.
        assertEquals("ORD-7004", preferences().getString(KEY + "QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
        dialog.findViewById(R.id.button_qr_code_status_close).performClick();
        // Closing after a refusal returns to the hand-off screen for the same program, not to the
        // first tab.
        Fragment handOff = waitForFragment(tabs, CarWashServicesQrCodeAutomaticFragment.class);
        assertTrue(showsText(handOff.getView(), "Express Wash"));
    }

    @Test
    public void storedOrderWaitsForThePosTypeBeforeScanning() throws Exception {
        // The reference is stored beforehand and the POS type is left blank, so the hand-off
        // screen has to look the type up.
        preferences().edit().putString(KEY + "QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "ORD-7005").commit();
        HashMap<String, String> order = order("ORD-7005", "PRG-201", "Express Wash", "");
        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, order);
        Fragment handOff = waitForFragment(tabs, CarWashServicesQrCodeAutomaticFragment.class);
        Button scanButton = handOff.getView().findViewById(R.id.button_car_wash_services_scan_qr_code);

        // The button is enabled only once the POS type arrives. idleUntil keeps idling until that
        // happens.
        idleUntil("the POS type", scanButton::isEnabled);
        // The fetched type is written into the same map the test passed in, so the caller's map
        // changes in place.
        assertEquals("iotdevice", order.get(KEY + "POS_TYPE"));
        // The lookup is keyed by the order's program id.
        assertEquals("PRG-201", service.requests("/ws/mobile/getcarwashpostype.php").get(0).param("programid"));
    }

    @Test
    public void lateScanAsksToCheckInAgain() throws Exception {
        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, order("ORD-7006", "PRG-201", "Express Wash", "iotdevice"));
        // The scan screen is opened before the timestamp is backdated, so the timeout is judged
        // when the code is scanned.
        waitForFragment(tabs, CarWashServicesQrCodeAutomaticFragment.class).getView()
                .findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        // Checked in longer ago than styles.singleWashQrCodeTimeoutSeconds (300).
        preferences().edit().putLong(KEY + "QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis() - 301000).commit();

        // scanBay stops at the first alert, since this flow never reaches a status dialog.
        AlertDialog alert = scanBay(tabs, CarWashServicesQrCodeAutomaticScanFragment.class, "200201");

        assertEquals("Please Check In Again", title(alert));
        // No equipment request is made when the check-in has expired.
        assertEquals(0, service.array("equipmentRequests").length());
        // The neutral button sends the user back to the wash tab to check in again.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleUntil("the wash tab", () -> shownFragment(tabs).getClass().getSimpleName().equals("CarWashServicesFragment"));
    }

    // The map the payment screen hands on for a QR order paid without a card.
    private static HashMap<String, String> order(String orderId, String programId, String programName, String posType) {
        HashMap<String, String> order = new HashMap<>();
        order.put(KEY + "ORDER_REFERENCE_ID", orderId);
        order.put(KEY + "TRANSACTION_ID", "");
        order.put(KEY + "SELECTED_PROGRAM_ID", programId);
        order.put(KEY + "SELECTED_PROGRAM_NAME", programName);
        // An empty posType means the POS type is not yet known and must be looked up.
        order.put(KEY + "POS_TYPE", posType);
        return order;
    }

    /** The first tab's screen shown and its tab highlighted. */
    private void waitForFirstTab() {
        View firstTab = tabs.getBottomButtonBar().getChildAt(0);
        // Each bottom-bar button is tagged with its MenuItem, whose fragment id names the screen
        // shown, e.g. "CarWashServices" gives "CarWashServicesFragment".
        String fragmentId = ((TabsActivity.MenuItem) firstTab.getTag()).getFragmentId();
        idleUntil("the first tab", () -> shownFragment(tabs).getClass().getSimpleName().equals(fragmentId + "Fragment"));
        // Besides showing its screen, the first tab must be marked as selected.
        assertTrue(firstTab.isSelected());
    }
}
