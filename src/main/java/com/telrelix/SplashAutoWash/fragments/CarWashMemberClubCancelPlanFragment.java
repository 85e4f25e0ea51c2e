/*
 * Shows a confirmation screen for cancelling one vehicle's membership plan, built from a string
 * map passed in the fragment arguments. The cancel button stays disabled until an email is entered
 * in a dialog. That email must pass the host activity's format check, match the stored user email
 * ignoring case, and be confirmed in a second dialog; then verifiedAccountEmail is set and
 * refreshView enables the button. Pressing it disables the button and queues a JSON POST on the
 * app's shared Volley queue. Its listeners either show an error and call refreshView to restore
 * the button, or record the cancelled subscription and move to the summary screen.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.BaseActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class CarWashMemberClubCancelPlanFragment extends Fragment {

    /**
     * Null until the user taps Yes in the confirmation dialog. refreshView treats any non-null
     * value as permission to enable the cancel button. The request itself sends the email stored
     * in shared preferences, which this value matches apart from letter case.
     */
    String verifiedAccountEmail = null;

    // UI Elements
    TextView accountEmail;
    /**
     * Kept as fields, not locals, because refreshView and the dialog callbacks update these views
     * after onViewCreated returns.
     */
    ImageView accountEmailButton;
    Button cancelPlanButton;
    /**
     * Set when the fragment is attached and cleared in onDetach. The success and error alerts
     * check it for null, because their callbacks can arrive after the fragment has left its
     * activity.
     */
    Context context;

    //region Fragment Lifecycle
    @Override
    public void onAttach(Context context) {
        // Newer platforms call this overload. Both overloads route to onAttachToContext, so the
        // context field is set whichever one the platform uses.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this deprecated overload. Where both overloads run, the second
     * call assigns the same reference again, which is harmless.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    //called from both onAttach(Context) and onAttach(Activity)
    private void onAttachToContext(Context context) {
        // The single place that stores the context, so both attach paths behave the same.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_cancel_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Wires the screen in a fixed order: read arguments, fill labels, attach listeners, call
        // refreshView, start animations, then set the localized titles. refreshView must come
        // after accountEmail and cancelPlanButton are assigned, because it writes to both.
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onViewCreated...");

        // Get Passed Properties
        Bundle bundle = getArguments();
        // Requires the arguments to hold a HashMap<String, String> under BUNDLE_PARAMETERS_MAP.
        // The cast is unchecked, and a missing bundle or map fails with an exception on first use.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        final String vehicleMake = parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_MAKE");
        final String vehicleModel = parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_MODEL");
        final String vehicleColor = parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_COLOR");
        final String licensePlateNumber = parametersMap.get("com.telrelix.SplashAutoWash.KEY_LICENSE_PLATE_NUMBER");
        final String selectedPlanName = parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_NAME");

        // Top Menu: Back Button
        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_cancel_plan_back_button);
        // Returns to the update-plan screen and passes back the same parametersMap, so that screen
        // can rebuild its state without a back button.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Display Plan Update Fragment
                boolean includeBackButton = false;
                TabsActivity tabsActivity = (TabsActivity) getActivity();
                tabsActivity.displayFragment("CarWashMemberClubUpdatePlan", "", includeBackButton, parametersMap);
            }
        });

        // Vehicle Description
        TextView vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
        String vehicleDescriptionString;
        // The plate is appended in parentheses only when present. For example, make "M", model
        // "X", color "Red" and plate "AB1" give "M X Red (AB1)", and an empty plate gives "M X
        // Red". licensePlateNumber must not be null, because isEmpty is called on it.
        if (licensePlateNumber.isEmpty()) {
            vehicleDescriptionString = vehicleMake + " " + vehicleModel + " " + vehicleColor;
        }
        else {
            vehicleDescriptionString = vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licensePlateNumber + ")";
        }
        vehicleDescription.setText(vehicleDescriptionString);

        // Plan Description
        TextView planName = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
        planName.setText(selectedPlanName);

        // Account Email
        accountEmail = (TextView) view.findViewById(R.id.text_car_wash_membership_email);
        // The email text and the chevron beside it open the same entry dialog, so both act as one
        // control.
        accountEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });
        accountEmailButton = (ImageView) view.findViewById(R.id.img_chevron_car_wash_membership_email);
        // Tints the chevron white to match the verified-email text color used in refreshView.
        accountEmailButton.setColorFilter(Color.rgb(255, 255, 255));
        accountEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        // Cancel Plan Button
        cancelPlanButton = (Button) view.findViewById(R.id.button_car_wash_member_club_cancel_plan);
        // This text is short-lived: refreshView, called further down, replaces it with the BUTTON
        // string key.
        cancelPlanButton.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        cancelPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CANCEL PLAN");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Disabling the button at once blocks a second request while the first is in
                // flight. An error path re-enables it through refreshView. The success path leaves
                // it disabled and relabels it instead.
                cancelPlanButton.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_PROCESSING"));
                cancelPlanButton.setEnabled(false);
                cancelVehiclePlan();
            }
        });

        // Refresh the Cancel Plan View
        refreshView();

        // Animations
        Animation slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.car_wash_member_club_cancel_plan_bottom_container);
        TextView cancellationOverview = (TextView) view.findViewById(R.id.text_car_wash_member_club_cancel_plan_overview);

        cancellationOverview.startAnimation(slideInLeftAnimation);
        bottomContainer.startAnimation(slideInBottomAnimation);

        // Get Text Views
        TextView topMenuTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_cancel_plan_title);
        TextView emailTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_email_title);
        TextView vehicleTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_title);
        TextView planTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_title);

        // Set Localized Strings
        topMenuTitle.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        cancellationOverview.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW"));
        emailTitle.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL"));
        vehicleTitle.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE"));
        planTitle.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN"));
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onDetach...");
        super.onDetach();
        // Clearing the reference makes any network callback that arrives later skip its dialog
        // instead of building one without a host.
        this.context = null;
    }
    //endregion

    //region Internal Methods: Processing
    private void refreshView() {
        // Recomputes the email label and cancel button from verifiedAccountEmail alone, so it can
        // be called again after verification or after a failed request. The button is enabled
        // exactly when an email has been verified.
        Log.i("", "Refresh View...");

        // a) Get Enter Account Email Values
        String accountEmailValue = verifiedAccountEmail;
        // With no verified email, the label shows a localized prompt instead of an address.
        if (accountEmailValue == null) {
            accountEmailValue = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL");
        }
        // The label is white once an email is verified and yellow while it still prompts for
        // entry.
        int accountEmailTextColor = (verifiedAccountEmail != null) ? Color.rgb(255,255,255) : Color.rgb(255,255,0);

        accountEmail.setText(accountEmailValue);
        accountEmail.setTextColor(accountEmailTextColor);

        // b) Process Payment Button Enabled/Disabled
        boolean paymentButtonIsEnabled = (verifiedAccountEmail != null);
        // Starts from the disabled background. The enabled branch below may replace it.
        Drawable paymentButtonBackgroundImage;
        // The two-argument getDrawable with a Theme exists only from Lollipop on, so older
        // versions use the one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            paymentButtonBackgroundImage = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {
            paymentButtonBackgroundImage = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // When enabled, the bitmap background may be overridden by a gradient built from colors in
        // the app content.
        if (paymentButtonIsEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                paymentButtonBackgroundImage = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {
                paymentButtonBackgroundImage = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Get Payment Button Background Colors from App Content [OPTIONAL]
            String buttonEnabledBackgroundColorTopLeftValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRightValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // A color counts as specified only if it is non-null, not the literal "null", not
            // empty, and contains "rgb". For example, "rgb(0,120,255)" passes, while "#0078FF" or
            // "" fails and leaves the drawable background in place.
            boolean isEnabledBackgroundColorTopLeftSpecified = (buttonEnabledBackgroundColorTopLeftValue != null && !"null".equals(buttonEnabledBackgroundColorTopLeftValue) && !buttonEnabledBackgroundColorTopLeftValue.isEmpty() && (buttonEnabledBackgroundColorTopLeftValue.indexOf("rgb") >= 0));
            boolean isEnabledBackgroundColorBottomRightSpecified = (buttonEnabledBackgroundColorBottomRightValue != null && !"null".equals(buttonEnabledBackgroundColorBottomRightValue) && !buttonEnabledBackgroundColorBottomRightValue.isEmpty() && (buttonEnabledBackgroundColorBottomRightValue.indexOf("rgb") >= 0));

            // c) Use Enabled Background Colors from App Content (if both are specified)
            if (isEnabledBackgroundColorTopLeftSpecified && isEnabledBackgroundColorBottomRightSpecified) {
                int[] colors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeftValue), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRightValue)};

                // The gradient runs top to bottom, first color at the top, whatever the key names
                // suggest. Its corner radius is 8dp, converted to pixels.
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gd.setShape(GradientDrawable.RECTANGLE);
                paymentButtonBackgroundImage = gd;
            }
        }
        // Resetting the text here also replaces the "Processing" label after a failed request.
        cancelPlanButton.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON"));
        cancelPlanButton.setEnabled(paymentButtonIsEnabled);
        cancelPlanButton.setBackground(paymentButtonBackgroundImage);
    }

    /**
     * Opens a custom-layout dialog for entering the account email, prefilled with any
     * already-verified value. Cancel closes it without changes. Done validates the input and
     * either opens a confirmation dialog or shows the invalid-email alert while the entry dialog
     * stays open.
     */
    private void enterAccountEmailButtonPressed() {
        Log.i("INFO", "Enter Account Email Button Pressed");
        // getView is non-null only while the fragment's view exists, which holds while its click
        // listeners can fire.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Initialize Enter Account Email Dialog
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater factory = getActivity().getLayoutInflater();

        View dialogview = factory.inflate(R.layout.dialog_cancel_plan_member_email, null);
        alertDialog.setView(dialogview);

        // Set Enter Account Email
        final EditText accountEmailInput = (EditText) dialogview.findViewById(R.id.input_cancel_plan_member_email);
        // Prefilling lets the user see or edit an email they have already verified.
        String accountEmailValue = verifiedAccountEmail;
        if (accountEmailValue != null) {
            accountEmailInput.setText(accountEmailValue);
        }

        // Set Cancel Button
        final Button cancelButton = (Button) dialogview.findViewById(R.id.button_cancel_plan_member_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismissing here leaves verifiedAccountEmail and the screen unchanged.
                alertDialog.dismiss();
            }
        });

        // Set Done Button
        final Button doneButton = (Button) dialogview.findViewById(R.id.button_cancel_plan_member_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means surrounding spaces do not affect the format check, the comparison
                // or the stored value.
                String sAccountEmail = accountEmailInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Account Email [" + sAccountEmail + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Verify User's Account Email
                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                // Defaults to an empty string when no email is stored. A non-empty input can never
                // equal that default, so such a user always reaches the invalid-email alert.
                String storedUserEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

                // The empty check runs first, and isValidEmail requires the host activity to be a
                // BaseActivity.
                if (!sAccountEmail.isEmpty() && ((BaseActivity) getActivity()).isValidEmail(sAccountEmail)) {
                    // The comparison ignores case, so an input differing from the stored address
                    // only in capital letters is accepted.
                    boolean isVerifiedEmailAddress = (sAccountEmail.toLowerCase().equals(storedUserEmailAddress.toLowerCase()));
                    if (isVerifiedEmailAddress) {

                        // Get Localized Strings
                        String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
                        String titleString = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_IS_THIS_EMAIL_CORRECT");
                        String messageString = "Please confirm that\n\n\"" + sAccountEmail + "\"\n\nis the correct email address under which this membership account is registered.";
                        if (languageCode.equals("it")) {
                            messageString = "Conferma che\n\n\"" + sAccountEmail + "\"\n\nsia l'indirizzo email corretto con il quale e registrato questo account.";
                        }

                        // No dismisses only this confirmation, leaving the entry dialog open so
                        // the user can correct the address.
                        AlertDialog confirmDialog = new AlertDialog.Builder(context).create();
                        confirmDialog.setTitle(titleString);
                        confirmDialog.setMessage(messageString);
                        confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_NO"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_YES"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes closes both dialogs and keeps the trimmed input as typed,
                                // not the stored casing. refreshView then enables the cancel
                                // button.
                                dialog.dismiss();
                                alertDialog.dismiss();
                                verifiedAccountEmail = sAccountEmail;

                                refreshView();
                            }
                        });
                        confirmDialog.show();
                    }
                    else {
                        // A well-formed address that does not match the stored one gets the same
                        // alert as a malformed one, so the message does not say which check
                        // failed.
                        displayInvalidAccountEmailAlert();
                    }
                }
                else {
                    displayInvalidAccountEmailAlert();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Shows a fixed English alert with a single OK button. The entry dialog beneath it stays open
     * for another try.
     */
    private void displayInvalidAccountEmailAlert() {
        Log.i("INFO", "Display Invalid Account Email Alert");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please enter the email address under which your plan was purchased. We will validate this email prior to cancelling your membership.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Runs after the server reports no error. It relabels the still-disabled button and marks the
     * subscription inactive both in the OneSignal tags and in shared preferences. It then shows a
     * summary built from the fragment arguments, and its OK button leads to the next screen.
     */
    private void displayCancelPlanSuccessAlert() {
        Log.i("INFO", "Display Cancel Plan Success Alert");
        cancelPlanButton.setText("Cancellation Successful");

        // Update OneSignal Subscription Status to False
        String oneSignalSubscriptionStatus = "N";
        try {
            JSONObject oneSignalSubscriptionTag = new JSONObject();
            oneSignalSubscriptionTag.put("activeSubscription", oneSignalSubscriptionStatus);
            OneSignal.sendTags(oneSignalSubscriptionTag);
        }
        catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // Add One Signal Subscription Status value to Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", oneSignalSubscriptionStatus);
        // commit writes the preference synchronously, so the stored flag is updated before the
        // alert appears.
        sharedPreferencesEditor.commit();

        // Get Passed Properties
        Bundle bundle = getArguments();
        // Reads the same arguments as onViewCreated to rebuild the vehicle description. The same
        // non-null plate requirement applies.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        final String vehicleMake = parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_MAKE");
        final String vehicleModel = parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_MODEL");
        final String vehicleColor = parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_COLOR");
        final String licensePlateNumber = parametersMap.get("com.telrelix.SplashAutoWash.KEY_LICENSE_PLATE_NUMBER");
        final String selectedPlanName = parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_NAME");

        // Create Vehicle Description
        String vehicleDescription;
        if (licensePlateNumber.isEmpty()) {
            vehicleDescription = vehicleMake + " " + vehicleModel + " " + vehicleColor;
        }
        else {
            vehicleDescription = vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licensePlateNumber + ")";
        }

        // Get Localized Strings
        String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        String messageString = "Your " + selectedPlanName + " plan for your " + vehicleDescription + " is now cancelled and billing has stopped.";
        if (languageCode.equals("it")) {
            messageString = "Il piano " + selectedPlanName + " per la tua " + vehicleDescription + " e ora cancellato e la fatturazione e terminata.";
        }

        // If the fragment has detached, the alert and the navigation behind its OK button are
        // skipped. The tag and preference updates above have already been applied by then.
        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CANCELLATION_COMPLETE") + "!");
        alertDialog.setMessage(messageString);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Navigation waits for the user's OK, so the success message is read before the
                // screen changes.
                displayNextView();
            }
        });
        alertDialog.show();
    }

    private void displayErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Error Alert... Message [" + errorMessage + "]");
        // Skips the alert when the fragment has detached. Callers still run refreshView
        // afterwards.
        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    //endregion

    //region Internal Methods: Web Service Request
    public void displayNextView() {
        // Replaces this screen with the membership summary, passing no parameters and no back
        // button. The host activity must be a TabsActivity.
        Log.i("INFO", "Display Next View...");

        TabsActivity tabsActivity = (TabsActivity) getActivity();
        tabsActivity.displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Builds the cancellation request from the stored user email, the app id and three ids in the
     * fragment arguments, then queues it. The listeners run later and choose between
     * displayCancelPlanSuccessAlert and displayErrorAlert followed by refreshView.
     */
    private void cancelVehiclePlan() {
        Log.i("INFO", "Cancel Vehicle Plan");

        // Get Parameters
        // a) User's Email
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Sends the address saved in shared preferences, not verifiedAccountEmail. The two differ
        // at most in letter case.
        String userEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> postParameters = new HashMap<String, String>();

        // Get Passed Properties
        Bundle bundle = getArguments();
        // Re-reads the arguments here because only the vehicle and plan fields were kept from
        // onViewCreated, not these ids.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        String selectedPlanId = parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID");
        String vehicleId = parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID");
        String vehiclePlanId = parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_PLAN_ID");

        // Set Post Parameters
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("email", userEmailAddress);
        postParameters.put("planid", selectedPlanId);
        postParameters.put("vehicleid", vehicleId);
        postParameters.put("vehicleplanid", vehiclePlanId);

        // Making Cancel Vehicle Plan Request
        String url = "https://www.mobile-backend.example/ws/mobile/cancelvehicleplan.php";

        // Response.Listener: This is called when we receive a HTTP response
        Response.Listener<JSONObject> cancelVehiclePlanRequestSuccess = new Response.Listener<JSONObject>() {
            // Handles any response parsed as JSON. The "error" flag decides the outcome, and a
            // missing flag or errorMessage goes to the catch block below.
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Cancel Vehicle Plan) = [" + response.toString() + "]");

                try {
                    boolean isError = response.getBoolean("error");
                    if (isError) {
                        // Display Error
                        String errorMessage = response.getString("errorMessage");
                        displayErrorAlert(errorMessage);

                        // Update UI
                        refreshView();
                    }
                    else {
                        displayCancelPlanSuccessAlert();
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Cancel Vehicle Plan)... Message [" + e.getMessage() + "]");
                    // Replaces the parse failure with a fixed message, since the response cannot
                    // be trusted to contain one.
                    String errorMessage = "An unexpected error occurred when processing your request. Please contact us at support@mobile-backend.example to resolve this issue.";
                    displayErrorAlert(errorMessage);

                    // Update UI
                    refreshView();
                }
            }
        };

        // Response.ErrorListener: This is called when we receive an HTTP error response
        Response.ErrorListener cancelVehiclePlanRequestError = new Response.ErrorListener() {
            // Covers network failures and error HTTP statuses. It shows a connection message and
            // restores the button the same way as a server-reported error.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Cancel Vehicle Plan)... Error Message [" + error.getMessage() + "]");
                displayErrorAlert("Your cancellation request could not be completed. Please check your connection and try again.");

                // Update UI
                refreshView();
            }
        };

        // With a non-null JSON body, this Volley constructor sends a POST. getHeaders is
        // overridden to attach the access token.
        JsonObjectRequest cancelVehiclePlanRequest = new JsonObjectRequest(url, new JSONObject(postParameters), cancelVehiclePlanRequestSuccess, cancelVehiclePlanRequestError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                // The token is read from AppManager each time Volley builds the headers, not
                // captured when the request is created.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off, so a cancellation result is never stored or served from Volley's cache.
        cancelVehiclePlanRequest.setShouldCache(false);
        // Replaces Volley's default timeout and retry settings with the values given here.
        cancelVehiclePlanRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        // Volley runs the request off the main thread and delivers both listeners back on the main
        // thread, where they update views and show dialogs.
        AppManager.getInstance().httpRequestQueue.add(cancelVehiclePlanRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParameters.toString() + "]");
    }
    //endregion
}
