/*
 * Gates the single-wash check-in screen. onViewCreated first sends the user elsewhere when they
 * are signed out, hold a purchased wash code, have a QR timer in progress, or when the
 * configuration lets the location be picked without GPS. Only after those checks does it build the
 * check-in UI. The check-in path runs requestCurrentLocation, which checks permission and location
 * settings and then registers locationListener with both the network and GPS providers. The first
 * fix is compared with each configured location's coordinates and radius: a match fills
 * locationName and locationImageUrl and shows a YES/NO confirmation, while a miss shows a dialog
 * and refreshView restores the starting state.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.onesignal.OneSignal;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.BaseActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.telrelix.SplashAutoWash.utilities.GoogleReviewsManager;
import com.telrelix.SplashAutoWash.utilities.YelpReviewManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesFragment extends Fragment {

    /**
     * Host context used for dialogs, Picasso and button fonts. It is set on attach and set to null
     * in onDetach, so code that runs after detachment sees null here.
     */
    Context context;
    FrameLayout frameLayout;
    ImageView locationImage;
    TextView locationNoticeText, userConfirmationText, infoMessageText;
    Button checkInButton, yesButton, noButton;

    LocationManager locationManager;
    /**
     * Name and image URL of the chosen wash. They are filled either by the routing shortcuts in
     * onViewCreated or by the location listener on a match, and displayCarWashServicesView reads
     * them.
     */
    String locationName, locationImageUrl;
    /**
     * Created in onViewCreated and shared by requestCurrentLocation (registration), the callback
     * itself and onDetach (removal).
     */
    LocationListener locationListener ;

    /**
     * On newer platforms the platform Fragment's onAttach(Context) also calls onAttach(Activity)
     * when an activity hosts it, so onAttachToContext may run twice. Both calls store the same
     * object.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this overload, so it also stores the context.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_services, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesFragment onViewCreated...");

        try {

            // Every step below returns as soon as one routing rule matches, so the order of these
            // checks sets priority: sign-in, then a purchased wash code, then a running QR timer,
            // then the location shortcuts, and only then the check-in screen.
            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean loggedIn = prefs.getBoolean("com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", false);

            // getArguments() supplies the identity of this screen. A signed-out user is forwarded
            // with these values so the account flow can return here afterwards.
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            if (!loggedIn) {

                HashMap extras = new HashMap();
                extras.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                extras.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                // The back-button flag is passed as the text "Y" or "N" rather than as a boolean,
                // e.g. true becomes "Y".
                extras.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (!includeBackButton) ? "N" : "Y");
                extras.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_START_WASHING_NOW"));
                extras.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH"));
                extras.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_SIGN_UP_NOW"));
                extras.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
                extras.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH"));

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, extras);
                return;
            }

            // A non-empty stored wash code means a purchase is waiting to be shown, so that screen
            // replaces this one with no back button.
            String washCode = prefs.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_PURCHASE", "");
            if (!washCode.isEmpty()) {
                ((TabsActivity)getActivity()).displayFragment("CarWashServicesWashCode", "", false, null);
                return;
            }

            // A stored QR timer program id marks a timer session that is still open. The related
            // order, program, transaction and POS values are read back from preferences and passed
            // on.
            String qrCodeTimerProgramId = prefs.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_PROGRAM_ID", "");
            if (!qrCodeTimerProgramId.isEmpty()) {

                String qrCodeTimerProgramName = prefs.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
                String qrCodeTimerOrderReferenceId = prefs.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "");
                String qrCodeTimerPreAuthorizationTransactionId = prefs.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");
                boolean qrCodeTimerCountUpStarted = prefs.getBoolean("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", false);
                String qrCodeTimerPosType = prefs.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_POS_TYPE", "");

                HashMap extras = new HashMap();
                extras.put("com.telrelix.SplashAutoWash.KEY_ORDER_REFERENCE_ID", qrCodeTimerOrderReferenceId);
                extras.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", qrCodeTimerProgramId);
                extras.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", qrCodeTimerProgramName);
                extras.put("com.telrelix.SplashAutoWash.KEY_TRANSACTION_ID", qrCodeTimerPreAuthorizationTransactionId);
                extras.put("com.telrelix.SplashAutoWash.KEY_POS_TYPE", qrCodeTimerPosType);

                // The stored count-up flag chooses between the count-up screen and the plain timer
                // screen, so a session resumes in the phase it was left in.
                if (qrCodeTimerCountUpStarted) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimerCountUp", "", false, extras);
                } else {
                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, extras);
                }
                return;
            }

            String enforceSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("enforceSingleWashLocationCheck");
            // The shortcuts below run unless styles.enforceSingleWashLocationCheck is exactly "Y".
            // Any other value, including an absent one, allows them.
            if (enforceSingleWashLocationCheck.isEmpty() || !enforceSingleWashLocationCheck.equals("Y")) {

                JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
                // With exactly one configured location there is nothing to choose, so that
                // location is used and GPS check-in is skipped entirely.
                if (locations.length() == 1) {

                    JSONObject locationJson = locations.optJSONObject(0);

                    String locationName = locationJson.optString("locationName");
                    String locationImageUrl = locationJson.optString("locationImageUrl");

                    this.locationName = locationName;
                    this.locationImageUrl = locationImageUrl;

                    displayCarWashServicesView();
                    return;
                }

                // When skipSingleWashLocationCheck is "Y", the location id saved from an earlier
                // check-in is looked up in the list. A match goes straight to service selection;
                // no match falls through to the next rule.
                String skipSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipSingleWashLocationCheck");
                if (!skipSingleWashLocationCheck.isEmpty() && skipSingleWashLocationCheck.equals("Y")) {

                    String savedLocationId = prefs.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

                    for (int i = 0; i < locations.length(); i++) {

                        JSONObject locationJson = locations.optJSONObject(i);
                        String locationId = locationJson.optString("locationId");
                        String locationName = locationJson.optString("locationName");
                        String locationImageUrl = locationJson.optString("locationImageUrl");

                        if (savedLocationId.equals(locationId)) {

                            this.locationName = locationName;
                            this.locationImageUrl = locationImageUrl;

                            displayCarWashServicesView();
                            return;
                        }
                    }
                }

                // This repeats the saved-location lookup under the singleWashCheckInAfterMenu
                // flag. If neither flag leads to a match, execution continues to the GPS check-in
                // screen.
                String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");
                if (!singleWashCheckInAfterMenu.isEmpty() && singleWashCheckInAfterMenu.equals("Y")) {

                    String savedLocationId = prefs.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

                    for (int i = 0; i < locations.length(); i++) {

                        JSONObject locationJson = locations.optJSONObject(i);
                        String locationId = locationJson.optString("locationId");
                        String locationName = locationJson.optString("locationName");
                        String locationImageUrl = locationJson.optString("locationImageUrl");

                        if (savedLocationId.equals(locationId)) {

                            this.locationName = locationName;
                            this.locationImageUrl = locationImageUrl;

                            displayCarWashServicesView();
                            return;
                        }
                    }
                }
            }

            // getJSONObject and getString throw JSONException when styles or
            // viewBackgroundImageUrl is missing. The catch at the end of this method then skips
            // all remaining setup, including the button listeners.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This image view is never added to the layout. It only receives the downloaded
            // bitmap, whose drawable then becomes the container's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_services_container);

            // Picasso loads asynchronously, so the background appears after the rest of the view
            // has been set up.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String blurImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blurring applies when viewBackgroundImageBlur is empty or "Y". Any other
                    // value, such as "N", uses the image as loaded.
                    if (blurImage.isEmpty() || (!blurImage.isEmpty() && blurImage.equals("Y"))) {

                        try {

                            // Blur a quarter-size copy, then scale it back up
                            Bitmap image = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            // Integer truncation can shave a few pixels. A 1001-pixel width
                            // becomes 250 and then 1000 after the ×4 scale-up, while a 1080×1920
                            // image becomes 270×480 and returns to 1080×1920.
                            int scaleWidth = (int)((double)image.getWidth() * .25);
                            int scaleHeight = (int)((double)image.getHeight() * .25);

                            Bitmap scaleImage = Bitmap.createScaledBitmap(image, scaleWidth, scaleHeight, false);
                            Bitmap blurredImage = AppManager.getInstance().blurImage(scaleImage);
                            backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(blurredImage, (int)((double)blurredImage.getWidth() * 4), (int)((double)blurredImage.getHeight() * 4), false));
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch(OutOfMemoryError e) {

                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {

                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {

                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            String washAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");
            ImageView washAppLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);

            Picasso.with(context).load(washAppLogoImageUrl).into(washAppLogoImage);

            locationNoticeText = (TextView)view.findViewById(R.id.text_car_wash_services_check_in_location_notice);
            locationImage = (ImageView)view.findViewById(R.id.img_car_wash_services_location);

            userConfirmationText = (TextView)view.findViewById(R.id.text_car_wash_services_check_in_user_confirmation);

            checkInButton = (Button)view.findViewById(R.id.button_car_wash_services_check_in);
            yesButton = (Button)view.findViewById(R.id.button_car_wash_services_check_in_yes);
            noButton = (Button)view.findViewById(R.id.button_car_wash_services_check_in_no);

            infoMessageText = (TextView)view.findViewById(R.id.text_car_wash_services_check_in_info_message);

            // The location manager comes from the application-level AppManager, so it does not
            // depend on the fragment's context field.
            locationManager = (LocationManager)AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {

                    Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                    // If the fragment has been detached there is nothing to update, so updates are
                    // stopped and the fix is ignored.
                    if (getActivity() == null) {
                        locationManager.removeUpdates(locationListener);
                        return;
                    }
                    
                    JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
                    String detectedLocationId = null;
                    // comingSoon is overwritten for each location scanned. Because the loop breaks
                    // on the first match, it holds the matched location's value whenever
                    // detectedLocationId is set.
                    String comingSoon = "N";

                    // Locations are tested in list order, and the first one whose radius contains
                    // the fix wins, so the order decides between overlapping locations.
                    for (int i = 0; i < locations.length(); i++) {

                        JSONObject locationJson = locations.optJSONObject(i);
                        String locationLatitude = locationJson.optString("latitude");
                        String locationLongitude = locationJson.optString("longitude");
                        String locationId = locationJson.optString("locationId");
                        String locationName = locationJson.optString("locationName");
                        comingSoon = locationJson.optString("comingSoon");
                        String detectionRadiusMeters = locationJson.optString("detectionRadiusMeters");
                        final String locationImageUrl = locationJson.optString("locationImageUrl");

                        // Locations with no latitude or longitude cannot be measured and are
                        // skipped.
                        if (locationLatitude.isEmpty() || locationLongitude.isEmpty()) {
                            continue;
                        }

                        Location locationInfo = new Location("");
                        locationInfo.setLatitude(Double.valueOf(locationLatitude));
                        locationInfo.setLongitude(Double.valueOf(locationLongitude));

                        // distanceTo returns metres. For example, a fix 85.3 m away from a
                        // location with detectionRadiusMeters "100" counts as a match, while one
                        // 120 m away does not.
                        float currentDistance = location.distanceTo(locationInfo);
                        Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + locationLatitude + "], Longitude [" + locationLongitude + "] is [" + currentDistance + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");

                        if (currentDistance <= Float.valueOf(detectionRadiusMeters)) {

                            detectedLocationId = locationId;
                            CarWashServicesFragment.this.locationName = locationName;
                            CarWashServicesFragment.this.locationImageUrl = locationImageUrl;

                            Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                            // If there is no activity to post to, the views are updated directly
                            // on the callback's thread.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        Log.i("INFO", "Inside Run Method...");

                                        displayLocationDetails(locationImageUrl);
                                    }
                                });
                            }
                            else {
                                displayLocationDetails(locationImageUrl);
                            }

                            break;
                        }
                    }

                    if (detectedLocationId != null) {

                        // A location marked "Y" in comingSoon is recognised but not usable. The
                        // user is told so, and refreshView returns the screen to the check-in
                        // state.
                        if (comingSoon.equals("Y")) {

                            final AlertDialog dialog = new AlertDialog.Builder(context).create();
                            dialog.setTitle("Sorry!");
                            dialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });

                            dialog.show();
                            refreshView();
                        }
                        else {

                            // Check-in side effects run only when the detected id differs from the
                            // stored one. Checking in again at the same location just leaves the
                            // YES/NO confirmation showing.
                            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            String locationId = prefs.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
                            if (!locationId.equals(detectedLocationId)) {
                                
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", detectedLocationId);
                                // commit writes synchronously, so the new id is stored before the
                                // activity calls below run.
                                editor.commit();

                                // A Stripe customer is created only when a publishable key is
                                // configured.
                                if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                    AppManager.getInstance().createStripeCustomerId();
                                }

                                try {

                                    JSONObject extras = new JSONObject();
                                    extras.put("locationId", detectedLocationId);

                                    // The location id is sent as a OneSignal tag. A failure while
                                    // building the JSON payload is only logged and does not stop
                                    // the steps that follow.
                                    OneSignal.sendTags(extras);
                                }
                                catch(JSONException e) {
                                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                }

                                ((BaseActivity)getActivity()).saveLocationId(detectedLocationId);
                                ((BaseActivity)getActivity()).getAppContent("com.telrelix.SplashAutoWash.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                ((BaseActivity)getActivity()).getMenuItems("com.telrelix.SplashAutoWash.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                ((BaseActivity)getActivity()).getPushNotificationHistory();
                            }
                        }
                    }
                    else {

                        // context is null after detachment, so the dialog falls back to the
                        // activity and then to the application object.
                        Context dialogContext = (context != null) ? context : (getActivity() != null) ? getActivity() : AppManager.getInstance();
                        AlertDialog dialog = new AlertDialog.Builder(dialogContext).create();
                        dialog.setTitle("Sorry!");
                        dialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        dialog.show();
                        refreshView();
                    }

                    // Removing the listener here stops updates from both the network and GPS
                    // providers it was registered with.
                    locationManager.removeUpdates(locationListener);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

            // CHECK IN starts the permission and settings checks and, when they pass, the location
            // request.
            checkInButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed CHECK IN...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    requestCurrentLocation();
                }
            });

            yesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // YES confirms the detected location. A pending automatic QR order takes
                    // priority over normal service selection.
                    Log.i("INFO", "Pressed YES...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String orderReferenceId = prefs.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
                    if (!orderReferenceId.isEmpty()) {

                        SharedPreferences.Editor editor = prefs.edit();
                        // The check-in time is stored in epoch milliseconds before moving to the
                        // QR automatic screen, using the same stored order, program and POS
                        // values.
                        editor.putLong("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
                        editor.commit();

                        String selectedProgramId = prefs.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
                        String selectedProgramName = prefs.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
                        String posType = prefs.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");

                        HashMap extras = new HashMap();
                        extras.put("com.telrelix.SplashAutoWash.KEY_ORDER_REFERENCE_ID", orderReferenceId);
                        extras.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", selectedProgramId);
                        extras.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", selectedProgramName);
                        extras.put("com.telrelix.SplashAutoWash.KEY_POS_TYPE", posType);

                        ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, extras);
                    }
                    else {
                        // Without a pending QR order, the name and image URL recorded by the
                        // location listener are passed to service selection.
                        displayCarWashServicesView();
                    }
                }
            });

            noButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // NO shows the same "not close enough" message as a failed detection, then
                    // resets the screen so the user can try again.
                    Log.i("INFO", "Pressed NO...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                    dialog.setTitle("Sorry!");
                    dialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    dialog.show();
                    refreshView();
                }
            });

            // The fonts are applied once here, because refreshView changes only colours, text and
            // visibility.
            AppManager.getInstance().configureActionButtonFont(context, checkInButton);
            AppManager.getInstance().configureActionButtonFont(context, yesButton);
            AppManager.getInstance().configureActionButtonFont(context, noButton);

            // Puts the screen into its starting check-in state before any location request is
            // made.
            refreshView();

            // A Google review prompt is checked when a Google reviews URL is configured; otherwise
            // the Yelp prompt is checked instead.
            String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
            if (!googleReviewsUrl.isEmpty()) {
                new GoogleReviewsManager(this, context).checkDisplayGoogleReviewsRatingsPrompt();
            }
            else {
                new YelpReviewManager(this, context).checkDisplayYelpRatingsPrompt();
            }
        }
        catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * Clearing context and removing location updates here stops a pending request from calling
     * back into a fragment that is no longer attached.
     */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashServicesFragment onDetach...");
        super.onDetach();

        this.context = null;

        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public void onBackPressed() {

        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");
        // getView() is non-null only while the fragment's view exists.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        ((TabsActivity)getActivity()).displayFragment("HomeDashboard", "", false, null);
    }

    /**
     * Restores the starting check-in state: it hides the location details and the YES/NO prompt,
     * shows the check-in button and message, re-enables the button that requestCurrentLocation
     * disabled, and reapplies configured colours. Both setup and the failure paths call it.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);

        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);

        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        String checkInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInButtonTitle");
        // An empty configured title falls back to "Check In".
        checkInButtonTitle = (checkInButtonTitle.isEmpty()) ? "Check In" : checkInButtonTitle;

        checkInButton.setEnabled(true);
        checkInButton.setText(checkInButtonTitle);

        String messageText = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessage");
        // The default message uses line breaks to display on three lines.
        messageText = (messageText.isEmpty()) ? "Tap below when\nyou are ready\nto start your wash!" : messageText;

        infoMessageText.setText(messageText);

        String membershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // A colour is used only if its text contains "rgb"; a value like "#0078FF" is ignored and
        // the layout colour stays.
        if (!membershipTextColor.isEmpty() && membershipTextColor.indexOf("rgb") >= 0) {

            int rgbColor = AppManager.getInstance().getColorWithRGB(membershipTextColor);

            locationNoticeText.setTextColor(rgbColor);
            userConfirmationText.setTextColor(rgbColor);
        }

        String messageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessageBackgroundColor");
        if (!messageBackgroundColor.isEmpty() && messageBackgroundColor.indexOf("rgb") >= 0) {

            int rgbColor = AppManager.getInstance().getColorWithRGB(messageBackgroundColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            // 8 dp is converted to pixels so the rounded corners look the same across screen
            // densities.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(rgbColor);

            infoMessageText.setBackground(gradientDrawable);
        }

        String washActionButtonEnabledBackgroundGradientStartColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String washActionButtonEnabledBackgroundGradientEndColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String membershipActionButtonBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String membershipActionButtonEnabledBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // The start colour is rejected when it is null, the literal text "null", empty, or lacks
        // "rgb". The end colour below is checked the same way.
        boolean applyGradientBackgroundEnabled = washActionButtonEnabledBackgroundGradientStartColor != null && !"null".equals(washActionButtonEnabledBackgroundGradientStartColor) && !washActionButtonEnabledBackgroundGradientStartColor.isEmpty() && washActionButtonEnabledBackgroundGradientStartColor.indexOf("rgb") >= 0;
        boolean applyGradientBackgroundEndColor = washActionButtonEnabledBackgroundGradientEndColor != null && !"null".equals(washActionButtonEnabledBackgroundGradientEndColor) && !washActionButtonEnabledBackgroundGradientEndColor.isEmpty() && washActionButtonEnabledBackgroundGradientEndColor.indexOf("rgb") >= 0;

        // Button background precedence: a top-to-bottom gradient when both colours are valid, else
        // carWashMembershipActionButtonColor, else carWashMembershipButtonColor. If none applies,
        // the layout default remains. CHECK IN and YES share one drawable instance.
        if (applyGradientBackgroundEnabled && applyGradientBackgroundEndColor) {

            int startColor = AppManager.getInstance().getColorWithRGB(washActionButtonEnabledBackgroundGradientStartColor);
            int endColor = AppManager.getInstance().getColorWithRGB(washActionButtonEnabledBackgroundGradientEndColor);

            int[] colors = {startColor, endColor};

            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }
        else if (!membershipActionButtonEnabledBackgroundColor.isEmpty() && membershipActionButtonEnabledBackgroundColor.indexOf("rgb") >= 0) {

            int rgbColor = AppManager.getInstance().getColorWithRGB(membershipActionButtonEnabledBackgroundColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(rgbColor);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }
        else if (!membershipActionButtonBackgroundColor.isEmpty() && membershipActionButtonBackgroundColor.indexOf("rgb") >= 0) {

            int rgbColor = AppManager.getInstance().getColorWithRGB(membershipActionButtonBackgroundColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(rgbColor);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }
    }

    /**
     * Forwards the stored location name and image URL to the service selection screen, with no
     * back button.
     */
    private void displayCarWashServicesView() {

        Log.i("INFO", "Display Car Wash Services View...");

        HashMap extras = new HashMap();
        extras.put("com.telrelix.SplashAutoWash.KEY_LOCATION_NAME", locationName);
        extras.put("com.telrelix.SplashAutoWash.KEY_LOCATION_IMAGE_URL", locationImageUrl);

        ((TabsActivity)getActivity()).displayFragment("CarWashServicesSelectService", "", false, extras);
    }

    /**
     * Does the opposite of refreshView: it shows the notice, location image, question and YES/NO
     * buttons and hides the check-in button and message. Picasso shows the loading placeholder
     * until the image arrives.
     */
    private void displayLocationDetails(String locationImageUrl) {

        Log.i("INFO", "Display Location Details...");

        locationNoticeText.setVisibility(View.VISIBLE);
        locationImage.setVisibility(View.VISIBLE);

        userConfirmationText.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);

        checkInButton.setVisibility(View.GONE);
        infoMessageText.setVisibility(View.GONE);

        Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
    }

    /**
     * Registers for location updates only when fine location permission is granted, location
     * services are on, and the mode is high accuracy. Each failed condition leads to its own
     * prompt, checked in that order.
     */
    private void requestCurrentLocation() {

        Log.i("INFO", "Request Current Location...");

        boolean permissionGranted = true;

        // Runtime permission checks apply only from Android M onward; older versions treat the
        // permission as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
        }

        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        if (permissionGranted) {

            if (locationServicesAvailable) {

                if (highAccuracyLocationModeEnabled) {

                    // Both providers are registered with zero minimum time and distance, so the
                    // first fix from either one reaches the listener.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    // The button stays disabled while the request is pending, until refreshView
                    // re-enables it.
                    infoMessageText.setText("Requesting Location...");
                    checkInButton.setEnabled(false);
                }
                else {
                    
                    displayLocationModeHighAccuracyAlert();
                }
            }
            else {
                
                displayLocationServicesAvailableAlert();
            }
        }
        else {

            int REQUEST_ACCESS_FINE_LOCATION = 10000;
            // The request code must equal the value tested in onRequestPermissionsResult, or the
            // result is ignored.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    private boolean isLocationServicesAvailable() {

        boolean locationServicesAvailable = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // The mode defaults to OFF, so a missing setting counts as services unavailable.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {

                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            locationServicesAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }
        else {

            // Before KitKat the setting lists the allowed providers, and an empty or null list
            // counts as no location service.
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            locationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
        return locationServicesAvailable;
    }

    private boolean isHighAccuracyLocationModeEnabled() {

        boolean highAccuracyLocationModeEnabled = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {

                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            // On KitKat and later the result is true only for LOCATION_MODE_HIGH_ACCURACY, so
            // battery-saving and device-only modes return false. A missing setting leaves the mode
            // OFF and returns false.
            highAccuracyLocationModeEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF) && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        }
        else {

            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            // Before KitKat there is no mode setting, so any allowed provider counts as high
            // accuracy.
            highAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        return highAccuracyLocationModeEnabled;
    }

    /**
     * Tells the user location services are off. OK opens the system location settings; nothing
     * rechecks the state on return, so the user has to tap check in again.
     */
    private void displayLocationServicesAvailableAlert() {

        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle("Turn on Location Services");
        dialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.dismiss();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        dialog.show();
    }

    /**
     * Shown when location is on but not in high-accuracy mode. OK opens the same system location
     * settings screen.
     */
    private void displayLocationModeHighAccuracyAlert() {

        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle("Set Location Mode to High Accuracy");
        dialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.dismiss();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        int REQUEST_ACCESS_FINE_LOCATION = 10000;

        if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {

            // An empty results array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                // Permission granted: the whole request runs again, so the location-service and
                // accuracy checks still apply.
                requestCurrentLocation();
            }
            else {

                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // On denial, a dialog explains why the location is needed, and OK opens the
                // location settings screen.
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setTitle("Cannot Access Your Location");
                dialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        dialogInterface.dismiss();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

                dialog.show();
            }
        }
    }
}
