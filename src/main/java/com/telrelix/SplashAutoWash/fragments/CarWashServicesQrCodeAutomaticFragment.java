/*
 * Shows the ready-to-wash screen for a QR code automatic purchase and controls when its scan
 * button may be used. When the view is created, the order details passed in the fragment arguments
 * are saved to shared preferences and the screen is filled in from them and from the app content.
 * The button is enabled at once only when no order reference was saved before. Otherwise
 * getCarWashPosType asks a web service for the POS type and enables the button when a valid answer
 * arrives. refreshView applies the current enabled flag to the button's state and background, and
 * runs again after that answer.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesQrCodeAutomaticFragment extends Fragment {

    /**
     * Holds the host set in onAttachToContext and is cleared in onDetach; Picasso and the
     * animation loader in onViewCreated depend on it being set.
     */
    Context context;

    FrameLayout frameLayout;

    private Button scanQrCodeButton;

    /**
     * Starts false and becomes true only on a first purchase or after a successful POS type
     * response; refreshView reads it to decide the button's look and whether it can be clicked.
     */
    private boolean scanQrCodeButtonEnabled = false;

    public CarWashServicesQrCodeAutomaticFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticFragment onAttach(Context)...");
        // Both onAttach overloads store the host in the same field, so the context is kept
        // whichever overload the framework calls.
        this.onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticFragment onCreateView...");
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        // The arguments must hold this map, or the cast and the later gets fail; the click handler
        // below passes the same map on to the scan screen.
        final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String orderReferenceId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_ORDER_REFERENCE_ID");
        String programId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
        String programName = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME");
        String posType = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE");
        Log.i("INFO","Order ID [" + orderReferenceId + "], POS Type [" + posType + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        String savedOrderReferenceId = prefs.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
        // An empty saved reference means no earlier QR automatic order is on record, so the
        // check-in time is stamped and the button is enabled without asking the server.
        if(savedOrderReferenceId.isEmpty()) {
            prefsEditor.putLong("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
            scanQrCodeButtonEnabled = true;
            Log.i("INFO","First Time Purchase");
        }
        // The order details are written on every visit, so whatever was saved before is replaced
        // by the current order.
        prefsEditor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", orderReferenceId);
        prefsEditor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", programId);
        prefsEditor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", programName);
        prefsEditor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_POS_TYPE", posType);
        // commit writes synchronously, so the values are on disk before this method goes on.
        prefsEditor.commit();

        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        ImageView carWashLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context)
                .load(carWashLogoImageUrl)
                .into(carWashLogoImageView);
        TextView programNameTextView = (TextView)view.findViewById(R.id.text_car_wash_services_program_name);
        programNameTextView.setText(programName);
        scanQrCodeButton = (Button)view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO","Pressed SCAN QR CODE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomaticScan", "", false, parametersMap);
            }
        });
        Animation topSlideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation leftSlideFadeAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation bottomSlideFadeAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        TextView thankYouTextView = (TextView)view.findViewById(R.id.text_car_wash_services_thank_you);
        TextView instructionsTextView = (TextView)view.findViewById(R.id.text_car_wash_services_instructions);
        String instructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("qrCodeActivationInstructionsSinglePurchase");
        // When the styles content has no instructions string, the built-in wording shown here is
        // used.
        instructionsTextView.setText(instructions.isEmpty() ? "Ready to start your wash?\n\nJust press the button below\nwhen the wash is available\nand scan the QR code\non the payment kiosk" : instructions);
        carWashLogoImageView.startAnimation(topSlideAnimation);
        thankYouTextView.startAnimation(leftSlideFadeAnimation);
        // One animation object is started on three views, so they slide in together with the same
        // timing.
        programNameTextView.startAnimation(leftSlideFadeAnimation);
        instructionsTextView.startAnimation(leftSlideFadeAnimation);
        scanQrCodeButton.startAnimation(bottomSlideFadeAnimation);
        // For a returning order the button stays disabled until the server reports a POS type.
        if(!scanQrCodeButtonEnabled) {
            getCarWashPosType();
        }

        // Must run after scanQrCodeButton is assigned above, since refreshView sets that button's
        // state and background.
        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticFragment onDetach...");
        super.onDetach();
        // Dropping the context here stops the fragment from holding its old host after it is
        // detached.
        context = null;
    }

    /**
     * Chooses the button background in steps: the disabled drawable first, then the enabled
     * drawable if the flag is set, then a custom gradient if both style colours are usable.
     */
    private void refreshView() {
        Log.i("INFO","Refresh View...");
        Drawable buttonBackgroundDrawable = null;
        // getDrawable with a theme argument exists only from Lollipop on, so older devices use the
        // one-argument form.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        if(scanQrCodeButtonEnabled) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // A colour counts as specified only if it is non-null, not the text "null", not empty
            // and contains "rgb"; for example "#ff0000" fails the last test and the enabled
            // drawable is kept.
            boolean isTopLeftColorSpecified = !((buttonEnabledBackgroundColorTopLeft == null) || ("null".equals(buttonEnabledBackgroundColorTopLeft)) || (buttonEnabledBackgroundColorTopLeft.isEmpty()) || (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0));
            boolean isBottomRightColorSpecified = !((buttonEnabledBackgroundColorBottomRight == null) || ("null".equals(buttonEnabledBackgroundColorBottomRight)) || (buttonEnabledBackgroundColorBottomRight.isEmpty()) || (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0));
            if((isTopLeftColorSpecified) && (isBottomRightColorSpecified)) {
                int gradientColors[] = new int[2];
                gradientColors[0] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                gradientColors[1] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
                // The two colours form a gradient that runs from the top edge to the bottom edge
                // of the button.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                buttonBackgroundDrawable = gradientDrawable;
                // The 8 dp radius is converted to pixels first, because setCornerRadius takes
                // pixels.
                int cornerRadius = AppManager.getInstance().getPixelValueFromDpValue(8);
                gradientDrawable.setCornerRadius((float)cornerRadius);
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            }
        }
        // The enabled state and the background are both set from the same flag, so the button's
        // look matches whether it responds to taps.
        scanQrCodeButton.setEnabled(scanQrCodeButtonEnabled);
        scanQrCodeButton.setBackground(buttonBackgroundDrawable);
    }

    /**
     * Posts the app id, the saved location id and the selected program id as a JSON body, and when
     * the reply arrives stores its posType in the arguments' parameter map and enables the button.
     */
    private void getCarWashPosType() {
        Log.i("INFO","Get Car Wash POS Type");
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // An empty string is sent when no location id has been saved.
        String locationId = prefs.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        Bundle bundle = getArguments();
        final HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String programId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
        Map postParameters = new HashMap();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", locationId);
        postParameters.put("programid", programId);
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject webServiceResponse) {
                Log.i("INFO","Web Service Response (Get Car Wash POS Type) = [" + webServiceResponse.toString() + "]");
                try {
                    // getString throws if posType is missing, so such a reply is only logged and
                    // the button stays disabled.
                    String posType = webServiceResponse.getString("posType");
                    parametersMap.put("com.telrelix.SplashAutoWash.KEY_POS_TYPE", posType);
                    scanQrCodeButtonEnabled = true;
                    // Calling refreshView here lets the disabled button become enabled while the
                    // screen is already showing.
                    refreshView();
                } catch(JSONException e) {
                    Log.i("INFO","Error Parsing JSON (Get Car Wash POS Type)... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network or server error is only logged; the button is left disabled.
                Log.i("INFO","Error in Web Service Response (Get Car Wash POS Type)... Error Message [" + volleyError.getMessage() + "]");
            }
        };
        JsonObjectRequest httpRequest = new JsonObjectRequest("https://ws.service.example/ws/mobile/getcarwashpostype.php", new JSONObject(postParameters), successListener, errorListener);
        // Turning off caching means Volley does not store the reply, so each visit gets the
        // current POS type from the server.
        httpRequest.setShouldCache(false);
        // A timeout of 0 with a retry limit of -1 makes Volley give up after the first attempt
        // fails instead of retrying.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // The request is queued on the shared Volley queue, and the listeners above run later when
        // the reply or the error comes back.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO","Invoked Web Service at URL [https://ws.service.example/ws/mobile/getcarwashpostype.php], Post Parameters [" + postParameters.toString() + "]");
    }
}
