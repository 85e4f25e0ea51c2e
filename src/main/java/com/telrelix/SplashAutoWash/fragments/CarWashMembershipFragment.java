/*
 * Shows the car wash membership intro screen, or sends the user to another screen chosen from
 * stored state. When the view is created, it routes away if the user is logged out, a wash code is
 * saved, the membership is purchased, or onboarding is done. Otherwise it builds the promo UI with
 * a blurred background, logo, welcome text and primary-plan price, and disables the continue
 * button. It then asks the activity to refresh app content; the receiver registered in onStart
 * calls checkPurchasedStatus when the tagged reply arrives. onStop and onStart use a flag to
 * request the refresh again if the reply could have been missed while unregistered.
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

import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.BaseActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipFragment extends Fragment {

    Context context;
    /**
     * A new receiver is created on every onStart and unregistered in onStop, so only one is
     * registered at a time.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Found only after the logged-in check, so it stays null for logged-out users; onStop relies
     * on that null to skip the pending-refresh flag.
     */
    Button continueButton;
    FrameLayout frameLayout;
    /**
     * True when onStop ran while the button was still disabled, meaning the refresh reply had not
     * been handled yet.
     */
    boolean refreshPendingWhileStopped = false;

    public CarWashMembershipFragment ( ) {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Context)...");
        // Both attach overloads store the host the same way, so if both run, the second call just
        // overwrites the field with the same value.
        onAttachToContext(context);
    }

    // deprecated... but backwards compatibility
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    // Life Cycle Events: onStart, onStop, onCreate, onDetach, onCreateView, onViewCreated
    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside CarWashMembershipFragment onStart...");

        // Register Broadcast Receivers
        IntentFilter filter = new IntentFilter();
        // Must match the action broadcast when app content arrives; onReceive checks the same
        // string again.
        filter.addAction("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new CarWashMembershipFragmentReceiver( this );
        // Registered on the activity only while started; onStop's unregister call pairs with this,
        // so these two must stay in step.
        getActivity().registerReceiver(broadcastReceiver, filter);

        // Request the refresh again if its response may have arrived while stopped
        if ( refreshPendingWhileStopped ) {
            // The flag is cleared before asking again, so one stop/start cycle triggers at most
            // one extra request.
            refreshPendingWhileStopped = false;
            ((BaseActivity)getActivity()).getAppContent( "com.telrelix.SplashAutoWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH" );
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashMembershipFragment onStop...");

        // Un-Register Receivers
        getActivity().unregisterReceiver(broadcastReceiver);
        // A disabled button means checkPurchasedStatus has not run yet, and the reply would now
        // reach no receiver. For example, the user leaves the screen before content returns: the
        // flag is set here and onStart requests again.
        refreshPendingWhileStopped = ( continueButton != null && !continueButton.isEnabled() );

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_membership, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipFragment onViewCreated...");

        try {

            SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = settings.getBoolean("com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", false);

            // If loggedOut, display Account Overview...
            String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
            // These arguments are only used on the logged-out path, where they are forwarded so
            // the account overview can return to this screen afterwards.
            String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // IF User Is Not Logged In
            if ( !userLoggedIn ) {

                // Pass Params on to the Account Overview...
                HashMap preLoginParams = new HashMap<>();

                preLoginParams.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                preLoginParams.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                // The map carries strings, so the boolean is encoded as "Y" or "N".
                preLoginParams.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (preLoginIncludeBackButton == true ? "Y" : "N"));

                preLoginParams.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
                preLoginParams.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");

                preLoginParams.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
                preLoginParams.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
                preLoginParams.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, preLoginParams);

                // Returning here stops the membership UI from being built behind the account
                // overview.
                return; // Be Sure To Return Here...

            } // END IF !userLoggedIn



            // Looked up before the later early returns so the field is set whichever path is
            // taken.
            continueButton = view.findViewById(R.id.button_car_wash_membership_continue);

            // The empty default makes a missing key fall through to the purchase check.
            String washCode = settings.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE", "");
            if (!washCode.isEmpty()) {
                // Wash Code Exists
                // goto Wash Code Display UI...
                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipWashCode", "", false, null);

                return; // Be Sure to Return Here...
            }

            // getJSONObject throws JSONException if the section is missing, which jumps to the
            // catch at the end; optString gives "" for a missing key, so only an explicit "Y"
            // routes away.
            String carWashPurchased = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("purchased");
            Log.i("INFO", "Car Wash Membership Purchased [" + carWashPurchased + "]");

            if ( carWashPurchased.equals("Y") ) {
                // Proceed to Checkin Screen
                ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);

                return; // Be Sure to Return Here...
            }

            // Else continue as planned in this fragment...

            // Disable Button
            continueButton.setEnabled(false);

            // Hit Web Service to Refresh App Content...
            ((BaseActivity)getActivity()).getAppContent( "com.telrelix.SplashAutoWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH" );

            // Check if Onboarding has been completed...
            boolean onboardingCompleted = settings.getBoolean("com.telrelix.SplashAutoWash.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", false);
            // The refresh is requested before this check, so it is also sent when the user skips
            // straight to payment.
            if ( onboardingCompleted ) {

                // Skip Directly to Payment
                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipPaymentStripe", "", false, null);

                return; // be sure to return here...

            } // END If onboardingCompleted

            // else, continue with layout...

            // Get Background Image URL (need to final local variable for anonymous inner class below)
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Create ImageView object for setting background image...
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = view.findViewById(R.id.fragment_car_wash_membership_container);

            // Use Picasso to Load Asynchronously, also call onSuccess() & onError() methods...
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur applies when the style flag is absent or empty, or equals "Y"; any
                    // other value uses the image unblurred.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y")) ) {
                        Bitmap originalBitmap;
                        try {
                            // Shrink to a quarter, blur, then scale back up
                            originalBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            // Blurring at quarter size cuts work and memory. For example,
                            // 1080x1920 becomes 270x480, is blurred, and is scaled by 4 back to
                            // 1080x1920. Integer truncation can drop up to 3 pixels per side: 1081
                            // becomes 270, then 1080.
                            Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() * 0.25), (int)(originalBitmap.getHeight() * 0.25), false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(resizedBitmap);
                            Bitmap resizedBackToOriginalDimensions = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false);

                            backgroundImage.setImageBitmap(resizedBackToOriginalDimensions);
                            // backgroundImage is never added to the layout; it only holds the
                            // loaded bitmap, whose drawable becomes the frame's background.
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch ( OutOfMemoryError ex ) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ex.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }

                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                }

                @Override
                public void onError() {
                    // On failure, the frame keeps the background set by its layout.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }

            });


            // Load App Logo Image
            String appLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            final ImageView appLogo = view.findViewById(R.id.img_car_wash_membership_app_logo);
            // Uses the context field stored at attach time, not the view's context.
            Picasso.with(context).load(appLogoImageUrl).into(appLogo);


            String welcomeText = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText1");
            final TextView welcome = view.findViewById(R.id.text_car_wash_membership_welcome_1);
            welcome.setText(welcomeText);


            // Get Plans...
            JSONArray subscriptionsArray = AppManager.getInstance().appContent.getJSONArray("subscriptions");

            // Display Price per Month...
            String amountMonthly = "";
            JSONObject subscription;
            // The first plan marked primaryPlan "Y" wins. If none is marked, amountMonthly stays
            // "" and the price text shows no number.
            for ( int x = 0; x < subscriptionsArray.length(); x++ ) {
                subscription = subscriptionsArray.getJSONObject(x);

                // Set Default Plan
                if ( "Y".equals(subscription.optString("primaryPlan"))) {
                    amountMonthly = subscription.optString("monthlyAmountUSD");
                    break;
                }
            }

            // Strips whole-dollar cents: "19.00" becomes "19", while "19.50" is unchanged.
            String justPriceMonthly = amountMonthly.replace(".00", "");


            final TextView priceMonthly = view.findViewById(R.id.text_car_wash_membership_pricing);
            priceMonthly.setText("Just " + AppManager.getInstance().getCurrencySymbol() + justPriceMonthly + " Per Month");


            // Add Event Handler to Register Button
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed CONTINUE...");
                    // Continue always moves on to the next onboarding screen; it is clickable only
                    // once the button is enabled.
                    swipeLeft();
                }
            });


            // Set TEXT & BUTTON Colors? (from Backend App Setup Website)...
            String carWashTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Only values containing "rgb" are passed to the color parser; any other format keeps
            // the layout's colors.
            if ( !carWashTextColor.isEmpty() && carWashTextColor.indexOf("rgb") >= 0) {
                welcome.setTextColor( AppManager.getInstance().getColorWithRGB(carWashTextColor) );
            }

            if ( !carWashButtonColor.isEmpty() && carWashButtonColor.indexOf("rgb") >= 0) {

                // The button keeps its layout background unless a button color is configured, in
                // which case it gets this rounded rectangle.
                int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashButtonColor);

                // Create the Background
                GradientDrawable background = new GradientDrawable();

                // Set Background Color
                background.setColor( backgroundColor );

                // Set Corner Radius
                background.setCornerRadius( AppManager.getInstance().getPixelValueFromDpValue(8) );

                // Set Shape
                background.setShape(GradientDrawable.RECTANGLE);

                // Set Background...
                continueButton.setBackground( background );

            }


            // Create Animations...
            Animation topInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation leftInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation bottomInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Start the Animation... for view/object
            appLogo.startAnimation(topInAnimation);
            welcome.startAnimation(leftInAnimation);
            // welcome and priceMonthly share one Animation instance, so they slide in together.
            priceMonthly.startAnimation(leftInAnimation);
            continueButton.startAnimation(bottomInAnimation);


        } catch ( JSONException e ) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

    } // END onViewCreated()

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipFragment onDetach...");
        super.onDetach();
        // Cleared so the detached fragment no longer holds the activity; context-based calls after
        // this point would receive null.
        this.context = null; // Remove reference to Activity when Fragment is removed from attached state...
    }
    // END Life Cycle Events


    public void swipeLeft() {
        Log.i("INFO", "Swipe Left... [" + this.toString() + "]");

        // getView is non-null here because this is reached from the button's click listener while
        // the view exists.
        this.getView().playSoundEffect(SoundEffectConstants.CLICK);

        ((TabsActivity)this.getActivity()).displayFragment("CarWashMembershipOnboarding2", "", false, null);
    }


    // Private Methods...
    private void checkPurchasedStatus() {
        // Get Car Wash App Purchased Status
        String carWashPurchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Check Purchased Status... Purchased [" + carWashPurchased + "]");

        if ( carWashPurchased.equals("Y") ) {
            // Proceed to Checkin Screen
            ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
        } else { // Else enable button and continue
            continueButton.setEnabled(true);
        }
    } // END checkPurchasedStatus()



    // BroadcastReceiver(s)
    public class CarWashMembershipFragmentReceiver extends BroadcastReceiver {

        private CarWashMembershipFragment fragment = null;

        public CarWashMembershipFragmentReceiver( CarWashMembershipFragment fragment ) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMembershipFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                String source = intent.getExtras().getString("com.telrelix.SplashAutoWash.SOURCE");

                // Filtering on the source keeps refreshes requested by other screens from enabling
                // this screen's button.
                if (source.equals("com.telrelix.SplashAutoWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH")) {
                    // Updated App Content...
                    fragment.checkPurchasedStatus();
                }
            }

        } // END onReceive()
    } // END CarWashMembershipFragmentReceiver class

}
