/*
 * Entry screen of the wash club flow, deciding in onViewCreated where the user goes. Logged-out
 * users go to the account overview, carrying a map with this fragment's id, title and back-button
 * flag plus localized texts. Logged-in users with a stored wash code go to the wash code screen,
 * and users with a purchased membership or a linked account go to the summary. Otherwise the
 * invitation is shown with Continue disabled while fresh app content is requested. A receiver
 * registered from onStart to onStop hears that refresh and calls checkPurchasedStatus, which
 * either moves to the summary or enables Continue.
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

import java.util.HashMap;

public class CarWashMemberClubFragment extends Fragment {
    /**
     * A new receiver is created in every onStart and unregistered in onStop, so it listens only
     * while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Host context, used as the Picasso context when the logo loads.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Assigned only on the logged-in path without a wash code, which is the path whose refresh
     * makes checkPurchasedStatus enable it.
     */
    Button continueButton;

    /**
     * Both attach overloads store the host here, so the field is set whichever callback the
     * platform invokes.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside CarWashMemberClubFragment onStart...");

        // Only the app-content-received action is accepted here; the receiver narrows further by
        // the source extra.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new CarWashMemberClubFragmentReceiver(this);
        // Registered on the host activity, so it must be released on that same activity in onStop.
        this.getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashMemberClubFragment onStop...");

        // Pairs with the registration in onStart, leaving at most one registration per started
        // period.
        this.getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubFragment onCreateView...");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubFragment onViewCreated...");

        // Login state and wash code are both read from this private preferences file.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", false);
        // These three arguments are copied into the pre-login map so the flow can find its way
        // back to this screen after sign-in.
        final String fragmentId = getArguments().getString("FRAGMENT_ID");
        final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        if(!userLoggedIn) {
            HashMap<String, String> parametersMap = new HashMap<String, String>();
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The map holds only strings, so the back-button flag is encoded as "Y" or "N"; for
            // example, false becomes "N".
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton == false) ? "N" : "Y");
            // Localized texts make the account overview, sign-up and sign-in screens speak of the
            // membership rather than using generic wording.
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_YOUR_MEMBERSHIP_AWAITS"));
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB"));
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_MEMBER_SIGN_UP"));
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
            parametersMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));

            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parametersMap);
        } else {
            continueButton = (Button)view.findViewById(R.id.button_car_wash_member_club_continue);

            // The default "" means no code. Any stored code takes priority over every purchase
            // check.
            String washcode  = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE", "");
            if(!washcode.isEmpty()) {
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, null);
            } else {
                // Both values come from cached app content. If purchased is "N" and the status is
                // anything other than "LINKED", the invitation is shown. Purchased "Y" or status
                // "LINKED" jumps to the summary instead.
                String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
                String linkedAccountStatus = AppManager.getInstance().appContent.optJSONObject("settings").optString("linkedAccountStatus");
                Log.i("INFO", "Car Wash Membership Purchased [" + purchased + "]");
                if(!purchased.equals("Y") && (! linkedAccountStatus.equals("LINKED"))) {
                    // Continue stays disabled until the requested refresh arrives and
                    // checkPurchasedStatus confirms there is still no membership. The refresh is
                    // tagged with a source the receiver recognises.
                    continueButton.setEnabled(false);

                    ((BaseActivity)this.getActivity()).getAppContent("com.telrelix.SplashAutoWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");

                    String logoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
                    ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
                    // Picasso fetches the logo asynchronously and fills the ImageView once the
                    // download completes.
                    Picasso.with(this.context).load(logoImageUrl).into(appLogoImageView);

                    String washClubOverviewTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubOverviewTitle");
                    // optString returns "" for a missing key, so an absent or blank style falls
                    // back to this built-in title.
                    if(washClubOverviewTitle.isEmpty()) {
                        washClubOverviewTitle = "Wash Club Member Program";
                    }
                    TextView title = view.findViewById((R.id.text_car_wash_member_club_title));
                    title.setText(washClubOverviewTitle);

                    String carWashMemberClubOverviewText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashMemberClubInvitationText");
                    TextView overview = view.findViewById((R.id.text_car_wash_member_club_overview));
                    overview.setText(carWashMemberClubOverviewText);

                    continueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View button) {
                            Log.i("INFO", "Pressed CONTINUE...");
                            button.playSoundEffect(SoundEffectConstants.CLICK);
                            if(purchased.equals("Y") || (linkedAccountStatus.equals("LINKED"))) {
                                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                            } else {
                                // Downstream screens read this map. KEY_PREVIOUS_FRAGMENT_ID lets
                                // the disclaimer's back button return here, discounted plans are
                                // off, and the RFID tag starts empty.
                                HashMap<String, String> parametersMap = new HashMap<String, String>();
                                parametersMap.put("com.telrelix.SplashAutoWash.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClub");
                                parametersMap.put("com.telrelix.SplashAutoWash.KEY_DISCOUNTED_PLANS", "N");
                                parametersMap.put("com.telrelix.SplashAutoWash.KEY_RFID_TAG_NUMBER", "");

                                String washClubDisclaimerEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerEnabled");
                                String washClubRfidQuestionEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubRfidQuestionEnabled");

                                // Steps are tried in a fixed order: disclaimer, then RFID
                                // question, then plan selection, and only an exact "Y" turns a
                                // step on. For example, a disclaimer flag of "N" with an RFID flag
                                // of "Y" opens the RFID question.
                                if(!washClubDisclaimerEnabled.isEmpty() && washClubDisclaimerEnabled.equals("Y")) {
                                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubDisclaimer", "", false, parametersMap);
                                } else if(!washClubRfidQuestionEnabled.isEmpty() && washClubRfidQuestionEnabled.equals("Y")) {
                                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubRfidQuestion", "", false, parametersMap);
                                } else {
                                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
                                }
                            }
                        }
                    });

                    // Render the color properties of the views in the fragment
                    String washClubTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                    // These look up the same title and overview views filled above, so the style
                    // color applies to the texts just set.
                    TextView titleTextView = (TextView)view.findViewById((R.id.text_car_wash_member_club_title));
                    TextView descriptionTextView = (TextView)view.findViewById((R.id.text_car_wash_member_club_overview));
                    // The color is applied only when the value contains "rgb"; otherwise the
                    // layout's text colors remain.
                    if((! washClubTextColor.isEmpty()) && (washClubTextColor.indexOf("rgb") >= 0)) {
                        int washClubTextColorValue = AppManager.getInstance().getColorWithRGB(washClubTextColor);
                        titleTextView.setTextColor(washClubTextColorValue);
                        descriptionTextView.setTextColor(washClubTextColorValue);
                    }

                    String topLeftColorCode = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
                    String bottomRightColorCode = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
                    String washClubButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
                    // This uses the same validity test as the disclaimer screen: non-null, not
                    // "null", non-empty, and containing "rgb".
                    boolean validTopLeftColorCode  = ((topLeftColorCode != null) && (!"null".equals(topLeftColorCode)) && (!topLeftColorCode.isEmpty()) && (topLeftColorCode.indexOf("rgb") >= 0)) ? true : false;
                    boolean validBottomRightColorCode  = ((bottomRightColorCode != null) && (!"null".equals(bottomRightColorCode)) && (!bottomRightColorCode.isEmpty()) && (bottomRightColorCode.indexOf("rgb") >= 0)) ? true : false;
                    // The gradient pair wins over the single button color. If neither is usable,
                    // the layout's own background stays.
                    if((validTopLeftColorCode == true) && (validBottomRightColorCode == true)) {
                        int[] colors = new int[2];
                        colors[0] = AppManager.getInstance().getColorWithRGB(topLeftColorCode);
                        colors[1] = AppManager.getInstance().getColorWithRGB(bottomRightColorCode);

                        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                        drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        drawable.setShape(GradientDrawable.RECTANGLE);
                        continueButton.setBackground(drawable);
                    } else if((! washClubButtonColor.isEmpty()) && (washClubButtonColor.indexOf("rgb") >= 0)) {
                        int washClubButtonColorValue = AppManager.getInstance().getColorWithRGB(washClubButtonColor);
                        GradientDrawable drawable = new GradientDrawable();
                        drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        drawable.setShape(GradientDrawable.RECTANGLE);
                        drawable.setColor(washClubButtonColorValue);
                        continueButton.setBackground(drawable);
                    }
                } else {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubFragment onDetach...");
        super.onDetach();

        context = null;
    }

    /**
     * Runs after the refresh broadcast and re-reads app content, so updated purchase or link
     * values decide the outcome this time.
     */
    private void checkPurchasedStatus() {
        String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        String linkedAccountStatus = AppManager.getInstance().appContent.optJSONObject("settings").optString("linkedAccountStatus");
        Log.i("INFO", "Check Purchased Status... Purchased [" + purchased + "]");
        if(purchased.equals("Y") || (linkedAccountStatus.equals("LINKED"))) {
            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
        } else {
            continueButton.setEnabled(true);
        }
    }

    /**
     * Always goes to the home dashboard instead of the previous screen. getView is dereferenced,
     * so the view must still exist.
     */
    public void onBackPressed()
    {
        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");
        View view = this.getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);
        ((TabsActivity)this.getActivity()).displayFragment("HomeDashboard", "", false, null);
    }


    /**
     * An inner class that also holds an explicit fragment reference, which it uses to call back
     * into checkPurchasedStatus.
     */
    public class CarWashMemberClubFragmentReceiver extends BroadcastReceiver
    {
        private CarWashMemberClubFragment fragment = null;

        public CarWashMemberClubFragmentReceiver(CarWashMemberClubFragment fragment)
        {
            this.fragment = fragment;
        }

        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "CarWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            String action = intent.getAction();
            // The intent must carry extras with a source string, because both are dereferenced
            // without checks.
            if(action.equals("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                String source = bundle.getString("com.telrelix.SplashAutoWash.SOURCE");
                // Only the refresh requested by this screen triggers the status check, so content
                // refreshes from other sources are ignored.
                if (source.equals("com.telrelix.SplashAutoWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH")) {
                    this.fragment.checkPurchasedStatus();
                }
            }
        }
    }
}
