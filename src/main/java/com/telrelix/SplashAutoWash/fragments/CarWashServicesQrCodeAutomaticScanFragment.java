/*
 * Runs a camera screen that scans a QR code for an automatic car wash purchase, sends the purchase
 * to a web service chosen by POS type, and reports the result in a modal status dialog.
 * onViewCreated reads the order and program from the fragment's arguments, builds a QR-only
 * barcode detector and a camera source on it, and then configureCamera either shows the preview or
 * asks for camera permission. The detector's processor accepts the first detection, checks the
 * stored check-in timestamp against a configured timeout, and hands the code to a synchronous or
 * an asynchronous purchase path. The asynchronous path starts a 1.5-second timer that polls the
 * transaction status until the server reports completion. onDetach releases the camera, stops the
 * timer and frees the tone generator.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State here is shared by three threads: the detector callback thread, the UI thread and the Timer
 * thread. getArguments must hold a HashMap under BUNDLE_PARAMETERS_MAP, because onViewCreated,
 * both purchase methods, the dialog's close handler and getTransactionStatus all read it.
 */
public class CarWashServicesQrCodeAutomaticScanFragment extends Fragment{

    TextView qrCodeValue;
    /**
     * Set by onAttachToContext and cleared to null in onDetach. It is also the lock object in
     * receiveDetections and the context for the detector, the camera builder and the dialogs.
     */
    Context context;

    private SurfaceView cameraView;
    /**
     * Restricted to QR codes in onViewCreated. Its processor does not run on the UI thread, so any
     * view work is posted through runOnUiThread.
     */
    private BarcodeDetector barcodeDetector; //Barcode Detector
    /**
     * Started in surfaceCreated, stopped in surfaceDestroyed and released in onDetach.
     */
    private CameraSource cameraSource; //Camera

    /**
     * Text view inside the status dialog, assigned by displayQrCodeStatusDialog. Both purchase
     * methods call that method before queuing their request, so it is set by the time a response
     * arrives.
     */
    TextView responseMessage;

    /**
     * The spinner and the close button of the same dialog. The spinner shows while a request is
     * pending and gives way to the close button once a final result, an error or a parse failure
     * comes back.
     */
    ProgressBar progressBar;
    Button closeDialogButton;

    /**
     * Non-null only while status polling runs. startTimer creates it once, and stopTimer cancels
     * it and sets it back to null, so a second start while polling is ignored.
     */
    Timer timer;

    private boolean displayedModalDialog = false;
    /**
     * Set once the check-in timeout alert has been shown. While it is true, the scan runnable
     * skips the purchase step.
     */
    private boolean displayedTimeoutAlert = false;
    /**
     * Created on the first accepted scan and released in onDetach.
     */
    private ToneGenerator toneGenerator;
    /**
     * Decides where the dialog's close button goes. A synchronous success sets it to true, and a
     * completed status poll copies the server's washActivationSuccess flag into it.
     */
    boolean washActivationSuccess = false;

    /**
     * Transaction id returned by an asynchronous purchase. getTransactionStatus posts it as the id
     * parameter on every poll.
     */
    String sTransactionId = "";
    //##############################################
    //######### ANDROID LIFECYCLE METHODS ##########
    //##############################################

    @Override
    public void onAttach(Context context){
        // Both onAttach overloads go through onAttachToContext, so context is set whichever one
        // the platform calls. On newer platform versions this super call also reaches the Activity
        // overload, which stores the same value again.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context){
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreate...");


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic_scan, container, false);

    }

    /**
     * Runs after the layout is inflated. It wires the close button, builds the detector and the
     * camera, and registers the detection processor before configureCamera runs. The camera can
     * only start in surfaceCreated, after configureCamera, so no frame is processed before the
     * processor exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onViewCreated...");

        // Requires arguments that hold a HashMap under BUNDLE_PARAMETERS_MAP. The map is final so
        // that the close listener and the posted scan runnable below can capture it.
        final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sOrderReferenceId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_ORDER_REFERENCE_ID");
        String sCarWashProgramId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
        String sCarWashProgramName = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME");

        String logMessage = "Order Reference ID [" + sOrderReferenceId + "], Program ID [" + sCarWashProgramId + "], Program Name [" + sCarWashProgramName + "], POS Type [" + parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE") + "]";
        Log.i("INFO", logMessage);

        Button closeButton = (Button) view.findViewById(R.id.button_close);
        // Reopens the CarWashServicesQrCodeAutomatic fragment with the same parameters map, so
        // that screen keeps the selected order and program.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE...");
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic","",false,parametersMap);
            }
        });

        // Starts a diagnostic string; the detector and storage checks below append to it.
        logMessage = "Inside CarWashServicesQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) + "]... ";

        cameraView = (SurfaceView)view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView)view.findViewById(R.id.text_qrcodevalue);

        // The surface is not created while the view is invisible. Keeping it hidden until
        // displayCameraPreview means surfaceCreated cannot fire before the permission check.
        cameraView.setVisibility(View.INVISIBLE);

        //Initialize Barcode Detector
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        // Screen size in pixels, taken from the activity's default display and passed to the
        // camera builder as the requested preview size.
        int height = 0;
        int width = 0;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;

        //Initialize Camera
        cameraSource = new CameraSource
                .Builder(context, barcodeDetector)
                .setRequestedPreviewSize(height, width)
                .setAutoFocusEnabled(true)
                .build();

        logMessage += "Camera Window Height [" + height + " px]... Camera Window Width [" + width + " px]... ";

        // The processor is the only consumer of detections. Each call delivers every barcode found
        // in one frame.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            //When QR Code Is Detected
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // getDetectedItems keys barcodes by tracking id. valueAt(0) takes whichever entry
                // is stored first when several codes are in view.
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();
                if (qrcodes.size() != 0){
                    //Obtain the first QR Code
                    synchronized (context){   //Prevents multiple scans
                        // The lock on context keeps the read and the set of displayedModalDialog
                        // below together across detector callbacks.
                        String qrCodeData = qrcodes.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + qrCodeData + "]");

                        // A raw value that contains the marker is cut down to the text after its
                        // last occurrence. For example, a URL ending in carwashqrcode_12345 yields
                        // 12345. A value without the marker is used as is.
                        if (qrCodeData.contains("carwashqrcode_")) {
                            String qrCodeParts[] = qrCodeData.split("carwashqrcode_");
                            qrCodeData = qrCodeParts[qrCodeParts.length-1];
                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + qrCodeData + "]");
                        }

                        // Only the first accepted scan starts a purchase. displayedModalDialog is
                        // set here, before the UI work is posted, and once it is set every later
                        // detection is ignored. Nothing in this class ever resets it.
                        if ((getActivity() != null) &&  (!displayedModalDialog)) {

                            // Copied into a final local so the posted runnable can capture it.
                            final String sQrCodeValue = qrCodeData;
                            displayedModalDialog = true;

                            //Do running code on Main UI thread
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Log.i("INFO", "Execute Code on Main Thread");

                                    if (toneGenerator == null) {
                                        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                                    }
                                    // A 150 ms beep at full music-stream volume to confirm the
                                    // scan.
                                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                                    // Replaces the scan prompt text on the camera screen before
                                    // any request is made.
                                    qrCodeValue.setText("QR Code Detected");

                                    // Timeout in seconds from the app's styles configuration. An
                                    // empty value or a value that is not above zero turns the
                                    // check-in expiry check off.
                                    String sTimeoutSeconds = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashQrCodeTimeoutSeconds");
                                    if ( (!sTimeoutSeconds.isEmpty()) && (Double.valueOf(sTimeoutSeconds) > 0) ) {
                                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                                        long lQrcodeAutomaticPurchaseCheckinTimestamp = sharedPreferences.getLong("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0);

                                        // Example: a check-in stored at 1,000,000 ms with a
                                        // 300-second timeout gives a threshold of 1,300,000 ms. A
                                        // scan at 1,300,001 ms or later shows the alert.
                                        long lTimeoutTimestamp = lQrcodeAutomaticPurchaseCheckinTimestamp + (Long.valueOf(sTimeoutSeconds)*1000);

                                        long lCurrentTimestamp = System.currentTimeMillis();
                                        String sLogMessage = "QR Timeout Seconds [" + sTimeoutSeconds + "], Check In Timestamp [" + lQrcodeAutomaticPurchaseCheckinTimestamp + "], Timeout Threshold [" + lTimeoutTimestamp + "], Current Timestamp [" + lCurrentTimestamp + "]";
                                        Log.i("INFO", sLogMessage);
                                        // A stored timestamp of 0 means no check-in is recorded,
                                        // since resetStoredParameters writes 0 and the read
                                        // defaults to 0. That case never shows the alert.
                                        if ( (lQrcodeAutomaticPurchaseCheckinTimestamp > 0) && (lTimeoutTimestamp < lCurrentTimestamp) && (!displayedTimeoutAlert) ){
                                            displayedTimeoutAlert = true;
                                            Log.i("INFO", "Display Timeout Alert");
                                            //Display Check In Timeout Alert
                                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                            alertDialog.setTitle("Please Check In Again");
                                            alertDialog.setMessage("\nSince your wash purchase happened some time ago, you will need to check in again so we can verify your location.\n\nYour unredeemed purchase is saved and can be redeemed after you check in again.");
                                            // OK opens the CarWashServices menu with no
                                            // parameters. displayedModalDialog stays set, so this
                                            // fragment accepts no further scans.
                                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    //Navigate to the Car Wash Services Menu Page
                                                    ((TabsActivity)getActivity()).displayFragment("CarWashServices","",false,null);
                                                    return;
                                                }
                                            });
                                            alertDialog.show();
                                            // Returns before the purchase branch, so no request is
                                            // sent after the alert.
                                            return;
                                        }
                                    }

                                    //Verify if should proceed to process QR Code purchase
                                    if (!displayedTimeoutAlert) {
                                        // exacta and unitec use the asynchronous path, which
                                        // confirms a trigger and then polls for status. washddi
                                        // and every other type use the synchronous path, which
                                        // waits for one final response.
                                        String posType = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE");

                                        if (posType.equals("exacta")) {
                                            //For Exacta Wash trigger, the purchase request will be asynchronous
                                            processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValue);
                                        } else if (posType.equals("unitec")) {
                                            //For Unitec Wash trigger, the purchase request will be asynchronous
                                            processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValue);
                                        } else if (posType.equals("washddi")) {
                                            //For Washddi Tunnel trigger, the purchase request will be synchronous
                                            processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValue);
                                        } else {
                                            //For All Other Wash trigger, the purchase request will be synchronous
                                            processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValue);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        // isOperational is false while the detector's native dependencies are not yet on the
        // device. Until they arrive, no detections reach the processor.
        logMessage += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        //Check if the barcode processor is operational
        if(!barcodeDetector.isOperational())
        {

            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            //Check for low storage.  If there is low storage, the native library will not be downloaded, so detection will not be availbale.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver registers nothing. It returns the current
            // sticky storage-low broadcast, or null when storage is not low.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;

            logMessage += "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage)
            {
                Toast.makeText(context,"Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Runs last, after the detector, the processor and the camera source all exist.
        configureCamera();

    }

    @Override
    public void onStart(){

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop(){
        // Nothing is released here: the camera stops through surfaceDestroyed, and the polling
        // timer keeps running until onDetach or completion.
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStop...");
        super.onStop();

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onDetach...");
        super.onDetach();

        context = null;
        // Release frees the camera and the detector resources. stopTimer ends polling so that no
        // status requests are queued after detach.
        cameraSource.release();
        stopTimer();

        // Release the Tone Generator
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Below API 23 the permission is granted at install, so only newer versions check it at
     * runtime. With permission it shows the preview. Without it, it requests CAMERA with code
     * 50000, and onRequestPermissionsResult calls back here once the user grants it.
     */
    private void configureCamera(){
        boolean cameraPermissionGranted = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            if(ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
               cameraPermissionGranted = false;
            } else{
                cameraPermissionGranted = true;
            }
        }
        else {
            cameraPermissionGranted = true;
        }

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + cameraPermissionGranted + "]");

        //If have permission to the camera
        if (cameraPermissionGranted){
            displayCameraPreview();
        } else {
            //Request the user to grant camera permission
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 50000);
        }
    }

    //Camera must be configured before this method
    private void displayCameraPreview(){

        Log.i("INFO", "Display Camera Preview");

        // The callback starts the camera when the surface exists and stops it when the surface is
        // destroyed, so the camera follows the view's lifetime.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                Log.i("INFO", "Camera Surface Created...");

                try{

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Permission is checked again at surface creation. If it is missing on API
                        // 23 and above, the camera simply does not start.
                        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            //Start The Camera Source
                            Log.i("INFO", "Camera Source Start");
                            cameraSource.start(cameraView.getHolder());
                        }
                    }else {
                        //Start The Camera Source
                        Log.i("INFO", "Camera Source Start");
                        cameraSource.start(cameraView.getHolder());
                    }

                } catch (IOException e){
                    // A failed start is only printed, so the preview stays blank and no detections
                    // arrive.
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // stop keeps the source reusable if the surface is created again. The final
                // release happens in onDetach.
                cameraSource.stop();
            }
        });

        // Making the view visible lets the platform create its surface, which triggers
        // surfaceCreated above.
        cameraView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the modal status dialog and assigns responseMessage, progressBar and
     * closeDialogButton, which the purchase and status callbacks then update. It opens with the
     * spinner shown and the close button hidden. Back presses and outside touches cannot dismiss
     * it, so the close button is what ends it.
     */
    private void displayQrCodeStatusDialog() {

        Log.i("INFO", "Display QR Code Status Dialog");

        getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);

        // Uses the stored context, so this must run while the fragment is attached.
        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();

        //Inflate the dialog with custom view
        View qrCodeStatusDialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);

        //Set the custom layout as alert dialog view
        qrCodeStatusDialog.setView(qrCodeStatusDialogLayout);

        //Disable dismiss dialog when user press back button
        qrCodeStatusDialog.setCancelable(false);
        //Disable dismiss when user touch outside the dialog
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView)qrCodeStatusDialogLayout.findViewById(R.id.qr_code_status_description);

        //Initially display a progress spinner
        progressBar = (ProgressBar)qrCodeStatusDialogLayout.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button)qrCodeStatusDialogLayout.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                qrCodeStatusDialog.dismiss();

                // After a successful activation, setting enableSingleWashClaimTicketNavigation to
                // Y opens the claim tickets. Otherwise the first bottom tab is highlighted and
                // shown. On failure, the automatic screen reloads with the original parameters so
                // the user can scan again.
                if (washActivationSuccess) {
                    String sEnableSingleWashClaimTicketNavigation = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableSingleWashClaimTicketNavigation");
                    if ((!sEnableSingleWashClaimTicketNavigation.isEmpty()) && (sEnableSingleWashClaimTicketNavigation.equals("Y"))) {
                        //Navigate to the Car Wash Claim Tickets Page
                        ((TabsActivity)getActivity()).displayFragment("CarWashClaimTickets","",false,null);
                    } else {
                        //Navigate to the first Tab
                        LinearLayout linearLayout = (LinearLayout)((TabsActivity)getActivity()).getBottomButtonBar().getChildAt(0);
                        // Each tab's LinearLayout carries its TabsActivity.MenuItem as its tag,
                        // which supplies both the fragment id and the menu item id.
                        String sFragmentId = ((TabsActivity.MenuItem)linearLayout.getTag()).getFragmentId();
                        String sMenuItemId = ((TabsActivity.MenuItem)linearLayout.getTag()).getMenuItemId();
                        ((TabsActivity)getActivity()).highlightSelectedTab(sMenuItemId);
                        ((TabsActivity)getActivity()).displayFragment(sFragmentId,"",false,null);
                    }
                } else {
                    //Load the same page
                    HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic","",false,parametersMap);
                }
            }
        });

        //Display the dialog
        qrCodeStatusDialog.show();
    }

    /**
     * Blanks the saved QR automatic order, program, name and POS type, and zeroes the check-in
     * timestamp. A zero timestamp also turns off the timeout alert for later scans, because that
     * check needs a value above zero.
     */
    private void resetStoredParameters(){
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");
        editor.putLong("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0);
        // commit writes synchronously on the calling thread. The purchase and status callbacks
        // that reach here run on the main thread.
        editor.commit();
    }

    /**
     * The first poll runs 1.5 s after the start and then repeats every 1.5 s on the Timer's own
     * thread. getTransactionStatus only queues a request, and processTransactionStatusUpdate moves
     * the result back to the UI thread.
     */
    private void startTimer() {

        Log.i("INFO", "Start Timer");

        if (timer == null) {
            timer = new Timer();

            //Set the tasks to perform
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            //Set the schedule
            timer.schedule(timerTask,1500, 1500);
        }

    }

    /**
     * Does nothing when no timer exists. cancel stops future runs, and clearing the field lets a
     * later startTimer create a fresh timer.
     */
    private void stopTimer() {

        Log.i("INFO", "Stop Timer");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    /**
     * Receives each poll reply. It shows the server message every time, but the spinner, close
     * button, success flag and timer change only when transactionComplete is Y. If the activity is
     * gone, the update is dropped and polling continues.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse){

        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {
            //Do running code on Main UI thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.i("INFO", "UI Thread Run Method");

                    String sTransactionComplete = jsonResponse.optString("transactionComplete");
                    String sResponseMessage = jsonResponse.optString("responseMessage");
                    // Any value other than Y, including a missing field, counts as failure.
                    boolean bWashActivationSuccess = (jsonResponse.optString("washActivationSuccess").equals("Y")) ? true : false;

                    // Shows intermediate progress messages while the wash trigger is still
                    // running.
                    responseMessage.setText(sResponseMessage);

                    if(sTransactionComplete.equals("Y")) {

                        washActivationSuccess = bWashActivationSuccess;
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        if (washActivationSuccess) {
                            // On success the stored order data and check-in timestamp are blanked,
                            // which also turns off the expiry check for the next scan.
                            resetStoredParameters();
                        }

                        // Polling ends only here. A reply without transactionComplete set to Y, or
                        // a network error, leaves the timer running.
                        stopTimer();
                    }
                }
            });
        }
    }

    /**
     * Handles only request code 50000, issued by configureCamera. A grant calls configureCamera
     * again, which now finds the permission and shows the preview. A denial, or a cancelled
     * request with empty arrays, leaves the camera hidden.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        Log.i("INFO", "Got Request Permission Result");

        switch(requestCode){
            case 50000: {
                //If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("INFO", "Permission for CAMERA Granted");
                    if (getActivity() != null) {
                        //Do running code on Main UI thread
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("INFO", "Call Configure Camera on Main UI Thread");
                                configureCamera();
                            }
                        });
                    } else {
                        Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                        configureCamera();
                    }
                } else {
                    Log.i("INFO", "Permission for CAMERA Denied");
                }
            }
        }
    }

    /**
     * Shows the status dialog first, then posts one purchase request and waits for a single reply
     * that decides the outcome. When error is false it marks success, clears the stored parameters
     * and bumps the review-prompt counters for non-vacuum programs. A reply, an error or a parse
     * failure all end with the spinner hidden and the close button shown.
     */
    private void processAutomaticWashQrCodePurchaseSynchronous(String sQrCodeId){

        String logMessage = "Process Automatic Wash QR Code Purchase (Synchronous)... QR Code ID [" + sQrCodeId + "]";
        Log.i("INFO", logMessage);

        displayQrCodeStatusDialog();

        final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sOrderReferenceId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_ORDER_REFERENCE_ID");
        final String sCarWashProgramId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
        final String sPosType = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE");
        // localtime carries only the device date as yyyy-MM-dd, in the default time zone, with no
        // time of day.
        String sLocalDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Location and email come from shared preferences, not the arguments, and default to empty
        // strings when they are absent.
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "";
        // mobilepos and washddi each have their own endpoint, and every other type uses the IoT
        // device endpoint. exacta and unitec never reach this method from the scan handler.
        if(sPosType.equals("mobilepos")) {
            url = "https://api.example/ws/tunneldevice/processrequestpurchase.php";
        } else if (sPosType.equals("washddi")) {
            url = "https://api.example/ws/washddi/automaticwashactivation/processrequestpurchase.php";
        } else {
            url = "https://api.example/ws/iotdevice/automaticwashactivation/processrequestpurchase.php";
        }

        //Create a map of the posted parameters to the web service
        Map param = new HashMap();
        param.put("appid", AppManager.getInstance().getAppId());
        param.put("locationid", sLocationId);
        param.put("email", sUserEmailAddress);
        param.put("orderid", sOrderReferenceId);
        param.put("programid", sCarWashProgramId);
        param.put("qrcodeid", sQrCodeId);
        param.put("localtime", sLocalDate);
        param.put("postype", sPosType);

        //Create JSON object from the HashMap to send to the web server
        JSONObject jsonRequest = new JSONObject(param);

        Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Synchronous) = [" + jsonResponse.toString() + "]");

                try {
                    // getBoolean throws when error is missing or not a boolean, which routes to
                    // the catch below and its generic message.
                    boolean bError = jsonResponse.getBoolean("error");

                    if(!bError) {
                        washActivationSuccess = true;
                        resetStoredParameters();

                        // Programs whose id contains vacuum do not count toward review prompts.
                        // For example, counters of 2 and 5 become 3 and 6.
                        if(!sCarWashProgramId.contains("vacuum")) {
                            //Increase the number of yelp & google review prompt interactions to trigger a prompt
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.telrelix.SplashAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.telrelix.SplashAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount+1);
                            int googleReviewPromptInteractionCount = sharedPreferences.getInt("com.telrelix.SplashAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.telrelix.SplashAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleReviewPromptInteractionCount+1);
                            editor.commit();
                        }
                    }

                    // A missing responseMessage throws into the catch below, which shows the
                    // generic error text. washActivationSuccess keeps any value already set above.
                    String responseMessage = jsonResponse.getString("responseMessage");

                    // The field is qualified with the outer class because the local
                    // responseMessage string shadows it here.
                    CarWashServicesQrCodeAutomaticScanFragment.this.responseMessage.setText(responseMessage);

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                } catch (JSONException jsone) {
                    String logMessage = "Error Parsing JSON (Process Automatic Wash QR Code Purchase Synchronous)... Message [" + jsone.getMessage() + "]";
                    Log.i("INFO", logMessage);

                    CarWashServicesQrCodeAutomaticScanFragment.this.responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener onErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String logMessage = "Error in Web Service Response (Process Automatic Wash QR Code Purchase Synchronous)... Error Message [" + error.getMessage() + "]";
                Log.i("INFO", logMessage);

                CarWashServicesQrCodeAutomaticScanFragment.this.responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // The two-argument form with a body makes Volley send a POST.
        JsonObjectRequest automaticWashPurchaseRequest = new JsonObjectRequest(url, jsonRequest, onSuccessListener, onErrorListener){

            // Adds the app's access token header, read from AppManager when the request is sent.
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();

                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return params;

            }
        };

        //Put the request into the Application queue of http requests to be executed
        automaticWashPurchaseRequest.setShouldCache(false); //Set to false so purchase gets done each time, otherwise Volley will return the previously retrieved response

        //Timeout 0 and no retries
        automaticWashPurchaseRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                1.0F));

        // The shared queue runs the request off the main thread and delivers the listeners on the
        // main thread, so they can update the dialog views directly.
        AppManager.getInstance().httpRequestQueue.add(automaticWashPurchaseRequest);

        logMessage = "Invoked Web Service at URL [" + url + "], Post Parameters [" + param.toString() + "]";
        Log.i("INFO", logMessage);

    }

    /**
     * Sends the same request body as the synchronous path, but to the exacta or unitec trigger
     * endpoint. A successful reply only confirms the trigger: it stores transactionId and starts
     * the timer, leaving the spinner up until polling reports completion. An error reply, a parse
     * failure or a network error ends the dialog at once.
     */
    private void processAutomaticWashQrCodePurchaseAsynchronous(String sQrCodeId){

        String logMessage = "Process Automatic Wash QR Code Purchase (Asynchronous)... QR Code ID [" + sQrCodeId + "]";
        Log.i("INFO", logMessage);

        displayQrCodeStatusDialog();

        final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sOrderReferenceId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_ORDER_REFERENCE_ID");
        final String sCarWashProgramId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
        final String sPosType = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE");
        String sLocalDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "";
        // Any type other than exacta goes to the unitec endpoint. Only exacta and unitec reach
        // this method from the scan handler.
        if(sPosType.equals("exacta")) {
            url = "https://api.example/ws/exacta/washbaytriggerpurchase.php";
        } else  {
            url = "https://api.example/ws/unitec/washbaytriggerpurchase.php";
        }

        //Create a map of the posted parameters to the web service
        Map param = new HashMap();
        param.put("appid", AppManager.getInstance().getAppId());
        param.put("locationid", sLocationId);
        param.put("email", sUserEmailAddress);
        param.put("orderid", sOrderReferenceId);
        param.put("programid", sCarWashProgramId);
        param.put("qrcodeid", sQrCodeId);
        param.put("localtime", sLocalDate);
        param.put("postype", sPosType);

        //Create JSON object from the HashMap to send to the web server
        JSONObject jsonRequest = new JSONObject(param);

        //Make this a JSON Object Request, which expects a JSON response
        JsonObjectRequest automaticWashPurchaseRequest = new JsonObjectRequest(url, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous) = [" + jsonResponse.toString() + "]");

                try {
                    boolean bError = jsonResponse.getBoolean("error");
                    // Both fields are read before any view changes, so a reply missing either one
                    // shows only the generic message.
                    String sResponseMessage = jsonResponse.getString("responseMessage");

                    CarWashServicesQrCodeAutomaticScanFragment.this.responseMessage.setText(sResponseMessage);

                    if (bError) {
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    } else {
                        // getString throws when transactionId is missing, which routes to the
                        // catch and shows the generic error instead of starting to poll.
                        sTransactionId = jsonResponse.getString("transactionId");
                        // The dialog keeps its spinner here. The close button appears only when
                        // processTransactionStatusUpdate sees a completed transaction.
                        startTimer();
                    }

                } catch (JSONException jsone) {
                    String logMessage = "Error Parsing JSON (Process Automatic Wash QR Code Purchase Asynchronous)... Message [" + jsone.getMessage() + "]";
                    Log.i("INFO", logMessage);

                    CarWashServicesQrCodeAutomaticScanFragment.this.responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String logMessage = "Error in Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous)... Error Message [" + error.getMessage() + "]";
                Log.i("INFO", logMessage);

                CarWashServicesQrCodeAutomaticScanFragment.this.responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        }){

            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();

                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return params;

            }
        };

        //Put the request into the Application queue of http requests to be executed
        automaticWashPurchaseRequest.setShouldCache(false); //Set to false so purchase gets done each time, otherwise Volley will return the previously retrieved response
        //Timeout 0 and no retries
        automaticWashPurchaseRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                1.0F));

        AppManager.getInstance().httpRequestQueue.add(automaticWashPurchaseRequest);

        logMessage = "Invoked Web Service at URL [" + url + "], Post Parameters [" + param.toString() + "]";
        Log.i("INFO", logMessage);

    }

    /**
     * Runs on the Timer thread every 1.5 s. It posts only the stored transaction id to the status
     * endpoint for the POS type. A reply goes to processTransactionStatusUpdate, and a network
     * error is only logged, so the next tick tries again.
     */
    private void getTransactionStatus(){

        Log.i("INFO", "Get Transaction Status");

        // Reads the arguments from the Timer thread each time, so the arguments must still be
        // present while polling runs.
        final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sPosType = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE");

        String url = "";
        // Any type other than exacta uses the unitec status endpoint, matching the endpoint choice
        // in the asynchronous purchase method.
        if(sPosType.equals("exacta")) {
            url = "https://api.example/ws/exacta/getwashbaytriggertransactionstatus.php";
        } else {
            url = "https://api.example/ws/unitec/gettransactionstatus.php";
        }

        //Create a map of the posted parameters to the web service
        Map param = new HashMap();
        param.put("id", sTransactionId);

        //Create JSON object from the HashMap to send to the web server
        JSONObject jsonRequest = new JSONObject(param);

        Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                // This listener runs on the main thread, and processTransactionStatusUpdate still
                // posts to runOnUiThread, which runs the update immediately in that case.
                processTransactionStatusUpdate(jsonResponse);

            }
        };

        Response.ErrorListener onErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors do not touch the dialog or the timer, so a failed poll is invisible to
                // the user apart from the next attempt.
                String logMessage = "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]";
                Log.i("INFO", logMessage);
            }
        };

        JsonObjectRequest getTransactionStatusRequest = new JsonObjectRequest(url, jsonRequest, onSuccessListener, onErrorListener){

            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();

                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return params;

            }
        };

        //Put the request into the Application queue of http requests to be executed
        getTransactionStatusRequest.setShouldCache(false); //Set to false so the status is fetched each time, otherwise Volley will return the previously retrieved response
        //Timeout 0 and no retries
        getTransactionStatusRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                1.0F));

        // Each tick queues a new request whether or not the previous one has returned, so replies
        // can arrive out of order.
        AppManager.getInstance().httpRequestQueue.add(getTransactionStatusRequest);

        String logMessage = "Invoked Web Service at URL [" + url + "], Post Parameters [" + param.toString() + "]";
        Log.i("INFO", logMessage);

    }

}
