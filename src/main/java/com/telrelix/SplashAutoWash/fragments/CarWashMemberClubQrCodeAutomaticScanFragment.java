/*
 * Scans a QR code with the camera and sends it to a remote wash activation service, showing
 * progress in a modal dialog. onViewCreated connects a QR barcode detector to a camera preview.
 * The first detection strips any URL prefix and sets displayedModalDialog so that later frames are
 * ignored. It then picks a synchronous or a polled asynchronous request from the POS type in the
 * fragment arguments. Both request paths open the status dialog first, because their handlers
 * write into the dialog views it stores in fields. The asynchronous path saves a transaction id
 * and polls its status on a timer until the server reports completion.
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
 * The fragment expects its arguments Bundle to hold a serializable HashMap under
 * BUNDLE_PARAMETERS_MAP. The close buttons, the detection processor and the three request methods
 * all read that map. The fragment also casts its activity to TabsActivity to move to another
 * screen.
 */
public class CarWashMemberClubQrCodeAutomaticScanFragment extends Fragment
{
    /**
     * Kept invisible until displayCameraPreview has registered its surface callback; the camera
     * source is started only from that callback's surfaceCreated.
     */
    private SurfaceView cameraView;
    /**
     * Configured for QR codes only. cameraSource feeds it frames, and its processor receives the
     * results off the UI thread, which is why views are touched only through runOnUiThread.
     */
    private BarcodeDetector barcodeDetector;
    /**
     * Built in onViewCreated around barcodeDetector. It is started in surfaceCreated, stopped in
     * surfaceDestroyed and released in onDetach.
     */
    private CameraSource cameraSource;
    /**
     * Label on the scan screen; it gets a fixed detection message once a code is accepted.
     */
    TextView qrCodeValue;
    /**
     * Set to true by the first accepted detection and never reset in this class. Later detections
     * on the same instance only play the tone; they neither open a dialog nor send a request.
     */
    private boolean displayedModalDialog = false;
    /**
     * Set by either onAttach overload and cleared in onDetach. It builds the detector, camera
     * source and dialog, and it is the lock object in receiveDetections.
     */
    Context context;
    /**
     * Created with the fragment at full volume on the music stream and released in onDetach.
     */
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
    /**
     * Assigned by displayQrCodeStatusDialog and then written by every response handler and by
     * processTransactionStatusUpdate. That method must therefore run before any request is queued.
     */
    TextView responseMessage;
    /**
     * Spinner shown while waiting. It is hidden, and the close button shown, once a final result
     * or an error arrives.
     */
    ProgressBar progressBar;
    /**
     * Stays hidden while a request is pending. The dialog cannot be cancelled, so this button is
     * its only way out.
     */
    Button closeDialogButton;
    /**
     * Read by the dialog's close button to choose the next screen. The synchronous success path
     * sets it to true; the polled status copies it when the transaction completes.
     */
    boolean washActivationSuccess = false;
    /**
     * Transaction id returned by the asynchronous trigger call; each polling request sends it as
     * its id parameter.
     */
    String sTransactionId = "";
    /**
     * Null when no poller is running. startTimer creates a timer only when this is null, and
     * stopTimer cancels and clears it, so repeated calls to startTimer do not add pollers.
     */
    Timer timer;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both overloads store the attach context through onAttachToContext, so the field is set
     * whichever one the platform invokes.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place that stores the context used for the Play Services check, the detector, the
     * camera source and the dialog builder.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreate...");
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic_scan, container, false);
        return view;
    }

    /**
     * Builds the scanning pipeline in order: close button, detector, camera source, detection
     * processor, dependency check and, last, the permission check that starts the preview.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onViewCreated...");
        // The fragment must be created with arguments containing this map. It is final so the
        // close listener and the detection processor can capture it. The close button passes the
        // same map back to the QR code page.
        final HashMap parametersMap = (HashMap) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        Button closeButton = (Button) view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.i("INFO","Pressed CLOSE...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
                }
            }
        );
        boolean bGooglePlayServicesAvailable = false;
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
        {
            // Google Play Services Is Available
            bGooglePlayServicesAvailable = true;
        }

        String sLogMessage = "Inside CarWashMemberClubQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available ["+bGooglePlayServicesAvailable+"]... ";
        cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);
        // Making the view visible later, after the callback is registered, creates the surface and
        // triggers surfaceCreated.
        cameraView.setVisibility(View.INVISIBLE);
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The screen size is read in pixels so the requested preview size can be based on it.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int iHeight = displayMetrics.heightPixels;
        int iWidth = displayMetrics.widthPixels;
        // Height is passed as the width argument and width as the height argument. A portrait 1080
        // x 1920 display therefore requests a 1920 x 1080 preview, and CameraSource picks the
        // closest size the camera supports.
        cameraSource = new CameraSource.Builder(context, barcodeDetector).setRequestedPreviewSize(iHeight, iWidth).setAutoFocusEnabled(true).build();
        sLogMessage = sLogMessage + "Camera Window Height ["+iHeight+" px]... Camera Window Width ["+iWidth+" px]... ";

        // Called for each frame the detector finishes, on a detector thread rather than the UI
        // thread.
        barcodeDetector.setProcessor(
            new Detector.Processor<Barcode>()
            {
                @Override
                public void release()
                {
                    // Not Required
                }

                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections)
                {
                    final SparseArray<Barcode> codes = detections.getDetectedItems();
                    // Frames without a QR code arrive as an empty array and are skipped entirely,
                    // so no tone plays for them.
                    if (codes.size() != 0)
                    {
                        // Holds the context's lock while displayedModalDialog is checked and set,
                        // so two callbacks cannot both pass the check.
                        synchronized (context)
                        {
                            // Plays the pip tone for 150 ms on every detection, including
                            // detections after the dialog is open.
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                            // When one frame holds several codes, only the first item is used.
                            String sQrCodeValue = codes.valueAt(0).rawValue;
                            Log.i("INFO","QR Code Detected... Value ["+sQrCodeValue+"]");

                            // Extract Numeric QR Code Value From the URL
                            if (sQrCodeValue.contains("carwashqrcode_"))
                            {
                                // Keeps the text after the last occurrence of the marker. For
                                // example, abc/carwashqrcode_12345 splits into abc/ and 12345, and
                                // 12345 is sent as the QR code id.
                                String[] sSplit = sQrCodeValue.split("carwashqrcode_");
                                sQrCodeValue = sSplit[sSplit.length - 1];
                                Log.i("INFO","Extracted Numeric QR Code from URL ["+sQrCodeValue+"]");
                            }

                            // getActivity is null once the fragment is detached, so a late frame
                            // then opens nothing. The gate is set before posting, so frames that
                            // arrive while the runnable is queued are already ignored.
                            if (getActivity() != null && !displayedModalDialog)
                            {
                                // Copied to a final local so the anonymous Runnable can capture
                                // it.
                                final String sQrCode = sQrCodeValue;
                                displayedModalDialog = true;
                                getActivity().runOnUiThread(
                                    new Runnable()
                                    {
                                        public void run()
                                        {
                                            // Run on the Main UI Thread (Synchronously)
                                            Log.i("INFO", "Execute Code on Main Thread");
                                            qrCodeValue.setText("QR Code Detected");
                                            // The argument map must contain this key; without it
                                            // sPosType is null and the equals call below throws.
                                            final String sPosType = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE");

                                            // exacta and unitec use the polled asynchronous flow.
                                            // washddi and every other value, including mobilepos,
                                            // use the single synchronous call.
                                            if (sPosType.equals("exacta"))
                                            {
                                                processAutomaticWashQrCodeMemberAsynchronous(sQrCode);
                                            }
                                            else if (sPosType.equals("unitec"))
                                            {
                                                processAutomaticWashQrCodeMemberAsynchronous(sQrCode);
                                            }
                                            else if (sPosType.equals("washddi"))
                                            {
                                                processAutomaticWashQrCodeMemberSynchronous(sQrCode);
                                            }
                                            else
                                            {
                                                // Synchronous Calls by Default
                                                processAutomaticWashQrCodeMemberSynchronous(sQrCode);
                                            }
                                        }
                                    }
                                );
                            }
                        }
                    }
                }
            }
        );

        sLogMessage = sLogMessage + "Barcode Detector Is Operational ["+barcodeDetector.isOperational()+"]... ";

        // Detector dependencies can still be downloading on first use. Until they arrive
        // isOperational is false and no detections are delivered, though the camera preview still
        // starts.
        if (!barcodeDetector.isOperational())
        {
            // Dependencies Are Not Yet Available
            Log.i("INFO","Barcode Detector Dependencies Are Not Yet Available");

            // Check for Low Device Storage
            IntentFilter oLowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver for this sticky broadcast only returns its last sticky
            // intent, which is non-null while the low storage condition holds.
            boolean bHasLowStorage = getActivity().registerReceiver(null, oLowStorageFilter) != null;

            sLogMessage = sLogMessage + "Has Low Storage ["+bHasLowStorage+"]... ";
            if (bHasLowStorage)
            {
                Toast.makeText(context,"Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO","Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Runs last so the camera starts only after the processor is attached to the detector.
        configureCamera();
    }

    @Override
    public void onStart()
    {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        // Frees the camera and the tone generator and stops any polling. Without stopTimer the
        // timer thread would keep calling getTransactionStatus after the fragment is gone.
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onDetach...");
        super.onDetach();
        context = null;
        cameraSource.release();
        toneGenerator.release();
        stopTimer();
    }

    /**
     * Below API 23 the grant is given at install and the check is skipped. Without the grant it
     * asks for CAMERA, and onRequestPermissionsResult calls this method again after a grant so the
     * preview then starts.
     */
    private void configureCamera()
    {
        boolean bIsCameraPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Marshmallow+ Requires Runtime Permission for CAMERA
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                bIsCameraPermissionGranted = false;
            }
        }

        Log.i("INFO","Configure Camera... Camera Permission Granted ["+bIsCameraPermissionGranted+"]");
        if (bIsCameraPermissionGranted)
        {
            displayCameraPreview();
        }
        else
        {
            // Request Permission for CAMERA
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 50000);
        }
    }

    /**
     * The callback is registered before the view becomes visible, so it is already in place when
     * the surface is created.
     */
    private void displayCameraPreview()
    {
        Log.i("INFO","Display Camera Preview");
        cameraView.getHolder().addCallback(
            new SurfaceHolder.Callback()
            {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder)
                {
                    Log.i("INFO","Camera Surface Created...");
                    try
                    {
                        // Checked again at surface time. If the grant is absent the surface stays
                        // blank and no error is raised.
                        boolean bIsCameraPermissionGranted = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            // Marshmallow+ Requires Runtime Permission for CAMERA (Assert that it is Granted)
                            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                            {
                                bIsCameraPermissionGranted = false;
                            }
                        }

                        if (bIsCameraPermissionGranted)
                        {
                            // start opens the camera and feeds frames to barcodeDetector. An
                            // IOException from it is only printed, leaving the preview blank.
                            cameraSource.start(cameraView.getHolder());
                        }
                    }
                    catch (IOException ie)
                    {
                        ie.printStackTrace();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
                {
                    Log.i("INFO","Camera Surface Changed...");
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder)
                {
                    Log.i("INFO","Camera Surface Destroyed...");
                    // Stops the camera whenever the surface goes away, for example when this view
                    // is replaced; a later surfaceCreated starts it again.
                    cameraSource.stop();
                }
            }
        );
        cameraView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the modal status dialog and stores its message, spinner and close button in fields
     * for the response handlers. It opens with the spinner showing and the close button gone.
     */
    private void displayQrCodeStatusDialog()
    {
        Log.i("INFO","Display QR Code Status Dialog");
        View view = getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog qrCodeStatusDialog = alertDialogBuilder.create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        View dialogView = inflater.inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(dialogView);
        // Back key and outside touches are both disabled, so the dialog can only be left with the
        // close button.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);
        responseMessage = (TextView) dialogView.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button) dialogView.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.i("INFO","Pressed CLOSE");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    qrCodeStatusDialog.dismiss();
                    // On success it goes to the summary screen with no arguments; otherwise it
                    // returns to the QR code page with the original argument map.
                    if (washActivationSuccess)
                    {
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                    }
                    else
                    {
                        // Return to the QR Code Page
                        final HashMap parametersMap = (HashMap) CarWashMemberClubQrCodeAutomaticScanFragment.this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
                    }
                }
            }
        );
        qrCodeStatusDialog.show();
    }

    /**
     * Blanks seven stored discount club and extras values after a successful activation so a later
     * activation does not reuse them.
     */
    private void resetStoredParameters()
    {
        Log.i("INFO","Reset Stored Parameters");
        SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");
        // commit writes synchronously on the calling thread, which is the UI thread in both
        // callers.
        editor.commit();
    }

    /**
     * Calls getTransactionStatus every 1500 ms after a first 1500 ms delay, on the Timer's own
     * background thread. A poll is queued on each tick even if the previous reply has not arrived.
     */
    private void startTimer()
    {
        Log.i("INFO","Start Timer");
        if (timer == null)
        {
            timer = new Timer();
            TimerTask oTimerTask =
            new TimerTask()
            {
                @Override
                public void run()
                {
                    // Get Transaction Status
                    getTransactionStatus();
                }
            };
            timer.schedule(oTimerTask, 1500, 1500); // Interval is 1.5 seconds
        }
    }

    /**
     * Does nothing when no timer exists, so onDetach and the completion path can both call it.
     */
    private void stopTimer()
    {
        Log.i("INFO","Stop Timer");
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Applies one polled status on the UI thread. Missing fields read as empty strings through
     * optString. Only an explicit Y for transactionComplete ends polling, and only Y for
     * washActivationSuccess counts as success.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse)
    {
        Log.i("INFO","Process Transaction Status Update");
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(
                new Runnable()
                {
                    public void run()
                    {
                        // Run on the Main UI Thread (Synchronously)
                        Log.i("INFO", "UI Thread Run Method");
                        String sTransactionComplete = jsonResponse.optString("transactionComplete");
                        String sMessage = jsonResponse.optString("responseMessage");
                        // Example: transactionComplete Y, washActivationSuccess N and a message.
                        // The message shows, the spinner hides, the close button appears, stored
                        // values are kept and polling stops. With transactionComplete N only the
                        // message changes.
                        boolean bWashActivationSuccess = jsonResponse.optString("washActivationSuccess").equals("Y");

                        // Update Indicators (Message Always Displays)
                        responseMessage.setText(sMessage);

                        if (sTransactionComplete.equals("Y"))
                        {
                            // Stop Progress Indicator and Display Close Button
                            washActivationSuccess = bWashActivationSuccess;
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);

                            // Reset Stored Parameters for Future Wash Activation and Stop Timer
                            if (washActivationSuccess)
                            {
                                // Reset Stored Parameters for Future Wash Activation
                                resetStoredParameters();
                            }
                            stopTimer();
                        }
                    }
                }
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResult)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);

        Log.i("INFO","Got Request Permission Result");
        if (requestCode == 50000)
        {
            // An empty result array, which the platform can deliver when the request is
            // interrupted, is treated as a denial. After a denial the camera view stays invisible
            // and no new prompt is shown.
            if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission was Granted
                Log.i("INFO","Permission for CAMERA Granted");
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(
                         new Runnable()
                         {
                             public void run()
                             {
                                 // Run on the Main UI Thread
                                 Log.i("INFO","Call Configure Camera on Main UI Thread");
                                 // configureCamera now passes the permission check and calls
                                 // displayCameraPreview.
                                 configureCamera();
                             }
                         }
                    );
                }
                else
                {
                     // Not Ideal... In case Not Attached to Current Activity
                     Log.i("INFO","Call Configure Camera on NOT on Main UI Thread");
                     configureCamera();
                }
            }
            else
            {
                // Permission was Denied
                Log.i("INFO","Permission for CAMERA Denied");
            }
        }
    }

    // Processes an Automatic QR Code Member Wash Summary Member Wash Request (Synchronously)
    private void processAutomaticWashQrCodeMemberSynchronous(String sQrCodeId)
    {
        Log.i("INFO", "Process Automatic Wash QR Code Member (Synchronous)... QR Code ID [" + sQrCodeId + "]");
        // Opens the dialog before the request is built, because the listeners below write into its
        // views.
        displayQrCodeStatusDialog();

        // Retrieve Necessary Parameters from the Fragment Arguments
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sCarWashProgramId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
        String sCarWashPlanId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID");
        String sVehiclePlanId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_PLAN_ID");
        String sVehicleId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID");
        String sVehiclePlanEmailAddress = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_PLAN_EMAIL_ADDRESS");
        String sDiscountClub = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String sDiscountClubOrderId = "";
        // Both order ids are optional and are sent as empty strings when the map has no value for
        // them.
        if (parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") != null)
        {
            sDiscountClubOrderId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        }
        String sPosType = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE");

        // Extra Car Wash Member
        String sExtraPlanOrderId = "";
        if (parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null)
        {
            sExtraPlanOrderId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");
        }

        // Retrieve the Local Time
        SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        String sLocalTime  = oSimpleDateFormat.format(currentDate);

        SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sp.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sp.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // If Linked Accounts Feature is Enabled and a Linked Email Address Is Available (Which Will Be the Email Address of the User When Onboarded Through a Linked Account)
        // Then Pass the Linked Email Address as Opposed to the Authenticated User's Unique Identifier
        String sEmailAddress = "N";
        // The linked accounts flag comes from the styles object of the app content; an empty or
        // absent value becomes N.
        if (AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled").isEmpty())
        {
            sEmailAddress = "N";
        }
        else
        {
            sEmailAddress = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");
        }

        // The plan's email is sent only when the flag is exactly Y and that email is non-empty.
        // Any other case, such as flag Y with an empty plan email, sends the stored user email.
        if (sEmailAddress.equals("Y") && sVehiclePlanEmailAddress != null && !sVehiclePlanEmailAddress.isEmpty())
        {
           // Linked Account Feature Is Enabled... And There Is a Valid Email Address
           sEmailAddress = sVehiclePlanEmailAddress;
        }
        else
        {
            // Regular Authenticated User
            sEmailAddress = sUserEmailAddress;
        }

        // Web Service URL
        String sUrl = "";
        // mobilepos and washddi each get their own endpoint; every other type arriving here uses
        // the default endpoint.
        if (sPosType.equals("mobilepos"))
        {
            sUrl = "https://www.carwash-service.example/ws/tunneldevice/processrequestmember.php";
        }
        else if (sPosType.equals("washddi"))
        {
            sUrl = "https://www.carwash-service.example/ws/washddi/automaticwashactivation/processrequestmember.php";
        }
        else
        {
            // Default to "iotdevice"
            sUrl = "https://www.carwash-service.example/ws/iotdevice/automaticwashactivation/processrequestmember.php";
        }

        // Set Post Parameters
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", sLocationId);
        postParams.put("email", sEmailAddress);
        postParams.put("programid", sCarWashProgramId);
        postParams.put("qrcodeid", sQrCodeId);
        postParams.put("localtime", sLocalTime);
        postParams.put("planid", sCarWashPlanId);
        postParams.put("vehicleid", sVehicleId);
        postParams.put("discountclub", sDiscountClub);
        postParams.put("discountcluborderid", sDiscountClubOrderId);
        postParams.put("vehicleplanid", sVehiclePlanId);
        postParams.put("postype", sPosType);
        postParams.put("extrasorderid", sExtraPlanOrderId);

        // Construct a Request
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {
            // Volley delivers this on the main thread, so the dialog views are updated directly.
            @Override
            public void onResponse(JSONObject response)
            {
                // Process Response
                Log.i("INFO","Web Service Response (Process Automatic Wash QR Code Member (Synchronous)) = ["+response.toString()+"]");
                String sMessage;
                try
                {
                    // getBoolean throws JSONException when error is missing or cannot be read as a
                    // boolean. The catch below then shows the generic message.
                    boolean errorExists = response.getBoolean("error");

                    // If First Transaction Is Successful... Increment Special Conditions and Reset Stored Parameters
                    if (!errorExists)
                    {
                        // Indicate Wash Activation Success
                        washActivationSuccess = true;

                        // Reset Stored Parameters For Future Wash Activation (After Successful Transaction)
                        resetStoredParameters();

                        // Increment Special Conditions (If Transaction Is Not "Vacuuming Only")
                        if (!sCarWashProgramId.contains("vacuum"))
                        {
                            // Two review prompt counters, read as 0 when absent, each go up by
                            // one; a stored 2 becomes 3. A program id containing vacuum skips
                            // both.
                            SharedPreferences.Editor editor = sp.edit();
                            int iYelpReviewPromptInteractionCount = sp.getInt("com.telrelix.SplashAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.telrelix.SplashAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", iYelpReviewPromptInteractionCount + 1);
                            int iGoogleReviewPromptInteractionCount = sp.getInt("com.telrelix.SplashAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.telrelix.SplashAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", iGoogleReviewPromptInteractionCount + 1);
                            editor.commit();
                        }
                    }

                    sMessage = response.getString("responseMessage");

                    // Display Response Message
                    responseMessage.setText(sMessage);

                    // Stop Progress Indicator and Display Close Button
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
                catch (JSONException jsonException)
                {
                    Log.i("INFO","Error Parsing JSON (Process Automatic Wash QR Code Member (Synchronous))... Message ["+jsonException.getMessage()+"]");
                    sMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                    // Display Response Message
                    responseMessage.setText(sMessage);

                    // Stop Progress Indicator and Display Close Button
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };
        // Network failures and error status codes land here. washActivationSuccess is not set, so
        // closing the dialog returns to the QR code page.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Display Message
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Synchronous))... Error Message [" + error.getMessage() + "]");
                String sMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                // Display Response Message
                responseMessage.setText(sMessage);

                // Stop Progress Indicator and Display Close Button
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Custom JsonObjectRequest Request to Set Additional HTTP Request Headers
        JsonObjectRequest jsonObjectRequest =
            new JsonObjectRequest(sUrl, new JSONObject(postParams), listener, errorListener)
            {
                /** Passing some request headers * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError
                {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                    return headers;
                }
            };
        // Caching is off so each activation goes to the server.
        jsonObjectRequest.setShouldCache(false);
        // With a retry limit below zero, Volley's retry check fails on the first error, so a
        // failed activation is sent only once and goes straight to the error listener.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Add Request to the Queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log
        Log.i("INFO","Invoked Web Service at URL ["+sUrl+"], Post Parameters ["+postParams.toString()+"]");
    }

    // Processes an Automatic QR Code Member Wash Summary Member Wash Request (Asynchronously)
    private void processAutomaticWashQrCodeMemberAsynchronous(String sQrCodeId)
    {
        Log.i("INFO", "Process Automatic Wash QR Code Member (Asynchronous)... QR Code ID [" + sQrCodeId + "]");
        // As in the synchronous path, the dialog must exist before any response can arrive.
        displayQrCodeStatusDialog();

        // Retrieve Necessary Parameters from the Fragment Arguments
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sCarWashProgramId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
        String sCarWashPlanId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID");
        String sVehiclePlanId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_PLAN_ID");
        String sVehicleId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID");
        String sDiscountClub = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String sDiscountClubOrderId = "";
        if (parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") != null)
        {
            sDiscountClubOrderId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        }
        String sPosType = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE");

        // Retrieve the Local Time
        SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        String sLocalTime  = oSimpleDateFormat.format(currentDate);

        SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sp.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        // This path always sends the stored user email; the linked account choice made in the
        // synchronous path does not apply here.
        String sUserEmailAddress = sp.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");


        // Web Service URL
        String sUrl = "";
        // Only exacta and unitec reach this method from the scanner, and any type other than
        // exacta uses the unitec endpoint.
        if (sPosType.equals("exacta"))
        {
            sUrl = "https://www.carwash-service.example/ws/exacta/washbaytriggermember.php";
        }
        else
        {
            // Default to Unitec
            sUrl = "https://www.carwash-service.example/ws/unitec/washbaytriggermember.php";
        }

        // Set Post Parameters
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", sLocationId);
        postParams.put("email", sUserEmailAddress);
        postParams.put("programid", sCarWashProgramId);
        postParams.put("qrcodeid", sQrCodeId);
        postParams.put("localtime", sLocalTime);
        postParams.put("planid", sCarWashPlanId);
        postParams.put("vehicleid", sVehicleId);
        postParams.put("discountclub", sDiscountClub);
        postParams.put("discountcluborderid", sDiscountClubOrderId);
        postParams.put("vehicleplanid", sVehiclePlanId);
        postParams.put("postype", sPosType);

        // Construct a Request
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // Process Response
                Log.i("INFO","Web Service Response (Process Automatic Wash QR Code Member (Asynchronous)) = ["+response.toString()+"]");
                String sMessage;
                try
                {
                    boolean errorExists = response.getBoolean("error");
                    // The message is read before branching, so a missing responseMessage goes to
                    // the catch even when error is false, and polling never starts.
                    sMessage = response.getString("responseMessage");

                    // Display Response Message
                    responseMessage.setText(sMessage);

                    // On error the dialog finishes at once. On success the spinner keeps running
                    // and the close button stays hidden until a polled status reports completion.
                    if (errorExists)
                    {
                        // Stop Progress Indicator and Display Close Button
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // Retrieve Transaction Identifier and Start Timer
                        String sTransactionId = response.getString("transactionId");
                        // Stored in the field rather than the local, because getTransactionStatus
                        // reads the field on every tick.
                        CarWashMemberClubQrCodeAutomaticScanFragment.this.sTransactionId = sTransactionId;
                        startTimer();
                    }
                }
                catch (JSONException jsonException)
                {
                    Log.i("INFO","Error Parsing JSON (Process Automatic Wash QR Code Member (Asynchronous))... Message ["+jsonException.getMessage()+"]");
                    sMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                    // Display Response Message
                    responseMessage.setText(sMessage);

                    // Stop Progress Indicator and Display Close Button
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };
        // A failed trigger call ends the dialog here. startTimer is reached only from a parsed
        // success, so no polling starts.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Display Message
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Asynchronous))... Error Message [" + error.getMessage() + "]");
                String sMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                // Display Response Message
                responseMessage.setText(sMessage);

                // Stop Progress Indicator and Display Close Button
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Custom JsonObjectRequest Request to Set Additional HTTP Request Headers
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(sUrl, new JSONObject(postParams), listener, errorListener)
                {
                    /** Passing some request headers * */
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError
                    {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Add Request to the Queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log
        Log.i("INFO","Invoked Web Service at URL ["+sUrl+"], Post Parameters ["+postParams.toString()+"]");
    }

    // Get Transaction Status
    private void getTransactionStatus()
    {
        // Runs on the Timer thread and only queues a request; Volley delivers the reply on the
        // main thread to processTransactionStatusUpdate.
        Log.i("INFO","Get Transaction Status");
        // Retrieve Necessary Parameters from the Fragment Arguments
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPosType = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE");

        // Web Service URL
        String sUrl = "";
        // Uses the same exacta and unitec split as the trigger call, so the id goes to the service
        // family that issued it.
        if (sPosType.equals("exacta"))
        {
            sUrl = "https://www.carwash-service.example/ws/exacta/getwashbaytriggertransactionstatus.php";
        }
        else
        {
            // Default to Unitec
            sUrl = "https://www.carwash-service.example/ws/unitec/gettransactionstatus.php";
        }

        // Set Post Parameters
        Map<String, String> postParams = new HashMap<String, String>();
        // Single parameter: the transaction id saved from the trigger response, read at each tick.
        postParams.put("id", sTransactionId);

        // Construct a Request
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // Process Response
                Log.i("INFO","Web Service Response (Get Transaction Status) = ["+response.toString()+"]");
                processTransactionStatusUpdate(response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            // A failed poll is only logged. The timer keeps running, so the next tick tries again
            // and the dialog stays in its waiting state.
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Display Message
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Custom JsonObjectRequest Request to Set Additional HTTP Request Headers
        JsonObjectRequest jsonObjectRequest =
            new JsonObjectRequest(sUrl, new JSONObject(postParams), listener, errorListener)
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError
                {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                    return headers;
                }
            };
        // Same no-cache, no-retry settings as the trigger call; the next timer tick acts as the
        // retry.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Add Request to the Queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log
        Log.i("INFO","Invoked Web Service at URL ["+sUrl+"], Post Parameters ["+postParams.toString()+"]");
    }

}
