/*
 * Shows the pet wash member club invitation, or sends the user elsewhere first. A logged-out user
 * is handed to the AccountOverview screen, which gets this screen's arguments and the sign-up
 * texts. A user whose membership content says purchased goes straight to the summary screen.
 * Otherwise the invitation text and logo are shown, the continue button starts disabled and a
 * content refresh is requested. The receiver registered between onStart and onStop then calls
 * checkPurchasedStatus, which either moves to the summary or enables the button.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.BaseActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.util.HashMap;

public class PetWashMemberClubFragment extends Fragment {

    /**
     * A new receiver is created and registered on each onStart and unregistered in onStop, so this
     * field must still hold the registered instance when onStop runs.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Set at attach and cleared in onDetach; Picasso uses it to load the logo, so it is only valid
     * between those two calls.
     */
    Context context;
    /**
     * Assigned only on the logged-in, not-purchased path of onViewCreated, and then read by
     * checkPurchasedStatus when the refresh reply arrives.
     */
    Button continueButton;
    FrameLayout frameLayout;

    /**
     * Both onAttach overloads only store the same reference, so it does no harm if the platform
     * calls both of them for one attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * This is the deprecated overload, kept so that context is also set where the platform calls
     * only the Activity form.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }


    /**
     * Registration lasts only while the fragment is started, so a refresh reply that arrives after
     * onStop is never seen by this screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside PetWashMemberClubFragment onStart...");

        // Setup Intent Receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new PetWashMemberClubFragmentReceiver( this );

        // Register Intent Receiver
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

    }



    /**
     * This must pair with the registration in onStart, because unregistering a receiver that is
     * not registered throws IllegalArgumentException.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside PetWashMemberClubFragment onStop...");

        // Unregister Intent Receiver
        getActivity().unregisterReceiver(broadcastReceiver);

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubFragment onCreate...");
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_pet_wash_member_club, container, false);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubFragment onViewCreated...");

        // Get Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Check User Logged In
        boolean userLoggedIn = sharedPreferences.getBoolean("com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", false);
        // The arguments bundle must be present, but its three values are only used on the
        // logged-out path below.
        String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        // The back-button flag is passed on as a string, not a boolean: a false
        // INCLUDE_BACK_BUTTON becomes "N", and anything else stays "Y".
        String booleanBit = "Y";
        String bodyText = null;
        // When not logged in, the screen builds the texts for the account flow and leaves before
        // touching any of its own views.
        if ( userLoggedIn == false) {

            // Bundle parameters for Account Overview
            HashMap<String, Object> accountOverviewHashMap = new HashMap<String, Object>();
            // The fragment id and menu title received in the arguments are forwarded unchanged
            // under the pre-login keys.
            accountOverviewHashMap.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            accountOverviewHashMap.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            booleanBit = "Y";
            if (preLoginIncludeBackButton == false) {
                booleanBit = "N";
            }
            accountOverviewHashMap.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", booleanBit);
            accountOverviewHashMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
            // bodyText is reused for three texts, but each one is put into the map before it is
            // reassigned, so every key keeps its own text.
            bodyText = "Join our member wash program and" + "\n" +
                    "enjoy the convenience and hassle-free" + "\n" +
                    "clean pet experience.";
            accountOverviewHashMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", bodyText);
            accountOverviewHashMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
            bodyText = "Just enter your info below so we" + "\n" +
                    "know where to send your member updates.";
            accountOverviewHashMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", bodyText);
            bodyText = "Just enter your login info below" + "\n" +
                    "to access your member perks.";
            accountOverviewHashMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", bodyText);

            // Goto Account Overview
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, accountOverviewHashMap);

            // Returning here skips the button lookup, the content reads and the refresh request.
            return;
        }

        continueButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_continue);

        // Check Purchased
        String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Pet Wash Membership Purchased [" + purchased + "]");
        // An already purchased membership goes straight to the summary, before the button is
        // disabled or a refresh is requested.
        if ( purchased.equals("Y")) {

            // Goto Summary Page
            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);

            return;
        }

        // Disable Continue Button
        continueButton.setEnabled(false);

        // Refresh membership content
        ((BaseActivity) getActivity()).getAppContent("com.telrelix.SplashAutoWash.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");


        // Setup logo image view
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView logoImageView = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        // Picasso loads the image asynchronously, so the logo can appear after the rest of the
        // view.
        Picasso.with(context).load(carWashLogoImageUrl).into(logoImageView);

        // Setup main overview text
        String overviewText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("petWashMemberClubInvitationText");
        TextView overviewTextView = (TextView) view.findViewById(R.id.text_pet_wash_member_club_overview);
        // This text comes from the current app content, before the requested refresh has come
        // back.
        overviewTextView.setText(overviewText);

        // Setup the onClick Listener for continue button
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CONTINUE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Check if already subscribed
                if ( purchased.equals("Y")) {

                    // Goto Summary Page
                    ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);

                    return;
                }

                // Display Pet Wash Member Club Select Plan
                HashMap<String, Object> utilityHashMap = new HashMap<String, Object>();
                // The select-plan screen is told that it was opened from "PetWashMemberClub".
                utilityHashMap.put("com.telrelix.SplashAutoWash.KEY_PREVIOUS_FRAGMENT_ID", "PetWashMemberClub");
                ( (TabsActivity) getActivity() )
                        .displayFragment(
                                "PetWashMemberClubSelectPlan",
                                "",
                                false,
                                utilityHashMap
                        );
            }
        });

        // Set Colors
        JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
        // Both colors are read with optString, so a missing style key gives an empty string and
        // its color step is skipped.
        String textColorWithRGB = styles.optString("carWashMembershipTextColor");
        String buttonBackgroundColorWithRGB = styles.optString("carWashMembershipButtonColor");
        TextView titleTextView = (TextView) view.findViewById(R.id.text_pet_wash_member_club_title);
        // The gradient is used only if both the top-left and bottom-right colors pass the checks
        // below; one failing value clears this flag.
        boolean validBackgroundColorsFound = true;
        String backgroundColorTopLeftWithRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String backgroundColorBottomRightWithRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // A value is rejected if it is null, the literal "null" that optString returns for a JSON
        // null, empty, or lacks "rgb". For example, "rgb(10,20,30)" passes but "#0A141E" fails.
        if ( backgroundColorTopLeftWithRGB == null || "null".equals(backgroundColorTopLeftWithRGB) || backgroundColorTopLeftWithRGB.isEmpty() || backgroundColorTopLeftWithRGB.indexOf("rgb") < 0 ) {
            validBackgroundColorsFound = false;
        }
        if ( backgroundColorBottomRightWithRGB == null || "null".equals(backgroundColorBottomRightWithRGB) || backgroundColorBottomRightWithRGB.isEmpty() || backgroundColorBottomRightWithRGB.indexOf("rgb") < 0 ) {
            validBackgroundColorsFound = false;
        }

        // Set Text Color
        if ( textColorWithRGB.isEmpty() == false && textColorWithRGB.indexOf("rgb") >= 0) {
            // One parsed color is applied to both the title and the overview text.
            int color = AppManager.getInstance().getColorWithRGB(textColorWithRGB);
            titleTextView.setTextColor(color);
            overviewTextView.setTextColor(color);
        }

        // Set Button Color
        if (validBackgroundColorsFound) {
            // The first color is drawn at the top and the second at the bottom, following the
            // TOP_BOTTOM orientation.
            int[] colors = {
                    AppManager.getInstance().getColorWithRGB(backgroundColorTopLeftWithRGB),
                    AppManager.getInstance().getColorWithRGB(backgroundColorBottomRightWithRGB)
            };
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            // The 8 dp corner radius is converted to pixels, so the rounding looks the same on any
            // screen density.
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            continueButton.setBackground(drawable);
        }
        else {
            // This is the fallback to a single flat color; if this value is also invalid, the
            // button keeps the background from the layout.
            if ( buttonBackgroundColorWithRGB.isEmpty() == false && buttonBackgroundColorWithRGB.indexOf("rgb") >= 0) {
                int color = AppManager.getInstance().getColorWithRGB(buttonBackgroundColorWithRGB);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setColor(color);
                continueButton.setBackground(drawable);
            }
        }

    }



    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubFragment onDetach...");
        super.onDetach();
        // Clearing the reference after detach keeps later use of context tied to the attached
        // period.
        context = null;
    }



    /**
     * Called by the receiver when the membership refresh reply arrives. It reads "purchased" again
     * from the shared app content at that moment. A "Y" opens the summary; any other value enables
     * the continue button, which stays disabled until this runs.
     */
    private void checkPurchasedStatus() {
        String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Check Purchased Status... " + "Purchased [" + purchased + "]" );
        if ( purchased.equals("Y")) {

            // Goto Summary Page
            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);

            return;
        }

        // Enable Continue Button
        continueButton.setEnabled(true);
    }



    /**
     * The receiver is an inner class, but it also keeps an explicit reference to the fragment that
     * created it and calls that fragment's checkPurchasedStatus.
     */
    public class PetWashMemberClubFragmentReceiver extends BroadcastReceiver {

        private PetWashMemberClubFragment fragment = null;

        public PetWashMemberClubFragmentReceiver( PetWashMemberClubFragment passedFragment ) {
            this.fragment = passedFragment;
        }

        // Fired when an Intent Message is Delivered
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "PetWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The action is checked again inside onReceive, so only content-received broadcasts
            // are acted on.
            if ( intent.getAction().equals("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                String sourceWebServiceID = bundle.getString("com.telrelix.SplashAutoWash.SOURCE");
                // Content broadcasts from other sources are ignored; only the refresh requested by
                // this screen triggers the purchase check.
                if ( sourceWebServiceID.equals("com.telrelix.SplashAutoWash.SOURCE_PET_WASH_MEMBERSHIP_REFRESH")) {
                    this.fragment.checkPurchasedStatus();
                }
            }

        }
    }


}
