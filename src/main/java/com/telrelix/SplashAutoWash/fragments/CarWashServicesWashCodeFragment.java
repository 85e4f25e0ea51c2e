/*
 * Shows the wash code a customer enters or scans at the wash, and keeps that code across visits
 * until the customer confirms they are done. onViewCreated reads the launch arguments map and then
 * replaces its values with any code saved in shared preferences. Only when nothing is saved does
 * it ask the server for a new code: a plain purchase, or a pre-authorised one when a transaction
 * id is present. Each response fills the fields and is written back to the same preference keys,
 * and refreshView redraws the labels, the optional barcode image and the age warning from those
 * fields. On the pre-authorised path a timer polls the transaction status until it reports
 * completion, and confirming Finished clears the saved keys and returns to the services screen.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.telrelix.SplashAutoWash.utilities.CarWashExtraItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesWashCodeFragment extends Fragment
{
    /**
     * Host context stored on attach and set to null in onDetach. displayWashCodeErrorAlert falls
     * back to the activity or the AppManager instance when it is null.
     */
    Context context;

    /**
     * Service id, program id and program name come from the arguments or from stored preferences,
     * and are saved back with each new code.
     */
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    /**
     * Extras listed after the program name. The list stays empty unless the arguments or stored
     * preferences hold a serialized list.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<>();
    /**
     * Text shown as the wash code. onViewCreated starts it as the placeholder "....." until a
     * stored or fetched code replaces it.
     */
    String sWashCode;
    String sFreeVacuumCode;
    /**
     * Value drawn as the barcode image. When it is empty, refreshView requests no image.
     */
    String sBarcodeValue;
    /**
     * Barcode symbology passed to the image URL. The value "qrcode" switches to the other
     * endpoint.
     */
    String sBarcodeType;
    /**
     * Fraction of the screen width for the barcode image. It is kept as text, parsed with
     * Double.valueOf when the image loads, and defaults to "0.9".
     */
    String sBarcodePercentWidth;
    /**
     * Epoch milliseconds when the code was received. Zero means no code yet, which hides the
     * timestamp label and skips the age check.
     */
    long washCodeTimestampUTC;
    /**
     * Window brightness captured in onStart so that onStop can put it back after the barcode
     * boost.
     */
    float currentScreenBrightness;
    /**
     * Point-of-sale type string. It selects the instruction text and code size in onViewCreated,
     * and it is saved with the code so a restored view looks the same.
     */
    String sPosType;

    /**
     * View references looked up in onViewCreated and rewritten by refreshView.
     */
    TextView thankYou;
    TextView programName;
    TextView washCodeValue;
    TextView freeVacuumCodeValue;
    TextView washCodeTimestamp;
    Button finishedButton;
    ImageView barcodeImageViewTopScreen;

    /**
     * Status-poll timer for the pre-authorised path. It is null whenever no poll is scheduled, and
     * setupStatusCheckTimer relies on that to avoid starting a second one.
     */
    Timer timer;

    /**
     * Both attach overloads funnel into onAttachToContext, so the context field is set whichever
     * one the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_services_wash_code, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onViewCreated...");

        // Launch arguments arrive as a serialized map under BUNDLE_PARAMETERS_MAP. getCarWashCode
        // and getTransactionStatus read this same map again later.
        final HashMap parametersMap = (HashMap) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sCarWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");

        ImageView appLogoImageView = view.findViewById(R.id.img_car_wash_services_app_logo);

        Picasso.with(context)
                .load(sCarWashLogoImageUrl)
                .into(appLogoImageView);

        barcodeImageViewTopScreen = view.findViewById(R.id.img_car_wash_services_barcode_top_screen);

        // The styles flag must equal "Y". Any other value hides the top barcode, including a
        // missing key, which optString turns into "".
        String sDisplayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if(!sDisplayBarcode.isEmpty() && sDisplayBarcode.equals("Y")) {
            barcodeImageViewTopScreen.setVisibility(View.VISIBLE);
        } else {
            barcodeImageViewTopScreen.setVisibility(View.GONE);
        }

        washCodeValue = view.findViewById(R.id.text_car_wash_services_wash_code);

        // These defaults apply when neither the arguments nor the stored preferences supply a
        // value.
        sWashCode = ".....";
        sFreeVacuumCode = "";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        String orderReferenceId = "";
        String transactionId = "";

        if(parametersMap != null) {
            sCarWashServiceId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME");
            orderReferenceId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_ORDER_REFERENCE_ID");
            transactionId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_TRANSACTION_ID");
            // Missing entries fall back to the defaults also used above.
            sPosType = (parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE") == null) ? "" : (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE");
            sBarcodeType = (parametersMap.get("com.telrelix.SplashAutoWash.KEY_BARCODE_TYPE") == null) ? "code39" : (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = (parametersMap.get("com.telrelix.SplashAutoWash.KEY_BARCODE_PERCENT_WIDTH") == null) ? "0.9" : (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_BARCODE_PERCENT_WIDTH");
            // Extras arrive as one serialized string, and AppManager.deserializeCarWashExtras
            // turns it into items.
            String selectedCarWashExtrasSerialized = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS");
            if(selectedCarWashExtrasSerialized != null) {
                // Extras from the arguments may be replaced by stored extras below.
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(selectedCarWashExtrasSerialized);
            }
        }

        // These values were saved by the last successful code request. Their presence decides
        // whether this visit restores an old code or asks the server for a new one.
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sStoredWashCode = prefs.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE", "");
        String sStoredFreeVacuumCode = prefs.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        String sStoredWashBarcodeValue = prefs.getString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE_PURCHASE", "");
        long lStoredWashCodeTimestamp = prefs.getLong("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0);
        String sStoredServiceId = prefs.getString("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID", "");
        String sStoredProgramId = prefs.getString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", "");
        String sStoredProgramName = prefs.getString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", "");
        String sStoredPosType = prefs.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        String sStoredBarcodeType = prefs.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "code39");
        String sStoredBarcodePercentWidth = prefs.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "0.9");
        String sSelectedCarWashExtrasSerialized = prefs.getString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", "");

        // A non-empty stored code overrides every value from the arguments. Reopening the screen
        // therefore shows the same code, program and barcode settings until resetStoredParameters
        // clears them.
        if(!sStoredWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + sStoredWashCode + "], Barcode Value [" + sStoredWashBarcodeValue + "], Program ID [" + sStoredProgramId + "], Program Name [" + sStoredProgramName + "]");
            sWashCode = sStoredWashCode;
            sFreeVacuumCode = sStoredFreeVacuumCode;
            sBarcodeValue = sStoredWashBarcodeValue;
            washCodeTimestampUTC = lStoredWashCodeTimestamp;
            sCarWashServiceId = sStoredServiceId;
            sCarWashProgramId = sStoredProgramId;
            sCarWashProgramName = sStoredProgramName;
            sPosType = sStoredPosType;
            sBarcodeType = sStoredBarcodeType;
            sBarcodePercentWidth = sStoredBarcodePercentWidth;
            if(!sSelectedCarWashExtrasSerialized.isEmpty())
            {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(sSelectedCarWashExtrasSerialized);
            }
        }

        TextView instructions = view.findViewById(R.id.text_car_wash_services_instructions);

        // For time-charged orders the instruction asks for the cashier. A matching POS type below
        // replaces this text.
        if(parametersMap != null) {
            boolean timeCharged = ((String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_TIME_CHARGE")).equals("Y");
            if(timeCharged) {
                instructions.setText("Please have the cashier scan this code");
            }
        }

        // Each recognised POS type sets its own instruction, and all but one also set the code
        // text size from 30 dp through getPixelValueFromDpValue. An empty or unrecognised type
        // keeps the earlier text.
        if(!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if(!sPosType.isEmpty() && "ics".equals(sPosType)) {
            // Configured styles text replaces the built-in wording when it is present.
            String washCodeInstructionsText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            instructions.setText((washCodeInstructionsText.isEmpty()) ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : washCodeInstructionsText);
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if(!sPosType.isEmpty() && "sonnys".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            // This branch makes the top barcode view visible regardless of the displayWashBarcode
            // flag.
            barcodeImageViewTopScreen.setVisibility(View.VISIBLE);
        } else if(!sPosType.isEmpty() && "washify".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if(!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if(!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            instructions.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        thankYou = view.findViewById(R.id.text_car_wash_services_thank_you);
        programName = view.findViewById(R.id.text_car_wash_services_program_name);
        freeVacuumCodeValue = view.findViewById(R.id.text_car_wash_services_free_vacuum_code);
        washCodeTimestamp = view.findViewById(R.id.text_car_wash_services_wash_code_timestamp);
        finishedButton = view.findViewById(R.id.button_car_wash_services_finished);

        // Finished asks for confirmation first. Only "Yes" reaches displayNextView, which clears
        // the saved code and leaves the screen.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Log.i("INFO", "Pressed FINISHED...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                String sTitle = "Finished Your Wash?";

                // A time charge takes precedence over the vacuum wording. A configured title below
                // overrides both.
                if(parametersMap != null && ((String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_TIME_CHARGE")).equals("Y")) {
                    sTitle = "Cashier Finished?";
                } else if(CarWashServicesWashCodeFragment.this.sCarWashProgramId.equals("vacuum")) {
                    sTitle = "Finished Your Vacuum?";
                }

                String washCodeFinishedAlertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");

                if(!washCodeFinishedAlertTitle.isEmpty()) {
                    sTitle = washCodeFinishedAlertTitle;
                }

                // The message follows the same precedence as the title: time charge first, then
                // the exact program id "vacuum", then any configured message.
                String sMessage = "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code.";

                if(parametersMap != null && ((String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_TIME_CHARGE")).equals("Y")) {
                    sMessage = "Has the cashier already scanned your app to finalize the payment? Tap \"Yes\" if the cashier already scanned or entered the code on this screen.";
                } else if(CarWashServicesWashCodeFragment.this.sCarWashProgramId.equals("vacuum")) {
                    sMessage = "Have you already entered your vacuum code into the kiosk? Tap \"Yes\" if your vacuum is complete and you have used your code.";
                }

                String washCodeFinishedAlertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");

                if(!washCodeFinishedAlertMessage.isEmpty()) {
                    sMessage = washCodeFinishedAlertMessage;
                }

                alertDialog.setTitle(sTitle);
                alertDialog.setMessage(sMessage);

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.setButton(alertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayNextView();
                    }
                });

                alertDialog.show();
            }
        });

        // A non-empty transaction id marks the pre-authorised path. The button gets a new label
        // and stays disabled until the status poll reports the transaction complete.
        boolean isActiveTransaction = (transactionId != null && !transactionId.isEmpty());

        if(isActiveTransaction) {

            if(parametersMap != null) {
                boolean timeCharged = ((String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_TIME_CHARGE")).equals("Y");
                if(timeCharged) {
                    finishedButton.setText("Show Phone to Cashier");
                } else {
                    finishedButton.setText("Start Cleaning");
                }
            }
        }

        finishedButton.setEnabled(!isActiveTransaction);

        // Draws the initial state, which shows the placeholder code unless a stored code was
        // restored.
        refreshView();

        // A code is requested only when nothing was restored. A transaction id selects the
        // pre-authorisation endpoint; otherwise the purchase endpoint is called with the order
        // reference.
        if(sStoredWashCode.isEmpty()) {
            if(transactionId != null && !transactionId.isEmpty()) {
                getCarWashCodePreAuthorization(sCarWashProgramId, sCarWashServiceId, transactionId);
            } else {
                getCarWashCode(sCarWashProgramId, sCarWashServiceId, orderReferenceId);
            }
        }

        String overrideCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        // Colour overrides are applied only when the value contains "rgb", which is the form
        // passed to getColorWithRGB here.
        if(!overrideCarWashMembershipTextColor.isEmpty() && overrideCarWashMembershipTextColor.indexOf("rgb") >= 0) {
            int customCarWashMembershipTextColor = AppManager.getInstance().getColorWithRGB(overrideCarWashMembershipTextColor);
            thankYou.setTextColor(customCarWashMembershipTextColor);
            programName.setTextColor(customCarWashMembershipTextColor);
            instructions.setTextColor(customCarWashMembershipTextColor);
            washCodeValue.setTextColor(customCarWashMembershipTextColor);
        }

        String overrideButtonBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String overrideButtonBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String overrideCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        // The gradient needs both corner colours to be present, not the literal text "null", and
        // in rgb form. Otherwise the single membership button colour is tried, and failing that
        // the layout's own background stays.
        boolean useGradientSetting = (overrideButtonBackgroundColorTopLeft != null && !overrideButtonBackgroundColorTopLeft.equals("null") && !overrideButtonBackgroundColorTopLeft.isEmpty() && overrideButtonBackgroundColorTopLeft.indexOf("rgb") >= 0);
        useGradientSetting = useGradientSetting && (overrideButtonBackgroundColorBottomRight != null && !overrideButtonBackgroundColorBottomRight.equals("null") && !overrideButtonBackgroundColorBottomRight.isEmpty() && overrideButtonBackgroundColorBottomRight.indexOf("rgb") >= 0);

        if(useGradientSetting) {
            int customButtonBackgroundColorTopLeft = AppManager.getInstance().getColorWithRGB(overrideButtonBackgroundColorTopLeft);
            int customButtonBackgroundColorBottomRight = AppManager.getInstance().getColorWithRGB(overrideButtonBackgroundColorBottomRight);
            int[] gradientColors = {customButtonBackgroundColorTopLeft, customButtonBackgroundColorBottomRight};
            // The gradient runs top to bottom from the first colour to the second, with 8 dp
            // rounded corners.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gradientDrawable);
        } else if(!overrideCarWashMembershipButtonColor.isEmpty() && overrideCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
            int customButtonBackgroundColor = AppManager.getInstance().getColorWithRGB(overrideCarWashMembershipButtonColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(customButtonBackgroundColor);
            finishedButton.setBackground(gradientDrawable);
        }

        AppManager.getInstance().configureActionButtonFont(context, finishedButton);

        // One left-slide animation object is started on three views, so those views animate
        // together.
        Animation slideInTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        appLogoImageView.startAnimation(slideInTopAnimation);
        thankYou.startAnimation(slideInLeftAnimation);
        programName.startAnimation(slideInLeftAnimation);
        instructions.startAnimation(slideInLeftAnimation);
        finishedButton.startAnimation(slideInBottomAnimation);

        final RelativeLayout containerLayout = (RelativeLayout) view.findViewById(R.id.container_car_wash_services_wash_code);

        // Check after layout is complete to determine if height on specific views is greater than the available space
        containerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This runs after the first layout pass, when getTop and getBottom hold real
                // positions. Removing the listener right after means the check runs once per view
                // creation.
                checkSmallScreenLayout();
                containerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStart...");
        super.onStart();

        // Redraws on every start, so returning to the screen repeats the age check in refreshView.
        refreshView();

        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Saved before any change so that onStop can restore the window's previous brightness
        // setting.
        currentScreenBrightness = layoutParams.screenBrightness;

        String sDisplayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        if(!sDisplayBarcode.isEmpty() && sDisplayBarcode.equals("Y")) {
            // Sets the window to full brightness (1.0) while the barcode display flag is on.
            layoutParams.screenBrightness = 1.0f;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStop...");
        super.onStop();

        // Restores the value captured in onStart, whether or not onStart raised it.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onDetach...");

        super.onDetach();

        // The context is cleared on detach, and stopping the timer here ends status polling when
        // the fragment leaves its activity.
        context = null;

        stopStatusCheckTimer();
    }

    /**
     * Rebuilds every label from the fields, so callers change the fields first and then call this.
     * It also starts the barcode image load and may show the old-code alert.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        String sSelectedExtrasText = "";

        if(!CarWashServicesWashCodeFragment.this.selectedCarWashExtras.isEmpty())
        {
            ArrayList<String> extrasNames = new ArrayList<>();
            for (CarWashExtraItem carWashExtra : CarWashServicesWashCodeFragment.this.selectedCarWashExtras) {
                extrasNames.add(carWashExtra.getExtraName());
            }
            sSelectedExtrasText = TextUtils.join(", ", extrasNames);
        }

        // Extras are appended in brackets. For example, program "Deluxe" with extras Tire Shine
        // and Wax shows "Deluxe (+ Tire Shine, Wax)".
        String sDisplayProgramName = (sSelectedExtrasText.isEmpty()) ? sCarWashProgramName : sCarWashProgramName + " (+ " + sSelectedExtrasText + ")";
        programName.setText(sDisplayProgramName);

        washCodeValue.setText(sWashCode);

        // The free vacuum label is hidden whenever the field is empty. The pre-authorisation
        // response never sets this field.
        if(sFreeVacuumCode.isEmpty()) {
            freeVacuumCodeValue.setVisibility(View.GONE);
        } else {
            freeVacuumCodeValue.setText("Free Vacuum " + sFreeVacuumCode);
            freeVacuumCodeValue.setVisibility(View.VISIBLE);
        }

        String sDisplayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        // An image is requested only when the styles flag is "Y" and a barcode value exists. The
        // placeholder drawable shows while the image loads.
        if(!sDisplayBarcode.isEmpty() && sDisplayBarcode.equals("Y") && !sBarcodeValue.isEmpty())
        {
            try {
                // Encoding keeps characters such as spaces or ampersands in the value from
                // breaking the query string.
                String sEncodedText = URLEncoder.encode(sBarcodeValue, "UTF-8");
                // The code type defaults to "code39". The value "qrcode" switches to a separate
                // image endpoint.
                String sImageUrl = "https://www.service-host.example/lib/barcode/barcode.php?text=" + sEncodedText + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
                // The QR endpoint takes the app id and the code instead of a codetype and size.
                if(sBarcodeType.equals("qrcode")) {
                    sImageUrl = "https://www.service-host.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
                }
                Log.i("INFO", "Barcode Image URL [" + sImageUrl + "]");
                Picasso.with(context)
                        .load(sImageUrl)
                        .placeholder(R.drawable.barcode_image_loading)
                        .into(barcodeImageViewTopScreen, new Callback(){
                            @Override
                            public void onSuccess() {
                                Log.i("INFO", "Barcode Image Load Callback Success");
                                // The view is resized only when the fraction is below the 0.9
                                // default. For example, 0.5 on a 1080-pixel-wide screen gives 540
                                // pixels; QR codes get the same height so they stay square.
                                if(Double.valueOf(sBarcodePercentWidth) < Double.valueOf(0.9)) {
                                    DisplayMetrics displayMetrics = new DisplayMetrics();
                                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                    int width = displayMetrics.widthPixels;
                                    int updatedWidth = (int) (Double.valueOf(sBarcodePercentWidth) * width);
                                    Log.i("INFO", "Barcode Image... Window Width [" + width + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");
                                    barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;
                                    if(sBarcodeType.equals("qrcode")) {
                                        barcodeImageViewTopScreen.getLayoutParams().height = updatedWidth;
                                    }
                                    barcodeImageViewTopScreen.requestLayout();
                                }
                            }
                            @Override public void onError() {
                                Log.i("INFO", "Barcode Image Load Callback Error");
                            }
                        });
            } catch (Exception ex) {
                Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
            }
        }

        Log.i("INFO", "Display Barcode [" + sDisplayBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        if(washCodeTimestampUTC > 0) {

            washCodeTimestamp.setVisibility(View.VISIBLE);

            // The timestamp is formatted with the device's default locale and time zone.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String sTimestamp = dateFormatter.format(new Date(Long.valueOf(washCodeTimestampUTC)));

            washCodeTimestamp.setText("Created on " + sTimestamp);

            double currentTimeUTC = System.currentTimeMillis();

            // Six hours is 1000*60*60*6 = 21,600,000 ms. A code created at time T raises the alert
            // on any refresh after T + 21,600,000.
            double sixHoursUTC = 1000 * 60 * 60 * 6;
            double timeWindow = washCodeTimestampUTC + sixHoursUTC;

            // refreshView runs from onViewCreated, from onStart and after each code response, so
            // an old code can raise this alert on each of those calls.
            if(currentTimeUTC > timeWindow) {

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + sTimestamp + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimeUTC + "]");
        }
        else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the thank-you label when the bottom of the wash code text sits below the top of the
     * timestamp label, freeing space on short screens. For example, a code bottom at 900 px and a
     * timestamp top at 880 px hides it; nothing changes while the timestamp is hidden.
     */
    private void checkSmallScreenLayout() {

        Log.i("INFO", "Check Small Screen Layout...");

        int washCodeTimestampTopY = washCodeTimestamp.getTop();
        int washCodeBottomY = washCodeValue.getBottom();

        Log.i("INFO", "Global Layout Complete... Wash Code Timestamp Label Top Y [" + washCodeTimestampTopY + "], Wash Code Bottom Y [" + washCodeBottomY + "]");

        if (washCodeBottomY > washCodeTimestampTopY && washCodeTimestamp.getVisibility() == View.VISIBLE) {
            thankYou.setVisibility(View.GONE);
        }
    }

    /**
     * Called from the Finished confirmation and from the transaction-complete alert. Both paths
     * leave this screen for the services list.
     */
    private void displayNextView() {

        Log.i("INFO", "Display Next View...");

        // Stored values must be cleared before leaving. If they were not, the next visit would
        // restore this code in onViewCreated and skip the request.
        resetStoredParameters();

        ((TabsActivity)getActivity()).displayFragment("CarWashServices", "", false, null);
    }

    /**
     * Writes empty values over every key that onViewCreated restores. The empty wash code on its
     * own is what makes the next visit request a new code.
     */
    private void resetStoredParameters() {

        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences storedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storedPreferences.edit();
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE_PURCHASE", "");
        editor.putLong("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0);
        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", "");
        // commit writes synchronously, so the cleared code is stored before displayFragment
        // switches screens.
        editor.commit();
    }

    /**
     * Shown for errors the server reports and for network failures. Both buttons dismiss the
     * dialog; Cancel then returns to the services screen, and Contact Support opens
     * contactSupport.
     */
    private void displayWashCodeErrorAlert(String sErrorMessage)
    {
        Log.i("INFO", "Display Wash Code Error Alert [" + sErrorMessage + "]");

        // The context field is null after onDetach, and a response can arrive after that, so the
        // activity and then the AppManager instance are used instead.
        Context alertContext = this.context;
        if (alertContext == null) {
            if (getActivity() == null) {
                alertContext = AppManager.getInstance();
            } else {
                alertContext = getActivity();
            }
        }

        AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();

        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(sErrorMessage);

        alertDialog.setButton(alertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TabsActivity)getActivity()).displayFragment("CarWashServices", "", false, null);
            }
        });

        alertDialog.setButton(alertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                contactSupport();
            }
        });

        alertDialog.show();
    }

    /**
     * The "email" method opens a send chooser addressed to the configured address, with device
     * details at the foot of the body. Any other value, including empty, opens the dialler with
     * the configured phone number.
     */
    private void contactSupport() {

        String sContactMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");

        Log.i("INFO", "Contact Support [" + sContactMethod + "]");

        if(!sContactMethod.isEmpty() && sContactMethod.equals("email")) {
            String sEmailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/email");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{ sEmailAddress });
            // The leading blank lines leave room for the user's own text above the device make,
            // model and OS release.
            i.putExtra(Intent.EXTRA_TEXT,"\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.9");
            startActivity(Intent.createChooser(i, "Send Email"));
        } else {
            String sPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            // ACTION_DIAL only fills in the number; the user still places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + sPhoneNumber));
            startActivity(intent);
        }
    }

    /**
     * The first poll runs 1.5 s after scheduling and then every 1.5 s on the Timer's background
     * thread, until stopStatusCheckTimer cancels it.
     */
    private void setupStatusCheckTimer() {

        Log.i("INFO", "Setup Status Check Timer");

        if(timer == null) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is nulled to let
     * setupStatusCheckTimer create a fresh one.
     */
    private void stopStatusCheckTimer() {

        Log.i("INFO", "Stop Status Check Timer");

        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The work is posted through runOnUiThread because it touches dialogs and the button. Nothing
     * happens once the fragment has no activity.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {

        Log.i("INFO", "Process Transaction Status Update");

        if(getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    Log.i("INFO", "UI Thread Run Method");

                    String sTransactionComplete = jsonResponse.optString("transactionComplete");
                    // Only "Y" counts as complete. Any other value leaves the poll running for the
                    // next tick.
                    if(sTransactionComplete.equals("Y")) {

                        String sTotalAmount = jsonResponse.optString("totalAmount");
                        String sChargeAmount = jsonResponse.optString("chargeAmount");
                        String sAccountBalance = jsonResponse.optString("accountBalance");
                        String sAccountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");
                        String sCouponAmount = jsonResponse.optString("couponAmount");

                        String sPurchaseDescription = getPurchaseDescription(sTotalAmount, sChargeAmount, sAccountBalance, sAccountBalanceUpdated, sCouponAmount);

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(sPurchaseDescription);

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });

                        alertDialog.show();

                        ((TabsActivity)getActivity()).getAppContent("com.telrelix.SplashAutoWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Stops polling and enables the Finished button, which the pre-authorised
                        // path disabled in onViewCreated.
                        stopStatusCheckTimer();

                        // Replaces the pre-authorised label ("Start Cleaning" or "Show Phone to
                        // Cashier") with "Finished".
                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Picks one of eight messages from three tests: whether an amount was charged, whether the
     * wallet balance changed, and whether a coupon above zero applied. For example, balance 20.00,
     * updated 12.50, coupon 0 and charge 5.00 give balance used 7.50 and report a remaining 5.00
     * and a new balance of 12.50. Amounts are printed with two decimals in US format after the
     * currency symbol.
     */
    private String getPurchaseDescription(String sTotalAmount, String sChargeAmount, String sAccountBalance, String sAccountBalanceUpdated, String sCouponAmount) {

        String sPurchaseDescription = "";

        Log.i("INFO", "Get Purchase Description... Total [" + sTotalAmount + "], Charge [" + sChargeAmount + "], Balance [" + sAccountBalance + "], Balance Updated [" + sAccountBalanceUpdated + "]");

        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();

        boolean bWalletBalanceUpdated = (Double.valueOf(sAccountBalance).doubleValue() != Double.valueOf(sAccountBalanceUpdated).doubleValue()); // Compare the numeric balances before and after the transaction
        boolean bCouponApplied = (Double.valueOf(sCouponAmount) > 0 );
        boolean bPaymentAmountCharged = (Double.valueOf(sChargeAmount) > 0);

        if(bPaymentAmountCharged) {
            if(bWalletBalanceUpdated && bCouponApplied) {
                double dBalanceUsed = Double.valueOf(sAccountBalance) - Double.valueOf(sAccountBalanceUpdated);
                sPurchaseDescription = "We were able to apply " + sCurrencySymbol + String.format(Locale.US, "%.2f", dBalanceUsed) + " from your account balance to this order plus " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sCouponAmount)) + " from your coupon. The remaining payment amount is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + " and your new account balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalanceUpdated)) + ".";
            } else if(bWalletBalanceUpdated) {
                double dBalanceUsed = Double.valueOf(sAccountBalance) - Double.valueOf(sAccountBalanceUpdated);
                sPurchaseDescription = "We were able to apply " + sCurrencySymbol + String.format(Locale.US, "%.2f", dBalanceUsed) + " from your account balance to this order. The remaining payment amount is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + " and your new account balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalanceUpdated)) + ".";
            } else if(bCouponApplied) {
                sPurchaseDescription = "We were able to apply " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sCouponAmount)) + " from your coupon to this order. The remaining payment amount is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + ".";
            } else {
                sPurchaseDescription = "Thank you for your purchase! Total amount charged is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + ".";
            }
        } else {
            if(bWalletBalanceUpdated && bCouponApplied) {
                sPurchaseDescription = "Your account balance of " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalance)) + " plus the coupon for " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sCouponAmount)) + " was enough to fully cover this " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sTotalAmount)) + " order, so no additional payment is needed. Your new account balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalanceUpdated)) + ".";
            } else if(bWalletBalanceUpdated) {
                // When the wallet alone covered the order, the order total is shown as the balance
                // used. For example, balance 20.00 and total 8.00 show 8.00 used and 12.00 left.
                sPurchaseDescription = "Starting Wallet Balance: " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalance)) + "\nBalance Used Today: " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sTotalAmount)) + "\nCurrent Wallet Balance: " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalanceUpdated));
            } else if(bCouponApplied) {
                sPurchaseDescription = "Your coupon for " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sCouponAmount)) + " was enough to fully cover this " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sTotalAmount)) + " order, so no additional payment is needed.";
            } else {
                // With no charge, no balance change and no coupon, the alert message is empty.
                sPurchaseDescription = "";
            }
        }

        return sPurchaseDescription;
    }

    /**
     * Requests a new wash code for an order reference. On success it sets the fields, redraws, and
     * saves everything onViewCreated restores, so the code survives leaving and reopening the
     * screen; server error flags and network failures both end in displayWashCodeErrorAlert.
     */
    private void getCarWashCode(final String sCarWashProgramId, final String sCarWashServiceId, String sOrderReferenceId) {

        Log.i("INFO", "Get Car Wash Code... Program ID [" + sCarWashProgramId + "], Service ID [" + sCarWashServiceId + "], Order Reference ID [" + sOrderReferenceId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        // localtime carries only the date, in yyyy-MM-dd form, taken from the device's time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String sCurrentDateTime = df.format(new Date());

        // The email is encoded with Uri.encode because addresses can contain characters such as
        // '+' that would otherwise change the query.
        String sWebServiceURL = "https://www.service-host.example/ws/mobile/getcarwashcodepurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&programid=" + sCarWashProgramId + "&orderid=" + sOrderReferenceId + "&localtime=" + sCurrentDateTime;

        Response.Listener<JSONObject> jsonResponseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + jsonResponse.toString() + "]");
                try {
                    // getBoolean and getString throw JSONException when a key is missing. That
                    // exception is logged below, and the screen keeps showing the placeholder
                    // code.
                    if(jsonResponse.getBoolean("error")) {
                        String sErrorMessage =  jsonResponse.getString("errorMessage");
                        displayWashCodeErrorAlert(sErrorMessage);
                    } else {
                        final String washCode = jsonResponse.getString("washCode");
                        final String freeVacuumCode = jsonResponse.getString("freeVacuumCode");
                        final String barcodeValue = jsonResponse.getString("barcodeValue");
                        // When this callback already runs on the UI thread, runOnUiThread runs the
                        // block at once, so washCodeTimestampUTC is set before it is saved below.
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Free Vacuum Code [" + freeVacuumCode + "]");
                                    sWashCode = washCode;
                                    sFreeVacuumCode = freeVacuumCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        } else {
                            // With no activity the fields are updated directly, so the values
                            // saved below still match them.
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sFreeVacuumCode = freeVacuumCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }

                        // Requires the arguments map to be present. The extras are saved from the
                        // arguments, not from the list restored in onViewCreated.
                        HashMap parametersMap = (HashMap)CarWashServicesWashCodeFragment.this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        String selectedCarWashExtrasSerialized = (parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS") == null) ? "" : (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS");

                        // These keys mirror the ones onViewCreated reads, so a later visit
                        // restores this exact code, program, POS type and barcode settings.
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE", washCode);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", freeVacuumCode);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        preferencesEditor.putLong("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID", CarWashServicesWashCodeFragment.this.sCarWashServiceId);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", CarWashServicesWashCodeFragment.this.sCarWashProgramId);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", CarWashServicesWashCodeFragment.this.sCarWashProgramName);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", CarWashServicesWashCodeFragment.this.sPosType);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", selectedCarWashExtrasSerialized);

                        // Program ids containing "vacuum" do not raise the review-prompt counters.
                        // This test uses contains, while the Finished dialog's text matches only
                        // the exact id "vacuum".
                        if(!CarWashServicesWashCodeFragment.this.sCarWashProgramId.contains("vacuum")) {
                            int yelpReviewPromptCount = sharedPreferences.getInt("com.telrelix.SplashAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            preferencesEditor.putInt("com.telrelix.SplashAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", ++yelpReviewPromptCount);
                            int googleReviewsPromptCount = sharedPreferences.getInt("com.telrelix.SplashAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            preferencesEditor.putInt("com.telrelix.SplashAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", ++googleReviewsPromptCount);
                        }

                        // The code, the settings and the counter increments are written together
                        // in one synchronous commit.
                        preferencesEditor.commit();
                    }

                } catch(JSONException ex) {
                    Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

                String sErrorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(sErrorMessage);
            }
        };

        // The access token from AppManager goes in a custom header. No JSON body is given, so
        // Volley sends this request as a GET.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceURL, null, jsonResponseListener, errorResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off so that Volley does not answer a repeated request with an earlier code
        // from its cache.
        jsonObjectRequest.setShouldCache(false);
        int timeoutMs = 0;
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceURL + "]");
    }

    /**
     * Follows the same flow as getCarWashCode for a transaction being pre-authorised. It differs
     * in several ways: it reads and saves no free vacuum code and saves no extras, it starts the
     * status poll after success, and it raises one review-prompt counter without checking the
     * program id.
     */
    private void getCarWashCodePreAuthorization(final String sCarWashProgramId, final String sCarWashServiceId, String sTransactionId) {

        Log.i("INFO", "Get Car Wash Code Pre Authorization... Program ID [" + sCarWashProgramId + "], Service ID [" + sCarWashServiceId + "], Transaction ID [" + sTransactionId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String sCurrentDateTime = df.format(new Date());

        String sWebServiceURL = "https://www.service-host.example/ws/mobile/getcarwashcodepurchasepreauthorize.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&programid=" + sCarWashProgramId + "&transactionid=" + sTransactionId + "&localtime=" + sCurrentDateTime;

        Response.Listener<JSONObject> jsonResponseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Pre Authorization) = [" + jsonResponse.toString() + "]");
                try {
                    if(jsonResponse.getBoolean("error")) {
                        String sErrorMessage =  jsonResponse.getString("errorMessage");
                        displayWashCodeErrorAlert(sErrorMessage);
                    } else {
                        final String washCode = jsonResponse.getString("washCode");
                        final String barcodeValue = jsonResponse.getString("barcodeValue");
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }

                        // The poll is started after the fields are set. It ends when a status
                        // response reports completion or when the fragment detaches.
                        setupStatusCheckTimer();

                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // This path raises the first of the two review-prompt counters that
                        // getCarWashCode updates, for every program, vacuum ones included.
                        int yelpReviewPromptCount = sharedPreferences.getInt("com.telrelix.SplashAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                        ++yelpReviewPromptCount;

                        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE", washCode);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        preferencesEditor.putLong("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID", CarWashServicesWashCodeFragment.this.sCarWashServiceId);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", CarWashServicesWashCodeFragment.this.sCarWashProgramId);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", CarWashServicesWashCodeFragment.this.sCarWashProgramName);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", CarWashServicesWashCodeFragment.this.sPosType);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        preferencesEditor.putInt("com.telrelix.SplashAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptCount);
                        preferencesEditor.commit();
                    }

                } catch(JSONException ex) {
                    Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Pre Authorization)... Error Message [" + error.getMessage() + "]");

                String sErrorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(sErrorMessage);
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceURL, null, jsonResponseListener, errorResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        int timeoutMs = 0;
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceURL + "]");
    }

    /**
     * Runs on the Timer thread at each 1.5 s tick and hands each response to
     * processTransactionStatusUpdate. Errors are only logged, so the next tick simply tries again.
     */
    private void getTransactionStatus() {

        Log.i("INFO", "Get Transaction Status");

        // The transaction id is read from the launch arguments on every tick rather than kept in a
        // field.
        HashMap parametersMap = (HashMap) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sTransactionId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_TRANSACTION_ID");

        String sWebServiceURL = "https://www.service-host.example/ws/exacta/gettransactionstatus.php";

        Map<String, String> postParametersMap = new HashMap<>();
        postParametersMap.put("id", sTransactionId);

        Response.Listener<JSONObject> jsonResponseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");
                processTransactionStatusUpdate(jsonResponse);
            }
        };
        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };
        // A non-null JSON body makes Volley send a POST whose body is {"id": transactionId}.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceURL, new JSONObject(postParametersMap), jsonResponseListener, errorResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off so that every poll asks the server for the current status.
        jsonObjectRequest.setShouldCache(false);
        int timeoutMs = 0;
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceURL + "], Post Parameters [" + postParametersMap.toString() + "]");
    }
}
