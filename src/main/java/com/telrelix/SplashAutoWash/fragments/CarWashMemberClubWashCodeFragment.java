/*
 * Shows a member's wash code screen: it requests a new code from the wash-code web service, or
 * rebuilds the last issued one from shared preferences, then displays the code, an optional
 * server-rendered barcode image, the program name with extras and optional vehicle details.
 * onViewCreated merges defaults, fragment arguments and stored values, styles the view from the
 * app content's styles object, then calls refreshView, getCarWashCode and getVehicleDetails; the
 * Volley responses write back into the same fields and call refreshView again. While a non-empty
 * pre-authorization transaction id exists, a Timer polls the transaction status until the server
 * reports completion, and only then is the Finished button enabled. Stored values persist until
 * resetStoredParameters blanks them on the way to the summary fragment, and onStart and onStop
 * raise and restore window brightness around the visible period.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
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
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment lifecycle drives the work: onAttach stores the context, onViewCreated builds the
 * screen, onStart and onStop bracket the brightness change, and onDetach stops polling. Volley and
 * Timer callbacks reach back into the fields below, so those fields must stay usable for as long
 * as a request or poll can still answer.
 */
public class CarWashMemberClubWashCodeFragment extends Fragment {

    /**
     * Host context for dialogs, Picasso and animations; set in onAttachToContext and set to null
     * in onDetach, so code running after detach sees null here.
     */
    Context context;

    ImageView barcodeImageViewTopScreen;
    TextView programName;
    TextView washCodeValue;
    TextView thankYou;
    Button finishedButton;
    TextView vehicleMakeModelColor;
    TextView licensePlateNumber;
    TextView vehicleMakeModelColorUnderTopBarcode;
    TextView licensePlateNumberUnderTopBarcode;
    TextView washCodeTimestamp;

    /**
     * Window brightness captured in onStart before any override and written back in onStop,
     * whether or not onStart actually changed it.
     */
    float currentScreenBrightness;

    /**
     * Starts as an empty list rather than null because refreshView calls isEmpty on it before
     * arguments or stored values may replace it.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<CarWashExtraItem>();
    /**
     * Screen state shared by refreshView, the Finished handler and the web-service callbacks.
     * onViewCreated fills these from defaults, then arguments, then stored preferences, and the
     * wash-code response later overwrites the code, barcode, transaction id and limit flag.
     */
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    String sWashCode;
    String sBarcodeType;
    String sBarcodeValue;
    String sBarcodePercentWidth;
    /**
     * A non-empty transaction id means a pre-authorization is pending: refreshView disables the
     * Finished button and the status timer polls with this id.
     */
    String sPreAuthorizationTransactionId;
    /**
     * Milliseconds since the epoch when the code was received; 0 means no code yet, which hides
     * the timestamp label and skips the age check in refreshView.
     */
    long washCodeTimestampUTC;
    String sPosType;
    String sVehicleId;
    /**
     * Set only from the wash-code response and never written to preferences, so a screen rebuilt
     * from stored values starts with N and shows no limit alert.
     */
    String sLimitReached;

    /**
     * Non-null exactly while polling is scheduled; setupStatusCheckTimer checks it to avoid a
     * second timer, and stopStatusCheckTimer sets it back to null after cancelling.
     */
    Timer timer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Context)...");

        // Both attach overloads funnel into onAttachToContext so the context field is set
        // whichever one the platform invokes; if both run, the later call just overwrites the
        // field.
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onViewCreated...");

        // Set the App Logo ...
        String url = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        // The logo URL comes from the carwashmembership object in the app content, and Picasso
        // loads it asynchronously into this image view.
        ImageView imageViewAppLogo = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(url).into(imageViewAppLogo);

        programName = (TextView)view.findViewById(R.id.text_car_wash_member_club_program_name);

        // Set Defaults for Class Members ...
        sWashCode = ".....";
        // These defaults stand when neither the arguments nor the stored preferences supply a
        // value; the dotted placeholder code above stays on screen until a code is fetched or
        // restored.
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";
        sVehicleId = "";
        sLimitReached = "N";

        // Get the passed values ...
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The service id, program id and program name are copied as given, while each optional key
        // falls back to the same default set above when its entry is absent.
        if (parametersMap != null) {
            sCarWashServiceId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME");
            sPosType = (parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE") == null) ? "" : (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE");
            sBarcodeType = (parametersMap.get("com.telrelix.SplashAutoWash.KEY_BARCODE_TYPE") == null) ? "code39" : (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = (parametersMap.get("com.telrelix.SplashAutoWash.KEY_BARCODE_PERCENT_WIDTH") == null) ? "0.9" : (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_BARCODE_PERCENT_WIDTH");
            sVehicleId = (parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID") == null) ? "" : (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID");

            // Extras arrive as one serialized string and AppManager turns them back into
            // CarWashExtraItem objects; with no extras key the empty list is kept.
            String extrasJson = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS");
            if (extrasJson != null) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(extrasJson);
            }
        }

        // Check for stored values ...
        String tempWashCode = "";
        String tempBarcodeValue = "";
        long tempWashCodeTimestampUTC = 0;
        String tempCarWashServiceId = "";
        String tempCarWashProgramId = "";
        String tempCarWashProgramName = "";
        String tempPreAuthorizationTransactionId = "";
        String tempPosType = "";
        String tempBarcodeType = "";
        String tempBarcodePercentWidth = "";
        String tempExtras = "";
        String tempVehicleId = "";

        // These keys are written by the wash-code response and blanked by resetStoredParameters.
        // The code39 and 0.9 defaults apply only to keys never written, because a reset stores
        // empty strings instead of removing keys.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        tempWashCode = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE", "");
        tempBarcodeValue = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE", "");
        tempWashCodeTimestampUTC = sharedPreferences.getLong("com.telrelix.SplashAutoWash.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        tempCarWashServiceId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID", "");
        tempCarWashProgramId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", "");
        tempCarWashProgramName = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", "");
        tempPreAuthorizationTransactionId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_TRANSACTION_ID", "");
        tempPosType = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        tempBarcodeType = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "code39");
        tempBarcodePercentWidth = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "0.9");
        tempExtras = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", "");
        tempVehicleId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");

        // A non-empty stored wash code means a code was issued and not yet finished, so the stored
        // state replaces the argument values wholesale and no new code is requested below.
        // Example: a user receives a code, switches tabs and comes back; the same code, barcode
        // and timestamp are shown again instead of a second request.
        if (!tempWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + tempWashCode + "], Program ID [" + tempCarWashProgramId + "], Program Name [" + tempCarWashProgramName + "]");

            sWashCode = tempWashCode;
            sBarcodeValue = tempBarcodeValue;
            washCodeTimestampUTC = tempWashCodeTimestampUTC;
            sCarWashServiceId = tempCarWashServiceId;
            sCarWashProgramId = tempCarWashProgramId;
            sCarWashProgramName = tempCarWashProgramName;
            sPreAuthorizationTransactionId = tempPreAuthorizationTransactionId;
            sPosType = tempPosType;
            sBarcodeType = tempBarcodeType;
            sBarcodePercentWidth = tempBarcodePercentWidth;
            sVehicleId = tempVehicleId;

            // Stored extras replace the argument extras only when non-empty; otherwise whatever
            // the arguments supplied is kept.
            if (!tempExtras.isEmpty()) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(tempExtras);
            }

            // Restarting the poll here covers a restored screen whose pre-authorization was still
            // pending when the user left it.
            if (!sPreAuthorizationTransactionId.isEmpty()) {
                setupStatusCheckTimer();
            }
        }

        vehicleMakeModelColor = (TextView)view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color);
        licensePlateNumber = (TextView)view.findViewById(R.id.text_car_wash_member_club_license_plate_number);
        vehicleMakeModelColorUnderTopBarcode = (TextView)view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color_under_top_barcode);
        licensePlateNumberUnderTopBarcode = (TextView)view.findViewById(R.id.text_car_wash_member_club_license_plate_number_under_top_barcode);

        washCodeValue = (TextView)view.findViewById(R.id.text_car_wash_member_club_wash_code);
        barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_member_barcode_top_screen);

        // The barcode image view is shown only when the styles flag is exactly Y; refreshView and
        // onStart check the same flag before loading the image and raising brightness.
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        int visibility = (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) ? View.VISIBLE : View.GONE;
        barcodeImageViewTopScreen.setVisibility(visibility);
        washCodeTimestamp = (TextView)view.findViewById(R.id.text_car_wash_member_club_wash_code_timestamp);

        TextView instructions = (TextView)view.findViewById(R.id.text_car_wash_member_club_instructions);

        // Time-charge locations get cashier wording first; a matching POS type below overwrites
        // the instruction text, so the POS-specific message wins when both apply.
        if (parametersMap != null && parametersMap.get("com.telrelix.SplashAutoWash.KEY_TIME_CHARGE") != null) {
            if (((String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_TIME_CHARGE")).equals("Y")) {
                instructions.setText("Please have the cashier scan this code");
            }
        }

        // Each recognised POS type sets its own instruction text and passes the converted value of
        // 30 dp to setTextSize for the wash code; an empty or unrecognised type keeps the layout's
        // size and whatever instruction text is already present.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructions.setText("Scan or enter this wash code");

            // Increase the size of the wash code text ...
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            // For ics, a non-empty washCodeInstructionsIcs style replaces the built-in sentence;
            // an empty or missing style falls back to the default message.
            String styleOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            String defaultMessage = "Scan barcode at top of screen or select enter wash code button to manually enter this code";
            String displayMessage = (styleOverride.isEmpty()) ? defaultMessage : styleOverride;

            instructions.setText(displayMessage);

            // Increase the size of the wash code text ...
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");

            // Increase the size of the wash code text ...
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen");

            // Increase the size of the wash code text ...
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            instructions.setText("Please scan or enter code at kiosk");

            // Increase the size of the wash code text ...
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        finishedButton = (Button)view.findViewById(R.id.button_car_wash_member_club_finished);

        finishedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed FINISHED...");

                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // A program id of exactly vacuum skips the confirmation and clears stored state
                // immediately; every other program asks first, and only Yes clears state and moves
                // on to the summary.
                if (sCarWashProgramId.equals("vacuum")) {
                    resetStoredParameters();

                    // Display the next view (Car Wash Summary) ...
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                    String alertTitle = "Finished Your Wash?";
                    String alertMessage = "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code.";

                    // Non-empty style strings override the default title and message
                    // independently, so either one can be customised without the other.
                    String alertOverrideTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    alertTitle = (alertOverrideTitle.isEmpty()) ? alertTitle : alertOverrideTitle;

                    String alertOverrideMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                    alertMessage = (alertOverrideMessage.isEmpty()) ? alertMessage : alertOverrideMessage;

                    alertDialog.setTitle(alertTitle);
                    alertDialog.setMessage(alertMessage);

                    // No only dismisses the dialog; the code and stored state stay, so the user
                    // can still scan or enter it.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

                    // Yes dismisses the dialog, then displayNextView clears the stored state and
                    // opens the summary fragment.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();

                            displayNextView();
                        }
                    });

                    alertDialog.show();
                }
            }
        });

        thankYou = (TextView)view.findViewById(R.id.text_car_wash_member_club_thank_you);

        // Apply styling (all optional) ...
        String programNameColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        // Only values containing rgb are handed to getColorWithRGB; the same color is then applied
        // to the thank-you label, program name, instructions and wash code.
        if ((programNameColor != null) && (!programNameColor.isEmpty()) && (programNameColor.indexOf("rgb") >= 0)) {
            int color = AppManager.getInstance().getColorWithRGB(programNameColor);

            thankYou.setTextColor(color);
            programName.setTextColor(color);
            instructions.setTextColor(color);
            washCodeValue.setTextColor(color);
        }

        String buttonColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        // Precedence: a valid two-color gradient beats the single membership button color, which
        // beats the layout's default background. showColor starts true and is cleared when the
        // gradient is used or when the single color is empty or lacks rgb.
        boolean showGradient = true;
        boolean showColor = true;

        // optString returns the text null when the JSON value is an explicit null, so that string
        // is rejected alongside missing, empty and non-rgb values. Both corner colors must pass
        // for the gradient to be drawn.
        if ((buttonColorTopLeft == null) || ("null".equals(buttonColorTopLeft)) || (buttonColorTopLeft.isEmpty()) || (buttonColorTopLeft.indexOf("rgb") < 0)) {
            showGradient = false;
        }

        if ((buttonColorBottomRight == null) || ("null".equals(buttonColorBottomRight)) || (buttonColorBottomRight.isEmpty()) || (buttonColorBottomRight.indexOf("rgb") < 0)) {
            showGradient = false;
        }

        if (showGradient) {
            // Apply the gradient overriding Car Wash Button Color if specified ...
            showColor = false;

            // Set the gradient drawable according to the styling specifications ...
            int[] colors = {AppManager.getInstance().getColorWithRGB(buttonColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonColorBottomRight)};
            // Despite the key names, the two colors run top to bottom; the 8 dp corner radius
            // matches the single-color branch below so both backgrounds have the same shape.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            finishedButton.setBackground(gradientDrawable);
        } else if ((buttonColor.isEmpty()) || (buttonColor.indexOf("rgb") < 0)){
            // Use default button color ...
            showColor = false;
        }

        if (showColor) {
            // No gradient and specified button color ...
            int color = AppManager.getInstance().getColorWithRGB(buttonColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(color);

            finishedButton.setBackground(gradientDrawable);
        }

        // Trigger the view refresh ...
        refreshView();

        // Get the Car Wash Code ...
        if (tempWashCode.isEmpty()) {
            // A new code is requested only when none was restored, so returning to this screen
            // never issues a second code. refreshView above has already shown the placeholder or
            // the restored values, and the response calls it again.
            getCarWashCode(sCarWashProgramId, sCarWashServiceId);
        }

        // If flagged, get the vehicle make, model, class and license plate ...
        String vehicleInfoStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfo");

        // Hide the make, model, color and license plate labels first ...
        vehicleMakeModelColor.setVisibility(View.GONE);
        // All four vehicle labels start hidden; the vehicle-details callback later reveals one
        // pair, chosen by the under-barcode style.
        licensePlateNumber.setVisibility(View.GONE);
        vehicleMakeModelColorUnderTopBarcode.setVisibility(View.GONE);
        licensePlateNumberUnderTopBarcode.setVisibility(View.GONE);

        // Vehicle details are fetched only when the style is exactly Y; otherwise the labels stay
        // hidden and checkSmallScreenLayout never hides the thank-you label.
        if (vehicleInfoStyle.equals("Y")) {
            getVehicleDetails();
        }

        // Apply animations ...
        Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        imageViewAppLogo.startAnimation(slideInTopFadeIn);
        // programName and instructions share one Animation instance, so both run the same slide-in
        // together.
        programName.startAnimation(slideInLeftFadeIn);
        instructions.startAnimation(slideInLeftFadeIn);
        finishedButton.startAnimation(slideInBottomFadeIn);

        // Check for overlapping labels once the first layout completes ...
        final RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.container_car_wash_member_club_wash_code);
        // The listener runs checkSmallScreenLayout once, after the first layout pass when view
        // positions are known, then unregisters itself; later overlap checks come only from the
        // vehicle-details callback.
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                checkSmallScreenLayout();

                // Remove the listener for subsequent layouts ...
                relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        String textToSpeech = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextMemberWashRedemptionWashCode");
        // Speech is triggered only when the style supplies non-empty text.
        if (!textToSpeech.isEmpty()) {
            AppManager.getInstance().speakText(textToSpeech);
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStart...");

        // refreshView runs again on every start, so the barcode load, the timestamp age check and
        // the limit alert are repeated each time the fragment becomes visible.
        super.onStart();

        // Refresh the view ...
        refreshView();

        // Get the current App Window Attributes ...
        Window window = getActivity().getWindow();
        // The attributes object is changed and then written back with setAttributes; changing it
        // alone does not apply the new brightness to the window.
        WindowManager.LayoutParams windowAttributes = window.getAttributes();

        // Store the current App Screen Brightness ...
        currentScreenBrightness = windowAttributes.screenBrightness;

        // Increase the brightness ...
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) {
            // Full window brightness only while a barcode is displayed, which helps a scanner
            // read it from the screen.
            windowAttributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            window.setAttributes(windowAttributes);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStop...");

        super.onStop();

        // Get the current App Window Attributes ...
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams windowAttributes = window.getAttributes();

        // Restore the App Brightness Back to Initial Value when Screen was Loaded ...
        windowAttributes.screenBrightness = currentScreenBrightness;
        // Restores whatever onStart saved; because onStart always saves before possibly
        // overriding, a stop after a start returns the window to its earlier brightness even when
        // no barcode was shown.
        window.setAttributes(windowAttributes);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onDetach...");

        super.onDetach();

        // Clearing context makes the error alert fall back to the activity, or be skipped without one.
        // Stopping the timer ends polling once the fragment leaves its activity.
        context = null;

        // Stop polling the transaction status ...
        stopStatusCheckTimer();
    }

    /**
     * Rebuilds every data-driven part of the screen from the fields: program name with extras,
     * wash code, barcode image, button state, timestamp and alerts. It is called from
     * onViewCreated, onStart and the wash-code response, so it must tolerate repeated calls; each
     * call reissues the barcode image request and re-evaluates both alerts.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        String extras = "";

        // Extras are shown as a comma list in parentheses. Example: program Deluxe with extras Wax
        // and Tire Shine gives Deluxe (+ Wax, Tire Shine); with no extras the plain program name
        // is used.
        if (!selectedCarWashExtras.isEmpty()) {
            ArrayList extrasArrayList = new ArrayList();

            for (CarWashExtraItem item : selectedCarWashExtras) {
                extrasArrayList.add(item.getExtraName());
            }

            extras = TextUtils.join(", ", extrasArrayList);
        }

        String name = (extras.isEmpty()) ? sCarWashProgramName : sCarWashProgramName + " (+ " + extras + ")";

        programName.setText(name);
        washCodeValue.setText(sWashCode);

        // Check if the App is Configured to Display the Barcode on the Top Screen ...
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) {
            // Check if a Barcode Value Exists ...
            if (!sBarcodeValue.isEmpty()) {
                try {
                    // Build the barcode image URL (QR codes use a separate service) ...
                    String url = "https://www.wash-services.example/lib/barcode/barcode.php?text=" + URLEncoder.encode(sBarcodeValue, "UTF-8") + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";

                    // The barcode request carries the URL-encoded value, the barcode type and
                    // fixed size parameters; a qrcode type switches to a different endpoint that
                    // takes the app id and the raw code instead.
                    if (sBarcodeType.equals("qrcode")) {
                        url = "https://www.wash-services.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
                    }

                    Log.i("INFO", "Barcode Image URL [" + url + "]");

                    // Picasso shows the loading placeholder until the image arrives and invokes
                    // the callback on the main thread; the width adjustment happens only on
                    // success, and a failed load is only logged.
                    Picasso.with(context).load(url).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {

                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Barcode Image Load Callback Success");

                            // The image was fetched and applied
                            if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                                // Resize the barcode image view ...
                                DisplayMetrics metrics = new DisplayMetrics();
                                // Widths below 0.9 of the screen shrink the view; 0.9 or more
                                // leaves the layout width unchanged. Example: a percent of 0.5 on
                                // a 1080-pixel-wide display gives 540 pixels, and a qrcode also
                                // gets a 540-pixel height so it stays square.
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                                // Get the Screen Width ...
                                int width = metrics.widthPixels;

                                // Set the updated width (percentage of the screen width) ...
                                int updatedWidth = (int) (Double.valueOf(sBarcodePercentWidth) * width);

                                Log.i("INFO", "Barcode Image... Window Width [" + width + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");

                                barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;

                                if (sBarcodeType.equals("qrcode")) {
                                    barcodeImageViewTopScreen.getLayoutParams().height = updatedWidth;
                                }

                                barcodeImageViewTopScreen.requestLayout();
                            }
                        }

                        @Override
                        public void onError() {
                            // There was an exception loading/applying the image
                            Log.i("INFO", "Barcode Image Load Callback Error");
                        }
                    });

                } catch (Exception e) {
                    // Error encountered ...
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        }

        Log.i("INFO", "Display Barcode [" + displayBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        boolean enabled = true;
        // A pending transaction disables Finished and relabels it; processTransactionStatusUpdate
        // sets it back to Finished and enables it once a poll reports completion. With no
        // transaction id the button stays enabled and keeps its current text.
        if (!sPreAuthorizationTransactionId.isEmpty()) {
            enabled = false;

            // Change the button title based on if this location charges by time ...
            HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            // The constant is compared first, so a missing time-charge key simply selects the
            // Start Cleaning label.
            if (parametersMap != null && "Y".equals(parametersMap.get("com.telrelix.SplashAutoWash.KEY_TIME_CHARGE"))) {
                finishedButton.setText("Show Phone to Cashier");
            } else {
                finishedButton.setText("Start Cleaning");
            }
        }

        finishedButton.setEnabled(enabled);

        // If the wash code timestamp is available, display and check if it's older than 6 hours ...
        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);

            // The pattern gives the day, short month name and year, then at and a 12-hour time
            // with AM or PM, formatted in the device's default time zone and locale.
            SimpleDateFormat outputFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String outputDateString = outputFormat.format(new Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + outputDateString);

            // Get the current timestamp ...
            double currentTimestamp = System.currentTimeMillis();

            // Check if the wash code timestamp is greater than 6 hours old ...
            if (currentTimestamp > (washCodeTimestampUTC + (6 * 60 * 60 * 1000))) {
                // The threshold is 6 × 60 × 60 × 1000 = 21,600,000 ms, which fits in an int
                // without overflow. Example: a code received at 09:00 triggers this alert on any
                // refresh after 15:00; the alert only warns and does not clear the code.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                String alertTitle = "Old Wash Code Alert";
                String alertMessage = "The wash code displayed on this screen was generated on " + outputDateString + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.";

                alertDialog.setTitle(alertTitle);
                alertDialog.setMessage(alertMessage);

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestamp + "]");
        } else {
            washCodeTimestamp.setVisibility(View.GONE);
        }

        // Check if the Car Wash Limit Has Been Reached ...
        if (sLimitReached.equals("Y")) {
            // The limit alert needs the response flag Y, the enabled style Y and a non-empty
            // configured text; the alert body is that configured text, not anything from the
            // server.
            String enabledMessageStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLimitReachedMessageEnabled");
            String messageTextStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLimitReachedMessageText");

            if (!enabledMessageStyle.isEmpty() && enabledMessageStyle.equals("Y") && !messageTextStyle.isEmpty()) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                String alertTitle = "Wash Code Alert";
                String alertMessage = messageTextStyle;

                alertDialog.setTitle(alertTitle);
                alertDialog.setMessage(alertMessage);

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        }
    }

    /**
     * getTop and getBottom are relative to each view's parent, so the comparison assumes both
     * labels share one parent layout. Example: wash code bottom 820 and vehicle label top 800
     * overlap, so thank-you is hidden; nothing here ever makes it visible again.
     */
    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");

        int vehicleMakeModelColorTopY =  vehicleMakeModelColor.getTop();
        int washCodeBottomY = washCodeValue.getBottom();

        Log.i("INFO", "Global Layout Complete... Vehicle Make Model Color Label Top Y [" + vehicleMakeModelColorTopY + "], Wash Code Bottom Y [" + washCodeBottomY + "]");

        // Hide the Thank you! label if the wash code overlaps the visible vehicle label ...
        if ((washCodeBottomY > vehicleMakeModelColorTopY) && (vehicleMakeModelColor.getVisibility() == View.VISIBLE)) {
            thankYou.setVisibility(View.GONE);
        }
    }

    /**
     * Shared exit for a confirmed finish and a completed transaction: stored state is cleared
     * first so the next visit requests a new code, then the summary fragment is shown.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");

        resetStoredParameters();

        // Display the next view (Car Wash Summary) ...
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Blanks every key onViewCreated restores from; the empty wash code is what makes the next
     * visit fetch a new code. commit writes synchronously, so the cleared values are saved before
     * the fragment switch.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        // Reset Stored Parameters (used to restore screen) ...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE", "");
        editor.putLong("com.telrelix.SplashAutoWash.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_TRANSACTION_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");

        editor.commit();
    }

    /**
     * Both the server's own error message and the generic network-failure text come through here.
     * Cancel returns to the summary fragment without touching stored values, and Contact Support
     * hands off to contactSupport.
     */
    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // Fall back to the activity if the Context is Null, and skip the alert without one ...
        Context tempContext = (context == null) ? getActivity() : context;
        if (tempContext == null) {
            return;
        }

        // The dialog is built on the fallback context, while the Cancel handler casts getActivity
        // to TabsActivity, so the host activity must be a TabsActivity.
        AlertDialog alertDialog = new AlertDialog.Builder(tempContext).create();

        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                // Display the previous view (Car Wash Summary) ...
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                contactSupport();
            }
        });

        alertDialog.show();
    }

    private void contactSupport() {
        // Only the exact value email selects the mail path; anything else, including a missing
        // setting, dials the configured phone number.
        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

        // Check which contact method is specified: Email or Phone. Note: Phone is the default ...
        if (!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {
            // Launch the user's mail client ...
            String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

            // ACTION_SEND wrapped in a chooser lets the user pick a mail app; the body starts with
            // blank lines so the user types above the device details appended at the end.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/email");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});

            String emailDescription = "\n\n\n\n\n\n\n\n\n\n\n\n" +
                    "-------------------------------------\n" +
                    "To help us debug issues:\n" +
                    Build.MANUFACTURER + " " + Build.MODEL + ", " +
                    "Android OS " + Build.VERSION.RELEASE + ", " +
                    "v1.9";

            intent.putExtra(android.content.Intent.EXTRA_TEXT, emailDescription);

            startActivity(Intent.createChooser(intent, "Send Email"));
        } else {
            String sPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");

            // ACTION_DIAL opens the dialer with the number filled in but does not place the call,
            // so no call permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + sPhoneNumber));

            startActivity(intent);
        }
    }

    /**
     * Polls getTransactionStatus on the Timer's background thread, first after 1.5 s and then
     * every 1.5 s; each tick queues a request whether or not the previous one has answered.
     * Repeated calls while a timer exists do nothing, so the restore path and the wash-code
     * response cannot start two pollers.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null) {
            timer = new Timer();

            TimerTask timerEvent = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            timer.schedule(timerEvent, 1500, 1500);
        }
    }

    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        // Cancelling discards tasks not yet run; nulling the field lets a later
        // setupStatusCheckTimer create a fresh timer, since a cancelled Timer cannot be scheduled
        // again.
        if (timer != null){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Any transactionComplete value other than Y is ignored, so polling simply continues.
     * runOnUiThread runs the block at once when already on the UI thread and posts it otherwise;
     * with no activity the response is dropped.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        // Switch to the UI Thread ...
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.i("INFO", "UI Thread Run Method");

                    // Get the transaction status ...
                    String transactionCompleteFlag = jsonResponse.optString("transactionComplete");

                    // Check if the transaction is complete ...
                    if (transactionCompleteFlag.equals("Y")) {

                        // Get the user's firstname ...
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // The greeting adds the stored first name only when one is saved. The
                        // timer is stopped right after the alert is shown, before the user taps
                        // OK; OK then clears stored state and moves to the summary.
                        String firstname = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME", "");

                        String alertMessage = "Your member wash is now complete. Thank you for your visit!";

                        if (!firstname.isEmpty()) {
                            alertMessage = "Your member wash is now complete. Thank you for your visit, " + firstname + "!";
                        }

                        // Display the completion alert ...
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(alertMessage);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                displayNextView();
                            }
                        });

                        alertDialog.show();

                        // Complete the timer ...
                        stopStatusCheckTimer();

                        // Change the button title back to finished but now enable the button ...
                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Requests a new wash code and, on success, stores everything needed to rebuild this screen.
     * getArguments() and its parameter map must be non-null here because both are dereferenced
     * directly. Query values other than the email are concatenated without encoding, and a missing argument appears in
     * the URL as the text "null".
     */
    private void getCarWashCode(final String sProgramId,
                                final String sServiceId) {

        Log.i("INFO", "Get Car Wash Code... Program ID [" + sProgramId + "], Service ID [" + sServiceId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Get the user email address ...
        String userEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // Get the public location id ...
        String publicLocationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

        // Get the current date ...
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Only the device-local calendar date is sent as localtime, in yyyy-MM-dd form.
        String currentTime = dateFormat.format(new Date());

        // Get the car wash membership plan id ...
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The local sVehicleId read here shadows the field: the request uses the argument value,
        // while the copy stored on success comes from the field.
        String sPlanId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID");
        String vehiclePlanId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_PLAN_ID");
        String vehiclePlanEmailAddress = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_PLAN_EMAIL_ADDRESS");
        String sVehicleId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID");
        String preAuthAmount = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_PRE_AUTHORIZATION_AMOUNT");

        String discountClubFlag = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String discountClubOrderId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");

        // Only the extras order id falls back to an empty string; the other optional values are
        // concatenated exactly as read.
        String extrasOrderId = (parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null) ? (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") : "";

        // Check Style Adjustments from the App Configuration ...
        String sEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");
        // An empty setting becomes N; any other value is re-read unchanged.
        sEnabled = (sEnabled.isEmpty()) ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");

        // The vehicle plan's email replaces the user's own only when linked accounts are enabled
        // with exactly Y and a non-empty vehicle plan email was passed in; in every other case the
        // stored user email is sent.
        String accountToUse = (!sEnabled.equals("Y") || vehiclePlanEmailAddress == null || vehiclePlanEmailAddress.isEmpty()) ? userEmailAddress : vehiclePlanEmailAddress;

        // Setup the HTTP Request ...
        String url = "https://www.wash-services.example/ws/mobile/getcarwashcodemember.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + publicLocationId + "&email=" + Uri.encode(accountToUse) + "&programid=" + sProgramId + "&serviceid=" + sServiceId + "&localtime=" + currentTime + "&planid=" + sPlanId + "&vehicleid=" + sVehicleId + "&preauthamount=" + preAuthAmount + "&discountclub=" + discountClubFlag + "&discountcluborderid=" + discountClubOrderId + "&vehicleplanid=" + vehiclePlanId + "&extrasorderid=" + extrasOrderId;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");

                // Check for errors ...
                try {
                    // getBoolean and getString throw when a key is missing or of the wrong type;
                    // the catch below only logs, so a malformed success response leaves the
                    // placeholder code on screen with no alert.
                    boolean error = response.getBoolean("error");

                    if (!error) {
                        // Get the wash code ...
                        String code = response.getString("washCode");

                        // Get the barcode value ...
                        String barcode = response.getString("barcodeValue");

                        // Get the Exacta transaction id (used for polling) ...
                        final String transactionId = response.getString("transactionId");

                        // Get the limit flag ...
                        final String limitReached = response.getString("limitReached");

                        // Set this on the main thread ...
                        if (getActivity() != null) {
                            // Fields are updated and the view refreshed through runOnUiThread when
                            // an activity is present; without one, the else branch does the same
                            // on the current thread. The timestamp is taken on arrival, so the
                            // six-hour check measures from receipt.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + code + "], Barcode Value [" + barcode + "]");

                                    // Set the wash code to the class members ...
                                    sWashCode = code;
                                    sBarcodeValue = barcode;
                                    sPreAuthorizationTransactionId = transactionId;
                                    sLimitReached = limitReached;
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + code + "], Barcode Value [" + barcode + "]");

                            // Set the wash code to the class members ...
                            sWashCode = code;
                            sBarcodeValue = barcode;
                            sPreAuthorizationTransactionId = transactionId;
                            sLimitReached = limitReached;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }

                        // Check if pre-authorization is enabled and if so, start a polling service
                        if (!sPreAuthorizationTransactionId.isEmpty() && getActivity() != null) {
                            setupStatusCheckTimer();
                        }

                        // Get the selected extras passed to this screen ...
                        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                        // Extras are stored as the original argument string rather than
                        // re-serialized from the list, so a restore deserializes exactly what was
                        // passed in.
                        String extras = (parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS") == null) ? "" : (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS");

                        // Store the wash code in shared preferences, so the view can be restored later ...
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                        // Every key onViewCreated restores is written in one commit, so a later
                        // restore sees a consistent snapshot of this code.
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE", code);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE", barcode);
                        editor.putLong("com.telrelix.SplashAutoWash.KEY_WASH_CODE_MEMBER_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_MEMBER_POS_TYPE", sPosType);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", extras);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", sVehicleId);

                        // Only increment on Car Wash sessions (not Vacuum) ...
                        if (!sCarWashProgramId.contains("vacuum")) {

                            // Get the Yelp Review Prompt Car Wash (local) interaction count ...
                            int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.telrelix.SplashAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            // Each successful code for a program id not containing vacuum adds one
                            // to two locally stored review-prompt interaction counters, each
                            // starting from 0 when absent.
                            editor.putInt("com.telrelix.SplashAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", (yelpReviewPromptInteractionCount + 1));

                            // Get the Google Reviews Prompt Car Wash (local) interaction count ...
                            int googleReviewsPromptInteractionCount = sharedPreferences.getInt("com.telrelix.SplashAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.telrelix.SplashAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", (googleReviewsPromptInteractionCount + 1));
                        }

                        // Save the updates ...
                        editor.commit();
                    } else {
                        // Display the error message returned by the server ...
                        String errorMessage = response.getString("errorMessage");

                        // The server's errorMessage is shown as is; a missing errorMessage key
                        // throws and ends in the log-only catch.
                        displayWashCodeErrorAlert(errorMessage);
                    }
                } catch (JSONException e) {
                    // Error encountered ...
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

                // Network failures, timeouts and unparsable bodies all arrive here and show the
                // same generic text.
                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };

        // Fetch the details from the server ...
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, listener, errorListener) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request here sends the AppManager access token in this header; getHeaders
                // runs when Volley performs the request, so the token current at that moment is
                // used.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Set the timeout ...
        jsonObjectRequest.setShouldCache(false);
        // A 0 ms initial timeout and a retry limit of -1 leave Volley no retry attempts, so a
        // failure goes straight to the error listener.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The shared AppManager queue performs the request in the background and delivers the
        // result to the listeners above.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Runs on the Timer thread, so it only builds and queues a request; all UI work happens in
     * processTransactionStatusUpdate. The body carries the transaction id current at the time of
     * each tick.
     */
    private void getTransactionStatus() {

        Log.i("INFO", "Get Transaction Status");

        // Setup the POST parameters ...
        Map postParams = new HashMap();
        // The id travels in a JSON body: a non-null body below makes this JsonObjectRequest a
        // POST, while the other two requests pass null and are sent as GET.
        postParams.put("id", sPreAuthorizationTransactionId);

        // Setup the HTTP Request ...
        String url = "https://www.wash-services.example/ws/exacta/gettransactionstatus.php";

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                processTransactionStatusUpdate(response);
            }
        };

        // A failed poll is only logged; the timer keeps running and the next tick tries again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Fetch the details from the server ...
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParams), listener, errorListener) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Set the timeout ...
        jsonObjectRequest.setShouldCache(false);
        // Same no-retry policy as the wash-code request; a failed poll is simply followed by the
        // next scheduled one.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Fetches make, model, color and plate for the vehicle id taken from the arguments or the
     * stored snapshot, then reveals one pair of labels. Unlike the other two requests it keeps
     * Volley's default retry policy.
     */
    private void getVehicleDetails() {

        Log.i("INFO", "Get Vehicle Details... Vehicle ID [" + sVehicleId + "]");

        // Setup the HTTP Request ...
        String url = "https://www.wash-services.example/ws/mobile/getvehicledetails.php?id=" + sVehicleId;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Vehicle Details) = [" + response.toString() + "]");

                try {
                    // All five fields are required; getString throws on any missing one, the catch
                    // only logs, and the labels stay hidden.
                    final String sMake = response.getString("make");

                    final String sModel = response.getString("model");

                    final String sColor = response.getString("color");

                    final String sLicensePlateNumber = response.getString("licensePlateNumber");

                    final String sLicensePlateStateCode = response.getString("licensePlateStateCode");

                    Log.i("INFO", "Make [" + sMake + "], Model [" + sModel + "], Color [" + sColor + "], License Plate Number [" + sLicensePlateNumber + "], State Code [" + sLicensePlateStateCode + "]");

                    // Set these on the main thread ...
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Log.i("INFO", "UI Thread Run Method");

                                String underBarcodeStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfoUnderBarcode");
                                // Example: plate ABC123 with state TX gives Plate # ABC123 (TX),
                                // and an empty state gives Plate # ABC123. The vehicle line joins
                                // make, model and color with single spaces.
                                String licensePlateNumberText = "Plate # " + ((sLicensePlateStateCode.isEmpty()) ? sLicensePlateNumber : sLicensePlateNumber + " (" + sLicensePlateStateCode + ")");
                                String vehicleMakeModelColorText = sMake + " " + sModel + " " + sColor;

                                // Only Y places the details under the top barcode; any other
                                // value, including a missing style, uses the lower pair.
                                if (underBarcodeStyle.equals("Y")) {
                                    licensePlateNumberUnderTopBarcode.setVisibility(View.VISIBLE);
                                    licensePlateNumberUnderTopBarcode.setText(licensePlateNumberText);

                                    vehicleMakeModelColorUnderTopBarcode.setVisibility(View.VISIBLE);
                                    vehicleMakeModelColorUnderTopBarcode.setText(vehicleMakeModelColorText);
                                } else {
                                    licensePlateNumber.setVisibility(View.VISIBLE);
                                    licensePlateNumber.setText(licensePlateNumberText);

                                    vehicleMakeModelColor.setVisibility(View.VISIBLE);
                                    vehicleMakeModelColor.setText(vehicleMakeModelColorText);
                                }

                                // The overlap check runs again because the vehicle label may only
                                // now be visible, which the first layout pass could not see; when
                                // the under-barcode pair was used, vehicleMakeModelColor stays
                                // gone and the check changes nothing.
                                checkSmallScreenLayout();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Error encountered ...
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Vehicle Details)... Error Message [" + error.getMessage() + "]");

                // Nothing else to do; the vehicle info labels stay hidden.
            }
        };

        // Fetch the details from the server ...
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, listener, errorListener) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Disable caching ...
        jsonObjectRequest.setShouldCache(false);

        // Caching is off so each visit asks the server again; the request goes onto the same
        // shared AppManager queue as the others.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
}
