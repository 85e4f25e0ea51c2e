/*
 * Decides what the member club check-in screen shows, in priority order, using values stored in
 * shared preferences. A pending automatic QR code order opens its QR code screen, and a stored
 * timer program opens a timer screen. When check-in comes after the menu and the stored location
 * id matches a configured location, the service selection screen opens. Otherwise it builds a
 * check-in screen: a tap requests a location update, the listener compares it against each
 * location's detection radius, and YES passes the matched location name and image URL to service
 * selection through displayNextView. The view fields, locationManager and locationListener are set
 * only on that last path, and refreshView, requestCurrentLocation and the listener depend on them.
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
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the platform android.app.Fragment, so permissions are requested through its own
 * requestPermissions and results arrive in onRequestPermissionsResult below.
 */
public class CarWashMemberClubCheckInFragment extends Fragment
{
    /**
     * Set while the fragment is attached and nulled in onDetach; the location listener treats null
     * here as a detached fragment and stops listening.
     */
    Context context;

    /**
     * Location chosen for the wash, set either from the stored location id in onViewCreated or by
     * the location listener on a radius match; displayNextView copies both into the parameters
     * map, null if neither path set them.
     */
    String locationName;
    String locationImageUrl;

    /**
     * Views are looked up only on the check-in path of onViewCreated; refreshView, the listener
     * and requestCurrentLocation dereference them, so they must not run on the paths that jump to
     * another screen.
     */
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;
    /**
     * Created in onViewCreated, registered in requestCurrentLocation, and unregistered either by
     * the listener after it handles an update or by onDetach.
     */
    LocationManager locationManager;
    LocationListener locationListener;
    FrameLayout frameLayout;

    /**
     * Both attach overloads store the context through onAttachToContext, so the field is set
     * whether the platform calls the Context or the older Activity form.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Single place that records the host context; onDetach is the only place that clears it.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    /**
     * Nothing is restored from savedInstanceState; every screen decision is made again in
     * onViewCreated from preferences and app content.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreate...");
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_check_in, container, false);
    }

    /**
     * The branches are checked in a fixed order and only one runs. For example, with both an
     * automatic order reference id and a timer program id stored, only the automatic QR code
     * screen is shown and the timer values are not read.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onViewCreated...");

        // The same preferences file holds the pending order, timer and location keys read here.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The empty default makes a missing key mean no pending automatic order.
        String qRCodeAutomaticDiscountClubOrderReferenceId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");

        // A pending automatic QR code discount club order goes straight to its QR code screen
        if (!qRCodeAutomaticDiscountClubOrderReferenceId.isEmpty())
        {
            String qRCodeAutomaticDiscountClubProgramId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            String qRCodeAutomaticDiscountClubProgramName = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            String qRCodeAutomaticDiscountClubPlanId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            String qRCodeAutomaticDiscountClubVehicleId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            String qRCodeAutomaticDiscountClubPosType = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");

            // Stored values are copied under the keys the QR code screen reads; a missing key
            // becomes an empty string. The discount club flag is always Y here because this branch
            // only runs when an order reference id exists.
            HashMap<String, String> parametersMap = new HashMap<>();
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", qRCodeAutomaticDiscountClubProgramId);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", qRCodeAutomaticDiscountClubProgramName);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID", qRCodeAutomaticDiscountClubPlanId);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID", qRCodeAutomaticDiscountClubVehicleId);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", qRCodeAutomaticDiscountClubOrderReferenceId);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_POS_TYPE", qRCodeAutomaticDiscountClubPosType);

            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
        }
        else
        {
            // A non-empty program id marks a timer screen that was in progress; an empty one falls
            // through to the location checks.
            String memberQRCodeTimerProgramId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");

            if (!memberQRCodeTimerProgramId.isEmpty())
            {
                String memberQRCodeTimerProgramName = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
                String memberQRCodeTimerPlanId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
                String memberQRCodeTimerVehicleId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
                String memberQRCodeTimerDiscountClubOrderReferenceId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
                String memberQRCodeTimerTransactionId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");

                // Defaults to false, so a timer without the count-up flag opens the ordinary timer
                // screen.
                boolean memberQRCodeTimerCountUpStarted = sharedPreferences.getBoolean("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);

                HashMap<String, String> parametersMap = new HashMap<>();
                // Derived from the stored order reference id: an empty id gives N, any non-empty
                // id such as a stored reference gives Y.
                String carWashMemberDiscountClub = memberQRCodeTimerDiscountClubOrderReferenceId.isEmpty() ? "N" : "Y";
                parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", memberQRCodeTimerProgramId);
                parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", memberQRCodeTimerProgramName);
                parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID", memberQRCodeTimerPlanId);
                parametersMap.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID", memberQRCodeTimerVehicleId);
                parametersMap.put("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", carWashMemberDiscountClub);
                parametersMap.put("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", memberQRCodeTimerDiscountClubOrderReferenceId);
                parametersMap.put("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", memberQRCodeTimerTransactionId);

                // The count-up flag alone chooses between the two timer screens; both receive the
                // same parameters map.
                if (memberQRCodeTimerCountUpStarted)
                {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
                }
                else
                {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
                }
            }
            else
            {
                // If check in happens after the menu and the stored location is known, go straight to the CarWashMemberClubSelectService screen
                String carWashMemberClubCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("memberWashCheckInAfterMenu");

                // Read before the branch; when memberWashCheckInAfterMenu is Y, appContent must
                // contain a locations array, because the loop below calls length on it directly.
                JSONArray locationsJsonArray = AppManager.getInstance().appContent.optJSONArray("locations");

                // Only the exact value Y enables the shortcut; any other value, including y or an
                // empty string, shows the check-in screen.
                if ((!carWashMemberClubCheckInAfterMenu.isEmpty()) && (carWashMemberClubCheckInAfterMenu.equals("Y")))
                {
                    // The first location whose locationId equals the stored id wins. Its name and
                    // image become the fields read by displayNextView, and the return skips
                    // building the check-in screen. With no match the code falls through to the
                    // check-in screen.
                    String currentLocationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

                    for (int i = 0; i < locationsJsonArray.length(); i++)
                    {
                        JSONObject currentLocation = locationsJsonArray.optJSONObject(i);

                        String locationId = currentLocation.optString("locationId");
                        String locationName = currentLocation.optString("locationName");
                        String locationImageUrl = currentLocation.optString("locationImageUrl");

                        if (currentLocationId.equals(locationId))
                        {
                            this.locationName = locationName;
                            this.locationImageUrl = locationImageUrl;

                            displayNextView();

                            return;
                        }
                    }
                }

                // The carwashmembership, styles and googlereviews objects of appContent are
                // dereferenced without null checks, so each must be present for this screen to
                // build.
                String carWashMembershipLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

                ImageView appLogoImage = view.findViewById(R.id.img_car_wash_member_club_app_logo);

                Picasso.with(context).load(carWashMembershipLogoImageUrl).into(appLogoImage);

                locationNoticeText = view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
                locationImage = view.findViewById(R.id.img_car_wash_member_club_location);
                userConfirmationText = view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
                checkInButton = view.findViewById(R.id.button_car_wash_member_club_check_in);
                yesButton = view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
                noButton = view.findViewById(R.id.button_car_wash_member_club_check_in_no);
                infoMessageText = view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

                // One manager and one listener serve every check-in tap; repeated taps register
                // the same listener again instead of creating new ones.
                locationManager = (LocationManager)AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

                // Handles one location update per check-in: a diagnostic pass over the locations,
                // an optional override of the coordinates, a matching pass that picks the
                // location, then either storing the new location or an alert. It unregisters
                // itself at the end of every path.
                locationListener = new LocationListener()
                {
                    @Override
                    public void onLocationChanged(Location location)
                    {
                        Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                        // Updates can still arrive after the fragment is detached; with no context
                        // or activity there is nothing to show, so it only unregisters.
                        if ((CarWashMemberClubCheckInFragment.this.context == null) || (getActivity() == null))
                        {
                            locationManager.removeUpdates(locationListener);

                            return;
                        }

                        // This first pass only feeds the debug message below. Example: locations
                        // at 120 m with radius 100 and at 450 m with radius 300 give no match and
                        // a reported closest distance of 120. The break ends the pass early on a
                        // match, but then no message is sent.
                        boolean isWithinRange = false;

                        float closestDistance = Float.MAX_VALUE;

                        for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++)
                        {
                            JSONObject currentLocation = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);

                            String latitude = currentLocation.optString("latitude");
                            String longitude = currentLocation.optString("longitude");
                            String detectionRadiusMeters = currentLocation.optString("detectionRadiusMeters");

                            // optString yields an empty string for a missing key, so a location
                            // without latitude or longitude is skipped. Every other location
                            // needs a numeric detectionRadiusMeters, or the parsing below throws.
                            if ((!latitude.isEmpty()) && (!longitude.isEmpty()))
                            {
                                Location car_wash_location = new Location("");
                                car_wash_location.setLatitude(Double.valueOf(latitude));
                                car_wash_location.setLongitude(Double.valueOf(longitude));

                                float distanceMeters = location.distanceTo(car_wash_location);

                                if (distanceMeters < closestDistance)
                                {
                                    closestDistance = distanceMeters;
                                }

                                // Inclusive comparison: a distance of exactly 100.0 m against a
                                // radius of 100 counts as in range.
                                if (distanceMeters <= Float.valueOf(detectionRadiusMeters))
                                {
                                    isWithinRange = true;

                                    break;
                                }
                            }
                        }

                        // Builds a report from the stored location id, stored email, app id, raw
                        // coordinates and the closest distance, separated by br tags, and hands it
                        // to sendDebugMessage. It uses the device coordinates, because the
                        // override below has not yet been applied.
                        if (!isWithinRange)
                        {
                            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
                            String emailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

                            String debugMessage = "Member Check In Failed:" + "<br />" + "<br />" + "App ID [" + AppManager.getInstance().getAppId() + "]" + "<br />" + "<br />" + "Location ID [" + locationId + "]" + "<br />" + "<br />" + "Email [" + emailAddress + "]" + "<br />" + "<br />" + "Current Latitude [" + location.getLatitude() + "]" + "<br />" + "<br />" + "Current Longitude [" + location.getLongitude() + "]" + "<br />" + "<br />" +"Closest Distance to Car Wash Location [" + closestDistance + " Meters]";

                            AppManager.getInstance().sendDebugMessage(debugMessage);
                        }

                        // Optional override of the device location taken from the app content styles
                        String latitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                        // The override replaces the device coordinates only for the matching pass
                        // below; both values must parse as numbers, since Double.valueOf throws on
                        // anything else.
                        String longitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");

                        if ((!latitudeOverrideMember.isEmpty()) && (!longitudeOverrideMember.isEmpty()))
                        {
                            Log.i("INFO", "Latitude Override Member [" + latitudeOverrideMember + "], Longitude Override Member [" + longitudeOverrideMember + "]");

                            location.setLatitude(Double.valueOf(latitudeOverrideMember));
                            location.setLongitude(Double.valueOf(longitudeOverrideMember));
                        }

                        // Stays null when no location is within its radius, which selects the
                        // not-close-enough alert further down.
                        String matchedLocationId = null;
                        // comingSoon is overwritten on every pass. After a break it holds the
                        // matched location's flag, so it is read only when matchedLocationId is
                        // set.
                        String comingSoon = "N";

                        JSONArray locationsJsonArray = AppManager.getInstance().appContent.optJSONArray("locations");

                        // The first location in array order that is within its radius is chosen,
                        // not the nearest. Example: A with radius 500 at 400 m, listed before B
                        // with radius 100 at 50 m, selects A.
                        for (int i = 0; i < locationsJsonArray.length(); i++)
                        {
                            JSONObject currentLocation = locationsJsonArray.optJSONObject(i);

                            String latitude = currentLocation.optString("latitude");
                            String longitude = currentLocation.optString("longitude");
                            String locationImageUrl = currentLocation.optString("locationImageUrl");
                            String locationId = currentLocation.optString("locationId");
                            String locationName = currentLocation.optString("locationName");
                            comingSoon = currentLocation.optString("comingSoon");
                            String detectionRadiusMeters = currentLocation.optString("detectionRadiusMeters");

                            if ((!latitude.isEmpty()) && (!longitude.isEmpty()))
                            {
                                Location car_wash_location = new Location("");
                                car_wash_location.setLatitude(Double.valueOf(latitude));
                                car_wash_location.setLongitude(Double.valueOf(longitude));

                                float distanceMeters = location.distanceTo(car_wash_location);

                                Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distanceMeters + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");

                                if (distanceMeters <= Float.valueOf(detectionRadiusMeters))
                                {
                                    matchedLocationId = locationId;

                                    CarWashMemberClubCheckInFragment.this.locationName = locationName;
                                    CarWashMemberClubCheckInFragment.this.locationImageUrl = locationImageUrl;

                                    Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                                    // Switches to the confirmation state: location notice, image
                                    // and YES and NO buttons are shown, and the check-in button
                                    // and info message are hidden until refreshView restores them.
                                    locationNoticeText.setVisibility(View.VISIBLE);
                                    locationImage.setVisibility(View.VISIBLE);
                                    userConfirmationText.setVisibility(View.VISIBLE);
                                    yesButton.setVisibility(View.VISIBLE);
                                    noButton.setVisibility(View.VISIBLE);
                                    checkInButton.setVisibility(View.GONE);
                                    infoMessageText.setVisibility(View.GONE);

                                    // The placeholder drawable shows while the location image
                                    // downloads.
                                    Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);

                                    break;
                                }
                            }
                        }

                        if (matchedLocationId != null)
                        {
                            // A coming-soon location is not stored. refreshView hides the
                            // confirmation just shown and re-enables the check-in button behind
                            // the alert.
                            if (comingSoon.equals("Y"))
                            {
                                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                alertDialog.setTitle("Sorry!");
                                alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.show();

                                refreshView();
                            }
                            else
                            {
                                // Work below runs only when the matched location differs from the
                                // stored one. With the same id nothing is saved or reloaded, and
                                // the confirmation stays on screen for YES or NO.
                                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                                String currentLocationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

                                if (!currentLocationId.equals(matchedLocationId))
                                {
                                    // On a change the new id is committed, a Stripe customer is
                                    // created when a publishable key is configured, the OneSignal
                                    // tag is updated, and then the activity saves the id and
                                    // reloads app content, menu items and push history, in that
                                    // order.
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", matchedLocationId);
                                    // commit writes synchronously, so the new id is stored before
                                    // the activity calls that follow run.
                                    editor.commit();

                                    if (!AppManager.getInstance().getStripePublishableKey().isEmpty())
                                    {
                                        AppManager.getInstance().createStripeCustomerId();
                                    }

                                    // Keep the OneSignal locationId tag in sync with the newly selected location
                                    try
                                    {
                                        // A failure while building the tag object is only logged;
                                        // the activity calls after the catch still run.
                                        JSONObject properties = new JSONObject();
                                        properties.put("locationId", matchedLocationId);

                                        OneSignal.sendTags(properties);
                                    }
                                    catch (JSONException e)
                                    {
                                        Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                    }

                                    ((BaseActivity)getActivity()).saveLocationId(matchedLocationId);

                                    ((BaseActivity)getActivity()).getAppContent("com.telrelix.SplashAutoWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");

                                    ((BaseActivity)getActivity()).getMenuItems("com.telrelix.SplashAutoWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");

                                    ((BaseActivity)getActivity()).getPushNotificationHistory();
                                }
                            }
                        }
                        else
                        {
                            // context is cleared in onDetach, and a fix after that returns early
                            // above, so context is set here.
                            Context context = CarWashMemberClubCheckInFragment.this.context;

                            // Same text as the NO button's alert; refreshView resets the screen so
                            // the user can tap check-in again.
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Sorry!");
                            alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();

                            refreshView();
                        }

                        // Unregisters from both providers after handling one update, so each tap
                        // handles a single reading; a later tap registers again through
                        // requestCurrentLocation.
                        locationManager.removeUpdates(locationListener);
                    }

                    // None of the provider callbacks change the screen; only onLocationChanged
                    // ends a request and restores the button.
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras)
                    {
                    }

                    @Override
                    public void onProviderEnabled(String provider)
                    {
                    }

                    @Override
                    public void onProviderDisabled(String provider)
                    {
                    }
                };

                // A tap starts the permission, service and accuracy checks, which end either in a
                // location request or in an alert.
                checkInButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed CHECK IN...");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        requestCurrentLocation();
                    }
                });

                // YES relies on locationName and locationImageUrl having been set by the
                // listener's match, which is the only path that makes this button visible.
                yesButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed YES...");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        displayNextView();
                    }
                });

                // NO treats the proposed location as wrong and returns to the check-in state
                // without storing anything.
                noButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed NO...");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();

                        refreshView();
                    }
                });

                // Puts the screen into its initial check-in state and applies the configured text
                // and colours before any tap.
                refreshView();

                // A non-empty Google reviews URL selects the Google rating prompt; otherwise the
                // Yelp prompt is checked. Each manager receives this fragment and the context.
                String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");

                if (!googleReviewsUrl.isEmpty())
                {
                    GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);
                    googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();
                }
                else
                {
                    YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
                    yelpReviewManager.checkDisplayYelpRatingsPrompt();
                }
            }
        }
    }

    /**
     * Clearing context lets the listener detect detachment. Removing updates stops delivery to
     * this fragment; the null checks cover the branches where the manager and listener were never
     * created.
     */
    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onDetach...");

        super.onDetach();

        context = null;

        if ((locationManager != null) && (locationListener != null))
        {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Restores the check-in state (button and info message visible, confirmation views hidden) and
     * reapplies text and colours from the styles object, so it can be called again after any
     * alert.
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");

        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        String buttonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");
        // An empty style value falls back to the built-in button title; the same rule sets the
        // info message below.
        buttonTitle = buttonTitle.isEmpty() ? "Check In" : buttonTitle;
        checkInButton.setEnabled(true);
        checkInButton.setText(buttonTitle);

        String messageText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");
        messageText = messageText.isEmpty() ? "Tap below when\nyou are ready\nto start your wash!" : messageText;
        infoMessageText.setText(messageText);

        String carWashMembershipTextColorRgb = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        // Colour strings are used only when they contain rgb; for example a value such as
        // rgb(0,0,0) is applied, while a hex value is ignored and the layout colour stays.
        if ((!carWashMembershipTextColorRgb.isEmpty()) && (carWashMembershipTextColorRgb.indexOf("rgb") >= 0))
        {
            int carWashMembershipTextColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColorRgb);

            locationNoticeText.setTextColor(carWashMembershipTextColor);
            userConfirmationText.setTextColor(carWashMembershipTextColor);
        }

        String washClubCheckInMessageBackgroundColorRgb = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");

        if ((!washClubCheckInMessageBackgroundColorRgb.isEmpty()) && (washClubCheckInMessageBackgroundColorRgb.indexOf("rgb") >= 0))
        {
            int backgroundColor = AppManager.getInstance().getColorWithRGB(washClubCheckInMessageBackgroundColorRgb);

            GradientDrawable drawable = new GradientDrawable();
            // The 8 dp corner radius is converted to pixels for the current screen density.
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(backgroundColor);

            infoMessageText.setBackground(drawable);
        }

        String buttonEnabledBackgroundColorTopLeftRgb = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRightRgb = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColorRgb = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColorRgb = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Each gradient colour is rejected if null, the literal text null, empty, or missing rgb;
        // the gradient needs both colours valid.
        boolean validButtonEnabledBackgroundColor = true;

        if ((buttonEnabledBackgroundColorTopLeftRgb == null) || ("null".equals(buttonEnabledBackgroundColorTopLeftRgb)) || (buttonEnabledBackgroundColorTopLeftRgb.isEmpty()) || (buttonEnabledBackgroundColorTopLeftRgb.indexOf("rgb") < 0))
        {
            validButtonEnabledBackgroundColor = false;
        }

        boolean validButtonEnabledBackgroundColorBottomRight = true;

        if ((buttonEnabledBackgroundColorBottomRightRgb == null) || ("null".equals(buttonEnabledBackgroundColorBottomRightRgb)) || (buttonEnabledBackgroundColorBottomRightRgb.isEmpty()) || (buttonEnabledBackgroundColorBottomRightRgb.indexOf("rgb") < 0))
        {
            validButtonEnabledBackgroundColorBottomRight = false;
        }

        // Priority is the two-colour gradient, then the action button colour, then the membership
        // button colour; with none valid the layout backgrounds stay. One drawable instance is
        // shared by the check-in and YES buttons, and the gradient runs from top to bottom.
        if ((validButtonEnabledBackgroundColor) && (validButtonEnabledBackgroundColorBottomRight))
        {
            int[] colors = { AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeftRgb), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRightRgb) };

            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);

            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        }
        else if ((!carWashMembershipActionButtonColorRgb.isEmpty()) && (carWashMembershipActionButtonColorRgb.indexOf("rgb") >= 0))
        {
            int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColorRgb);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(backgroundColor);

            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        }
        else if ((!carWashMembershipButtonColorRgb.isEmpty()) && (carWashMembershipButtonColorRgb.indexOf("rgb") >= 0))
        {
            int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColorRgb);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(backgroundColor);

            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        }
    }

    /**
     * Runs three checks in order: runtime permission (granted automatically below Android M),
     * location services on, and high accuracy mode. Only when all pass does it register for
     * updates; each failure ends in an alert or a permission request instead.
     */
    private void requestCurrentLocation()
    {
        Log.i("INFO", "Request Current Location...");

        boolean fineLocationPermissionGranted;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                fineLocationPermissionGranted = false;
            }
            else
            {
                fineLocationPermissionGranted = true;
            }
        }
        else
        {
            fineLocationPermissionGranted = true;
        }

        boolean locationServicesAvailable = isLocationServicesAvailable();

        boolean locationModeHighAccuracyEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + fineLocationPermissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + locationModeHighAccuracyEnabled + "]");

        if (fineLocationPermissionGranted)
        {
            if (locationServicesAvailable)
            {
                if (locationModeHighAccuracyEnabled)
                {
                    // Zero minimum time and distance on both providers, so the first update from
                    // either one reaches the listener, which then unregisters from both.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    infoMessageText.setText("Requesting Location...");

                    // Disabled until the listener or an alert path calls refreshView, which stops
                    // repeated taps during a pending request.
                    checkInButton.setEnabled(false);
                }
                else
                {
                    displayLocationModeHighAccuracyAlert();
                }
            }
            else
            {
                displayLocationServicesAvailableAlert();
            }
        }
        else
        {
            // The request code 10000 is the value onRequestPermissionsResult matches to recognise
            // this request.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * From KitKat on, any location mode other than off counts as available, and a missing setting
     * leaves the mode at off, so it returns false. Older versions count services as available when
     * the allowed-providers string is non-empty.
     */
    private boolean isLocationServicesAvailable()
    {
        boolean locationServicesAvailable = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try
            {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException e)
            {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            locationServicesAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }
        else
        {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            locationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;
    }

    private boolean isHighAccuracyLocationModeEnabled()
    {
        boolean locationModeHighAccuracy = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try
            {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException e)
            {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            // Only the high accuracy mode returns true; battery saving or device-only mode returns
            // false and leads to the high accuracy alert.
            locationModeHighAccuracy = ((locationMode != Settings.Secure.LOCATION_MODE_OFF) && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY));
        }
        else
        {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            // Before KitKat any allowed provider counts as high accuracy, so this matches the
            // availability result on those versions.
            locationModeHighAccuracy = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + locationModeHighAccuracy + "]");

        return locationModeHighAccuracy;
    }

    /**
     * OK opens the system location settings; the check is not repeated on return, so the user must
     * tap check-in again.
     */
    private void displayLocationServicesAvailableAlert()
    {
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * Same flow as the services alert, shown when services are on but the mode is not high
     * accuracy.
     */
    private void displayLocationModeHighAccuracyAlert()
    {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * The fragment arguments must contain a HashMap under BUNDLE_PARAMETERS_MAP; it is cast
     * without a check, the location name and image URL are added, and the map is passed to the
     * service selection screen.
     */
    @SuppressWarnings("unchecked")
    private void displayNextView()
    {
        Log.i("INFO", "Display Next View...");

        HashMap<String, String> parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.telrelix.SplashAutoWash.KEY_LOCATION_NAME", locationName);
        parametersMap.put("com.telrelix.SplashAutoWash.KEY_LOCATION_IMAGE_URL", locationImageUrl);

        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectService", "", false, parametersMap);
    }

    /**
     * A grant runs requestCurrentLocation again, which still checks services and accuracy before
     * requesting updates. An empty result array, as when the request is interrupted, counts as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 10000)
        {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                requestCurrentLocation();
            }
            else
            {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // A denial shows an alert whose OK opens the location settings; the check-in
                // button stays enabled for another attempt.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                alertDialog.show();
            }
        }
    }
}
