/*
 * Shows the signed-in member's vehicle wash plans and starts a wash visit from the chosen plan.
 * onViewCreated fills the texts and buttons from the shared app content and localized strings,
 * then calls getVehiclesPlans to fetch the plan list. The reply is stored in jsonVehiclesPlans,
 * and refreshView turns it into VehiclePlan objects, a new list adapter and the enabled state of
 * the start button. Tapping an active row records the chosen vehicle and plan in fragment fields
 * and rebuilds the list. The start button reads those fields, may first ask for a missing billing
 * ZIP through a dialog and a POST, and then opens the screen chosen by the membership activation
 * method.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.telrelix.SplashAutoWash.utilities.ExpandableHeightListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain android.app.Fragment hosted by TabsActivity; every navigation step casts getActivity() to
 * TabsActivity and calls displayFragment, so hosting it in any other activity would fail on the
 * first button press.
 */
public class CarWashMemberClubSummaryFragment extends Fragment {

    /**
     * Host context saved on attach and cleared on detach; refreshView and the adapter fall back to
     * getActivity() or the AppManager instance while it is null.
     */
    Context context;

    /**
     * Raw plan array from the last successful fetch; it stays null until the first reply arrives,
     * and refreshView treats null as an empty list.
     */
    JSONArray jsonVehiclesPlans = null;
    /**
     * The same list object is handed to every new adapter, so refreshView clears and refills it in
     * place rather than replacing it.
     */
    ArrayList<VehiclePlan> vehiclesPlans = new ArrayList<>();
    ExpandableHeightListView listView;
    TextView infoMessage;
    Button startWashingButton;

    /**
     * These four selection fields are always written together, by the single-active-plan auto-pick
     * in refreshView or by a row tap, and startButtonPressed forwards them to the check-in screen;
     * none of them is cleared when the list is reloaded.
     */
    String selectedVehicleId = null;
    String selectedPlanId = null;
    String selectedVehiclePlanId = null;
    String selectedVehiclePlanEmailAddress = null;

    /**
     * Evaluated once, when the fragment instance is built, so AppManager content must already be
     * loaded at construction; an empty or missing styles value becomes "N", which hides both the
     * linked-accounts button and the owner line on each row.
     */
    String sWashClubLinkedAccountsEnabled = (AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled"));

    /**
     * Turns true once any reply, success or failure, comes back from the billing ZIP POST, so the
     * ZIP dialog stops gating the start button for the rest of this instance's life.
     */
    boolean captureMissingBillingZipCodeAttempted = false;

    /**
     * On API 23 and later the framework's onAttach(Context) also calls onAttach(Activity) when a
     * host activity exists, so both overrides can run for one attach; each only stores the same
     * context, so running twice does no harm.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this Activity variant, so it is kept alongside the Context
     * variant to make sure the context field gets set there too.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where the context field is written during attach, shared by both onAttach
     * overrides.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onViewCreated...");

        AppManager appManager = AppManager.getInstance();

        // The member's first name cached in the app's private shared preferences; the empty
        // default makes the welcome fall back to the bare greeting.
        String sUserFirstName = appManager.getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE).getString("com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME", "");

        String sFragmentWelcome = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME");
        // With no stored name the greeting just gets "!" appended; with a name it becomes
        // greeting, comma, space, name and "!".
        sFragmentWelcome = (sUserFirstName.isEmpty() ? sFragmentWelcome + "!" : sFragmentWelcome + ", " + sUserFirstName + "!");

        ((TextView) view.findViewById(R.id.text_car_wash_member_club_summary_welcome)).setText(sFragmentWelcome);

        // Both views are kept in fields because getVehiclesPlans and refreshView switch between
        // the list and the message text after this method returns.
        listView = (ExpandableHeightListView) view.findViewById(R.id.listview_vehicles_plans);
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_no_plans);

        Button addPlanButton = (Button) view.findViewById(R.id.button_add_vehicle_plan);
        addPlanButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed ADD VEHICLE PLAN");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Determine if Member has any active plans...
                    int iActivePlans = 0;
                    // Counts a plan as active only when its cancelled flag is "N" and it has no
                    // cancellation date; optString renders a JSON null as the text "null", so that
                    // text is treated like no date.
                    for (VehiclePlan vehiclePlan : vehiclesPlans) {

                        boolean cancelled = false;
                        String sCancelledDateTime = vehiclePlan.getCancelledDateTimeUTC();
                        cancelled = ((sCancelledDateTime != null && !"null".equals(sCancelledDateTime)) ? true : false);

                        if (vehiclePlan.getCancelled().equals("N") && !cancelled) {
                            iActivePlans++;
                        }

                    }
                    // Any active plan marks later plans as discounted; for example one active plan
                    // among three gives "Y", while zero gives "N".
                    String sDiscountedPlans = (iActivePlans > 0 ? "Y" : "N");


                    Log.i("INFO", "Active Plan Count [" + iActivePlans + "]");

                    HashMap<String, String> fragmentData = new HashMap<String, String>();
                    fragmentData.put("com.telrelix.SplashAutoWash.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClubSummary");
                    fragmentData.put("com.telrelix.SplashAutoWash.KEY_DISCOUNTED_PLANS", sDiscountedPlans);
                    // An empty RFID tag is passed on, so the next screens start with no tag
                    // entered.
                    fragmentData.put("com.telrelix.SplashAutoWash.KEY_RFID_TAG_NUMBER", "");

                    String sWashClubDisclaimerEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerEnabled");
                    String sWashClubQuestionEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubRfidQuestionEnabled");

                    // Priority order: the disclaimer screen if enabled, else the RFID question if
                    // enabled, else plan selection directly; only the exact value "Y" turns a step
                    // on.
                    if (!sWashClubDisclaimerEnabled.isEmpty() && sWashClubDisclaimerEnabled.equals("Y")) {

                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubDisclaimer", "", false, fragmentData);

                    } else {

                        if (!sWashClubQuestionEnabled.isEmpty() && sWashClubQuestionEnabled.equals("Y")) {

                            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubRfidQuestion", "", false, fragmentData);

                        } else {

                            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, fragmentData);

                        }

                    }

                }
            });

        // An empty setting counts as "N", so the add button is shown only when multiple vehicles
        // are explicitly allowed.
        String sMemberClubMultipleVehicles = (AppManager.getInstance().appContent.optJSONObject("styles").optString("memberClubMultipleVehicles").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("memberClubMultipleVehicles"));
        addPlanButton.setVisibility((sMemberClubMultipleVehicles.equals("Y") ? View.VISIBLE : View.GONE));

        String sAddVehiclePlanButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("addVehiclePlanButtonColor");
        // Only a color string containing "rgb" replaces the layout's background; any other value
        // leaves the default drawable in place.
        if (!sAddVehiclePlanButtonColor.isEmpty() && sAddVehiclePlanButtonColor.indexOf("rgb") >= 0) {

            int iColor = AppManager.getInstance().getColorWithRGB(sAddVehiclePlanButtonColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            // The 8 dp corner radius is converted to pixels for the current screen density before
            // use.
            gradientDrawable.setCornerRadius(appManager.getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(iColor);

            addPlanButton.setBackground(gradientDrawable);

        }

        Button manageLinkedAccountsButton = (Button) view.findViewById(R.id.button_manage_linked_accounts);
        manageLinkedAccountsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed MANAGE LINKED ACCOUNTS");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubLinkedAccounts", "", false,null);

                    }
                });
        // Visibility follows the field read when the instance was built, not a fresh read of the
        // styles.
        manageLinkedAccountsButton.setVisibility((sWashClubLinkedAccountsEnabled.equals("Y") ? View.VISIBLE : View.GONE));

        String sStartWashing = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING");
        startWashingButton = (Button) view.findViewById(R.id.button_car_wash_member_club_start_washing);
        startWashingButton.setText(sStartWashing);
        startWashingButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed START WASHING");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // All start logic lives in startButtonPressed so the ZIP reply handler can
                    // re-run it after the ZIP is saved.
                    startButtonPressed();

                }
            });

        TextView titleTextView = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_summary_title);
        TextView overviewTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_summary_title);

        String sDefaultTitle = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE");
        String sToolbarTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSummaryToolbarTitle");
        // A non-empty styles title overrides the localized default; the overview text below
        // follows the same rule.
        String sTitle = (!sToolbarTitle.isEmpty() ? sToolbarTitle : sDefaultTitle);

        String sDefaultOverview = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW");
        String sWashClubSummaryOverview = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSummaryOverview");
        String sOverview = (!sWashClubSummaryOverview.isEmpty() ? sWashClubSummaryOverview : sDefaultOverview);

        titleTextView.setText(sTitle);
        overviewTextView.setText(sOverview);

        String sDefaultAddVehiclePlanButtonTitle = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE");
        String sAddVehiclePlanButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("addVehiclePlanButtonTitle");
        // Same override rule for the add-plan button label.
        addPlanButton.setText(!sAddVehiclePlanButtonTitle.isEmpty() ? sAddVehiclePlanButtonTitle : sDefaultAddVehiclePlanButtonTitle);

        // Invoke Web Service...
        getVehiclesPlans();

    }

    /**
     * Lifecycle hook that only logs before deferring to the framework.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment drops its reference to the host; code that runs after detach
        // uses the fallback contexts.
        context = null;
    }

    /**
     * Entry point for the start button and for the ZIP reply, so it must be safe to call more than
     * once per screen.
     */
    private void startButtonPressed() {

        Log.i("INFO", "Start Button Pressed");

        // Determine if billing zip code is missing and should be captured first...
        String sCaptureMissingBillingZipCodeEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("captureMissingBillingZipCodeEnabled");
        // True only for the exact value "Y"; an empty or missing setting turns ZIP capture off.
        boolean bCaptureMissingBillingZipCode = (!sCaptureMissingBillingZipCodeEnabled.isEmpty() && sCaptureMissingBillingZipCodeEnabled.equals("Y") ? true : false);

        String sBillingZipCode = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE).getString("com.telrelix.SplashAutoWash.KEY_BILLING_ZIP_CODE", "");
        // The ZIP dialog opens only when no billing ZIP is stored, no ZIP reply has come back yet,
        // capture is enabled and a plan is selected; for example, after a failed POST the
        // attempted flag is true, so the next press skips the dialog.
        if (sBillingZipCode.isEmpty() && !captureMissingBillingZipCodeAttempted && bCaptureMissingBillingZipCode && selectedPlanId != null) {

            displayMissingZipCodeEntryDialog();

        } else {

            // The activation method from the membership content picks the next screen; attendant,
            // lpr and rfid need no selected plan, while the other methods go to check-in with the
            // selection.
            String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

            // Exact, case-sensitive string matches; a value matching none of attendant, lpr or
            // rfid falls through to the selection branch below.
            if (memberActivationMethod.equals("attendant")) {

                ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false,null);

            } else {

                if (memberActivationMethod.equals("lpr")) {

                    ((TabsActivity) getActivity()).displayFragment("CarWashLprInstructions", "", false,null);

                } else {

                    if (memberActivationMethod.equals("rfid")) {

                        ((TabsActivity) getActivity()).displayFragment("CarWashRfidInstructions", "", false,null);

                    } else {

                        // code, qrcodeautomatic, nayax...

                        if (selectedVehicleId != null && selectedPlanId != null) {

                            HashMap<String, String> fragmentData = new HashMap<String, String>();
                            fragmentData.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_PLAN_ID", selectedVehiclePlanId);
                            fragmentData.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID", selectedVehicleId);
                            fragmentData.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID", selectedPlanId);
                            fragmentData.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_PLAN_EMAIL_ADDRESS", selectedVehiclePlanEmailAddress);

                            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubCheckIn", "", false, fragmentData );

                        } else {

                            // Built from the stored context, which is non-null while the fragment
                            // is attached and its button can be pressed.
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Oops!");
                            alertDialog.setMessage("Please tap on and select the vehicle and plan above that you are using for this visit before proceeding.");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            alertDialog.show();

                        }

                    }

                }

            }

        }

    }

    /**
     * Rebuilds the plan list from jsonVehiclesPlans, picks a plan automatically when exactly one
     * is active, rebinds the adapter while keeping scroll position, and sets the start button's
     * enabled state and background.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View");
        // Cleared first so repeated refreshes never stack duplicate rows in the shared list.
        vehiclesPlans.clear();

        int activePlans = 0;

        if (jsonVehiclesPlans != null) {

            for(int x=0; x<jsonVehiclesPlans.length(); x++) {

                // Fields missing from an entry read as empty strings through optString, so each
                // VehiclePlan holds non-null texts.
                JSONObject object = jsonVehiclesPlans.optJSONObject(x);

                String vehiclePlanId = object.optString("vehiclePlanId");

                String vehicleId = object.optString("vehicleId");
                String emailAddress = object.optString("emailAddress");
                String make = object.optString("make");
                String model = object.optString("model");
                String color = object.optString("color");
                String licensePlateNumber = object.optString("licensePlateNumber");
                String licensePlateStateCode = object.optString("licensePlateStateCode");

                String planId = object.optString("planId");
                String planName = object.optString("planName");
                String planLocationId = object.optString("locationId");
                String discountPlan = object.optString("discountPlan");

                String cancelled = object.optString("cancelled");
                String cancelledDateTimeUTC = object.optString("cancelledDateTimeUTC");

                String nextBillingDateTimeUTC = object.optString("nextBillingDateTimeUTC");

                String nextMemberWashDateTime = object.optString("nextMemberWashDateTime");

                String manageRfidTagEnabled = object.optString("manageRfidTagEnabled");
                String rfidTagNumber = object.optString("rfidTagNumber");

                vehiclesPlans.add(new VehiclePlan(vehiclePlanId, vehicleId, emailAddress, make, model, color, licensePlateNumber, licensePlateStateCode, planId, planName, planLocationId, discountPlan, cancelled, cancelledDateTimeUTC, nextBillingDateTimeUTC, nextMemberWashDateTime, manageRfidTagEnabled, rfidTagNumber));

                // Unlike the add-plan count, this counts only the cancelled flag and ignores any
                // cancellation date.
                if (cancelled.equals("N")) {
                    activePlans++;
                }

            }

        }

        // Example: entries flagged Y, N, Y give one active plan, so that plan's four identifiers
        // become the selection; with two active plans nothing is chosen here and any earlier
        // selection is kept.
        if (activePlans == 1) {
            for (VehiclePlan vehiclePlan : vehiclesPlans) {
                if (vehiclePlan.getCancelled().equals("N")) {
                    selectedVehicleId = vehiclePlan.getVehicleId();
                    selectedPlanId = vehiclePlan.getPlanId();
                    selectedVehiclePlanId = vehiclePlan.getVehiclePlanId();
                    selectedVehiclePlanEmailAddress = vehiclePlan.getEmailAddress();
                }
            }
        }

        // Save ListView position/state...
        int index = listView.getFirstVisiblePosition();
        View firstListItemView = listView.getChildAt(0);
        // Offset of the first visible row from the list's top padding, or 0 when no row has been
        // laid out yet, as on the first load.
        int top = (firstListItemView == null ? 0 : firstListItemView.getTop() - listView.getPaddingTop());

        VehiclePlanArrayAdapter vehiclePlanAdapter;
        // The context field is null after detach; the host activity is tried next and the
        // AppManager instance serves as the final Context.
        if (context == null) {
            vehiclePlanAdapter = new VehiclePlanArrayAdapter((getActivity() == null ? AppManager.getInstance() : getActivity()), R.layout.list_row_vehicle_plan, vehiclesPlans);
        } else {
            vehiclePlanAdapter = new VehiclePlanArrayAdapter(context, R.layout.list_row_vehicle_plan, vehiclesPlans);
        }
        // A fresh adapter is set on every refresh, so each row is bound again against the current
        // selection fields.
        listView.setAdapter(vehiclePlanAdapter);
        vehiclePlanAdapter.notifyDataSetChanged();

        // Lets the list take its full content height instead of scrolling on its own.
        listView.setExpanded(true);

        // Restore previous state (index and position)...
        listView.setSelectionFromTop(index, top);

        // The list is only hidden here; the fetch reply makes it visible again before each
        // refresh.
        if (vehiclesPlans.isEmpty()) {

            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans");

        }

        // Determine if Button should be enabled...
        boolean enabled = false;

        // The button starts disabled with the disabled drawable, and only the branches below can
        // enable it.
        String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

        // getDrawable(int, Theme) exists from API 21 (Lollipop); older levels use the one-argument
        // form.
        Drawable buttonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null));

        // These methods enable the button even with no plans, because startButtonPressed opens
        // their screens without a selected plan.
        if (memberActivationMethod.equals("attendant") || memberActivationMethod.equals("lpr") || memberActivationMethod.equals("rfid")) {

            enabled = true;
            buttonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));
            String sButtonBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String sButtonBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // Each color counts only when it is not null, not the text "null", not empty and
            // contains "rgb".
            boolean getStartColor = ((sButtonBackgroundColorTopLeft != null && !"null".equals(sButtonBackgroundColorTopLeft) && !sButtonBackgroundColorTopLeft.isEmpty() && sButtonBackgroundColorTopLeft.indexOf("rgb") >= 0) ? true : false);
            boolean getEndColor = ((sButtonBackgroundColorBottomRight != null && !"null".equals(sButtonBackgroundColorBottomRight) && !sButtonBackgroundColorBottomRight.isEmpty() && sButtonBackgroundColorBottomRight.indexOf("rgb") >= 0) ? true : false);

            // The gradient replaces the drawable only when both colors are usable; otherwise the
            // enabled drawable from resources stays.
            if (getStartColor && getEndColor) {

                int iStartColor = AppManager.getInstance().getColorWithRGB(sButtonBackgroundColorTopLeft);
                int iEndColor = AppManager.getInstance().getColorWithRGB(sButtonBackgroundColorBottomRight);

                int[] colors = {iStartColor, iEndColor};
                // Runs top to bottom from the top-left color to the bottom-right color, with the
                // same 8 dp rounded corners as the add button.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                buttonBackground = gradientDrawable;

            }

        } else {

            // For these methods the button is enabled as soon as any plan is listed, even a
            // cancelled one; the missing-selection alert in startButtonPressed covers the case
            // where no active plan is chosen.
            if (memberActivationMethod.equals("code") || memberActivationMethod.equals("qrcodeautomatic") || memberActivationMethod.equals("nayax")) {

                enabled = !vehiclesPlans.isEmpty();
                buttonBackground = (enabled ? (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null)) : (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null)));

                if (enabled) {

                    String sButtonBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
                    String sButtonBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

                    boolean getbuttonBackgroundColorTopLeft = ((sButtonBackgroundColorTopLeft != null && !"null".equals(sButtonBackgroundColorTopLeft) && !sButtonBackgroundColorTopLeft.isEmpty() && sButtonBackgroundColorTopLeft.indexOf("rgb") >= 0) ? true : false);
                    boolean getButtonBackgroundColorBottomRight = ((sButtonBackgroundColorBottomRight != null && !"null".equals(sButtonBackgroundColorBottomRight) && !sButtonBackgroundColorBottomRight.isEmpty() && sButtonBackgroundColorBottomRight.indexOf("rgb") >= 0) ? true : false);

                    // Same rule as above: both configured colors must be usable before the
                    // gradient is drawn.
                    if (getbuttonBackgroundColorTopLeft && getButtonBackgroundColorBottomRight) {

                        int iColorTopLeft = AppManager.getInstance().getColorWithRGB(sButtonBackgroundColorTopLeft);
                        int iColorBottomRight = AppManager.getInstance().getColorWithRGB(sButtonBackgroundColorBottomRight);

                        int[] colors = {iColorTopLeft, iColorBottomRight};
                        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                        gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                        buttonBackground = gradientDrawable;

                    }

                }

            }

        }

        // Any activation method outside both lists leaves the button disabled with the disabled
        // drawable.
        startWashingButton.setEnabled(enabled);
        startWashingButton.setBackground(buttonBackground);

    }

    /**
     * Opens the ZIP capture dialog; a valid entry posts it and closes the dialog, and an invalid
     * one shows an alert while the dialog stays open.
     */
    private void displayMissingZipCodeEntryDialog() {

        Log.i("INFO", "Display Missing ZIP Code Entry Dialog");
        // Uses the fragment's root view, so this must run while the view exists.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // The layout is inflated with no parent because the dialog hosts it through setView.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_billing_zip_code_missing, null);

        alertDialog.setView(dialogView);

        Button doneButton = (Button) dialogView.findViewById(R.id.button_zip_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_DONE"));
        doneButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The text is trimmed first, so surrounding spaces do not count toward the
                    // length.
                    String sZipCode = ((EditText) dialogView.findViewById(R.id.input_zip_code)).getText().toString().trim();
                    Log.i("INFO", "Pressed Done... ZIP Code [" + sZipCode + "]");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Only the length is tested: "12345" passes, while "1234" or an empty field
                    // shows the alert.
                    if (!sZipCode.isEmpty() && sZipCode.length() == 5) {

                        processMissingBillingZipCode(sZipCode);
                        // Dismissed right after the request is queued; the reply arrives later and
                        // may re-run the start flow.
                        alertDialog.dismiss();

                    } else {

                        displayZipCodeAlert();

                    }

                }
            });

        alertDialog.show();

    }

    /**
     * Alert shown over the still-open ZIP dialog; dismissing it returns the member to the dialog.
     */
    private void displayZipCodeAlert() {

        Log.i("INFO", "Display ZIP Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        alertDialog.show();

    }

    /**
     * Not a framework callback; it returns to the home dashboard and needs both the view and a
     * TabsActivity host.
     */
    public void onBackPressed() {

        Log.i("INFO", "On Back Pressed... [" + toString() + "]");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        ((TabsActivity) getActivity()).displayFragment("HomeDashboard", "", false,null);

    }

    // Web Service Methods...
    private void getVehiclesPlans() {

        Log.i("INFO", "Get Vehicles Plans...");

        // The start button is disabled before the request so it cannot be pressed while the plan
        // list is loading.
        Drawable disabledBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null));

        startWashingButton.setEnabled(false);
        startWashingButton.setBackground(disabledBackground);

        // The list stays hidden and "Loading..." is shown until a reply replaces them.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        String userEmailAddress = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE).getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        // GET with the app id and the stored member email, which is URL-encoded so characters such
        // as "+" or "@" survive the query string.
        String requestURL = "https://api.washclub-service.example/ws/mobile/getvehiclesplans.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress);
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Vehicles Plans) = [" + response.toString() + "]");
                AppManager.getInstance().printFormattedJsonArray(response);
                // The reply is stored before refreshView, which reads it from the field rather
                // than from a parameter.
                jsonVehiclesPlans = response;
                // The list is shown before the refresh; refreshView hides it again and shows "No
                // Plans" when the array is empty.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                refreshView();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logs; the button and the loading message keep the state set before the
                // request.
                Log.i("INFO", "Error in Web Service Response (Get Vehicles Plans)... Error Message [" + error.getMessage() + "]");
            }
        };
        // No request body is sent; the access token goes in a custom header built each time the
        // request is sent.
        JsonArrayRequest getVehiclesPlansRequest = new JsonArrayRequest(Request.Method.GET, requestURL, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off so every visit to this screen reads the current plans from the server.
        getVehiclesPlansRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(getVehiclesPlansRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + requestURL + "]");

    }

    /**
     * Posts the ZIP with the stored location and email and with selectedPlanId. Only a reply with
     * error false stores the ZIP locally and resumes the start flow, if the screen is still shown.
     */
    private void processMissingBillingZipCode(final String sBillingZipCode) {

        // Logs the entered ZIP before the POST is built.
        Log.i("INFO","Process Missing Billing ZIP Code... ZIP Code [" + sBillingZipCode + "]");

        SharedPreferences appPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);

        // Location and email come from shared preferences with empty-string defaults, so a missing
        // value is sent as "".
        String sLocationId = appPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        String sUserEmail = appPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sUserEmail);
        params.put("zipcode", sBillingZipCode);
        // Taken from the selection fields at the time of the call; the start flow opens the dialog
        // only with a plan selected.
        params.put("planid", selectedPlanId);

        String requestURL = "https://api.washclub-service.example/ws/mobile/processbillingzipcodemissing.php";
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Missing Billing ZIP Code) = [" + response.toString() + "]");

                // Set before parsing, so even a malformed reply stops the dialog from opening
                // again.
                captureMissingBillingZipCodeAttempted = true;

                try {

                    // getBoolean throws JSONException when the "error" key is missing, which is
                    // caught below and only logged.
                    boolean error = response.getBoolean("error");

                    if (error) {

                        response.getString("errorMessage");

                    } else {

                        SharedPreferences.Editor editor = appPreferences.edit();
                        editor.putString("com.telrelix.SplashAutoWash.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                        // The ZIP must be stored before the call below, since that re-run reads
                        // this key to skip the dialog.
                        editor.commit();

                        Log.i("INFO", "ZIP Code Received... ZIP [" + sBillingZipCode + "]");

                        // A screen left before this reply has no activity to go on from; its
                        // next START reads the stored ZIP.
                        if (getActivity() != null) {
                            // This second pass finds the stored ZIP, skips the dialog and goes on
                            // to the activation screen.
                            startButtonPressed();
                        }

                    }

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Missing Billing ZIP Code)... Message [" + e.getMessage() + "]");
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Missing Billing ZIP Code)... Error Message [" + error.getMessage() + "]");

                // A network failure also counts as an attempt, so the next start press skips the
                // dialog and proceeds without a stored ZIP.
                captureMissingBillingZipCodeAttempted = true;

            }
        };
        // Volley's JsonObjectRequest sends a POST when a JSON body is given; the body is built
        // from the params map.
        JsonObjectRequest processBillingZipCodeMissingRequest = new JsonObjectRequest(requestURL, new JSONObject(params), responseListener, errorListener) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        processBillingZipCodeMissingRequest.setShouldCache(false);
        // Retry policy arguments are initial timeout in milliseconds, maximum retries and backoff
        // multiplier.
        processBillingZipCodeMissingRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        AppManager.getInstance().httpRequestQueue.add(processBillingZipCodeMissingRequest);
        Log.i("INFO","Invoked Web Service at URL [" + requestURL + "], Post Parameters [" + params.toString() + "]");

    }

    // Vehicle Plan Object Class...
    public class VehiclePlan {

        /**
         * Holds one plan entry exactly as read from the JSON, all fields as strings; flags use "Y"
         * and "N", and dates are millisecond epoch texts or the text "null".
         */
        private String vehiclePlanId;

        private String vehicleId;
        private String emailAddress;
        private String make;
        private String model;
        private String color;
        private String licensePlateNumber;
        private String licensePlateStateCode;

        private String planId;
        private String planName;
        private String planLocationId;
        private String discountPlan;

        private String cancelled;
        private String cancelledDateTimeUTC;

        private String nextBillingDateTimeUTC;

        private String nextMemberWashDateTime;

        private String manageRfidTagEnabled;
        private String rfidTagNumber;


        /**
         * Argument order must match the call in refreshView, since all parameters are Strings and
         * a swap would compile without error.
         */
        public VehiclePlan(String vehiclePlanId, String vehicleId, String emailAddress, String make, String model, String color, String licensePlateNumber, String licensePlateStateCode, String planId, String planName, String planLocationId, String discountPlan, String cancelled, String cancelledDateTimeUTC, String nextBillingDateTimeUTC, String nextMemberWashDateTime, String manageRfidTagEnabled, String rfidTagNumber) {

            this.vehiclePlanId = vehiclePlanId;

            this.vehicleId = vehicleId;
            this.emailAddress = emailAddress;
            this.make = make;
            this.model = model;
            this.color = color;
            this.licensePlateNumber = licensePlateNumber;
            this.licensePlateStateCode = licensePlateStateCode;

            this.planId = planId;
            this.planName = planName;
            this.planLocationId = planLocationId;
            this.discountPlan = discountPlan;

            this.cancelled = cancelled;
            this.cancelledDateTimeUTC = cancelledDateTimeUTC;

            this.nextBillingDateTimeUTC = nextBillingDateTimeUTC;

            this.nextMemberWashDateTime = nextMemberWashDateTime;

            this.manageRfidTagEnabled = manageRfidTagEnabled;
            this.rfidTagNumber = rfidTagNumber;

        }

        /**
         * Plain getters; the adapter reads every field except the plan location through these when
         * binding a row.
         */
        public String getVehiclePlanId() { return vehiclePlanId; }
        public String getVehicleId() { return vehicleId; }
        public String getEmailAddress() { return emailAddress; }
        public String getMake() { return make; }
        public String getModel() { return model; }
        public String getColor() { return color; }
        public String getLicensePlateNumber() { return licensePlateNumber; }
        public String getLicensePlateStateCode() { return licensePlateStateCode; }
        public String getPlanId() { return planId; }
        public String getPlanName() { return planName; }
        public String getPlanLocationId() { return planLocationId; }
        public String getDiscountPlan() { return discountPlan; }
        public String getCancelled() { return cancelled; }
        public String getCancelledDateTimeUTC() { return cancelledDateTimeUTC; }
        public String getNextBillingDateTimeUTC() { return nextBillingDateTimeUTC; }

        public String getNextMemberWashDateTime() { return nextMemberWashDateTime; }

        public String getManageRfidTagEnabled() { return manageRfidTagEnabled; }
        public String getRfidTagNumber() { return rfidTagNumber; }
    }

    // Custom ArrayAdapter Class...
    public class VehiclePlanArrayAdapter extends ArrayAdapter<VehiclePlan> {

        /**
         * Context given at construction; it can be null when the fragment's context was cleared,
         * and getView then falls back to the host activity or AppManager.
         */
        private final Context context;
        private final int resourceId;
        /**
         * The fragment's shared vehiclesPlans list, read by position for each row.
         */
        private final List<VehiclePlan> values;

        public VehiclePlanArrayAdapter(Context context, int resourceId, List<VehiclePlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            //Get Context...
            Context ctx;
            if (context == null) {
                ctx = (getActivity() == null ? AppManager.getInstance() : getActivity());
            } else {
                ctx = context;
            }

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            // Each value is copied into a final local so the click listeners below can capture it.
            VehiclePlan vehiclePlan = values.get(position);

            final String sVehiclePlanId = vehiclePlan.getVehiclePlanId();

            final String sVehicleId = vehiclePlan.getVehicleId();
            final String sEmailAddress = vehiclePlan.getEmailAddress();
            final String sMake = vehiclePlan.getMake();
            final String sModel = vehiclePlan.getModel();
            final String sColor = vehiclePlan.getColor();
            final String sLicensePlateNumber = vehiclePlan.getLicensePlateNumber();
            final String sLicensePlateStateCode = vehiclePlan.getLicensePlateStateCode();

            final String sPlanId = vehiclePlan.getPlanId();
            final String sPlanName = vehiclePlan.getPlanName();
            final String sPlanLocationId = vehiclePlan.getPlanLocationId();
            final String sDiscountPlan = vehiclePlan.getDiscountPlan();

            final String sCancelled = vehiclePlan.getCancelled();
            final String sCancelledDateTimeUTC = vehiclePlan.getCancelledDateTimeUTC();

            final String sNextBillingDateTimeUTC = vehiclePlan.getNextBillingDateTimeUTC();

            final String sNextMemberWashDateTime = vehiclePlan.getNextMemberWashDateTime();

            final String sManageRfidTagEnabled = vehiclePlan.getManageRfidTagEnabled();
            final String sRfidTagNumber = vehiclePlan.getRfidTagNumber();

            // The signed-in email, compared with the plan owner's email to decide whether Change
            // Plan is offered.
            String userEmailAddress = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE).getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

            // Vehicle Plan Title...
            String sTextVehiclePlanTitle = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE");
            TextView textVehiclePlanTitle = (TextView) rowView.findViewById(R.id.text_vehicle_plan_title);
            textVehiclePlanTitle.setText(sTextVehiclePlanTitle);

            // Vehicle Plan Background...
            Drawable rowViewBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan) : getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan, null));
            // A plan flagged "Y" always gets the cancelled background, even if it is the selected
            // one; a plan that is not cancelled and matches the selection gets the selected
            // background.
            if (sCancelled.equals("Y")) {
                rowViewBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled) : getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled, null));
            } else {
                if (selectedVehiclePlanId != null && selectedVehiclePlanId.equals(sVehiclePlanId)) {
                    rowViewBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected) : getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected, null));
                }
            }
            rowView.setBackground(rowViewBackground);

            // Selected Checkmark...
            ImageView imageViewSelectedCheckmark = (ImageView) rowView.findViewById(R.id.image_selected_checkmark);
            // The checkmark needs both a match with the selected plan id and the cancelled flag
            // "N".
            imageViewSelectedCheckmark.setVisibility(((selectedVehiclePlanId != null && selectedVehiclePlanId.equals(sVehiclePlanId) && sCancelled.equals("N")) ? View.VISIBLE : View.GONE));

            // Cancelled X...
            ImageView imageViewCancelledX = (ImageView) rowView.findViewById(R.id.image_cancelled_x);
            imageViewCancelledX.setVisibility((sCancelled.equals("Y") ? View.VISIBLE : View.GONE));

            // Vehicle Description...
            String sMakeModelColor = sMake + " " + sModel + " " + sColor;
            TextView textVehicleDescription = (TextView) rowView.findViewById(R.id.text_vehicle_description);
            textVehicleDescription.setText(sMakeModelColor);

            // License Plate Number...
            String sStatePlate = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE");
            TextView textLicensePlateNumber = (TextView) rowView.findViewById(R.id.text_license_plate_number);
            boolean bShowPlate = !sLicensePlateNumber.isEmpty();
            // For plate ABC123 in state TX the text is the localized label, " # ABC123" and "
            // (TX)"; with an empty state code the parentheses are left out.
            textLicensePlateNumber.setText(sStatePlate + " # " + sLicensePlateNumber + (sLicensePlateStateCode.isEmpty() ? "" : " (" + sLicensePlateStateCode + ")"));
            textLicensePlateNumber.setVisibility((bShowPlate ? View.VISIBLE : View.GONE));

            // Member Plan Name...
            TextView textMemberPlanName = (TextView) rowView.findViewById(R.id.text_membership_plan);
            textMemberPlanName.setText(sPlanName);

            // Next Billing Date...
            String sNextBillingDate = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE");
            TextView textNextBillingDate = (TextView) rowView.findViewById(R.id.text_member_plan_next_billing_date);
            boolean bShowNextBillingDate = false;
            // Shown only for a plan flagged "N" with a billing date and no cancellation date; the
            // text "null" counts as no date.
            if (sCancelled.equals("N") && sNextBillingDateTimeUTC != null && !"null".equals(sNextBillingDateTimeUTC) && (sCancelledDateTimeUTC == null || "null".equals(sCancelledDateTimeUTC))) {
                bShowNextBillingDate = true;
                SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");
                // The text is parsed as milliseconds since the epoch and formatted like "5 March
                // 2024" in the device's default locale and time zone.
                Date d = new Date(Long.valueOf(sNextBillingDateTimeUTC));
                textNextBillingDate.setText(sNextBillingDate + " - " + sdf.format(d));
            }
            textNextBillingDate.setVisibility((bShowNextBillingDate ? View.VISIBLE : View.GONE));

            // Cancellation Date...
            String sCancellationDate = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE");
            TextView textCancellationDate = (TextView) rowView.findViewById(R.id.text_member_plan_cancellation_date);
            boolean bShowCancellationDate = false;
            // Any cancellation date other than the text "null" is shown, whatever the cancelled
            // flag says.
            if (sCancelledDateTimeUTC != null && !"null".equals(sCancelledDateTimeUTC)) {
                bShowCancellationDate = true;
                SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");
                Date d = new Date(Long.valueOf(sCancelledDateTimeUTC));
                textCancellationDate.setText(sCancellationDate + " - " + sdf.format(d));
            }
            textCancellationDate.setVisibility((bShowCancellationDate ? View.VISIBLE : View.GONE));

            // Next Available Wash...
            TextView textNextAvailableWash = (TextView) rowView.findViewById(R.id.text_member_plan_next_available_wash_date);
            boolean bShowNextAvailableWash = false;
            String displayNextMemberWashDateTime = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayNextMemberWashDateTime");
            if (!displayNextMemberWashDateTime.isEmpty() && displayNextMemberWashDateTime.equals("Y")) {
                bShowNextAvailableWash = true;
                // The server text is shown as is, and an empty value reads as "Anytime".
                textNextAvailableWash.setText("Next Available Wash - " + (sNextMemberWashDateTime.isEmpty() ? "Anytime" : sNextMemberWashDateTime));
            }
            textNextAvailableWash.setVisibility((bShowNextAvailableWash ? View.VISIBLE : View.GONE));

            // Owner...
            TextView textOwner = (TextView) rowView.findViewById(R.id.text_member_plan_owner);
            boolean bShowOwner = false;
            // The owner line follows the linked-accounts setting read when the fragment was built.
            if (sWashClubLinkedAccountsEnabled.equals("Y")) {
                bShowOwner = true;
                textOwner.setText("Owner" + " - " + sEmailAddress);
            }
            textOwner.setVisibility((bShowOwner ? View.VISIBLE : View.GONE));

            // Change Plan...
            String sChangePlan = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN");
            TextView textChangePlan = (TextView) rowView.findViewById(R.id.text_membership_change_plan);
            textChangePlan.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed CHANGE PLAN");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        HashMap<String, String> fragmentData = new HashMap<String, String>();
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_PLAN_ID", sVehiclePlanId);
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID", sVehicleId);
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_MAKE", sMake);
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_MODEL", sModel);
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_COLOR", sColor);
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_LICENSE_PLATE_NUMBER", sLicensePlateNumber);
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID", sPlanId);
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_NAME", sPlanName);
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_LOCATION_ID", sPlanLocationId);
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_DISCOUNTED_PLANS", sDiscountPlan);

                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", true, fragmentData);

                    }
                });
            // Offered only when the plan has no cancellation date and belongs to the signed-in
            // member, so plans listed through linked accounts cannot be changed here.
            boolean changePlanEnabled = ((sCancelledDateTimeUTC == null || "null".equals(sCancelledDateTimeUTC)) && userEmailAddress.equals(sEmailAddress) ? true : false);
            textChangePlan.setVisibility((changePlanEnabled ? View.VISIBLE : View.GONE));
            textChangePlan.setText(sChangePlan);

            // Manage RFID Tag...
            TextView textManageRfidTag = (TextView) rowView.findViewById(R.id.text_manage_rfid_tag);
            textManageRfidTag.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed MANAGE RFID TAG");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        HashMap<String, String> fragmentData = new HashMap<String, String>();
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_PLAN_ID", sVehiclePlanId);
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_MAKE", sMake);
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_MODEL", sModel);
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_VEHICLE_COLOR", sColor);
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_LICENSE_PLATE_NUMBER", sLicensePlateNumber);
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_RFID_TAG_NUMBER", sRfidTagNumber);

                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubManageRfidTag", "", true, fragmentData);

                    }
                });
            // Hidden only for the exact value "N"; a missing flag reads as empty and still shows
            // the link.
            textManageRfidTag.setVisibility((sManageRfidTagEnabled.equals("N") ? View.GONE : View.VISIBLE));


            rowView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Selected Vehicle ID [" + sVehicleId + "], Plan ID [" + sPlanId + "]");

                        // Taps on plans not flagged "N" are ignored, so a cancelled plan can never
                        // become the selection.
                        if (sCancelled.equals("N")) {

                            selectedVehicleId = sVehicleId;
                            selectedPlanId = sPlanId;
                            selectedVehiclePlanId = sVehiclePlanId;
                            selectedVehiclePlanEmailAddress = sEmailAddress;
                            // A full refresh rebinds every row, moving the highlight and checkmark
                            // to the tapped plan and re-evaluating the start button.
                            refreshView();

                        }

                    }
                });

            // Returned to the ListView; because rows are not reused, each refresh and scroll
            // inflates new views.
            return rowView;

        }

    }

}
