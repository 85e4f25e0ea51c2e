/*
 * Shows a rain-check wash code, an optional barcode image and the code's creation time, and keeps
 * that code across visits until the user confirms the wash is done. onViewCreated reads the passed
 * arguments, then lets any code saved in SharedPreferences override them. When nothing is saved it
 * calls getCarWashCodeRainCheck, whose Volley response sets the code fields, calls refreshView and
 * saves every field under the same keys. refreshView turns the fields into screen text, the
 * barcode image and the stale-code alert, so it must run after the views are bound. Confirming
 * Finished clears the saved keys through resetStoredParameters before returning to the rain check
 * screen, while onStart and onStop raise and restore window brightness around the barcode.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashRainCheckWashCodeFragment extends Fragment {
    /**
     * Server-side id of the rain check, sent as raincheckwashid and saved with the code so a
     * restored view keeps the id the code was issued for.
     */
    String sRainCheckWashId;
    String sCarWashProgramName;
    /**
     * Shown code text; it starts as the dots placeholder until a response or the saved copy
     * replaces it.
     */
    String sWashCode;
    /**
     * Value encoded into the barcode image; while it is empty, refreshView requests no image.
     */
    String sBarcodeValue;
    /**
     * Creation time in epoch milliseconds, taken on the device when the response arrives; 0 means
     * unknown, which hides the timestamp line and skips the stale-code check.
     */
    long washCodeTimestampUTC;
    /**
     * Point-of-sale type that picks the instruction text; an empty or unknown type keeps the
     * layout's own text.
     */
    String sPosType;
    /**
     * Barcode symbology passed as codetype to the barcode image service; "qrcode" switches to the
     * QR endpoint and square sizing.
     */
    String sBarcodeType;
    /**
     * Fraction of screen width held as text and parsed with Double.valueOf; values below 0.9
     * resize the image after it loads, and other values leave the layout size.
     */
    String sBarcodePercentWidth;

    /**
     * Window brightness saved in onStart so that onStop can put it back after the full-brightness
     * override.
     */
    float currentScreenBrightness;

    /**
     * Set by either onAttach overload and cleared in onDetach; it is used for Picasso and for
     * dialogs, so it is null once the fragment is detached.
     */
    Context context;

    TextView programName;
    TextView washCodeValue;
    TextView washCodeTimestamp;
    ImageView barcodeImageViewTopScreen;
    TextView thankYou;
    Button finishedButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onAttach(Context)...");

        // Older platform releases invoke only onAttach(Activity), while on newer ones
        // super.onAttach(Context) also routes to it, so setting the field in both overloads covers
        // every release with the same activity.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onCreate...");
    }

    /**
     * Inflates without attaching (false) because the framework adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_rain_check_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onViewCreated...");

        // Display App Logo Image
        String homeViewImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");

        ImageView wmnCustomAppLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_rain_check_app_logo);

        // Picasso loads the logo asynchronously, so the rest of the view appears before the image
        // arrives.
        Picasso.with(context).load(homeViewImageUrl).into(wmnCustomAppLogoImageView);

        programName = (TextView)view.findViewById(R.id.text_car_wash_rain_check_program_name);

        // Defaults used when neither the arguments nor the saved state supply a value: dots as the
        // pending-code placeholder, no barcode, timestamp 0, and code39 barcodes at 0.9 of screen
        // width.
        sWashCode = ".....";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0L;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // Retrieve Passed Parameters Map
        HashMap<String,String> argumentsMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // getArguments() must have been set by the caller, but the parameters map inside it may be
        // absent; the defaults above then stand and the rain check id stays null. Missing POS
        // type, barcode type and width keys fall back to the same defaults.
        if (argumentsMap != null) {
            sRainCheckWashId = argumentsMap.get("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_WASH_ID");
            sCarWashProgramName = argumentsMap.get("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME");
            sPosType = (argumentsMap.get("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_POS_TYPE") == null ? "" : argumentsMap.get("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_POS_TYPE"));
            sBarcodeType = (argumentsMap.get("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_BARCODE_TYPE") == null ? "code39" : argumentsMap.get("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_BARCODE_TYPE"));
            sBarcodePercentWidth = (argumentsMap.get("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH") == null ? "0.9" : argumentsMap.get("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH"));
        }

        /*
         * Check if Wash Code is already generated for this Rain Check Wash ID.
         */
        SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Every rain-check field is read back here so that a restore can replace all of them at
        // once; the barcode type and width defaults match the ones set above.
        String sOldCarWashCode = sp.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_RAIN_CHECK", "");

        String sOldBarcodeValue = sp.getString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE_RAIN_CHECK", "");

        long oldWashCodeTimestampUTCValue = sp.getLong("com.telrelix.SplashAutoWash.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", 0L);

        String sOldRainCheckWashId = sp.getString("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_WASH_ID","");

        String sOldCarWashProgramName = sp.getString("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "");

        String sOldPosType = sp.getString("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_POS_TYPE", "");
        String sOldBarcodeType = sp.getString("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_BARCODE_TYPE", "code39");
        String sOldBarcodePercentWidth = sp.getString("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "0.9");

        // A non-empty saved code wins over the passed arguments for every field, including the
        // rain check id and program name, so a code saved for one rain check is shown even when
        // the arguments name another. resetStoredParameters writes an empty string for the code,
        // which makes this test fail and skips the restore.
        if (!sOldCarWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... " +
                            "Wash Code [" + sOldCarWashCode + "], " +
                            "Rain Check Wash ID [" + sOldRainCheckWashId + "], " +
                            "Program Name [" + sOldCarWashProgramName + "]"
            );

            sWashCode = sOldCarWashCode;

            sBarcodeValue = sOldBarcodeValue;

            washCodeTimestampUTC = oldWashCodeTimestampUTCValue;

            sRainCheckWashId = sOldRainCheckWashId;

            sCarWashProgramName = sOldCarWashProgramName;

            sPosType = sOldPosType;

            sBarcodeType = sOldBarcodeType;

            sBarcodePercentWidth = sOldBarcodePercentWidth;
        }

        thankYou = (TextView)view.findViewById(R.id.text_car_wash_rain_check_thank_you);
        washCodeValue = (TextView)view.findViewById(R.id.text_car_wash_rain_check_wash_code);
        washCodeTimestamp = (TextView)view.findViewById(R.id.text_car_wash_rain_check_wash_code_timestamp);
        barcodeImageViewTopScreen = (ImageView)view.findViewById(R.id.img_car_wash_rain_check_barcode_top_screen);

        // Only the exact string "Y" shows the barcode; an empty string, "y" or any other value
        // hides it. refreshView and onStart apply the same test.
        String carWashCodeDisplayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        int iCarWashCodeDisplayBarcodeVisibility = (carWashCodeDisplayBarcode.isEmpty() || !carWashCodeDisplayBarcode.equals("Y") ? View.GONE : View.VISIBLE);

        barcodeImageViewTopScreen.setVisibility(iCarWashCodeDisplayBarcodeVisibility);

        TextView instructions = (TextView)view.findViewById(R.id.text_car_wash_rain_check_instructions);

        // Each known POS type sets its own instruction text and passes
        // getPixelValueFromDpValue(30) as the code's text size. For "ics" the text can come from
        // the styles block, with built-in text when that is empty. Any other or empty type keeps
        // the layout's text and size.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            String carWashCodeInstructionsIcs = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            instructions.setText(carWashCodeInstructionsIcs.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : carWashCodeInstructionsIcs);
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            instructions.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        finishedButton = (Button)view.findViewById(R.id.button_car_wash_rain_check_finished);
        // Asks for confirmation first: No only closes the dialog and keeps the saved code, while
        // Yes goes to displayNextView, which clears the saved code and leaves the screen.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed FINISHED...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                String carWashCodeFinishedAlertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");

                // The title and message come from the styles block and fall back to built-in text
                // when empty.
                alertDialog.setTitle(carWashCodeFinishedAlertTitle.isEmpty() ? "Finished Your Wash?" : carWashCodeFinishedAlertTitle);

                String carWashCodeFinishedAlertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");

                alertDialog.setMessage(carWashCodeFinishedAlertMessage.isEmpty() ? "Have you already entered your wash code on the kiosk? Tap \"Yes\" if your wash is complete and you have used your code." : carWashCodeFinishedAlertMessage);

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        displayNextView();
                    }
                });

                alertDialog.show();
            }
        });

        // Runs before the request so that the program name and the placeholder or restored code
        // appear at once, along with the barcode and timestamp for a restored code. A restored
        // timestamp older than six hours also raises the stale-code alert here.
        refreshView();

        /*
         * Request a new wash code when none is stored.
         */
        if (sOldCarWashCode.isEmpty()) {
            // This is the only call site, so a restored code is not replaced until Finished clears
            // it. The response arrives later and calls refreshView again.
            getCarWashCodeRainCheck(sRainCheckWashId);
        }

        TextView thankYouText = (TextView)view.findViewById(R.id.text_car_wash_rain_check_thank_you);

        /*
         * Custom Styles
         */
        String customButtonColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        // A two-colour top-to-bottom gradient is used only when both corner colours are present,
        // are not the text "null", and contain "rgb". Otherwise a carWashMembershipButtonColor
        // containing "rgb" gives a flat fill, and if neither applies the button keeps its layout
        // background. Both shapes use 8 dp corners.
        String customButtonColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        String customButtonBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        boolean applyCustomButtonColorTopLeft = (customButtonColorTopLeft == null || ("null").equals(customButtonColorTopLeft) || customButtonColorTopLeft.isEmpty() || customButtonColorTopLeft.indexOf("rgb") < 0 ? false : true);

        boolean applyCustomButtonColorBottomRight = (customButtonColorBottomRight == null || ("null").equals(customButtonColorBottomRight) || customButtonColorBottomRight.isEmpty() || customButtonColorBottomRight.indexOf("rgb") < 0 ? false : true);

        if (applyCustomButtonColorTopLeft && applyCustomButtonColorBottomRight) {
            int buttonColorTopLeft = AppManager.getInstance().getColorWithRGB(customButtonColorTopLeft);
            int buttonColorBottomRight = AppManager.getInstance().getColorWithRGB(customButtonColorBottomRight);

            int[] gradientColors = new int[2];
            gradientColors[0] = buttonColorTopLeft;
            gradientColors[1] = buttonColorBottomRight;

            GradientDrawable buttonDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            buttonDrawable.setShape(GradientDrawable.RECTANGLE);

            finishedButton.setBackground(buttonDrawable);
        }
        else if (!customButtonBackgroundColor.isEmpty() && customButtonBackgroundColor.indexOf("rgb") >= 0) {
            int buttonColor = AppManager.getInstance().getColorWithRGB(customButtonBackgroundColor);

            GradientDrawable buttonDrawable = new GradientDrawable();
            buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            buttonDrawable.setShape(GradientDrawable.RECTANGLE);
            buttonDrawable.setColor(buttonColor);

            finishedButton.setBackground(buttonDrawable);
        }

        // One left-slide animation object is shared by three views so that they move in step; the
        // barcode and the code text are not animated.
        Animation slideInTopFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        wmnCustomAppLogoImageView.startAnimation(slideInTopFadeInAnim);
        thankYouText.startAnimation(slideInLeftFadeInAnim);
        programName.startAnimation(slideInLeftFadeInAnim);
        instructions.startAnimation(slideInLeftFadeInAnim);
        finishedButton.startAnimation(slideInBottomFadeInAnim);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onStart...");

        super.onStart();

        // Brightness is saved on every start, before the override, so onStop returns the window to
        // whatever level it had at that point. The override applies only when barcodes are
        // displayed ("Y").
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();

        currentScreenBrightness = layoutParams.screenBrightness;

        String carWashCodeDisplayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        if (!carWashCodeDisplayBarcode.isEmpty() && carWashCodeDisplayBarcode.equals("Y")) {
            // Set as Max Screen Brightness
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;

            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onStop...");

        super.onStop();

        // Restores in every case, which leaves the window unchanged when onStart did not override.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();

        // Restore current Screen Brightness
        layoutParams.screenBrightness = currentScreenBrightness;

        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onDetach...");

        super.onDetach();

        // Cleared on detach; displayWashCodeErrorAlert falls back to getActivity() when this field
        // is null.
        context = null;
    }

    /*
     * Set Car Wash Code Rain Check
     */
    private void refreshView() {
        // Reads only the fields, so it can be called both when the view is created and after a
        // response. The views must already be bound, which onViewCreated does before its first
        // call.
        Log.i("INFO", "Refresh View...");

        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        String carWashCodeDisplayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        if (!carWashCodeDisplayBarcode.isEmpty() && carWashCodeDisplayBarcode.equals("Y")) {
            // No image request is made while the barcode value is empty, so the pending state
            // loads nothing into the barcode view.
            if (!sBarcodeValue.isEmpty()) {
                try {
                    // Construct Barcode Image URL
                    String sBarcodeImageUrl = "https://www.washcodes.example/lib/barcode/barcode.php?text=" + URLEncoder.encode(sBarcodeValue, "UTF-8") + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";

                    // The barcode value is URL-encoded for the barcode URL; for "qrcode" that URL
                    // is replaced by the QR endpoint, keyed by the app id and the code as it
                    // stands.
                    if (sBarcodeType.equals("qrcode")) {
                        // Construct QRCode Image URL
                        sBarcodeImageUrl = "https://www.washcodes.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
                    }

                    Log.i("INFO", "Barcode Image URL [" + sBarcodeImageUrl + "]");

                    // Picasso shows the loading drawable until the image arrives. On success the
                    // callback may resize the view; on error it only logs, leaving the placeholder
                    // in place.
                    Picasso.with(context).load(sBarcodeImageUrl)
                            .placeholder(R.drawable.barcode_image_loading)
                            .into(barcodeImageViewTopScreen, new Callback() {
                                @Override
                                public void onSuccess() {
                                    Log.i("INFO", "Barcode Image Load Callback Success");

                                    // Set the barcode width if barcode percent width is less than full screen
                                    if (getActivity() != null && Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                                        // Get window width
                                        DisplayMetrics displaymetrics = new DisplayMetrics();

                                        // The getActivity() check guards against the load
                                        // finishing after the fragment has left its activity.
                                        // Example: a width of "0.6" on a window 1080 pixels wide
                                        // gives (int)(0.6 × 1080) = 648 pixels, and for QR codes
                                        // the height is also set to 648 to keep the image square.
                                        // A width of 0.9 or more keeps the layout's sizing.
                                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                                        int iWindowWidth = displaymetrics.widthPixels;

                                        int iUpdatedWidth = (int) (Double.valueOf(sBarcodePercentWidth) * iWindowWidth);

                                        Log.i("INFO", "Barcode Image... Window Width [" + iWindowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + iUpdatedWidth + "]");

                                        barcodeImageViewTopScreen.getLayoutParams().width = iUpdatedWidth;

                                        if (sBarcodeType.equals("qrcode")) {
                                            barcodeImageViewTopScreen.getLayoutParams().height = iUpdatedWidth;
                                        }

                                        // requestLayout is needed because changing LayoutParams
                                        // fields in place does not re-measure the view by itself.
                                        barcodeImageViewTopScreen.requestLayout();
                                    }
                                }

                                @Override
                                public void onError() {
                                    Log.i("INFO", "Barcode Image Load Callback Error");
                                }
                            });
                } catch (Exception e) {
                    // Catches the encoding exception and anything else thrown while building the
                    // image request; the barcode is then not loaded.
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        }

        Log.i("INFO", "Display Barcode [" + carWashCodeDisplayBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        // A timestamp of 0 marks a code with no known creation time, which is the state before the
        // first response.
        if (washCodeTimestampUTC > 0L) {
            washCodeTimestamp.setVisibility(View.VISIBLE);

            // Formats in the device's default time zone and locale, giving the day, short month
            // and year, then 12-hour time with AM/PM.
            String timestampDateDisplay = new SimpleDateFormat("d MMM yyyy 'at' h:mm a").format(new Date(Long.valueOf(washCodeTimestampUTC)));

            washCodeTimestamp.setText("Created on " + timestampDateDisplay);

            double currentTimestampUTC = System.currentTimeMillis();

            // OLD Wash Code Check
            // 6 Hour Grace Period [6 hours x 60 minutes x 60 seconds x 1000 milliseconds = 21600000]
            if (currentTimestampUTC > (washCodeTimestampUTC + 21600000L)) {
                // Example: a code created 7 hours ago is 25,200,000 ms old, above 21,600,000, so
                // the alert shows; at 5 hours, or 18,000,000 ms, it does not. A code just received
                // from the service carries the current time, so it does not trip this check.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                alertDialog.setTitle("Old Wash Code Alert");

                String sDialogMessage = "The wash code displayed on this screen was generated on " + timestampDateDisplay + "." +
                        "\n\n" +
                        "If this is a previously used code, please tap the \"Finished\" button on this screen to exit this screen.";

                alertDialog.setMessage(sDialogMessage);

                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampUTC + "]");
        }
        else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /*
     * Reset the stored parameters
     */
    private void resetStoredParameters() {
        // Overwrites each key rather than removing it, using empty strings and 0; onViewCreated
        // treats an empty wash code as nothing saved. commit writes synchronously, so the keys are
        // cleared before displayNextView switches fragments.
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_RAIN_CHECK", "");

        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE_RAIN_CHECK", "");

        editor.putLong("com.telrelix.SplashAutoWash.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", 0L);

        editor.putString("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_WASH_ID", "");

        editor.putString("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "");

        editor.putString("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_POS_TYPE", "");

        editor.putString("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_BARCODE_TYPE", "");

        editor.putString("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "");

        editor.commit();
    }

    /*
     * Display Wash Code Error Alert
     */
    private void displayWashCodeErrorAlert(String errorMessage) {
        // Used both for a service-reported error message and for a network failure. Cancel returns
        // to the rain check screen, and Contact Support opens the dialer or an email chooser.
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // A response can arrive after the fragment has left its activity; the alert is then
        // skipped, since a dialog needs an activity window.
        if (getActivity() == null) {
            return;
        }

        // Prefers the attached context but falls back to the activity, which the check above
        // guarantees is non-null.
        Context alertContext = (context == null ? getActivity() : context);

        final AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();

        alertDialog.setTitle("Oops!");

        alertDialog.setMessage(errorMessage);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                /*
                 * Redirect to Car Wash Rain Check fragment view.
                 */
                if (getActivity() != null) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashRainCheck", "", false, null);
                }
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                contactSupport();
            }
        });

        alertDialog.show();
    }

    /*
     * Contact Support Method
     */
    private void contactSupport() {
        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");

        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

        /*
         * Phone is used unless the method is "email".
         */
        if (contactUsMethod.isEmpty() || !contactUsMethod.equals("email")) {
            // Any value other than exactly "email", including an empty one, dials. ACTION_DIAL
            // opens the dialer with the number filled in and does not place the call itself.
            String contactPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");

            Intent intent = new Intent(Intent.ACTION_DIAL);

            intent.setData(Uri.parse("tel:" + contactPhoneNumber));

            startActivity(intent);
        }
        else {
            String contactEmailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

            // ACTION_SEND with a chooser lets the user pick a mail app. The body starts with blank
            // lines for the user's message and ends with the device make, model, OS release and a
            // fixed app version string.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setType("text/email");

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{contactEmailAddress});

            String emailBodyText = "\n\n\n\n\n\n" +
                    "\n\n\n" +
                    "\n\n\n" +
                    "-------------------------------------" +
                    "\nTo help us debug issues:" +
                    "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.9";

            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBodyText);

            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        }
    }

    /*
     * Display Next View
     */
    private void displayNextView() {
        // Clearing must come first: if the fragment switch ran with the keys still set, the next
        // visit would restore this code instead of requesting a new one.
        Log.i("INFO", "Display Next View");

        /*
         * Reset the stored parameters and redirect to Car Wash Rain Check fragment view.
         */
        resetStoredParameters();

        ((TabsActivity)getActivity()).displayFragment("CarWashRainCheck", "", false, null);
    }

    /*
     * Get Car Wash Code Rain Check Web Service
     */
    private void getCarWashCodeRainCheck(String rainCheckWashId) {
        // Builds a GET URL from the app id, the saved location id, the encoded user email and the
        // rain check id, then queues a Volley request. Results arrive later through the listeners,
        // which update the fields, refresh the view and save the code.
        Log.i("INFO", "Get Car Wash Code Rain Check... Rain Check Wash ID [" + rainCheckWashId + "]");

        SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String sUserEmail = sp.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String sLocationId = sp.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

        // Encode the e-mail address so characters like '+' or '&' stay part of the parameter
        String sEncodedUserEmail = sUserEmail;
        // UTF-8 is always supported on the platform, so the catch only logs; in that case the
        // address would be sent unencoded.
        try {
            sEncodedUserEmail = URLEncoder.encode(sUserEmail, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }

        String WEB_SERVICE_URL = "https://www.washcodes.example/ws/mobile/getcarwashcoderaincheck.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + sEncodedUserEmail + "&raincheckwashid=" + rainCheckWashId;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Rain Check) = [" + response.toString() + "]");

                try {
                    // A true error flag shows the server's message. A missing key throws
                    // JSONException, which is only logged, so the placeholder code stays on
                    // screen.
                    boolean errorExists = response.getBoolean("error");

                    if (errorExists) {
                        String errorMessage = response.getString("errorMessage");

                        /*
                         * Display error alert dialog to user.
                         */
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else {
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");

                        // While the fragment is attached, the update runs through runOnUiThread;
                        // otherwise the fields are set directly. In both branches the saving below
                        // runs, so the code is kept for the next visit either way.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // Update UI thread here.
                                    Log.i("INFO", "Main UI Thread... Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                                    sWashCode = washCode;

                                    sBarcodeValue = barcodeValue;

                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();
                                }
                            });
                        }
                        else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            sWashCode = washCode;

                            sBarcodeValue = barcodeValue;

                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }

                        // Saves the code together with every current field under the keys that
                        // onViewCreated reads back.
                        SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = sp.edit();

                        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_RAIN_CHECK", washCode);

                        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE_RAIN_CHECK", barcodeValue);

                        editor.putLong("com.telrelix.SplashAutoWash.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", washCodeTimestampUTC);

                        editor.putString("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_WASH_ID", rainCheckWashId);

                        editor.putString("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", sCarWashProgramName);

                        editor.putString("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_POS_TYPE", sPosType);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

                        editor.commit();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        // Any network or HTTP failure shows a fixed message with the contact option. Nothing is
        // saved, so the next visit requests a code again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Rain Check)... Error Message [" + error.getMessage() + "]");

                /*
                 * Display error alert dialog to user with Contact Support option.
                 */
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // getHeaders adds the app's access token to each request, and the null body makes Volley
        // send a GET.
        JsonObjectRequest req = new JsonObjectRequest(WEB_SERVICE_URL, null, responseListener, errorListener){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String, String>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        // Caching is off so that a repeat request goes to the server instead of returning an
        // earlier response's code.
        req.setShouldCache(false);

        // Timeout, Retry Count, Backoff Multiplier
        req.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        AppManager.getInstance().httpRequestQueue.add(req);

        Log.i("INFO", "Invoked Web Service at URL [" + WEB_SERVICE_URL + "]");
    }
}
