/*
 * Scans QR codes with the device camera and, on the first code it sees, sends a timer-activation
 * purchase request to a web service, shows a modal status dialog, and then moves to another screen
 * based on the result. onViewCreated reads the parameter map from the arguments, builds the
 * barcode detector and camera source, registers the detection callback, and calls configureCamera,
 * which either shows the preview or asks for camera permission. The detector callback runs off the
 * main thread; it posts processTimerQrCodePurchase to the UI thread, and that method opens the
 * dialog before sending the request. The Volley listeners then fill in the dialog's views and set
 * timerActivationSuccess, and the dialog's close button reads that flag to pick the next fragment.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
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
import android.view.SoundEffectConstants;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the framework android.app.Fragment, so lifecycle callbacks, getActivity() and
 * requestPermissions come from that class rather than the support library.
 */
public class CarWashServicesQrCodeTimerScanFragment extends Fragment {

    /**
     * Assigned when the fragment is attached and set to null in onDetach; it is used to build the
     * detector, camera source and dialog, and as the lock in the detection callback.
     */
    Context context;
    private SurfaceView cameraView;
    TextView qrCodeValue;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Set to true on the detector thread at the first detection. Nothing here sets it back to
     * false, so each instance of this fragment starts at most one purchase request.
     */
    private boolean displayedModalDialog = false;
    /**
     * Created on first use inside the detection callback and released in onDetach.
     */
    private ToneGenerator toneGenerator;
    /**
     * Becomes true only when the web service reply has "error" set to false; the dialog's close
     * button reads it to decide where to navigate.
     */
    boolean timerActivationSuccess = false;

    /**
     * These three views are assigned in displayQrCodeStatusDialog and later updated by the Volley
     * listeners, so the dialog must be built before the request is sent.
     */
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onAttach(Context)...");

        // Set reference to caller activity
        onAttachToContext(context);
    }

    /**
     * On older API levels only this overload is called. Newer framework versions call it from
     * onAttach(Context), so both may run for one attach; both store the same reference.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onAttach(Activity)...");

        // Set reference to caller activity
        onAttachToContext(activity);
    }

    /**
     * The only place that sets the context field, shared by both onAttach overloads.
     */
    private void onAttachToContext(Context context) {

        // Set reference to caller activity
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer_scan, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onViewCreated...");

        // Get arguments
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        //----------------------------------------------------------------------------------------//
        // Set click listener for CLOSE Button
        //----------------------------------------------------------------------------------------//
        Button closeButton = (Button) v.findViewById(R.id.button_close);
        // The listener captures the argument map, so pressing CLOSE returns to the timer screen
        // with the same parameters this screen received.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //--------------------------------------------------------------------------------//
                // Navigate back to QR Code Timer Fragment (passing in parameters)
                //--------------------------------------------------------------------------------//
                Log.i("INFO", "Pressed CLOSE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
            }
        });
        //----------------------------------------------------------------------------------------//

        // Get flags
        String logMessage = "Inside CarWashServicesQrCodeTimerScanFragment (onCreate)... ";
 
        // The availability result is only logged; scanning is set up whether or not Play services
        // report SUCCESS.
        int googlePlayAvailableFlag = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        boolean isGooglePlayAvailable = (googlePlayAvailableFlag == ConnectionResult.SUCCESS);
        logMessage = logMessage + "Google Play Services Available [" + isGooglePlayAvailable + "]... ";

        cameraView = (SurfaceView) v.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView) v.findViewById(R.id.text_qrcodevalue);
        // The preview stays hidden until displayCameraPreview runs, which happens only once camera
        // permission is confirmed.
        cameraView.setVisibility(View.INVISIBLE);

        // Create an instance of the BarcodeDetector class and setup Context
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        // Determine the available window size on the device, which is used to set the appropriate Camera Preview Size
        DisplayMetrics dm = new DisplayMetrics();
        // Full display size in pixels. For example, a 1080x2340 portrait screen requests a
        // 2340x1080 preview, and CameraSource chooses the nearest size the camera supports.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int cameraPreviewWindowHeight = dm.heightPixels;
        int cameraPreviewWindowWidth = dm.widthPixels;

        // Setup Camera Source
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                                    .setRequestedPreviewSize(cameraPreviewWindowHeight, cameraPreviewWindowWidth)
                                    .setAutoFocusEnabled(true)
                                    .build();

        logMessage = logMessage + "Camera Window Height [" + cameraPreviewWindowHeight + " px]... ";
        logMessage = logMessage + "Camera Window Width [" + cameraPreviewWindowWidth + " px]... ";

        // Add event
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {}

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Called by the detector for every processed camera frame, on a background thread
                // rather than the UI thread.
                final SparseArray<Barcode> qrCodes = detections.getDetectedItems();

                // Frames with no QR code are ignored, so no beep and no purchase happen until a
                // code is in view.
                if (qrCodes.size() != 0) {
                    // Serializes the callback body, so creating the tone generator and the
                    // check-and-set of displayedModalDialog act as one step if detections overlap.
                    synchronized (context) {

                        if (toneGenerator == null) {
                            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        }
                        // The beep comes before the displayedModalDialog check, so it sounds for
                        // every frame that contains a code, even after the dialog is already up.
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                        // Only the first item in the detections array is used when several codes
                        // are in the same frame.
                        String codeValue = qrCodes.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + codeValue + "]");

                        // Extract Numeric QR Code value, assuming the URL contains the pattern: carwashqrcode_
                        if(codeValue.contains("carwashqrcode_")) {
                            String qrCodeArr[] = codeValue.split("carwashqrcode_");
                            codeValue = qrCodeArr[qrCodeArr.length - 1];
                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + codeValue + "]");
                        }

                        // getActivity() is null once the fragment is detached; detections that
                        // arrive after that are dropped.
                        if(getActivity() != null) {
                            // Only display the QR Code Detected Message once
                            // There can be a lag between displaying the message and actual closing the dialog
                            if(!displayedModalDialog) {
                                final String sQrCodeValue = codeValue;
                                // The flag is set here on the detector thread before the runnable
                                // is posted, so frames that arrive before the UI thread runs it
                                // are already filtered out.
                                displayedModalDialog = true;
                                // The dialog and view updates must run on the main thread, not on
                                // the detector's thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Log.i("INFO", "Execute Code on Main Thread");
                                        // The label changes and the purchase starts in the same
                                        // UI-thread runnable, so the dialog from
                                        // processTimerQrCodePurchase opens right after the label
                                        // is set.
                                        qrCodeValue.setText("QR Code Detected");

                                        // Initiate Car Wash Purchase using QR Code ID
                                        processTimerQrCodePurchase(sQrCodeValue);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        // Can be false while the detector's native dependencies are still being fetched. The
        // camera is still configured below, but frames will not produce detections until the
        // detector becomes operational.
        boolean isBarcodeDetectorOperational = barcodeDetector.isOperational();
        logMessage = logMessage + "Barcode Detector Is Operational [" + isBarcodeDetectorOperational + "]... ";

        // Check availability of the Barcode Detector
        if (!isBarcodeDetectorOperational) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            // Check for low storage.  If there is low storage, the native library will not be downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky broadcast for this action. A
            // non-null result means the device is currently in the low-storage state.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;
            logMessage = logMessage + "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO","Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Configure App to Use Camera to Scan QR Codes
        configureCamera();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onDetach...");
        super.onDetach();

        // Clear reference to caller activity
        context = null;

        // Stop the Camera Resources
        cameraSource.release();

        // Release the Tone Generator
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Runtime permission is checked only on API 23 and above; on earlier versions the permission
     * granted at install time is enough, so the preview is shown directly.
     */
    private void configureCamera() {
        boolean isCameraPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The check uses the application object from AppManager, not the fragment's context
            // field.
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                isCameraPermissionGranted = false;
            }
        }
        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + isCameraPermissionGranted + "]");

        if (isCameraPermissionGranted) {
            displayCameraPreview();
        } else {
            // The request code 50000 must match the check in onRequestPermissionsResult, which
            // calls configureCamera again once permission is granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 50000);
        }
    }

    /**
     * The camera is driven by the surface lifecycle: it starts when the surface is created and
     * stops when it is destroyed. The view is made visible only after the callback is added, so
     * the surface creation that starts the camera is reported to this callback.
     */
    private void displayCameraPreview() {
        Log.i("INFO", "Display Camera Preview");

        // Setup callback from Surface View
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("INFO", "Camera Surface Created...");
                try {
                    // Permission is checked again here because the surface can be recreated later,
                    // and starting the camera source without camera permission is not allowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            cameraSource.start(cameraView.getHolder());
                        }
                    }else{
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException ie) {
                    // A failed start is only logged, so the preview stays blank and no detections
                    // arrive.
                    ie.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stopping here frees the camera while the surface is gone, and the next
                // surfaceCreated starts it again; the source itself is released only in onDetach.
                cameraSource.stop();
            }
        });
        cameraView.setVisibility(View.VISIBLE);

    }

    /**
     * Builds and shows the status dialog with a spinner. It fills the fields that the response and
     * error listeners later update, so it must be called before the request is queued.
     */
    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Create and inflate dialog
        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(dialogView);
        // With cancel and outside-touch both off, the dialog can only be left through its close
        // button, which stays hidden until a reply or error arrives.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) dialogView.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        //--------------------------------------------------------------------------------------------//
        // Set click listener on CLOSE Button
        //--------------------------------------------------------------------------------------------//
        closeDialogButton = (Button) dialogView.findViewById(R.id.button_qr_code_status_close);
        // Hidden until a listener makes it visible, so the user cannot navigate away while the
        // request is still pending.
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed CLOSE");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                qrCodeStatusDialog.dismiss();

                // On success the next screen depends on whether a card transaction ID was passed
                // in; on failure the user goes back to the timer screen with the original
                // parameters.
                if(timerActivationSuccess) {

                    //---------------------------------------------------------------------------------//
                    // Transition to the Car Wash Services QR Code Timer Count Up Fragment after
                    // the dialog closes
                    //---------------------------------------------------------------------------------//
                    HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    String transactionId = parametersMap.get("com.telrelix.SplashAutoWash.KEY_TRANSACTION_ID");
                    // A non-empty transaction ID means a card was used; the parameter map is then
                    // passed on to the count-up screen instead of being cleared.
                    if(!transactionId.isEmpty()) {
                        //-------------------------------------------------------------------------------------------//
                        // The transaction Id will not be empty if the user paid with a payment card.
                        //-------------------------------------------------------------------------------------------//

                        // Upon successful car wash purchase, set flag to indicate a timer is active
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        // Stores a persistent flag saying that a count-up timer is running; commit
                        // writes it synchronously before the fragment switch below.
                        sharedPreferencesEditor.putBoolean("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", true);
                        sharedPreferencesEditor.commit();

                        ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimerCountUp", "", false, parametersMap);
                    }else{
                        //-------------------------------------------------------------------------------------------//
                        // The user paid with a course of action other than a card.
                        //-------------------------------------------------------------------------------------------//

                        // Delete stored QR Code Timer parameters
                        resetStoredParameters();

                        // The first child of the bottom button bar is treated as the first tab;
                        // its tag is a TabsActivity.MenuItem, which supplies both the fragment id
                        // and the menu item id used below.
                        LinearLayout selectedTab = (LinearLayout)((TabsActivity) getActivity()).getBottomButtonBar().getChildAt(0);
                        String selectedTabTag = ((TabsActivity.MenuItem) selectedTab.getTag()).getFragmentId();
                        String selectedMenuItem = ((TabsActivity.MenuItem) selectedTab.getTag()).getMenuItemId();

                        // Transition to the first tab's fragment after the dialog closes
                        ((TabsActivity) getActivity()).highlightSelectedTab(selectedMenuItem);
                        ((TabsActivity) getActivity()).displayFragment(selectedTabTag, "", false, null);
                    }

                }else{
                    // Navigate back to QR Code Timer Fragment (passing in parameters)
                    HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
                }
            }
        });
        //--------------------------------------------------------------------------------------------//

        // Display dialog
        qrCodeStatusDialog.show();
    }

    /**
     * Overwrites the five stored QR-timer values with empty strings rather than removing the keys,
     * so later reads get "" instead of their default value. commit writes the changes
     * synchronously.
     */
    private void resetStoredParameters() {

        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "");
        sharedPreferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
        sharedPreferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");
        sharedPreferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_POS_TYPE", "");
        sharedPreferencesEditor.commit();
    }

    /**
     * Only request code 50000 is handled. grantResults can be empty if the request is interrupted,
     * which the length check treats as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 50000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for CAMERA Granted");

                // When there is an activity, configureCamera is posted to its UI thread; otherwise
                // it is called directly on the current thread.
                if(getActivity() != null) {
                    // Call the Configure Camera code on the UI Thread
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");
                            configureCamera();
                        }
                    });
                }else{
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                    configureCamera();
                }
            } else {
                // On denial the preview stays hidden and nothing is scanned; the user can still
                // leave with the CLOSE button.
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    /**
     * Opens the status dialog first, then gathers values from the argument map and shared
     * preferences, picks an endpoint by POS type, and queues one POST. The dialog is filled in
     * later by the response or error listener.
     */
    private void processTimerQrCodePurchase(String qrCodeId) {

        Log.i("INFO", "Process Timer QR Code Purchase... QR Code ID [" + qrCodeId + "]");
        displayQrCodeStatusDialog();

        // Get stored parameters
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // These values come from the fragment's argument map, whose keys differ from the
        // KEY_QR_CODE_TIMER_* keys that resetStoredParameters clears.
        final String orderReferenceId = parametersMap.get("com.telrelix.SplashAutoWash.KEY_ORDER_REFERENCE_ID");
        final String programId = parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
        final String posType = parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE");
        final String sPreAuthorizationTransactionId = parametersMap.get("com.telrelix.SplashAutoWash.KEY_TRANSACTION_ID");

        // Set current date/time
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Despite its name, localTime holds only the calendar date in yyyy-MM-dd form, with no
        // time of day, using the device's default time zone.
        String localTime = simpleDateFormat.format(new Date());

        // Get preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both preference values fall back to an empty string when they were never stored, and
        // that empty string is sent as is.
        final String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        final String userEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceUrl;
        // The comparison is exact and case-sensitive; any value other than "washddi" selects the
        // iotdevice endpoint.
        if(posType.equals("washddi")) {
            webServiceUrl = "https://api.carwash-services.example/ws/washddi/timeractivation/processrequestpurchase.php";
        }else{
            webServiceUrl = "https://api.carwash-services.example/ws/iotdevice/timeractivation/processrequestpurchase.php";
        }

        // Store parameters to send in HTTP POST call
        Map<String,String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", userEmailAddress);
        params.put("orderid", orderReferenceId);
        params.put("programid", programId);
        params.put("qrcodeid", qrCodeId);
        params.put("localtime", localTime);
        // When no card was used, this is the empty transaction ID from the argument map.
        params.put("transactionid", sPreAuthorizationTransactionId);

        // Create JSONObject Web Service Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responseJsonObject) {

                // Volley delivers this callback on the main thread, so the dialog views can be
                // updated directly.
                Log.i("INFO", "Web Service Response (Process Timer QR Code Purchase) = [" + responseJsonObject.toString() + "]");
                try {
                    // Process the response JSONObject
                    if(!responseJsonObject.getBoolean("error")) {
                        // Read later by the dialog's close button to choose between the success
                        // path and going back to the timer screen.
                        timerActivationSuccess = true;
                        if(sPreAuthorizationTransactionId.isEmpty()) {
                            //------------------------------------------------------------------------------------//
                            // Only reset the stored parameters if no payment card was used.  If a payment card
                            // was used, the saved parameters will need to be passed into the next fragment.
                            //------------------------------------------------------------------------------------//
                            resetStoredParameters();
                        }
                    }
                    // The server's text is shown for both success and failure replies; a missing
                    // "responseMessage" also goes to the catch block.
                    String sResponseMessage = responseJsonObject.getString("responseMessage");

                    responseMessage.setText(sResponseMessage);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                } catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Process Timer QR Code Purchase)... Message [" + ex.getMessage() + "]");

                    // Parsing failures show a fixed message; timerActivationSuccess keeps its
                    // current value, so close normally leads back to the timer screen.
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. " +
                                            "Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Create JSON Object Web Service Error Listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Log error
                Log.i("INFO", "Error in Web Service Response (Process Timer QR Code Purchase)... Error Message [" + error.getMessage() + "]");

                // Network, timeout and HTTP error statuses all end here and show the same fixed
                // message as a parsing failure.
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. " +
                                        "Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Create JSON Object Request
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl,
                                                                            new JSONObject(params),
                                                                            responseListener,
                                                                            errorListener) {
            // Set Headers
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The access token is read from AppManager each time Volley builds the request
                // headers.
                Map<String,String> headers = new HashMap<String,String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Make the HTTP request
        jsonObjectRequest.setShouldCache(false);
        // A timeout of 0 and a maximum retry count of -1: after the first failed attempt the retry
        // count already exceeds the maximum, so the request is sent only once.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1));
        // Uses the shared request queue held by AppManager; the listeners above run when this
        // single request completes or fails.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + params.toString() + "]");
    }
}
