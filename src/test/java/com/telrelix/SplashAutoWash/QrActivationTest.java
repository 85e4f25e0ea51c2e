package com.telrelix.SplashAutoWash;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesQrCodeAutomaticFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesQrCodeAutomaticScanFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesQrCodeTimerFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesQrCodeTimerScanFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.web.WebServiceStandIn;

import static com.telrelix.SplashAutoWash.AppTestSupport.idleUntil;
import static com.telrelix.SplashAutoWash.AppTestSupport.preferences;
import static com.telrelix.SplashAutoWash.AppTestSupport.shownFragment;
import static com.telrelix.SplashAutoWash.AppTestSupport.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning a wash bay's QR code to start a purchased automatic wash or self-serve timer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrActivationTest {

    private static final String KEY = "com.telrelix.SplashAutoWash.KEY_";
    private static final String BAY_URL = "https://www.vendor-host.example/bay/carwashqrcode_";

    private WebServiceStandIn service;
    private TabsActivity tabs;

    @Before
    public void setUp() throws Exception {
        service = WebServiceStandIn.start();
        AppTestSupport.signIn("alex.rivera@example.com");
        // Checked in at Lake Road, as the wash tab's check-in stores it.
        preferences().edit().putString(KEY + "LOCATION_ID", "LOC-1002").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The device is online: its active network offers the Internet, which the loading screen checks.
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        tabs = AppTestSupport.launchTabs();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(CameraSource.IMAGE_PROPERTY);
        // The start-up's image preloads and geofence set-up queue behind one another on AsyncTask's serial
        // executor; let them finish inside this test rather than the next.
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(20, TimeUnit.SECONDS);
        AppTestSupport.idle(5);
        WebServiceStandIn.stop();
    }

    @Test
    public void automaticWashScannedAtTheBayActivatesAndReportsComplete() throws Exception {
        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, order("ORD-7001", "PRG-201", "Express Wash", "iotdevice"));
        Fragment handOff = waitForFragment(tabs, CarWashServicesQrCodeAutomaticFragment.class);
        assertTrue(AppTestSupport.showsText(handOff.getView(), "Express Wash"));
        assertEquals("ORD-7001", preferences().getString(KEY + "QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
        Button scanButton = handOff.getView().findViewById(R.id.button_car_wash_services_scan_qr_code);
        assertTrue(scanButton.isEnabled());
        scanButton.performClick();

        AlertDialog dialog = scan(tabs, CarWashServicesQrCodeAutomaticScanFragment.class, "200201");

        assertTrue(statusText(dialog), statusText(dialog).contains("activated on Lake Road Automatic Bay 1"));
        JSONObject activation = lastEquipmentRequest();
        assertEquals("/ws/iotdevice/automaticwashactivation/processrequestpurchase.php", activation.getString("path"));
        assertEquals("complete", activation.getString("status"));
        assertEquals("ORD-7001", activation.getString("orderid"));
        assertEquals("200201", activation.getString("qrcodeid"));
        assertEquals("", preferences().getString(KEY + "QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "x"));

        dialog.findViewById(R.id.button_qr_code_status_close).performClick();
        waitForFirstTab();
    }

    @Test
    public void timerScannedAtTheSelfServeBayStarts() throws Exception {
        HashMap<String, String> order = order("ORD-7002", "PRG-202", "Self Serve Bay", "iotdevice");
        tabs.displayFragment("CarWashServicesQrCodeTimer", "", false, order);
        Fragment handOff = waitForFragment(tabs, CarWashServicesQrCodeTimerFragment.class);
        assertEquals("PRG-202", preferences().getString(KEY + "QR_CODE_TIMER_PROGRAM_ID", ""));
        handOff.getView().findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();

        AlertDialog dialog = scan(tabs, CarWashServicesQrCodeTimerScanFragment.class, "200202");

        assertTrue(statusText(dialog), statusText(dialog).contains("timer on Lake Road Self Serve Bay 2 has started"));
        JSONObject timer = lastEquipmentRequest();
        assertEquals("/ws/iotdevice/timeractivation/processrequestpurchase.php", timer.getString("path"));
        assertEquals("running", timer.getString("status"));
        assertEquals("ORD-7002", timer.getString("orderid"));
        // Paid without a card: nothing is kept for a count-up, and Close leads to the first tab.
        assertEquals("", preferences().getString(KEY + "QR_CODE_TIMER_ORDER_REFERENCE_ID", "x"));
        dialog.findViewById(R.id.button_qr_code_status_close).performClick();
        waitForFirstTab();
    }

    @Test
    public void posTypeChoosesTheEquipmentPath() throws Exception {
        String[][] routes = {
                {"mobilepos", "/ws/tunneldevice/processrequestpurchase.php", null},
                {"washddi", "/ws/washddi/automaticwashactivation/processrequestpurchase.php", null},
                {"exacta", "/ws/exacta/washbaytriggerpurchase.php", "/ws/exacta/getwashbaytriggertransactionstatus.php"},
                {"unitec", "/ws/unitec/washbaytriggerpurchase.php", "/ws/unitec/gettransactionstatus.php"},
        };
        for (String[] route : routes) {
            tabs.displayFragment("CarWashServicesQrCodeAutomaticScan", "", false, order("ORD-" + route[0], "PRG-201", "Express Wash", route[0]));
            AlertDialog dialog = scan(tabs, CarWashServicesQrCodeAutomaticScanFragment.class, "200201");
            assertEquals(route[1], lastEquipmentRequest().getString("path"));
            assertEquals("ORD-" + route[0], lastEquipmentRequest().getString("orderid"));
            if (route[2] != null) {
                // The trigger's transaction is polled until the bay reports the wash started.
                assertFalse(service.requests(route[2]).isEmpty());
                assertEquals(lastEquipmentRequest().getString("transactionId"), service.requests(route[2]).get(0).param("id"));
            }
            assertTrue(route[0] + ": " + statusText(dialog), statusText(dialog).contains("activated on Lake Road Automatic Bay 1"));
        }

        tabs.displayFragment("CarWashServicesQrCodeTimerScan", "", false, order("ORD-7003", "PRG-202", "Self Serve Bay", "washddi"));
        scan(tabs, CarWashServicesQrCodeTimerScanFragment.class, "200202");
        assertEquals("/ws/washddi/timeractivation/processrequestpurchase.php", lastEquipmentRequest().getString("path"));
    }

    @Test
    public void unknownBayCodeIsRefusedAndCloseReturnsToTheOrder() throws Exception {
        HashMap<String, String> order = order("ORD-7004", "PRG-201", "Express Wash", "iotdevice");
        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, order);
        waitForFragment(tabs, CarWashServicesQrCodeAutomaticFragment.class).getView()
                .findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();

        AlertDialog dialog = scan(tabs, CarWashServicesQrCodeAutomaticScanFragment.class, "999999");

        assertTrue(statusText(dialog), statusText(dialog).contains("not recognised"));
        assertEquals("refused", lastEquipmentRequest().getString("status"));
        assertEquals("ORD-7004", preferences().getString(KEY + "QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
        dialog.findViewById(R.id.button_qr_code_status_close).performClick();
        Fragment handOff = waitForFragment(tabs, CarWashServicesQrCodeAutomaticFragment.class);
        assertTrue(AppTestSupport.showsText(handOff.getView(), "Express Wash"));
    }

    @Test
    public void storedOrderWaitsForThePosTypeBeforeScanning() throws Exception {
        preferences().edit().putString(KEY + "QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "ORD-7005").commit();
        HashMap<String, String> order = order("ORD-7005", "PRG-201", "Express Wash", "");
        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, order);
        Fragment handOff = waitForFragment(tabs, CarWashServicesQrCodeAutomaticFragment.class);
        Button scanButton = handOff.getView().findViewById(R.id.button_car_wash_services_scan_qr_code);

        idleUntil("the POS type", scanButton::isEnabled);
        assertEquals("iotdevice", order.get(KEY + "POS_TYPE"));
        assertEquals("PRG-201", service.requests("/ws/mobile/getcarwashpostype.php").get(0).param("programid"));
    }

    @Test
    public void lateScanAsksToCheckInAgain() throws Exception {
        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, order("ORD-7006", "PRG-201", "Express Wash", "iotdevice"));
        waitForFragment(tabs, CarWashServicesQrCodeAutomaticFragment.class).getView()
                .findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        // Checked in longer ago than styles.singleWashQrCodeTimeoutSeconds (300).
        preferences().edit().putLong(KEY + "QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis() - 301000).commit();

        AlertDialog alert = scanShowing(tabs, CarWashServicesQrCodeAutomaticScanFragment.class, "200201");

        assertEquals("Please Check In Again", shadowOf(alert).getTitle().toString());
        assertEquals(0, service.array("equipmentRequests").length());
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
        order.put(KEY + "POS_TYPE", posType);
        return order;
    }

    /** Points the camera at the bay's QR code, opens the scan screen's surface and waits for the final status. */
    private AlertDialog scan(TabsActivity tabs, Class<? extends Fragment> scanScreen, String bayCode) throws Exception {
        AlertDialog dialog = scanShowing(tabs, scanScreen, bayCode);
        View close = dialog.findViewById(R.id.button_qr_code_status_close);
        idleUntil("the activation's final status", () -> close.getVisibility() == View.VISIBLE);
        return dialog;
    }

    private AlertDialog scanShowing(TabsActivity tabs, Class<? extends Fragment> scanScreen, String bayCode) throws Exception {
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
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
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The first tab's screen shown and its tab highlighted. */
    private void waitForFirstTab() {
        View firstTab = tabs.getBottomButtonBar().getChildAt(0);
        String fragmentId = ((TabsActivity.MenuItem) firstTab.getTag()).getFragmentId();
        idleUntil("the first tab", () -> shownFragment(tabs).getClass().getSimpleName().equals(fragmentId + "Fragment"));
        assertTrue(firstTab.isSelected());
    }

    private static String statusText(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.qr_code_status_description)).getText().toString();
    }

    private JSONObject lastEquipmentRequest() throws Exception {
        JSONArray requests = service.array("equipmentRequests");
        assertFalse("no equipment request", requests.length() == 0);
        return requests.getJSONObject(requests.length() - 1);
    }
}
