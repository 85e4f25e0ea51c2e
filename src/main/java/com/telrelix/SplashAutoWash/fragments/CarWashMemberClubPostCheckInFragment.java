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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.BaseActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.telrelix.SplashAutoWash.utilities.CarWashExtraItem;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubPostCheckInFragment extends Fragment {
    /**
     * Views
     */
    FrameLayout frameLayout;
    Button checkInButton;
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Context
     */
    Context context;

    /**
     * Location Manager and Listener
     */
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Location Name and Image URL
     */
    String locationName;
    String locationImageUrl;

    /**
     * Response Views
     */
    AlertDialog locationChangeStatusDialog;
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;

    /**
     * Flags
     */
    boolean locationChanged = false;
    boolean menuCheckError = false;
    boolean menuCheckCanProceed = false;

    /**
     * On Attach
     * @param context Context
     */
    @Override
    public void onAttach(Context context) {
        // On newer platform versions onAttach(Context) also invokes onAttach(Activity), so context
        // may be set twice to the same host. Older versions call only the Activity overload.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Set Context
     * @param context Context
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * On Create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreate...");
    }

    /**
     * On Create View
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return Returns a View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_post_check_in, container, false);
    }

    /**
     * On View Created
     *
     * @param view View
     * @param savedInstanceState Bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onViewCreated...");

        SharedPreferences sharedPreferences;
        sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // check whether a QR code automatic discount club order reference was saved
        String qrCodeAttendantOrderReferenceId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");

        // A saved QR automatic discount club order takes precedence over a saved timer program.
        // Either one redirects and returns before any view is looked up, so the view fields and
        // listeners stay unset and refreshView is never called.
        if (!qrCodeAttendantOrderReferenceId.isEmpty()) {
            // this is a QR code automatic discount club - get saved program data
            String savedProgramId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            String savedProgramName = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            String savedPlanId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            String savedVehicleId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            String savedPOSType = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");

            HashMap<String, Serializable> parametersMap = new HashMap<>();
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", savedProgramId);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", savedProgramName);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID", savedPlanId);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID", savedVehicleId);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", qrCodeAttendantOrderReferenceId);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_POS_TYPE", savedPOSType);

            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            return;
        }

        // check whether a QR code timer program was saved
        String qrCodeTimerProgramId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");

        if (!qrCodeTimerProgramId.isEmpty()) {
            // this is a QR code timer - get saved program data
            String savedProgramName = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
            String savedPlanId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
            String savedVehicleId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
            String savedOrderReferenceId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
            String savedTransactionId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
            boolean savedCountUpStarted = sharedPreferences.getBoolean("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);

            HashMap<String, Serializable> parametersMap = new HashMap<>();

            // The timer screen is flagged as a discount club visit only when an order reference
            // was saved. An empty reference gives "N".
            String discountClubFlag = savedOrderReferenceId.isEmpty() ? "N" : "Y";

            parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", qrCodeTimerProgramId);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", savedProgramName);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID", savedPlanId);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID", savedVehicleId);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", discountClubFlag);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", savedOrderReferenceId);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", savedTransactionId);

            // A timer whose count-up already started reopens on the count-up screen rather than
            // the countdown.
            if (savedCountUpStarted) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
            } else {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            }

            return;
        }

        // if we reached this point, just continue to display this fragment

        // get logo image url
        String logoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        // load logo image
        ImageView logoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        // Picasso needs a context; this runs after onAttach set it.
        Picasso.with(context).load(logoImageUrl).into(logoImageView);

        // load text views
        locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
        locationImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_location);
        userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);

        // load button views
        checkInButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in);
        yesButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
        noButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_no);

        // other views
        infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

        // get location manager
        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

        // define location listener
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location currentLocation) {
                // Each tap gets a single fix. Network and GPS updates share this listener, and the
                // method ends by removing it, which stops both providers after whichever reports
                // first.
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + currentLocation.getLatitude() + "], Current Longitude [" + currentLocation.getLongitude() + "]");

                // check whether we're close to any car wash location plus find the closest location for reporting
                float closestDistance = Float.MAX_VALUE;

                boolean washLocationFound = false;

                // This pass exists only to build the debug report. It stops at the first location
                // within its radius, and then no report is sent. When nothing is in range,
                // closestDistance is the smallest distance over all locations. For example,
                // distances of 350 m and 120 m with radii of 100 m report 120.
                for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++) {
                    JSONObject currentLocationObject = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);

                    String latitude = currentLocationObject.optString("latitude");
                    String longitude = currentLocationObject.optString("longitude");
                    String detectionRadiusMeters = currentLocationObject.optString("detectionRadiusMeters");

                    if (!latitude.isEmpty() && !longitude.isEmpty()) {
                        Location washLocation = new Location("");
                        washLocation.setLatitude(Double.valueOf(latitude));
                        washLocation.setLongitude(Double.valueOf(longitude));

                        float distanceFromWashLocation = currentLocation.distanceTo(washLocation);

                        if (distanceFromWashLocation < closestDistance) {
                            closestDistance = distanceFromWashLocation;
                        }

                        // The radius is inclusive and in metres, like distanceTo. A distance of
                        // 100.0 with a radius of "100" counts as found.
                        if (distanceFromWashLocation <= Float.valueOf(detectionRadiusMeters)) {
                            washLocationFound = true;

                            break;
                        }
                    }
                }

                // if we didn't find a car wash location within detection distance, report it
                if (!washLocationFound) {
                    // send app id, location id, user email and current location in a debug message
                    SharedPreferences sharedPreferences;
                    sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String locationIdValue = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
                    String userEmailValue = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

                    // The HTML line breaks in the message are passed unchanged to
                    // sendDebugMessage.
                    String debugMessage = "Member Check In Failed:" + "<br /><br />" +
                            "App ID [" + AppManager.getInstance().getAppId() + "]" + "<br /><br />" +
                            "Location ID [" + locationIdValue + "]" + "<br /><br />" +
                            "Email [" + userEmailValue + "]" + "<br /><br />" +
                            "Current Latitude [" + currentLocation.getLatitude() + "]" + "<br /><br />" +
                            "Current Longitude [" + currentLocation.getLongitude() + "]" + "<br /><br />" +
                            "Closest Distance to Car Wash Location [" + closestDistance + " Meters]";

                    AppManager.getInstance().sendDebugMessage(debugMessage);
                }

                // check for latitude or longitude override in the app styles
                String latitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                String longitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");

                // The override applies only when both values are non-empty. It changes the
                // received Location in place after the debug report was built, so the report
                // carries the device's real position while the range check below uses the
                // override.
                if (!latitudeOverrideMember.isEmpty() && !longitudeOverrideMember.isEmpty()) {
                    // override both latitude and longitude
                    Log.i("INFO", "Latitude Override Member [" + latitudeOverrideMember + "], Longitude Override Member [" + longitudeOverrideMember + "]");

                    currentLocation.setLatitude(Double.valueOf(latitudeOverrideMember));
                    currentLocation.setLongitude(Double.valueOf(longitudeOverrideMember));
                }

                // check whether we are close to any of the locations
                JSONArray nearbyCarWashLocations;
                nearbyCarWashLocations = AppManager.getInstance().appContent.optJSONArray("locations");

                // process nearby car wash locations array
                boolean closeToLocation = false;

                String locationId = null;
                String isComingSoon = "N";

                // locationId and isComingSoon are assigned for every location inspected, before
                // the distance test. After the loop they hold the last inspected entry even when
                // none was in range, which is why the else branch below clears them.
                for (int i = 0; i < nearbyCarWashLocations.length(); i++) {
                    JSONObject currentLocationObject = nearbyCarWashLocations.optJSONObject(i);

                    String latitude = currentLocationObject.optString("latitude");
                    String longitude = currentLocationObject.optString("longitude");
                    String locationImageUrl = currentLocationObject.optString("locationImageUrl");
                    locationId = currentLocationObject.optString("locationId");
                    String locationName = currentLocationObject.optString("locationName");
                    isComingSoon = currentLocationObject.optString("comingSoon");
                    String detectionRadiusMeters = currentLocationObject.optString("detectionRadiusMeters");

                    if (!latitude.isEmpty() && !longitude.isEmpty()) {
                        // create location object and determine distance from current location
                        Location washLocation = new Location("");
                        washLocation.setLatitude(Double.valueOf(latitude));
                        washLocation.setLongitude(Double.valueOf(longitude));

                        float distanceInMeters = currentLocation.distanceTo(washLocation);

                        Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distanceInMeters + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");

                        // if location within range, remember location name and image and set close to location flag
                        if (distanceInMeters <= Float.valueOf(detectionRadiusMeters)) {
                            // The class name is needed because the loop's locals locationName and
                            // locationImageUrl shadow the fields.
                            CarWashMemberClubPostCheckInFragment.this.locationName = locationName;
                            CarWashMemberClubPostCheckInFragment.this.locationImageUrl = locationImageUrl;

                            Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                            closeToLocation = true;

                            break;
                        }
                    }
                }

                if (closeToLocation) {
                    // show the second image details and confirmation questions
                    locationNoticeText.setVisibility(View.VISIBLE);
                    locationImage.setVisibility(View.VISIBLE);
                    userConfirmationText.setVisibility(View.VISIBLE);
                    yesButton.setVisibility(View.VISIBLE);
                    noButton.setVisibility(View.VISIBLE);
                    checkInButton.setVisibility(View.GONE);
                    // The image load below passes the field locationImageUrl, because the loop's
                    // local of that name is out of scope here. The field holds the URL of the
                    // location that matched.
                    infoMessageText.setVisibility(View.GONE);

                    // show the location image
                    Picasso.with(context)
                            .load(locationImageUrl)
                            .placeholder(R.drawable.car_wash_location_loading)
                            .into(locationImage);

                } else {
                    // no location in range
                    locationId = null;
                    // This reset makes locationId != null mean "in range of a location" for the
                    // checks that follow.
                    isComingSoon = "N";
                }

                if (locationId != null) {
                    // The yes and no views were already shown above. Here they are reset by
                    // refreshView after the dialog opens, and the saved location id is left
                    // unchanged.
                    if (isComingSoon.equals("Y")) {
                        // close but coming soon so don't set the location since not enabled
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();

                        refreshView();

                    } else {
                        // close to a location so save its id if it has changed
                        // get shared preferences
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                        // get the saved location id
                        String savedLocationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

                        // Only a real change of location sets locationChanged. Nothing shown here
                        // sets it back to false, so once set it stays true for this fragment
                        // instance.
                        if (!savedLocationId.equals(locationId)) {
                            locationChanged = true;

                            // if the location has changed save new shared preference
                            SharedPreferences.Editor editor;
                            editor = sharedPreferences.edit();
                            editor.putString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", locationId);
                            // commit writes synchronously, so the new id is stored before the
                            // Stripe and BaseActivity calls that follow.
                            editor.commit();

                            // check whether any location change actions should be taken
                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                // retrieve the stripe customer id for this user at the new location
                                AppManager.getInstance().createStripeCustomerId();
                            }

                            // attempt to sync OneSignal tags
                            try {
                                JSONObject tagObject = new JSONObject();
                                tagObject.put("locationId", locationId);

                                OneSignal.sendTags(tagObject);

                            } catch (JSONException e) {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            // tell the base activity class to synchronize app settings and get new app content

                            // first save the location id
                            ((BaseActivity) getActivity()).saveLocationId(locationId);

                            // second get the app content for the new location
                            ((BaseActivity) getActivity()).getAppContent("com.telrelix.SplashAutoWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");

                            // third update the menu items based on location id change
                            ((BaseActivity) getActivity()).getMenuItems("com.telrelix.SplashAutoWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");

                            // fourth update the push notification history
                            ((BaseActivity) getActivity()).getPushNotificationHistory();
                        }
                    }
                } else {
                    // we were not close to any location so
                    // show not close to a location error message

                    Context alertContext = (context != null) ? context: getActivity();

                    // context is cleared in onDetach, so this dialog falls back to the activity.
                    AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();

                    refreshView();
                }

                // stop listening to location updates
                locationManager.removeUpdates(locationListener);

            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };

        // add listener for check in button
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CHECK IN...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // request current location
                requestCurrentLocation();
            }
        });

        // add listener for yes button
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed YES...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // check whether the location has changed
                if (locationChanged) {
                    processCarWashMenuLocationChangeExtras();
                } else {
                    displayNextView();
                }
            }
        });

        // add listener for no button
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed NO...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // show not close to a location error message
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();

                // refreshView hides the yes and no buttons and re-enables check in, so the user
                // can tap again.
                refreshView();
            }
        });

        // Sets the initial state: only the check in button and the info message are visible.
        refreshView();
    }

    /**
     * On Detach
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onDetach...");

        super.onDetach();
        // Cleared so the fragment holds no reference to the detached activity. Code that runs
        // later, such as the location listener, may see null here.
        context = null;
    }

    /**
     * On Destroy View
     */
    @Override
    public void onDestroyView() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }

        super.onDestroyView();
    }

    /**
     * Refresh View
     * Populates text and color for views as well as initial visibility
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // set visibility
        locationNoticeText.setVisibility(View.GONE);
        // Restores the pre-check-in state: confirmation views hidden, check in visible and
        // enabled.
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);

        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        // set button text
        String checkInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");
        // Empty style values fall back to built-in text.
        checkInButtonTitle = (!checkInButtonTitle.isEmpty()) ? checkInButtonTitle : "Check In";

        checkInButton.setEnabled(true);
        checkInButton.setText(checkInButtonTitle);

        // set info message text
        String message = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");
        message = (!message.isEmpty()) ? message : "Tap below when\nyou are ready\nto start your wash!";

        infoMessageText.setText(message);

        // set text color
        String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        if (!textColor.isEmpty()) {
            // Colours are applied only when the style string contains "rgb". Any other value
            // leaves the layout's colour.
            if (textColor.indexOf("rgb") >= 0) {
                // set color of text views
                int color = AppManager.getInstance().getColorWithRGB(textColor);

                locationNoticeText.setTextColor(color);
                userConfirmationText.setTextColor(color);
            }
        }

        // set message background color
        String backgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");

        if (!backgroundColor.isEmpty()) {
            if (backgroundColor.indexOf("rgb") >= 0) {
                // set background of info message text view
                int color = AppManager.getInstance().getColorWithRGB(backgroundColor);

                GradientDrawable shape;
                shape = new GradientDrawable();
                // Corners are rounded by 8 dp, converted to pixels for this device.
                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(color);

                infoMessageText.setBackground(shape);
            }
        }

        // set button gradient colors
        String gradientColorTopEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String gradientColorBottomEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        boolean validTopGradientColor = true;
        // A literal "null" string is treated like a missing value.
        if (gradientColorTopEnabled == null || "null".equals(gradientColorTopEnabled) || gradientColorTopEnabled.isEmpty() || gradientColorTopEnabled.indexOf("rgb") < 0) {
            validTopGradientColor = false;
        }

        boolean validBottomGradientColor = true;
        if (gradientColorBottomEnabled == null || "null".equals(gradientColorBottomEnabled) || gradientColorBottomEnabled.isEmpty() || gradientColorBottomEnabled.indexOf("rgb") < 0) {
            validBottomGradientColor = false;
        }

        // Background priority: a gradient when both ends are valid, then the action button colour,
        // then the general button colour, otherwise the layout default. The no button is never
        // restyled here.
        if (validTopGradientColor && validBottomGradientColor) {
            // create gradient color array and set for gradient drawable
            int[] colorArray = {AppManager.getInstance().getColorWithRGB(gradientColorTopEnabled), AppManager.getInstance().getColorWithRGB(gradientColorBottomEnabled)};

            GradientDrawable shape;
            shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorArray);
            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shape.setShape(GradientDrawable.RECTANGLE);

            // set button background to gradient drawable
            checkInButton.setBackground(shape);
            yesButton.setBackground(shape);

        } else {
            // try to assign solid color if no gradient present
            if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                // set button background color
                int carWashMembershipActionButtonColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

                GradientDrawable shape;
                shape = new GradientDrawable();
                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(carWashMembershipActionButtonColorValue);

                checkInButton.setBackground(shape);
                yesButton.setBackground(shape);

            } else if (!carWashMembershipButtonColor.isEmpty()) {
                if (carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                    // set button background color
                    int carWashMembershipButtonColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                    GradientDrawable shape;
                    shape = new GradientDrawable();
                    shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    shape.setShape(GradientDrawable.RECTANGLE);
                    shape.setColor(carWashMembershipButtonColorValue);

                    checkInButton.setBackground(shape);
                    yesButton.setBackground(shape);
                }
            }
        }
    }

    /**
     * Request Current Location
     * Requests current GPS location
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");

        // check permissions and location services
        boolean fineLocationPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // need to check for permission in api 23 and up
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // permission is not granted
                fineLocationPermissionGranted = false;
            }
        }

        boolean locationServicesAvailable = isLocationServicesAvailable();

        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + fineLocationPermissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        // Request code 10000 must match the value checked in onRequestPermissionsResult.
        if (fineLocationPermissionGranted) {
            if (locationServicesAvailable) {
                // Both providers are registered with 0 ms and 0 m limits, so the first fix from
                // either is delivered at once. The check in button is then disabled until
                // refreshView runs again, so repeated taps do not register the listener twice.
                if (highAccuracyLocationModeEnabled) {
                    // location mode must be set to high accuracy
                    // begin listening for new locations using both the network provider and the GPS provider
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    // update info message text
                    infoMessageText.setText("Requesting Location...");

                    // disable check in button
                    checkInButton.setEnabled(false);
                }
                else {
                    // display location mode high accuracy alert
                    displayLocationModeHighAccuracyAlert();
                }

            } else {
                // display location services available alert
                displayLocationServicesAvailableAlert();
            }

        } else {
            // need to request the location permission
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * Is Location Services Available
     * @return Returns a boolean indicating status of location services on the device
     */
    private boolean isLocationServicesAvailable() {
        boolean locationServicesAvailable = false;

        // On KitKat and later this reads LOCATION_MODE. Any mode other than off counts, and a
        // missing setting returns false. Older versions count any non-empty list of allowed
        // providers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = 0;
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

                if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                    locationServicesAvailable = true;
                }

            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }


        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            locationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;
    }

    /**
     * Is High Accuracy Location Mode Enabled
     * @return Returns a boolean indicating status of high accuracy location mode on the device
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean highAccuracyLocationModeEnabled = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = 0;
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

                // Only the high accuracy mode passes. Battery saving and device only modes lead to
                // the high accuracy alert.
                if (locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    highAccuracyLocationModeEnabled = true;
                }

            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }


        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            // Before KitKat there is no location mode, so any allowed provider counts as high
            // accuracy and the result matches isLocationServicesAvailable.
            highAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        return highAccuracyLocationModeEnabled;
    }

    /**
     * Display Location Services Available Alert
     * If location services are not available on the device, we display an alert and
     * redirect the user to the location source settings screen upon dismissal
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // redirect user to location manager settings
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * Display Location Mode High Accuracy Alert
     * If location mode needs to be set to high accuracy on the device, we display an alert and
     * redirect the user to the location source settings screen upon dismissal
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // redirect user to location manager settings
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * Display Location Change Status Dialog
     * Displays a modal dialog showing the result of checking the car wash menu
     * at the new location, with a close button that is shown once the check is done.
     */
    private void displayLocationChangeStatusDialog() {
        Log.i("INFO", "Display Location Change Status Dialog");

        // play click sound
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        locationChangeStatusDialog = new AlertDialog.Builder(context).create();

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_location_change_status, null);

        locationChangeStatusDialog.setView(dialogLayout);
        // The dialog cannot be cancelled by back or an outside touch. The close button, hidden
        // until the response arrives, is the only way out, so its handler always decides the next
        // screen.
        locationChangeStatusDialog.setCancelable(false);
        locationChangeStatusDialog.setCanceledOnTouchOutside(false);

        // load dialog views
        responseMessage = (TextView) dialogLayout.findViewById(R.id.location_change_status_description);
        progressBar = (ProgressBar) dialogLayout.findViewById(R.id.progress_spinner_location_change_status);
        progressBar.setVisibility(View.VISIBLE);

        // add listener for close button
        closeDialogButton = (Button) dialogLayout.findViewById(R.id.button_location_change_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE");

                // play click sound
                v.playSoundEffect(SoundEffectConstants.CLICK);

                locationChangeStatusDialog.dismiss();

                // After an error, close only dismisses and the user stays on this screen.
                // Otherwise it continues the flow if the server allowed it, or falls back to the
                // services menu.
                if (!menuCheckError) {
                    if (menuCheckCanProceed) {
                        // proceed to next view in flow
                        displayNextView();
                    } else {
                        // go to menu
                        ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
                    }
                }
            }
        });

        locationChangeStatusDialog.show();
    }

    /**
     * Display Next View
     * Shows the extras screen if the selected program has extras, otherwise the
     * wash code screen that fits the activation method.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View");

        // get parameters map from fragment arguments
        HashMap<String, Serializable> parametersMap;
        // The extras screen is chosen only when the serialized list deserializes to at least one
        // item. A present but empty list goes to a wash code screen.
        parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // find out whether extras exist on selected program
        String serializedCarWashSelectedExtras = (String) parametersMap.get(("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS"));

        boolean extrasExist = false;
        if (serializedCarWashSelectedExtras != null) {
            // this program does have extras - check if there are actually extras present in list
            ArrayList<CarWashExtraItem> carWashExtras = AppManager.getInstance().deserializeCarWashExtras(serializedCarWashSelectedExtras);

            if (!carWashExtras.isEmpty()) {
                extrasExist = true;
            }
        }

        if (extrasExist) {
            // display extras screen
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubExtrasStripe", "", false, parametersMap);

        } else {
            // get activation method
            String activationMethod = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_ACTIVATION_METHOD");

            // we didn't find any selected extras so display the appropriate wash code screen

            // add a blank order reference id to not cause a null pointer later
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");

            // Any activation method other than these three opens the plain wash code screen.
            if (activationMethod.equals("qrcodeautomatic")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);

            } else if (activationMethod.equals("qrcodetimer")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);

            } else if (activationMethod.equals("attendant")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, parametersMap);

            } else {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, parametersMap);
            }
        }
    }

    /**
     * On Request Permissions Result
     * @param requestCode Integer representing request code
     * @param permissions String array of permissions
     * @param grantResults Integer array of grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 10000) {
            // An empty grantResults array counts as a denial. On grant, requestCurrentLocation
            // runs again, so the location services and accuracy checks are still applied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                // attempt to get current location again
                requestCurrentLocation();

            } else {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // redirect user to location manager settings
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Process Car Wash Menu Location Change Extras
     * Shows a modal dialog while the selected program and extras are checked against the car wash
     * menu at the new location. Updates the activation method, pos type and extra prices from the
     * response, then either continues to the next view or shows the response with a "close" button.
     */
    private void processCarWashMenuLocationChangeExtras() {
        // Must run after the location id was saved in preferences by the location listener,
        // because the request sends the stored id as the new location.
        Log.i("INFO", "Process Car Wash Menu Location Change Extras");

        // display location change status dialog
        displayLocationChangeStatusDialog();

        // get parameters map from fragment arguments
        final HashMap<String, Serializable> parametersMap;
        parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String carWashSelectedProgramId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");

        // retrieve previously selected car wash extras
        String serializedCarWashSelectedExtras = (String) parametersMap.get(("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS"));

        // get the current activation method
        final String activationMethod = (String) parametersMap.get(("com.telrelix.SplashAutoWash.KEY_ACTIVATION_METHOD"));

        // get the current pos type
        final String posType = (String) parametersMap.get(("com.telrelix.SplashAutoWash.KEY_POS_TYPE"));

        // get shared preferences
        SharedPreferences sharedPreferences;
        sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // get the selected location id
        String carWashSelectedLocationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

        // prepare list of extras ids/price/sales tax amount from program
        String carWashSelectedProgramExtras = "";

        if (serializedCarWashSelectedExtras != null) {
            ArrayList<CarWashExtraItem> carWashExtrasList = AppManager.getInstance().deserializeCarWashExtras(serializedCarWashSelectedExtras);

            ArrayList<String> carWashExtrasStringList = new ArrayList<>();

            for (CarWashExtraItem carWashExtraItem: carWashExtrasList) {
                // Each selected extra is sent as "id|price|tax" and joined with commas, for
                // example "12|3.00|0.21,15|2.00|0.14". With no extras an empty string is sent.
                carWashExtrasStringList.add(carWashExtraItem.getExtraId() + "|" +
                        carWashExtraItem.getPrice() + "|" +
                        carWashExtraItem.getSalesTaxAmount());
            }

            // comma delimit all strings within the string list
            carWashSelectedProgramExtras = TextUtils.join(",", carWashExtrasStringList);
        }

        // instantiate map that will be used to hold parameters we want to send in request
        Map<String, String> paramsMap = new HashMap<>();
        // These six keys become the JSON body. Volley sends a JsonObjectRequest with a non-null
        // body as a POST.
        paramsMap.put("appid", AppManager.getInstance().getAppId());
        paramsMap.put("locationid", carWashSelectedLocationId);
        paramsMap.put("programid", carWashSelectedProgramId);
        paramsMap.put("extras", carWashSelectedProgramExtras);
        paramsMap.put("method", activationMethod);
        paramsMap.put("postype", posType);

        // request new data from service
        String url = "https://api.carwash-app.example/ws/app/processcarwashmenulocationchangeextras.php";

        // Runs on the main thread once the menu check returns. It stores the error and proceed
        // flags for the close button, rewrites the activation method, POS type and extra prices in
        // the argument map, and either continues at once or leaves the dialog open with its close
        // button.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Car Wash Menu Location Change) = [" + response.toString() + "]");

                try {
                    // parse response fields
                    boolean error = response.getBoolean("error");
                    boolean canProceed = response.getBoolean("canProceed");
                    boolean priceAdjustment = response.getBoolean("priceAdjustment");
                    String extras = response.getString("extras");
                    String responseMessageText = response.getString("responseMessage");
                    String destinationActivationMethod = response.getString("activationMethod");
                    String destinationPOSType = response.getString("posType");

                    // These flags are set only after every field above has parsed. A missing field
                    // or a network error leaves them at their earlier values (false and false on
                    // the first attempt), so the close button then goes to the services menu.
                    menuCheckError = error;
                    menuCheckCanProceed = canProceed;

                    // set response message text
                    responseMessage.setText(responseMessageText);

                    if (error) {
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                    } else {
                        // The new activation method and POS type are written into the argument
                        // map. displayNextView later reads the arguments again, so it relies on
                        // these puts landing in that same map.
                        if (canProceed) {
                            // save new activation method and pos type in parameters map
                            parametersMap.put("com.telrelix.SplashAutoWash.KEY_ACTIVATION_METHOD", destinationActivationMethod);
                            parametersMap.put("com.telrelix.SplashAutoWash.KEY_POS_TYPE", destinationPOSType);

                            // With a price adjustment the flow stops on the server's message.
                            // Close then continues through displayNextView, because
                            // menuCheckCanProceed is true. Without an adjustment the dialog is
                            // dismissed and the flow moves on with no user action.
                            if (priceAdjustment) {
                                if (!extras.isEmpty()) {
                                    // we have extras on the other location's menu so change prices on current program extras list
                                    ArrayList<CarWashExtraItem> adjustedPriceCarWashExtrasList = new ArrayList<>();

                                    // The response uses the same comma and pipe format as the
                                    // request, for example "12|3.50|0.25,15|2.00". The sales tax
                                    // is optional and falls back to "0.00".
                                    String[] extrasArray = extras.split(",");

                                    // loop through each string that has attribute data pipe separated
                                    for (String currentExtraObjectString: extrasArray) {
                                        // split string by pipe symbol
                                        String[] currentExtraNodesArray = currentExtraObjectString.split("\\|");

                                        // parse out individual attributes from nodes array
                                        String extraId = currentExtraNodesArray[0];
                                        String price = currentExtraNodesArray[1];

                                        // check if there is a sales tax for this item
                                        String salesTaxAmount = "0.00";

                                        if (currentExtraNodesArray.length > 2) {
                                            salesTaxAmount = currentExtraNodesArray[2];
                                        }

                                        // find the extra in the program extras and set the new price
                                        // get saved program extras
                                        String carWashSelectedProgramExtras = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS");

                                        // The argument map is read again for every response entry.
                                        // The new list is stored only after the loop, so each pass
                                        // matches against the extras as they were selected, not a
                                        // partly adjusted list.
                                        if (carWashSelectedProgramExtras != null) {
                                            // we should have program extras
                                            ArrayList<CarWashExtraItem> carWashSelectedExtras = AppManager.getInstance().deserializeCarWashExtras(carWashSelectedProgramExtras);

                                            for (int i = 0; i < carWashSelectedExtras.size(); i++) {
                                                CarWashExtraItem currentExtra = carWashSelectedExtras.get(i);

                                                // Only extras that appear in both the selection and
                                                // the response reach the new list, one entry per
                                                // match. A selected extra the response does not list
                                                // is dropped. Name, colours, tags and tax flag are
                                                // copied, while price and tax amount come from the
                                                // response.
                                                if (currentExtra.getExtraId().equals(extraId)) {
                                                    CarWashExtraItem carWashExtraItem = new CarWashExtraItem(extraId, currentExtra.getExtraName(), currentExtra.getExtraDescription(), price, currentExtra.getTextColor(), currentExtra.getGradientTopColor(), currentExtra.getGradientBottomColor(), currentExtra.getDowngrade(), currentExtra.getTagIds(), currentExtra.getApplySalesTax(), salesTaxAmount);
                                                    adjustedPriceCarWashExtrasList.add(carWashExtraItem);
                                                }
                                            }
                                        }
                                    }

                                    // serialize list into JSON string and save it in parameters map if extras exist
                                    if (!adjustedPriceCarWashExtrasList.isEmpty()) {
                                        // If nothing matched, the selected extras are left as they
                                        // were rather than replaced with an empty list.
                                        String serializedUpdatedExtrasList = AppManager.getInstance().serializeCarWashExtras(adjustedPriceCarWashExtrasList);
                                        parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", serializedUpdatedExtrasList);
                                    }
                                }

                                progressBar.setVisibility(View.GONE);
                                closeDialogButton.setVisibility(View.VISIBLE);

                            } else {
                                // close location change status dialog
                                locationChangeStatusDialog.dismiss();

                                // display next view in the flow
                                displayNextView();
                            }

                        } else {
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }
                    }

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Car Wash Menu Location Change Extras)... Message [" + e.getMessage() + "]");

                    // show error message
                    responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }

        };

        // The flags are left unchanged here, so close then acts on their earlier values.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Car Wash Menu Location Change Extras)... Error Message [" + error.getMessage() + "]");

                // show error message
                responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // create request object
        JsonObjectRequest locationChangeCarWashExtrasRequest = new JsonObjectRequest(
                url,
                new JSONObject(paramsMap),
                responseListener,
                errorListener
        );

        // disable caching and retries
        locationChangeCarWashExtrasRequest.setShouldCache(false);
        // A maximum of -1 retries means the first failure goes straight to the error listener. The
        // timeout is Volley's default and the backoff multiplier is 1.0.
        locationChangeCarWashExtrasRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0F));

        // add request to the RequestQueue.
        AppManager.getInstance().httpRequestQueue.add(locationChangeCarWashExtrasRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + paramsMap.toString() + "]");
    }
}
