/*
 * Shows the wash code a fleet customer gives to the wash equipment or cashier, and clears it once
 * the wash is done. onViewCreated fills the fields from the argument map. If shared preferences
 * hold an earlier code, it takes every field from there instead; if not, it asks the web service
 * for a new code through Volley. refreshView copies the shared fields into the views, and the same
 * fields are saved so the screen comes back the same after a restart. While a pre-authorization
 * transaction id is set, a Timer polls its status every 1.5 s until the server reports it
 * complete. Both finishing and cancelling clear the saved keys and show the check-in fragment.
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashFleetWashCodeFragment extends Fragment {

    /**
     * Set on attach and set to null on detach. Picasso loads and the alert dialogs are built with
     * it, so it must be set before onViewCreated runs.
     */
    Context context;
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    /**
     * Holds "....." as a placeholder until a saved or newly fetched code replaces it.
     */
    String sWashCode;
    /**
     * An empty value means refreshView loads no barcode image, even when the style turns barcodes
     * on.
     */
    String sBarcodeValue;
    /**
     * Epoch milliseconds taken from System.currentTimeMillis when the code arrives. Zero means no
     * code yet, and refreshView then hides the timestamp line.
     */
    long washCodeTimestampUTC;
    TextView companyNameText;
    TextView programName;
    TextView thankYou;
    TextView washCodeValue;
    TextView washCodeTimestamp;
    Button finishedButton;
    ImageView barcodeImageViewTopScreen;
    /**
     * Window brightness saved in onStart and written back in onStop. The value can be the
     * platform's "no override" value, and writing that back hands brightness back to the system.
     */
    float currentScreenBrightness;
    /**
     * A non-empty value means a pre-authorized transaction is open. While it is set, the finished
     * button stays disabled and the status timer runs.
     */
    String sPreAuthorizationTransactionId;
    /**
     * Chooses the instruction text and the enlarged code size. An empty value keeps the default
     * layout text.
     */
    String sPosType;
    /**
     * Null whenever no polling is active. setupStatusCheckTimer checks for null so that only one
     * Timer exists at a time.
     */
    Timer timer;
    /**
     * Sent as the codetype parameter of the barcode image URL. The value "qrcode" switches to a
     * separate QR endpoint and also makes the resized image square.
     */
    String sBarcodeType;
    /**
     * A fraction of the display width, stored as text and parsed with Double.valueOf after the
     * image loads. Values below 0.9 resize the image; other values keep the layout size.
     */
    String sBarcodePercentWidth;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_fleet_wash_code, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onViewCreated...");

        // Set App Logo
        JSONObject carWashFleetJsonObj = AppManager.getInstance().appContent.optJSONObject("carwashfleet");
        // Picasso loads the logo asynchronously, so the image can appear after the slide-in
        // animation below has started.
        String logoUrl = carWashFleetJsonObj.optString("carWashLogoImageUrl");
        ImageView logoImageView = (ImageView)view.findViewById(R.id.img_car_wash_fleet_app_logo);
        Picasso.with(context).load(logoUrl).into(logoImageView);

        programName = (TextView)view.findViewById(R.id.text_car_wash_fleet_program_name);
        // These are the defaults. Argument values override them, and saved preference values
        // override both when a saved code exists.
        sWashCode = ".....";
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // The arguments carry one serializable map, and the code reads every selection key from
        // it. This map can be null, so each read below is guarded.
        HashMap<String,Object> bundleMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if (bundleMap != null) {
            sCarWashServiceId = (String)bundleMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = (String)bundleMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String)bundleMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME");
            // Each ternary keeps the default when its key is absent. With no barcode type given,
            // for example, "code39" stays in place.
            sPosType = (((String)bundleMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE")) == null) ? "" : (String)bundleMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE");
            sBarcodeType = (((String)bundleMap.get("com.telrelix.SplashAutoWash.KEY_BARCODE_TYPE")) == null) ? "code39" : (String)bundleMap.get("com.telrelix.SplashAutoWash.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = (((String)bundleMap.get("com.telrelix.SplashAutoWash.KEY_BARCODE_PERCENT_WIDTH")) == null) ? "0.9" : (String)bundleMap.get("com.telrelix.SplashAutoWash.KEY_BARCODE_PERCENT_WIDTH");
        }

        // Retrieve Shared Preferences
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sSavedWashCode = prefs.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET", "");
        String sSavedBarcodeValue = prefs.getString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE_FLEET", "");
        long lSavedWashCodeTimestampUTC = prefs.getLong("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
        String sSavedCarWashServiceId = prefs.getString("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID", "");
        String sSavedCarWashProgramId = prefs.getString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", "");
        String sSavedCarWashProgramName = prefs.getString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", "");
        String sSavedPreAuthorizationTransactionId = prefs.getString("com.telrelix.SplashAutoWash.KEY_TRANSACTION_ID", "");
        String sSavedPosType = prefs.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        String sSavedBarcodeType = prefs.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "code39");
        String sSavedBarcodePercentWidth = prefs.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "0.9");

        // Check if a wash code was previously stored
        if (!sSavedWashCode.isEmpty()) {
            // Display previously saved wash code
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + sSavedWashCode + "], Program ID [" + sSavedCarWashProgramId + "], Program Name [" + sSavedCarWashProgramName + "]");
            sWashCode = sSavedWashCode;
            sBarcodeValue = sSavedBarcodeValue;
            washCodeTimestampUTC = lSavedWashCodeTimestampUTC;
            sCarWashServiceId = sSavedCarWashServiceId;
            sCarWashProgramId = sSavedCarWashProgramId;
            sCarWashProgramName = sSavedCarWashProgramName;
            sPreAuthorizationTransactionId = sSavedPreAuthorizationTransactionId;
            sPosType = sSavedPosType;
            sBarcodeType = sSavedBarcodeType;
            sBarcodePercentWidth = sSavedBarcodePercentWidth;
            // Polling restarts only when the saved session had a transaction id. Codes without
            // pre-authorization are only shown.
            if (!sPreAuthorizationTransactionId.isEmpty()) {
                setupStatusCheckTimer();
            }
        }

        thankYou = (TextView)view.findViewById(R.id.text_car_wash_fleet_thank_you);
        washCodeValue = (TextView)view.findViewById(R.id.text_car_wash_fleet_wash_code);
        washCodeTimestamp = (TextView)view.findViewById(R.id.text_car_wash_fleet_wash_code_timestamp);
        barcodeImageViewTopScreen = (ImageView)view.findViewById(R.id.img_car_wash_fleet_barcode_top_screen);

        // Show or Hide Barcode Image
        JSONObject stylesJsonObj = AppManager.getInstance().appContent.optJSONObject("styles");
        String sDisplayBarcode = stylesJsonObj.optString("displayWashBarcode");
        // The barcode is shown only when the style value is exactly "Y". Any other value, or no
        // value, sets the view to GONE.
        int iVisibility = (sDisplayBarcode.isEmpty() || !sDisplayBarcode.equals("Y")) ? View.GONE : View.VISIBLE;
        barcodeImageViewTopScreen.setVisibility(iVisibility);

        TextView instructionsText = (TextView)view.findViewById(R.id.text_car_wash_fleet_instructions);

        // For time-charge sessions the instruction asks for a cashier scan. A POS-specific branch
        // below runs afterwards and replaces this text when one matches.
        if ((bundleMap!=null) && ((String)bundleMap.get("com.telrelix.SplashAutoWash.KEY_TIME_CHARGE")).equals("Y")) {
            instructionsText.setText("Please have the cashier scan this code");
        }

        // Check for pos specific customization
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructionsText.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            String sInstructions = stylesJsonObj.optString("washCodeInstructionsIcs");
            // The ics instructions can be configured in the styles, and the fixed sentence is used
            // when that entry is blank.
            sInstructions = (sInstructions.isEmpty()) ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : sInstructions;
            instructionsText.setText(sInstructions);
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            instructionsText.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructionsText.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            instructionsText.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        // Set Fleet Company Name
        String sCompanyName = carWashFleetJsonObj.optString("companyName");
        companyNameText = (TextView)view.findViewById(R.id.text_car_wash_fleet_company_name);
        // An empty name gives "Fleet Account", and a name such as "Depot" gives "Fleet Account
        // (Depot)".
        sCompanyName = sCompanyName.isEmpty() ? "Fleet Account" : "Fleet Account (" + sCompanyName + ")";
        companyNameText.setText(sCompanyName);

        // Setup Finished Button Tap Handler
        finishedButton = (Button)view.findViewById(R.id.button_car_wash_fleet_finished);
        // The button is disabled while a transaction is open, so this handler runs only for codes
        // without pre-authorization, or after processTransactionStatusUpdate enables it again.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.i("INFO", "Pressed FINISHED...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // For the vacuum program the saved state is cleared and check-in shown at once,
                // without a confirmation dialog. The test is an exact match, while the review
                // counters further down use contains.
                if (sCarWashProgramId.equals("vacuum")) {
                    resetStoredParameters();
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                } else {
                    // Other programs ask for confirmation first. The title and message come from
                    // the styles, with fixed text when those are blank.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    JSONObject stylesJsonObj = AppManager.getInstance().appContent.optJSONObject("styles");
                    String title = stylesJsonObj.optString("washCodeFinishedAlertTitle");
                    title = (title.isEmpty()) ? "Finished Your Wash?" : title;
                    String message = stylesJsonObj.optString("washCodeFinishedAlertMessage");
                    message = (message.isEmpty()) ? "Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code." : message;
                    alertDialog.setTitle(title);
                    alertDialog.setMessage(message);
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Only "Yes" clears the saved code, through displayNextView. "No" keeps it, so
                    // the same code comes back the next time this screen opens.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            displayNextView();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        // Display View Either With Stored Values or Default Values
        refreshView();

        // Attempt to get Wash Code if not already stored
        if (sSavedWashCode.isEmpty()) {
            // A new code is requested only when nothing was restored. Its response calls
            // refreshView again and saves the result.
            getCarWashCodeFleet(sCarWashProgramId, sCarWashServiceId);
        }

        // Text views for custom color and animation
        TextView thankYouTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_thank_you);
        TextView instructionsTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_instructions);

        // Custom Text Color
        String sMembershipTextColor = stylesJsonObj.optString("carWashMembershipTextColor");
        // The color is applied only when the style string contains "rgb". getColorWithRGB turns
        // that text into a color int.
        if (!sMembershipTextColor.isEmpty() && (sMembershipTextColor.indexOf("rgb")>=0)) {
            int iTextColor = AppManager.getInstance().getColorWithRGB(sMembershipTextColor);
            thankYouTextView.setTextColor(iTextColor);
            programName.setTextColor(iTextColor);
            instructionsTextView.setTextColor(iTextColor);
            washCodeValue.setTextColor(iTextColor);
        }

        String sButtonBackgroundTopLeftColor = stylesJsonObj.optString("buttonEnabledBackgroundColorTopLeft");
        String sButtonBackgroundBottomRightColor = stylesJsonObj.optString("buttonEnabledBackgroundColorBottomRight");
        String sButtonBackgroundColor = stylesJsonObj.optString("carWashMembershipButtonColor");
        // Both ends of the gradient must be real rgb strings. The literal text "null" is rejected
        // as well as empty text, and if either end fails the single button color is tried next.
        boolean bButtonBackgroundTopLeftColorSet = ((sButtonBackgroundTopLeftColor != null) && !("null".equals(sButtonBackgroundTopLeftColor)) && !(sButtonBackgroundTopLeftColor.isEmpty()) && (sButtonBackgroundTopLeftColor.indexOf("rgb")>=0));
        boolean bButtonBackgroundBottomRightColorSet = ((sButtonBackgroundBottomRightColor != null) && !("null".equals(sButtonBackgroundBottomRightColor)) && !(sButtonBackgroundBottomRightColor.isEmpty()) && (sButtonBackgroundBottomRightColor.indexOf("rgb")>=0));
        if (bButtonBackgroundTopLeftColorSet && bButtonBackgroundBottomRightColorSet) {
            int iButtonBackgroundTopLeft = AppManager.getInstance().getColorWithRGB(sButtonBackgroundTopLeftColor);
            int iButtonBackgroundBottomRight = AppManager.getInstance().getColorWithRGB(sButtonBackgroundBottomRightColor);
            int[] colors = {iButtonBackgroundTopLeft, iButtonBackgroundBottomRight};
            // The gradient runs from the top color to the bottom color with 8 dp rounded corners.
            // If no style applies, the layout's own background stays.
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradient.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gradient);
        } else if (!sButtonBackgroundColor.isEmpty() && (sButtonBackgroundColor.indexOf("rgb")>=0)) {
            int iButtonBackgroundColor = AppManager.getInstance().getColorWithRGB(sButtonBackgroundColor);
            GradientDrawable gradient = new GradientDrawable();
            gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradient.setShape(GradientDrawable.RECTANGLE);
            gradient.setColor(iButtonBackgroundColor);
            finishedButton.setBackground(gradient);
        }

        // Load slide in animations
        Animation slideInTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Start Animations
        logoImageView.startAnimation(slideInTopAnimation);
        thankYouTextView.startAnimation(slideInLeftAnimation);
        // One Animation instance drives three views, so they slide in together on the same timing.
        programName.startAnimation(slideInLeftAnimation);
        instructionsTextView.startAnimation(slideInLeftAnimation);
        finishedButton.startAnimation(slideInBottomAnimation);

        // Set Font Type
        AppManager.getInstance().configureActionButtonFont(context, finishedButton);

        // Check for small screen layout once the layout is complete
        final RelativeLayout contentContainer = (RelativeLayout)view.findViewById(R.id.container_car_wash_fleet_wash_code);
        ViewTreeObserver vto = contentContainer.getViewTreeObserver();
        // getTop and getBottom stay zero until layout has finished, so the overlap check waits for
        // the first global layout. The listener then removes itself so the check runs only once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                checkSmallScreenLayout();
                contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onStart() {
        // Brightness is saved on every start. It is raised to full only when barcodes are shown,
        // and onStop always writes the saved value back.
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStart...");
        super.onStart();

        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        currentScreenBrightness = lp.screenBrightness;
        JSONObject stylesJsonObj = AppManager.getInstance().appContent.optJSONObject("styles");
        String sDisplayBarcode = stylesJsonObj.optString("displayWashBarcode");
        if (!sDisplayBarcode.isEmpty() && sDisplayBarcode.equals("Y")) {
            lp.screenBrightness = 1.0f;
            getActivity().getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStop...");

        super.onStop();
        // Restore original screen brightness
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onDetach...");
        super.onDetach();
        // The context is cleared and the timer stopped. Timer ticks after detach would otherwise
        // keep sending requests, and later dialogs would have no context to use.
        context = null;
        // Volley requests already queued can still answer. processTransactionStatusUpdate returns
        // early when getActivity is null, so such an answer does nothing.
        stopStatusCheckTimer();
    }

    /**
     * Copies the shared fields into the views. It is called once from onViewCreated and again each
     * time a new code arrives, so everything here can run more than once.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        // Display Barcode
        JSONObject stylesJsonObj = AppManager.getInstance().appContent.optJSONObject("styles");
        String sDisplayBarcode = stylesJsonObj.optString("displayWashBarcode");
        if (!sDisplayBarcode.isEmpty() && sDisplayBarcode.equals("Y")) {
            if (!sBarcodeValue.isEmpty()) {
                try {
                    // The barcode value is URL-encoded before it goes into the query string. Size
                    // and orientation are fixed, and codetype carries sBarcodeType.
                    String sBarcodeImageUrl = "https://www.washservice.example/lib/barcode/barcode.php?text="+ URLEncoder.encode(sBarcodeValue,"UTF-8")+"&size=100&orientation=horizontal&codetype="+sBarcodeType+"&sizefactor=5";
                    if (sBarcodeType.equals("qrcode")) {
                        // QR Code
                        sBarcodeImageUrl = "https://www.washservice.example/lib/qrcode/getqrcode.php?appid="+AppManager.getInstance().getAppId()+"&code="+sBarcodeValue;
                    }
                    Log.i("INFO", "Barcode Image URL [" + sBarcodeImageUrl + "]");
                    // The placeholder drawable is shown while the image downloads. The callback
                    // runs only after the bitmap has been set into the view.
                    Picasso.with(context).load(sBarcodeImageUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Barcode Image Load Callback Success");

                            // Resizing starts only below 0.9. For example, "0.6" on a
                            // 1080-pixel-wide display gives a width of 648, and a QR code also
                            // gets a height of 648 so it stays square.
                            if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                                DisplayMetrics displaymetrics = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                                int iDisplayWidth = displaymetrics.widthPixels;
                                int iUpdatedWidth = (int) (Double.valueOf(sBarcodePercentWidth) * iDisplayWidth);
                                Log.i("INFO", "Barcode Image... Window Width [" + iDisplayWidth + "], Full Screen Percentage ["+sBarcodePercentWidth+"], Updated Width [" + iUpdatedWidth + "]");
                                barcodeImageViewTopScreen.getLayoutParams().width = iUpdatedWidth;
                                if (sBarcodeType.equals("qrcode")) {
                                    // QR Code
                                    barcodeImageViewTopScreen.getLayoutParams().height = iUpdatedWidth;
                                }
                                // Changing the layout params has no visible effect until
                                // requestLayout asks for a new layout pass.
                                barcodeImageViewTopScreen.requestLayout();
                            }
                        }

                        @Override
                        public void onError() {
                            Log.i("INFO", "Barcode Image Load Callback Error");
                        }
                    });
                } catch (Exception exception) {
                    Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                }
            }
        }
        Log.i("INFO", "Display Barcode [" + sDisplayBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        // Update Finished button to reflect pre-auth transaction active
        boolean bPreAuthorizationTransactionPresent = !sPreAuthorizationTransactionId.isEmpty();
        if (bPreAuthorizationTransactionPresent) {
            HashMap<String,Object> bundleMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            boolean bBarcodeTimeChargeIndicator = false;
            if (bundleMap != null) {
                bBarcodeTimeChargeIndicator = ((String)bundleMap.get("com.telrelix.SplashAutoWash.KEY_TIME_CHARGE")).equals("Y");
            }

            if (bBarcodeTimeChargeIndicator) {
                // Time Charge
                finishedButton.setText("Show Phone to Cashier");
            } else {
                finishedButton.setText("Start Cleaning");
            }
        }
        // When no transaction is open the button is enabled, and its label comes from the layout.
        finishedButton.setEnabled(!bPreAuthorizationTransactionPresent);

        // Display Wash Code Generated Timestamp
        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            // Formats the time in the device's local time zone: day of month, short month name,
            // four-digit year, the word "at", then 12-hour time with AM/PM.
            final String DATE_FORMAT_PATTERN = "d MMM yyyy 'at' h:mm a";
            final SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String timestampDisplayString = formatter.format(new Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + timestampDisplayString);

            // Check if older than 6 hrs
            double currentTimeMilli = System.currentTimeMillis();
            // 6 × 60 × 60 × 1000 = 21,600,000 ms. A code created more than six hours before this
            // refresh raises the alert, and a restored old code raises it every time the view is
            // built.
            long sixHrsMilli = 6 * 60 * 60 * 1000;
            if (currentTimeMilli > washCodeTimestampUTC + sixHrsMilli) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + timestampDisplayString + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimeMilli + "]");
        } else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    // Check if necessary to eliminate text elements above Wash Code
    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");
        int iCompanyNameTopY = companyNameText.getTop();
        int iWashCodeBottomY = washCodeValue.getBottom();
        Log.i("INFO", "Global Layout Complete... Company Name Text Top Y [" + iCompanyNameTopY + "], Wash Code Bottom Y [" + iWashCodeBottomY + "]");

        // Checking the visibility keeps the check from acting again once the lines are hidden.
        if ((iWashCodeBottomY > iCompanyNameTopY) && (companyNameText.getVisibility() == View.VISIBLE)) {
            thankYou.setVisibility(View.GONE);
            companyNameText.setVisibility(View.GONE);
        }
    }

    /**
     * Clears every key that onViewCreated restores. After this the saved wash code is empty, so
     * the next visit asks for a new code.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");
        // Set Shared Preferences
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE_FLEET", "");
        editor.putLong("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_TRANSACTION_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "");
        // commit writes synchronously, so the keys are already cleared when the check-in fragment
        // is shown next.
        editor.commit();
    }

    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");
        // Unexpected Error Alert
        if ((context == null) && (getActivity() == null)) {
            return;
        }
        Context thisContext = (context == null) ? getActivity() : context;
        AlertDialog alertDialog = new AlertDialog.Builder(thisContext).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);
        // Cancel returns to check-in without clearing preferences. Nothing was saved for a failed
        // request, so nothing needs clearing.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        contactSupport();
                    }
                });
        alertDialog.show();
    }

    private void contactSupport() {
        JSONObject stylesSetupJsonObj = AppManager.getInstance().appContent.optJSONObject("styles");
        String sContactUsMethod = stylesSetupJsonObj.optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + sContactUsMethod + "]");
        // Only the exact value "email" chooses email. Any other value, including blank, opens the
        // dialer.
        if (!sContactUsMethod.isEmpty() && sContactUsMethod.equals("email")) {
            // Email
            JSONObject contactJsonObj = AppManager.getInstance().appContent.optJSONObject("contact");
            String emailAddress = contactJsonObj.optString("emailAddress");
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/email");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            // The leading blank lines leave space for the user's message above the device details.
            emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n" +
                    "-------------------------------------\nTo help us debug issues:\n" +
                    Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.9");
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        } else {
            // Phone
            JSONObject contactJsonObj = AppManager.getInstance().appContent.optJSONObject("contact");
            String phoneNumber = contactJsonObj.optString("phoneNumber");
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call
            // itself.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        }
    }

    //
    // SETUP STATUS CHECK TIMER FUNCTIONS
    //
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");
        // Without this null check, a second call would start a second Timer, and both would poll.
        if (timer == null) {
            timer = new Timer();
            TimerTask updateStatusTask = new TimerTask() {
                // Runs on the Timer's own background thread. It only adds a Volley request to the
                // queue, and the result comes back through processTransactionStatusUpdate.
                public void run() {
                    getTransactionStatus();
                }
            };
            long delayMilli = 1500;  // 1500 milliseconds = 1.5 sec
            long periodMilli = 1500;
            // The first poll comes 1.5 s after setup, and after that one poll every 1.5 s. A new
            // request is queued each time, even if the previous one has not answered.
            timer.schedule(updateStatusTask, delayMilli, periodMilli);
        }
    }

    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");
        if (timer != null) {
            // Stop the timer
            timer.cancel();
            timer = null;
        }
    }

    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");
        // A response can arrive after the fragment is detached. Without an activity the update is
        // dropped.
        if (getActivity()!=null) {
            // Handle Transaction Status on UI Thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    // Handle Transaction Response
                    if (jsonResponse.optString("transactionComplete").equals("Y")) {
                        // Transaction completed... display post-wash message and return to Check In view
                        String sTransactionMessage = "";
                        String sTotalAmount = jsonResponse.optString("totalAmount");
                        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();

                        // For example, a currency symbol "$" with totalAmount "12.50" gives
                        // "charged $12.50 for your total wash time".
                        sTransactionMessage = "Your company's fleet account has been charged " + sCurrencySymbol + sTotalAmount + " for your total wash time. Thank you for your visit!";
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(sTransactionMessage);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });
                        alertDialog.show();
                        // Stopping the timer and enabling the button let the user leave even if
                        // the dialog is dismissed without OK.
                        stopStatusCheckTimer();
                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    private void displayNextView() {
        Log.i("INFO", "Display Next View");
        // The preferences are cleared before navigating, so the code is gone before the check-in
        // view opens.
        resetStoredParameters();
        ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
    }

    private void getCarWashCodeFleet(String carWashProgramId, String carWashServiceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID ["+carWashProgramId+"], Service ID ["+carWashServiceId+"]");
        // Retrieve Shared Preferences
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The email address and location id come from preferences that other screens write. Empty
        // defaults are sent as empty parameters.
        String sEmailAddress = prefs.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = prefs.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        final String DATE_FORMAT_PATTERN = "yyyy-MM-dd";
        final SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_PATTERN);
        // Formats the device's local calendar date as yyyy-MM-dd for the localtime parameter.
        String localDate = formatter.format(new Date());
        HashMap<String, Object> bundleMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPreAuthorizationAmount = "";
        // The pre-authorization amount is optional and is sent empty when absent.
        if (bundleMap != null && bundleMap.get("com.telrelix.SplashAutoWash.KEY_PRE_AUTHORIZATION_AMOUNT") != null) {
            sPreAuthorizationAmount = (String)bundleMap.get("com.telrelix.SplashAutoWash.KEY_PRE_AUTHORIZATION_AMOUNT");
        }

        // Build Web Service Request
        String webServiceUrl = "https://www.washservice.example/ws/mobile/getcarwashcodefleet.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmailAddress) + "&programid=" + carWashProgramId + "&serviceid=" + carWashServiceId + "&localtime=" + localDate + "&preauthamount=" + sPreAuthorizationAmount;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("INFO", "Web Service Response (Get Car Wash Code Fleet) = [" + response.toString() + "]");
                        try {
                            // Check for error boolean
                            Boolean bError = response.getBoolean("error");
                            if (bError) {
                                // Present Error Alert
                                String sErrorMessage = response.getString("errorMessage");
                                // A server-reported error shows the server's message in the alert.
                                displayWashCodeErrorAlert(sErrorMessage);
                            } else {
                                // Check for Wash Code
                                final String sWashCodeResponse = response.getString("washCode");
                                final String sBarcodeValueResponse = response.getString("barcodeValue");
                                final String sTransactionIdResponse = response.getString("transactionId");

                                // Update Wash Code Data on UI Thread
                                if (getActivity()!=null) {
                                    // When Volley delivers responses on the main thread, as it
                                    // does by default, runOnUiThread runs this Runnable
                                    // immediately. The fields below are therefore set before the
                                    // transaction check and the preference write further down.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i("INFO", "Update Wash Code Value [" + sWashCodeResponse + "], Barcode Value [" + sBarcodeValueResponse + "], Transaction ID [" + sTransactionIdResponse + "]");
                                            sWashCode = sWashCodeResponse;
                                            sBarcodeValue = sBarcodeValueResponse;
                                            sPreAuthorizationTransactionId = sTransactionIdResponse;
                                            washCodeTimestampUTC = System.currentTimeMillis();
                                            refreshView();
                                        }
                                    });
                                } else {
                                    Log.i("INFO", "Update Wash Code Value [" + sWashCodeResponse + "], Barcode Value [" + sBarcodeValueResponse + "]");
                                    sWashCode = sWashCodeResponse;
                                    sBarcodeValue = sBarcodeValueResponse;
                                    sPreAuthorizationTransactionId = sTransactionIdResponse;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }

                                // Polling starts only when the server returned a non-empty
                                // transaction id.
                                if (!sPreAuthorizationTransactionId.isEmpty()) {
                                    setupStatusCheckTimer();
                                }

                                // Set Shared Preferences
                                SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET", sWashCodeResponse);
                                editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE_FLEET", sBarcodeValueResponse);
                                // Saves the timestamp set on the success path, which the six-hour
                                // alert reads after a restore.
                                editor.putLong("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET_TIMESTAMP", washCodeTimestampUTC);
                                editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                                editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                                editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                                editor.putString("com.telrelix.SplashAutoWash.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                                editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET_POS_TYPE", sPosType);
                                editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET_BARCODE_TYPE", sBarcodeType);
                                editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                                // Both review-prompt interaction counters go up by one for each
                                // code issued to a program whose id does not contain "vacuum".
                                if (!sCarWashProgramId.contains("vacuum")) {
                                    int iCurrentYelpInteractionCount = prefs.getInt("com.telrelix.SplashAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                                    iCurrentYelpInteractionCount++;
                                    editor.putInt("com.telrelix.SplashAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", iCurrentYelpInteractionCount);
                                    int iCurrentGoogleReviewsInteractionCount = prefs.getInt("com.telrelix.SplashAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                                    iCurrentGoogleReviewsInteractionCount++;
                                    editor.putInt("com.telrelix.SplashAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", iCurrentGoogleReviewsInteractionCount);
                                }
                                // commit writes synchronously, so a restart right after this
                                // already finds the saved code.
                                editor.commit();
                            }
                        } catch (JSONException exception) {
                            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Fleet)... Error Message [" + error.getMessage() + "]");
                String sErrorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                // Network, HTTP and timeout failures all lead to the same alert, so the user can
                // cancel back to check-in or contact support.
                displayWashCodeErrorAlert(sErrorMessage);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        // With caching off, a stored response can never stand in for a fresh code or status.
        jsonObjectRequest.setShouldCache(false);

        // Disable server request retry
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Add request to queue and initiate network activity
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Called on the Timer thread each poll. It reads sPreAuthorizationTransactionId, which the
     * main thread writes.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        Map<String, String> webServiceParamsMap = new HashMap<String, String>();
        webServiceParamsMap.put("id", sPreAuthorizationTransactionId);
        // The body is a JSON object with a single "id" entry. A non-null body makes Volley send
        // this as a POST.
        JSONObject webServiceParamsJsonObject = new JSONObject(webServiceParamsMap);

        // Build Web Service URL
        String webServiceUrl = "https://www.washservice.example/ws/exacta/gettransactionstatus.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, webServiceParamsJsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                        // Process Transaction Status Update
                        processTransactionStatusUpdate(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed poll is only logged. The next tick tries again, so a brief network drop
                // does not stop polling.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(false);

        // Disable server request retry
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Add request to queue and initiate network activity
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + webServiceParamsMap.toString() + "]");
    }
}
