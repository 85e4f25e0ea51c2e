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
 * This Fragment makes up the QR Code Scan Sub-Tab of the Car Wash Member Club Tab
 */
public class CarWashMemberClubQrCodeTimerScanFragment extends Fragment {

    /**
     * Assigned in onAttach and cleared in onDetach. It is also used as the lock object while
     * handling detections.
     */
    Context context;
    TextView qrCodeValue;
    private SurfaceView cameraView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Set on the detector thread once a code has been handed to processing, and checked there
     * before any new one is dispatched. Nothing here resets it, so each fragment instance
     * processes at most one scan.
     */
    private boolean displayedModalDialog = false;
    private ToneGenerator toneGenerator;
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;
    boolean timerActivationSuccess = false;

    /**
     * Both onAttach overloads store the same reference, so if both are called it is simply
     * assigned twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Every code path that needs a Context reads this field, so it must be set before
     * onViewCreated runs.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * This is the first of the Fragment lifecycle methods that is invoked after
     * the Fragment instance is created. It is used to initialize the Fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreate...");
    }

    /**
     * This is the second of the Fragment lifecycle methods that is invoked after
     * the Fragment instance is created. It is used create the UI of the Fragment.
     * It should be overridden to inflate the Fragment's UI and return it to the
     * calling Activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer_scan, container, false);

        return view;
    }

    /**
     * This is the third of the Fragment lifecycle methods that is invoked after
     * the Fragment instance is created. It is used to perform post view creation
     * code. It should be overridden to perform any code needed after the
     * Fragment's UI has been created but before it describes on screen.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onViewCreated...");

        // Get Parameters From the Arguments Bundle
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get the Close Button
        final Button closeButton = (Button) view.findViewById(R.id.button_close);

        // Setup the Click Listener
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {

                Log.i("INFO", "Pressed CLOSE...");

                // Play the Button Click Sound Effect
                clickedView.playSoundEffect(SoundEffectConstants.CLICK);

                // Display the Car Wash Member Club QR Code Tab Fragment
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            }
        });

        // Declare Variables
        boolean playServicesAvailable = false;
        boolean lowStorage = false;

        // To Use Google Play Services & the Mobile Vision API, It Must be Available
        int googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // This result is only logged; the detector and camera are set up either way.
        playServicesAvailable = googlePlayServicesAvailable == ConnectionResult.SUCCESS;

        // Build the Log Message
        String logMessage = "Inside CarWashMemberClubQrCodeTimerScanFragment (onCreate)... ";
        logMessage += "Google Play Services Available [" + playServicesAvailable + "]... ";

        // Get the SurfaceView & Element References
        cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);

        // Hide the Camera View For Now
        cameraView.setVisibility(View.INVISIBLE);

        // Initialize the QRCode Barcode Detector
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        // Get a Reference to the Display Metrics to Access the Surface View Height & Width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Get the Surface View Height & Width
        int cameraViewHeightInPixels = displayMetrics.heightPixels;
        int cameraViewWidthInPixels = displayMetrics.widthPixels;

        // Setup the Camera Source
        cameraSource = new CameraSource.Builder(context, barcodeDetector).setRequestedPreviewSize(cameraViewHeightInPixels, cameraViewWidthInPixels).setAutoFocusEnabled(true).build();

        // Add Camera Window Dimensions Information
        logMessage += "Camera Window Height [" + cameraViewHeightInPixels + " px]... ";
        logMessage += "Camera Window Width [" + cameraViewWidthInPixels + " px]... ";

        // Set the Barcode Detector Listener
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {
            }
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                // Get the Detected Items
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                // Check if We Have Barcodes to Process
                if(barcodes.size() != 0) {

                    // Synchronize Access
                    synchronized (context) {

                        // Play the Barcode Detection Tone
                        if (toneGenerator == null) {
                            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        }
                        // The tone plays for every frame that contains a code, including frames
                        // after the first code has been handled, because it runs before the
                        // displayedModalDialog check.
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                        // Get the QR Code Raw Value
                        String qrCodeContent = barcodes.valueAt(0).rawValue;

                        Log.i("INFO", "QR Code Detected... Value [" + qrCodeContent + "]");

                        // Check the URL Type
                        if(qrCodeContent.contains("carwashqrcode_")) {

                            // Get the QR Code Unique Numeric ID From the URL
                            String [] urlComponents = qrCodeContent.split("carwashqrcode_");

                            // Get the QR Code Unique Numeric ID Number
                            qrCodeContent = urlComponents[urlComponents.length - 1];

                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + qrCodeContent + "]");
                        }

                        // Update the UI With the Raw Value
                        if(getActivity() != null && displayedModalDialog == false) {

                            // Switch to the UI Thread to Update the TextView
                            final String qrCodeToProcess = qrCodeContent;
                            displayedModalDialog = true;
                            // Processing shows a dialog and starts a network request, both of
                            // which need the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Log.i("INFO", "Execute Code on Main Thread");

                                    // Update the Status Message
                                    qrCodeValue.setText("QR Code Detected");

                                    processTimerQrCodeMember(qrCodeToProcess);
                                }
                            });
                        }
                    }
                }
            }
        });

        // Add Barcode Detector & Play Services Dependency Status Information
        logMessage += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        // Check the Barcode Detectors Operational Status
        if(barcodeDetector.isOperational() == false) {

            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            // Check for Low Storage Space
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Passing a null receiver returns the current sticky broadcast without registering
            // anything. A non-null result means the low-storage broadcast is currently in effect.
            Intent lowStorageIntent = getActivity().registerReceiver(null, lowStorageFilter);
            // True only while the low-storage condition is active.
            lowStorage = (lowStorageIntent != null) ? true : false;

            // Add Separator & Low Storage Information
            logMessage += "Has Low Storage [" + lowStorage + "]... ";

            // Check for Low Storage Space
            if(lowStorage) {

                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();

                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Configure the Use of the Camera
        configureCamera();
    }

    /**
     * This is a fragment lifecycle method that gets triggered just before the
     * Fragment instance describes visually.
     */
    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onStart...");

        super.onStart();
    }

    /**
     * This is a fragment lifecycle method that gets triggered just prior to the
     * Fragment instance describing off screen.
     */
    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onStop...");

        super.onStop();
    }

    /**
     * This is a fragment lifecycle method that gets triggered when the Fragment
     * instance is detached.
     */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onDetach...");

        super.onDetach();

        // Clear the Context Reference
        context = null;

        // Release the Camera Resources
        cameraSource.release();

        // Release the Tone Generator
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * This method is used to configure the use of the camera.
     */
    private void configureCamera()
    {
        // Declare Variables
        boolean cameraAccessPermissionGranted = false;

        // Check if the Camera Access Permission is Granted
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            // Before Android 6.0 the permission is granted at install time, so only newer versions
            // are checked at runtime.
            if(ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraAccessPermissionGranted = true;
            } else {
                cameraAccessPermissionGranted = false;
            }
        } else {
            cameraAccessPermissionGranted = true;
        }

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + cameraAccessPermissionGranted + "]");

        // Determine If We Are Allowed to Access the Camera
        if(cameraAccessPermissionGranted) {

            // Display the Camera Preview
            displayCameraPreview();
        } else {

            // Request the Camera Permission. The activity will prompt the user for their permission.  If the permission
            // is granted, the method onRequestPermissionsResult, if implemented, will be called. If it is not granted,
            // the user must grant the Camera permission from the device settings.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 50000);
        }
    }

    /**
     * This method is used to display the Camera Preview
     */
    private void displayCameraPreview() {

        Log.i("INFO", "Display Camera Preview");

        // Configure the Camera Preview Surface View
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                Log.i("INFO", "Camera Surface Created...");

                try {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // CameraSource.start needs the camera permission, so it is re-checked when
                        // the surface appears. If the permission is missing the preview stays
                        // blank without any message.
                        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    cameraSource.start(cameraView.getHolder());
                } catch (IOException e) {
                    // A start failure is only printed; the preview stays empty and no detections
                    // arrive.
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops frame delivery when the surface goes away. A new surface calls
                // surfaceCreated again, which restarts the source.
                cameraSource.stop();
            }
        });

        // Display the Camera Preview
        cameraView.setVisibility(View.VISIBLE);
    }

    /**
     * This method is used to display the QR Code Status Dialog.
     */
    private void displayQrCodeStatusDialog() {

        Log.i("INFO", "Display QR Code Status Dialog");

        // Play the Button Click Sound Effect
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Create a Reference to the Parent Activity's AlertDialog Builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // Create the AlertDialog Object
        final AlertDialog qrCodeStatusDialog = alertDialogBuilder.create();

        // Inflate the QR Code Status Dialog Layout
        View qrCodeStatusDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);

        // Set the LayoutinflaterView as the AlertDialog's view
        qrCodeStatusDialog.setView(qrCodeStatusDialogView);
        // The dialog can only be closed with its close button, which stays hidden until the
        // request finishes.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        // Get the QR Code Status Dialog UI Elements
        responseMessage = (TextView) qrCodeStatusDialogView.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar) qrCodeStatusDialogView.findViewById(R.id.progress_spinner_qr_code_status);

        // Show the Progress Spinner
        progressBar.setVisibility(View.VISIBLE);

        // Get the Close Dialog Button
        closeDialogButton = (Button) qrCodeStatusDialogView.findViewById(R.id.button_qr_code_status_close);

        // Hide the Close Dialog Button Initially
        closeDialogButton.setVisibility(View.GONE);

        // Add the Close Button Click Listener
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {

                Log.i("INFO", "Pressed CLOSE");

                // Play Click Sound Effect
                clickedView.playSoundEffect(SoundEffectConstants.CLICK);

                // Close the QR Code Status Dialog
                qrCodeStatusDialog.dismiss();

                // Check if the Timer Was Not Successfully Activated
                if(timerActivationSuccess == false) {

                    // Get Parameters From the Arguments Bundle
                    HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    // Display the Car Wash Member Club QR Code Timer Content Fragment
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
                } else {

                    // Get Parameters From the Arguments Bundle
                    HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    Boolean qrCodeTransactionIdSet = false;

                    // Reference the Shared Preferences
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                    // Check if a QR Code Timer Transaction ID Was Set
                    String qrCodeTransactionId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
                    // The empty-string default doubles as the "not set" marker, matching the empty
                    // strings written by resetStoredParameters.
                    if(qrCodeTransactionId.isEmpty() == false) {
                        qrCodeTransactionIdSet = true;
                    }

                    // Check if a QR Code Timer Transaction ID Is Available
                    if(qrCodeTransactionIdSet == true) {

                        // Reference the Shared Preferences Editor
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                        // Set the Car Wash Member Timer Count-Up Started Flag to True
                        sharedPreferencesEditor.putBoolean("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", true);

                        // Commit the Changes to Shared Preferences
                        sharedPreferencesEditor.commit();

                        // Display the Car Wash Member Club QR Code Timer Counting-Up Fragment
                        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
                    } else {

                        // Reset the Stored Parameters
                        resetStoredParameters();

                        // Get the 1st Tab of the Bottom Button Bar Linear Layout Object
                        LinearLayout linearLayout = (LinearLayout)((TabsActivity)getActivity()).getBottomButtonBar().getChildAt(0);

                        // Get the TAB Object From the LinearLayout's Tag
                        TabsActivity.MenuItem tab = (TabsActivity.MenuItem)linearLayout.getTag();

                        // Get the Fragment ID
                        String fragmentId = tab.getFragmentId();

                        // Get the Menu Item ID
                        String menuItemId = tab.getMenuItemId();

                        // Set the 1st Tab of the Bottom Button Bar to Look Highlighted
                        ((TabsActivity)getActivity()).highlightSelectedTab(menuItemId);

                        // Set the 1st Tab Fragment as the Tab Fragment Root
                        ((TabsActivity)getActivity()).displayFragment(fragmentId, "", false, null);
                    }
                }
            }
        });

        // Show the QR Code Status Dialog
        qrCodeStatusDialog.show();
    }

    /**
     * This method is used to reset all stored parameters related to the member QR code timer.
     */
    private void resetStoredParameters() {

        Log.i("INFO", "Reset Stored Parameters");

        // Reference the Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        // Reset All of the Stored Values
        sharedPreferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
        sharedPreferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
        sharedPreferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
        sharedPreferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        sharedPreferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
        sharedPreferencesEditor.putBoolean("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);

        // Persist the Cleared Values
        sharedPreferencesEditor.commit();
    }

    /**
     * This is a callback method that is triggered by the activity once the user
     * has responded to the permission request.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // Check the Request Code and See if Permission Was Granted
        if(requestCode == 50000)
        {
            // grantResults is empty when the permission request is interrupted, which is handled
            // as a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                Log.i("INFO", "Permission for CAMERA Granted");

                // Configure the Camera
                if(getActivity() != null) {
                    // runOnUiThread runs the code immediately when already on the UI thread and
                    // posts it otherwise.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.i("INFO", "Call Configure Camera on Main UI Thread");

                            configureCamera();
                        }
                    });
                } else {

                    // Without an activity the camera is configured on whatever thread delivered
                    // the result.
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");

                    configureCamera();
                }
            }
            else
            {
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    /**
     * This method is used to complete the processing of a QR Code scan for the QR Code Timer (Member).
     */
    private void processTimerQrCodeMember(String qrCodeId) {

        // Runs on the UI thread, called from the runnable posted by the detection processor.
        Log.i("INFO", "Process Timer QR Code Member... QR Code ID [" + qrCodeId + "]");

        // Display the QR Code Status Dialog
        displayQrCodeStatusDialog();

        // Get Parameters From the Arguments Bundle
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String programId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
        String planId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID");
        String vehiclePlanId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_PLAN_ID");
        String vehicleId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID");
        String discountClub = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        // Only this value defaults to an empty string when absent. The other parameters stay null
        // if their keys are missing from the map.
        String discountClubOrderReferenceId = (parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null) ? "" : (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");

        // Get the Local Time
        String pattern = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        String localTime = simpleDateFormat.format(new Date());

        // Reference the Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Get the Location ID & User Email Address From Shared Preferences
        String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        // Both values fall back to empty strings when nothing has been stored.
        String userEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // Build the HashMap of Calling Parameters
        Map<String, String> params = new HashMap<String, String>();

        // These keys are the field names sent in the JSON body.
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", userEmailAddress);
        params.put("programid", programId);
        params.put("qrcodeid", qrCodeId);
        params.put("localtime", localTime);
        params.put("planid", planId);
        params.put("vehicleid", vehicleId);
        params.put("discountclub", discountClub);
        params.put("discountcluborderid", discountClubOrderReferenceId);
        params.put("vehicleplanid", vehiclePlanId);

        // Create the Volley Response Listener
        Response.Listener volleyPostReceieverListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Volley delivers responses on the main thread, so the dialog views can be updated
                // directly.
                Log.i("INFO", "Web Service Response (Process Timer QR Code Member) = [" + response.toString() + "]");

                try {

                    // Get the JSON Error Object
                    boolean error = response.getBoolean("error");

                    // Check If There Was an Execution Error
                    if(error == false)
                    {
                        // Timer Activation Succeeded
                        timerActivationSuccess = true;
                    }

                    // Get the Transaction ID
                    String transactionId = response.optString("transactionId");

                    // Reference the Shared Preferences Editor
                    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                    // Set the QR Code Timer Transaction ID
                    sharedPreferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", transactionId);

                    // Persist the Transaction ID Value
                    sharedPreferencesEditor.commit();

                    // Get the Transaction Status Message
                    String responseMessage = response.optString("responseMessage");

                    // Set the Response Message in the Text View
                    CarWashMemberClubQrCodeTimerScanFragment.this.responseMessage.setText(responseMessage);

                    // Hide the Progress Bar
                    CarWashMemberClubQrCodeTimerScanFragment.this.progressBar.setVisibility(View.GONE);

                    // Display the Close Dialog Button
                    CarWashMemberClubQrCodeTimerScanFragment.this.closeDialogButton.setVisibility(View.VISIBLE);

                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Process Timer QR Code Member)... Message [" + e.getMessage() + "]");

                    // Show a QR Code Error Message
                    CarWashMemberClubQrCodeTimerScanFragment.this.responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    // Hide the Progress Bar
                    CarWashMemberClubQrCodeTimerScanFragment.this.progressBar.setVisibility(View.GONE);

                    // Display the Close Dialog Button
                    CarWashMemberClubQrCodeTimerScanFragment.this.closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Create the Volley Error Listener
        Response.ErrorListener volleyPostErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // getMessage can be null for some Volley errors, in which case the log shows
                // "null".
                Log.i("INFO", "Error in Web Service Response (Process Timer QR Code Member)... Error Message [" + error.getMessage() + "]");

                // Show a QR Code Error Message
                CarWashMemberClubQrCodeTimerScanFragment.this.responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                // Hide the Progress Bar
                CarWashMemberClubQrCodeTimerScanFragment.this.progressBar.setVisibility(View.GONE);

                // Display the Close Dialog Button
                CarWashMemberClubQrCodeTimerScanFragment.this.closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Create the Post Object
        String urlPrivateActivation = "https://www.mobile-backend.example/ws/iotdevice/timeractivation/processrequestmember.php";
        JSONObject parameters = new JSONObject(params);
        // Because a JSON body is supplied and no method is given, Volley sends this request as a
        // POST.
        JsonObjectRequest postObject = new JsonObjectRequest(urlPrivateActivation, parameters, volleyPostReceieverListener, volleyPostErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<String, String>();

                // Set the Access Token Header Parameter
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        // Set the Post Object Cache and Retry Policy
        postObject.setShouldCache(false);
        // A zero initial timeout with a max retry count of -1 means Volley never retries. The
        // activation request goes out exactly once, and a slow or failed reply ends in the error
        // listener rather than a second activation.
        postObject.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the Post Object to the Volley Request Queue
        AppManager.getInstance().httpRequestQueue.add(postObject);

        Log.i("INFO", "Invoked Web Service at URL [" + urlPrivateActivation + "], Post Parameters [" + params.toString() + "]");
    }
}
