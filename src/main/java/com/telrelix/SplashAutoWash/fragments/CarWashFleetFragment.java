/*
 * Decides what the fleet screen shows and builds it. onViewCreated reads the login flag from
 * shared preferences and the fragment arguments, then sends the user to sign-in, to the wash-code
 * screen or to a check-in screen chosen by the activation method. If none of these apply, it
 * requests fresh app content and fills an informational view with a blurred background, logo,
 * invitation text and a styled contact button. A receiver registered from onStart to onStop waits
 * for the content broadcast tagged with this fragment's source and re-runs the member check. The
 * contact button opens an email chooser or the dialer, depending on the app content.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.BaseActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashFleetFragment extends Fragment {

    /**
     * Set when the fragment attaches and cleared in onDetach; the logo load, the animations and
     * the button font all read it, so that setup only works while the fragment is attached.
     */
    Context context;

    Button contactUsButton;
    FrameLayout frameLayout;
    /**
     * Created anew in each onStart and unregistered in onStop, so it holds the instance registered
     * for the current started period.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Both onAttach overloads come here, so context is set whichever one the platform calls.
     */
    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Deprecated overload kept so that context is also captured on platform versions that call
     * only onAttach(Activity).
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    @Override
    public void onStart() {

        super.onStart();
        Log.i("INFO", "Inside CarWashFleetFragment onStart...");

        // Only the app-content-received action is let through; the source tag is checked later in
        // the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // The receiver gets an explicit reference to this fragment so it can call the private
        // member check.
        broadcastReceiver = new CarWashFleetFragment.CarWashFleetFragmentReceiver(this);
        // Registered on the host activity and paired with the unregister in onStop; leaving either
        // call out leaks the receiver or misses refresh results.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {

        super.onStop();
        Log.i("INFO", "Inside CarWashFleetFragment onStop...");

        // Unregisters the same object created in onStart, which is why the field is reassigned
        // there and not here.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * This event is fired to allow the fragment to allocate the resources that it needs when it is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetFragment onCreateView...");

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_fleet, container, false);

        return view;
    }

    /**
     * This method is called once the fragment's view has been created.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetFragment onViewCreated...");

        // A JSONException from any getJSONObject or getString below ends the method after logging,
        // which can leave the layout only partly filled.
        try {
            // The default of false means a missing key counts as signed out.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            final boolean userLoggedIn = sharedPreferences.getBoolean("com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", false);

            // Needs arguments with these keys; a missing boolean reads as false and a missing
            // string as null.
            String selectedFragmentId = getArguments().getString("FRAGMENT_ID");
            final String selectedMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            if(!userLoggedIn) {

                // Hands the requested screen's id, title and back-button flag to the sign-in
                // screen, with the flag stored as the string "Y" or "N", plus a fleet-specific
                // sign-in description.
                HashMap hashMap = new HashMap();
                hashMap.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", selectedFragmentId);
                hashMap.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", selectedMenuItemTitle);
                hashMap.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
                hashMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET"));

                TabsActivity tabsActivity = (TabsActivity)getActivity();
                tabsActivity.displayFragment("AccountSignIn", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_SIGN_IN"), false, hashMap);
                // Returning here skips all view setup below, so the inflated layout stays empty
                // while sign-in is shown.
                return;
            }

            // First, check to see if this device was linked to a fleet using a wash code.
            // If so, the wash code fragment takes over. If not, check whether this user is an
            // active fleet member and show the matching check-in screen. Otherwise display the
            // fleet information with a button to contact support.

            String carWashCode = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE_FLEET", "");
            // An empty default means no wash code is stored, so only a saved non-empty code
            // redirects to the wash-code screen.
            if(!carWashCode.isEmpty()) {

                TabsActivity tabsActivity = (TabsActivity)getActivity();
                tabsActivity.displayFragment("CarWashFleetWashCode", "", false, null);
                return;
            }

            // Check Member Status

            JSONObject carWashFleetObject = AppManager.getInstance().appContent.getJSONObject("carwashfleet");
            // getJSONObject throws if "carwashfleet" is absent, which jumps to the catch;
            // optString gives "" for a missing "activeMember", and "" is not "Y".
            String carWashFleetMemberStatus = carWashFleetObject.optString("activeMember");
            Log.i("INFO", "Car Wash Active Fleet Member [" + carWashFleetMemberStatus + "]");
            // This branch has the same routing as checkActiveFleetMemberStatus, which the receiver
            // runs after a refresh.
            if(carWashFleetMemberStatus.equals("Y")) {

                // Check the wash plan membership activation method...
                //
                // attendant: Attendant scans QR code
                // lpr: Vehicle license plate is captured by LPR camera
                // anything else: Fleet check-in

                String activationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");
                TabsActivity tabsActivity = (TabsActivity)getActivity();
                // The comparisons are case-sensitive, so for example "LPR" or "" falls through to
                // fleet check-in.
                if(activationMethod.equals("attendant")) {

                    tabsActivity.displayFragment("CarWashScanQrCode", "", false, null);
                }
                else if(activationMethod.equals("lpr")) {

                    tabsActivity.displayFragment("CarWashLprInstructions", "", false, null);
                }
                else {

                    tabsActivity.displayFragment("CarWashFleetCheckIn", "", false, null);
                }
            }
            else {

                // Not an active member yet... refresh app content to check fleet member status again
                // before displaying informational content and contact support button.

                BaseActivity baseActivity = (BaseActivity)getActivity();
                // Asks the host to fetch app content, tagged with the source string that the
                // receiver later matches; the view below is still built from the content cached
                // now.
                baseActivity.getAppContent("com.telrelix.SplashAutoWash.SOURCE_CAR_WASH_FLEET_REFRESH");

                JSONObject viewStylesObject = AppManager.getInstance().appContent.getJSONObject("styles");
                final String backgroundImageUrl = viewStylesObject.getString("viewBackgroundImageUrl");

                // The ImageView is never added to the layout; it only serves as Picasso's target
                // so its drawable can become the frame's background.
                final ImageView backgroundImageView = new ImageView(view.getContext());

                frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_fleet_container);
                // Loading is asynchronous, so the background is set only inside the callback,
                // after the rest of the view is already shown.
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImageView, new Callback() {

                    @Override
                    public void onSuccess() {

                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                        // The image is blurred when the flag is missing or exactly "Y"; any other
                        // value, for example "N", uses the image as loaded.
                        if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                            try {
                                // Assumes Picasso left a BitmapDrawable in the target view.
                                Bitmap backgroundBitmap = ((BitmapDrawable) backgroundImageView.getDrawable()).getBitmap();

                                // Shrinks the image to a quarter before blurring to cut the work;
                                // a 1080x1920 image becomes 270x480, and after the ×4 upscale
                                // below it is 1080x1920 again; an odd width such as 1081 truncates
                                // to 270 and returns as 1080.
                                int swidth = (int) ((double) backgroundBitmap.getWidth() * 0.25);
                                int sheight = (int) ((double) backgroundBitmap.getHeight() * 0.25);
                                Bitmap smallBitmap = Bitmap.createScaledBitmap(backgroundBitmap, swidth, sheight, false);

                                // The blur runs on the small bitmap, and upscaling it without
                                // filtering spreads the blur further.
                                Bitmap blurImage = AppManager.getInstance().blurImage(smallBitmap);
                                int lwidth = (int) ((double) blurImage.getWidth() * (double) 4);
                                int lheight = (int) ((double) blurImage.getHeight() * (double) 4);
                                backgroundImageView.setImageBitmap(Bitmap.createScaledBitmap(blurImage, lwidth, lheight, false));

                                // The view now holds the upscaled blurred bitmap, so its drawable
                                // becomes the frame background.
                                frameLayout.setBackground(backgroundImageView.getDrawable());
                            } catch (OutOfMemoryError error) {

                                // If memory runs out part-way, the image view still holds whatever
                                // it had last, normally the unblurred image, and that becomes the
                                // background.
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                                frameLayout.setBackground(backgroundImageView.getDrawable());
                            }
                        }
                        else {

                            frameLayout.setBackground(backgroundImageView.getDrawable());
                        }
                    }

                    @Override
                    public void onError() {

                        // On failure nothing is set, so the frame keeps the background from the
                        // layout.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                String logoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");
                ImageView logoImageView = (ImageView)view.findViewById(R.id.img_car_wash_fleet_app_logo);
                // Uses the attach-time context field rather than the view's context.
                Picasso.with(context).load(logoImageUrl).into(logoImageView);

                String carWashFleetInvitationText = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashFleetInvitationText");
                TextView invitationTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_invitation);
                invitationTextView.setText(carWashFleetInvitationText);

                contactUsButton = (Button) view.findViewById(R.id.button_car_wash_fleet_contact_us);
                // Tapping the button goes straight to contactSupport, which picks email or phone
                // from the current app content.
                contactUsButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed CONTACT US...");

                        contactSupport();
                    }
                });

                String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                TextView titleTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_title);
                if (!carWashMembershipTextColor.isEmpty()) {

                    // Only strings containing "rgb" are handed to getColorWithRGB; any other
                    // format leaves the layout's text colours unchanged.
                    if (carWashMembershipTextColor.indexOf("rgb") >= 0) {

                        int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

                        titleTextView.setTextColor(textColor);
                        invitationTextView.setTextColor(textColor);
                    }
                }

                String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
                String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
                String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

                // Both gradient endpoints must be usable: a colour is rejected if it is empty, the
                // literal text "null" or lacks "rgb".
                boolean validTopLeftColor = true;
                if (buttonEnabledBackgroundColorTopLeft == null || "null".equals(buttonEnabledBackgroundColorTopLeft) || buttonEnabledBackgroundColorTopLeft.isEmpty() || buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0) {

                    validTopLeftColor = false;
                }

                boolean validBottomRightColor = true;
                if (buttonEnabledBackgroundColorBottomRight == null || "null".equals(buttonEnabledBackgroundColorBottomRight) || buttonEnabledBackgroundColorBottomRight.isEmpty() || buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0) {

                    validBottomRightColor = false;
                }

                // Order of choice: a gradient when both endpoints pass, otherwise a solid
                // membership colour if it contains "rgb", otherwise the layout's own button
                // background.
                if (validTopLeftColor && validBottomRightColor) {

                    int startColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                    int endColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
                    int[] colors = {startColor, endColor};

                    // The gradient runs vertically, from the first colour at the top to the second
                    // at the bottom.
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    // An 8dp corner radius is converted to pixels so the rounding looks the same
                    // across screen densities.
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                    contactUsButton.setBackground(gradientDrawable);
                }
                else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {

                    int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(buttonColor);

                    contactUsButton.setBackground(gradientDrawable);
                }

                // Logo, text and button slide in from different edges; the two text views share
                // one Animation object and so move together.
                Animation topAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation leftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation bottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                logoImageView.startAnimation(topAnimation);
                titleTextView.startAnimation(leftAnimation);
                invitationTextView.startAnimation(leftAnimation);
                contactUsButton.startAnimation(bottomAnimation);

                titleTextView.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE"));
                contactUsButton.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US"));
                // Applies the shared action-button font using the attach-time context.
                AppManager.getInstance().configureActionButtonFont(context, contactUsButton);
            }
        }
        catch (JSONException Ex) {

            Log.e("ERROR", "Exception [" + Ex.getClass().getSimpleName() + "] Occurred... Message [" + Ex.getMessage() + "]");
        }
    }

    /**
     * This method is called when the fragment is no longer connected to the Activity
     */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashFleetFragment onDetach...");
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the host after detach; code that
        // runs later and reads context would see null.
        context = null;
    }

    /**
     * Chooses between email and phone from the "contactUsMethod" style value and starts the
     * matching system activity.
     */
    private void contactSupport() {

        // Option 1 - Email Support.
        // Option 2 - Call Support Phone Number.

        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

        // Only the exact value "email" sends mail; any other value, including an empty one, opens
        // the dialer.
        if(!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {

            // Email support.
            String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

            // A fleet-specific address replaces the general contact address only when it is
            // non-empty and passes the host's isValidEmail check.
            String fleetAccountContactEmail = AppManager.getInstance().appContent.optJSONObject("styles").optString("fleetAccountContactEmail");
            if(!fleetAccountContactEmail.isEmpty()) {

                TabsActivity tabsActivity = (TabsActivity)getActivity();
                if(tabsActivity.isValidEmail(fleetAccountContactEmail)) {

                    emailAddress = fleetAccountContactEmail;
                }
            }

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/email");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            // The body starts with blank lines for the user's message, followed by the device
            // maker, model and OS release to help with support.
            emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", Android OS " + android.os.Build.VERSION.RELEASE + ", v1.9");
            // The chooser lets the user pick which installed app sends the message.
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        }
        else {

            // Call support phone number.
            String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");

            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call, and an empty number gives just "tel:".
            Intent callSupportIntent = new Intent(Intent.ACTION_DIAL);
            callSupportIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callSupportIntent);
        }
    }

    /**
     * Called by the receiver after a refresh. It uses optJSONObject, so it raises no checked
     * exception, and when the user is still not active it does nothing and the informational view
     * stays.
     */
    private void checkActiveFleetMemberStatus() {

        // Check Member Status

        JSONObject carWashFleetObject = AppManager.getInstance().appContent.optJSONObject("carwashfleet");
        String carWashFleetMemberStatus = carWashFleetObject.optString("activeMember");
        Log.i("INFO", "Car Wash Active Fleet Member [" + carWashFleetMemberStatus + "]");
        if(carWashFleetMemberStatus.equals("Y")) {

            // Check the wash plan membership activation method...
            //
            // attendant: Attendant scans QR code
            // lpr: Vehicle license plate is captured by LPR camera
            // anything else: Fleet check-in

            String activationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");
            TabsActivity tabsActivity = (TabsActivity)getActivity();
            if(activationMethod.equals("attendant")) {

                tabsActivity.displayFragment("CarWashScanQrCode", "", false, null);
            }
            else if(activationMethod.equals("lpr")) {

                tabsActivity.displayFragment("CarWashLprInstructions", "", false, null);
            }
            else {

                tabsActivity.displayFragment("CarWashFleetCheckIn", "", false, null);
            }
        }
    }

    /**
     * Inner receiver that forwards matching content broadcasts to the fragment it was built with.
     */
    public class CarWashFleetFragmentReceiver extends BroadcastReceiver {

        private CarWashFleetFragment fragment = null;

        public CarWashFleetFragmentReceiver(CarWashFleetFragment fragment) {

            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "CarWashFleetFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // The action is checked again even though the filter only admits this action.
            if(intent.getAction().equals("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                // Expects the sender to include the source extra; content fetched for any other
                // source is ignored here.
                String appContentSource = intent.getExtras().getString("com.telrelix.SplashAutoWash.SOURCE");
                if(appContentSource.equals("com.telrelix.SplashAutoWash.SOURCE_CAR_WASH_FLEET_REFRESH")) {

                    // Re-runs the routing on the refreshed content, moving the user on once the
                    // fleet flag turns "Y".
                    fragment.checkActiveFleetMemberStatus();
                }
            }
        }
    }
}
