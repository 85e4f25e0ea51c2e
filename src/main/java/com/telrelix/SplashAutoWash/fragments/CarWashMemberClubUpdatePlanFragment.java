/*
 * Shows the membership plans the signed-in user can switch to for one vehicle, lets them pick one,
 * and passes the choice on to billing. On view creation it reads vehicle and plan details from the
 * argument map and asks a web service for the plan list. The JSON response is turned into
 * MembershipPlan rows and bound to the list through MembershipPlanArrayAdapter. Tapping a row
 * stores the plan in the selectedPlan* fields and calls refreshMembershipPlans, which redraws the
 * rows and enables Continue only for a plan other than the current one. Continue adds the chosen
 * plan to the argument map and opens the billing screen, while the cancel button either drafts an
 * email or opens a cancel screen.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method here reads the "BUNDLE_PARAMETERS_MAP" entry of the arguments bundle, so the
 * fragment must be created with that map already set.
 */
public class CarWashMemberClubUpdatePlanFragment extends Fragment
{
    // ***************************************************
    // ****** CLASS VARIABLES                     ********
    // ***************************************************

    Context               context;
    /**
     * Backing list shared with the adapter. It is cleared and refilled on each load, so it only
     * ever holds the plans from the latest response.
     */
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<>();
    ListView              listView;
    TextView              infoMessage;
    Button                continueButton;

    /**
     * Stays null until the user taps a row. While it is null, the rows outline the current plan
     * and Continue stays disabled.
     */
    String selectedPlanId = null;
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;
    String selectedPlanApplySalesTax = null;

    /**
     * Latest plan array from the web service. The response listener stores it and
     * loadMembershipPlans reads it.
     */
    JSONArray jsonCarWashMembershipPlans;

    /**
     * Rebuilt on every load. refreshMembershipPlans calls notifyDataSetChanged on it, so it must
     * exist before the first refresh.
     */
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;



    // ***************************************************
    // ****** STANDARD CLASS SETUP METHODS        ********
    // ***************************************************

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Kept for platform versions that call only the Activity form of onAttach. Both overloads
     * store the same context through onAttachToContext.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    } // END onAttachToContext() METHOD



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreate...");
    } // END onCreate METHOD



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_update_plan, container, false);
    } // END onCreateView METHOD



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onViewCreated...");

        Bundle bundle = getArguments();
        // The map is expected to hold the vehicle make, model, color and plate as Strings. A
        // missing plate entry would make the isEmpty checks below fail, so callers must put at
        // least an empty string.
        final HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        final String sVehicleMake = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_MAKE");
        final String sVehicleModel = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_MODEL");
        final String sVehicleColor = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_COLOR");
        final String sLicensePlateNumber = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_LICENSE_PLATE_NUMBER");

        // Back Button
        ImageView imgBack = view.findViewById(R.id.img_car_wash_member_club_update_plan_back_button);
        imgBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                TabsActivity parentActivity = (TabsActivity) getActivity();

                parentActivity.displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        // Vehicle Details
        TextView textVehicleDescription = view.findViewById(R.id.text_car_wash_member_club_vehicle_description);
        // Joins make, model and color with spaces, and adds the plate in parentheses only when it
        // is non-empty.
        String sVehicleDescription = "";
        if (sLicensePlateNumber.isEmpty())
        {
            sVehicleDescription += sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
        }
        else
        {
            sVehicleDescription += sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " " + "(" + sLicensePlateNumber + ")";
        }
        textVehicleDescription.setText(sVehicleDescription);

        infoMessage = view.findViewById(R.id.text_car_wash_member_club_info_message);
        listView    = view.findViewById(R.id.listview_membership_plans);

        // Started before continueButton is assigned. Volley hands its responses to the main
        // thread, so loadMembershipPlans cannot run, and touch continueButton, until this method
        // has returned.
        getCarWashMemberPlans();

        // Continue Button
        continueButton = view.findViewById(R.id.button_update_plan_continue);
        continueButton.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE"));
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CONTINUE!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The map is fetched again at click time so the updated-plan keys go into the map
                // handed to the billing screen. Continue can only be clicked after
                // refreshMembershipPlans has enabled it, so selectedPlanId is non-null here.
                Bundle bundle = getArguments();
                HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                parametersMap.put("com.telrelix.SplashAutoWash.KEY_UPDATED_PLAN_ID", selectedPlanId);
                parametersMap.put("com.telrelix.SplashAutoWash.KEY_UPDATED_PLAN_NAME", selectedPlanName);
                parametersMap.put("com.telrelix.SplashAutoWash.KEY_UPDATED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);
                parametersMap.put("com.telrelix.SplashAutoWash.KEY_UPDATED_PLAN_APPLY_SALES_TAX", selectedPlanApplySalesTax);
                TabsActivity parentActivity = (TabsActivity) getActivity();
                parentActivity.displayFragment("CarWashMemberClubUpdateBillingStripe", "", true, parametersMap);

            }
        });

        // A missing or empty style value becomes "N". The button is shown only when the value is
        // exactly "Y", so any other value hides it.
        String enableCancelMembership = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableCancelMembership");
        if (enableCancelMembership == null || enableCancelMembership.isEmpty()){enableCancelMembership = "N";}
        int visibility = View.GONE;
        if (enableCancelMembership.equals("Y")){visibility = View.VISIBLE;}
        String cancelPlanText = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN");
        Button cancelPlan = view.findViewById(R.id.button_cancel_plan);
        cancelPlan.setVisibility(visibility);
        cancelPlan.setText(cancelPlanText);
        cancelPlan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CANCEL PLAN!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The method is read at click time rather than when the view is built. Only the
                // exact value "email" takes the email branch, and every other value, including
                // empty, opens the in-app cancel screen.
                String cancelMembershipMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("cancelMembershipMethod");
                Log.i("INFO", "Cancel Membership Method [" + cancelMembershipMethod + "]");

                if (!cancelMembershipMethod.isEmpty() && cancelMembershipMethod.equals("email"))
                {
                    String theirEmail = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

                    // The contact fields come from shared preferences. Email and phone default to
                    // empty and the first name defaults to "App User", so the subject and sign-off
                    // always have a name.
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String userEmail     = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS","");
                    String userPhone     = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_PHONE_NUMBER","");
                    String userFirstName = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME","App User");

                    // Vehicle Details
                    String sVehicleDescription = "";
                    if (sLicensePlateNumber.isEmpty())
                    {
                        sVehicleDescription += sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
                    }
                    else
                    {
                        sVehicleDescription += sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " " + "(" + sLicensePlateNumber + ")";
                    }

                    // The plan name is the current plan from the arguments, not one picked in this
                    // screen.
                    String planName = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_NAME");

                    String emailSubject = "Cancellation Request from " + userFirstName;
                    String emailBody = "Please cancel my wash club membership which has the following information:<br /><br /><strong>Plan Name</strong>: " + planName + "<br /><br /><strong>Vehicle</strong>: " + sVehicleDescription + "<br /><br /><strong>Email</strong>: " + userEmail + "<br /><br /><strong>Phone Number</strong>: " + userPhone + "<br /><br />Thank you,<br />" + userFirstName;

                    // When no phone number is stored, the body is rebuilt without the phone line.
                    // Otherwise it matches the version above.
                    if (userPhone.isEmpty()){emailBody = "Please cancel my wash club membership which has the following information:<br /><br /><strong>Plan Name</strong>: " + planName + "<br /><br /><strong>Vehicle</strong>: " + sVehicleDescription + "<br /><br /><strong>Email</strong>: " + userEmail + "<br /><br />Thank you,<br />" + userFirstName;}

                    // Intent to Send Email
                    final Intent email = new Intent(Intent.ACTION_SEND);
                    // The recipient is the contact address from the app content. EXTRA_EMAIL takes
                    // an array, so the single address is wrapped.
                    email.setType("text/email");
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{theirEmail});
                    email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    // The body is written in HTML. Html.fromHtml turns the line breaks and bold
                    // labels into styled text for the mail app.
                    email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
                    // A chooser lets the user pick which installed app sends the message.
                    startActivity(Intent.createChooser(email, "Send Email"));
                }
                else
                {
                    // The argument map is passed through unchanged, so the cancel screen gets the
                    // same vehicle and plan keys this screen received.
                    Bundle bundle = getArguments();
                    HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                    TabsActivity parentActivity = (TabsActivity) getActivity();
                    parentActivity.displayFragment("CarWashMemberClubCancelPlan", "", true, parametersMap);
                }
            }
        });

        // Set Toolbar Title
        String toolbarTitle = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN");
        // A non-empty "washClubUpdatePlanToolbarTitle" style overrides the localized default
        // title.
        String sToolbarTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubUpdatePlanToolbarTitle");
        if (!sToolbarTitle.isEmpty()){toolbarTitle = sToolbarTitle;}
        TextView textView = view.findViewById(R.id.top_toolbar_car_wash_member_club_update_plan_title);
        textView.setText(toolbarTitle);

    } // END onViewCreated METHOD



    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onDetach...");
        super.onDetach();
        // Cleared so the detached activity is not held. An adapter built afterwards uses the
        // AppManager instance instead.
        context = null;
    }



    // ********************************************************
    // ****** DATA/LIST METHODS                      **********
    // ********************************************************

    private void loadMembershipPlans()
    {
        Log.i("INFO", "Load Membership Plans...");

        // Clearing first keeps rows from doubling when a later response reloads the list.
        membershipPlans.clear();
        // Each entry is read with optString, so a missing key becomes an empty string rather than
        // an exception.
        for (int ii=0; ii < jsonCarWashMembershipPlans.length(); ii++)
        {
            JSONObject jsonCarWashMembershipPlan = jsonCarWashMembershipPlans.optJSONObject(ii);

            String sPlanId                = jsonCarWashMembershipPlan.optString("planId");
            String sPlanName              = jsonCarWashMembershipPlan.optString("planName");
            String sPlanMonthlyPrice      = jsonCarWashMembershipPlan.optString("planMonthlyPrice");
            String sPlanDescription       = jsonCarWashMembershipPlan.optString("planDescription");
            String sGradientTopColor      = jsonCarWashMembershipPlan.optString("gradientTopColor");
            String sGradientBottomColor   = jsonCarWashMembershipPlan.optString("gradientBottomColor");
            String sTextColor             = jsonCarWashMembershipPlan.optString("textColor");
            String sApplySalesTax         = jsonCarWashMembershipPlan.optString("applySalesTax");

            membershipPlans.add(new MembershipPlan(sPlanId, sPlanName, sPlanMonthlyPrice, sPlanDescription, sGradientTopColor, sGradientBottomColor, sTextColor, sApplySalesTax));
        }

        // List View Position Variables
        int index = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        int top = (view == null) ? 0 : (view.getTop() - listView.getPaddingTop());

        // Update List
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context != null ? context : AppManager.getInstance(),R.layout.list_row_car_wash_membership_plan_gradient,membershipPlans);
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Restore List View Position
        listView.setSelectionFromTop(index, top);

        // The response listener has already shown the list. An empty array swaps it back for a
        // message instead.
        if (membershipPlans.isEmpty())
        {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        // Sets the Continue button state for the new list. With no selection yet, the button is
        // disabled.
        refreshMembershipPlans();
    } // END loadMembershipPlans METHOD



    private void refreshMembershipPlans()
    {
        Log.i("INFO", "Refresh Membership Plans...");

        // Redraws every row so the selection outline moves to the plan that was just tapped.
        membershipPlanArrayAdapter.notifyDataSetChanged();

        Bundle bundle = getArguments();
        HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        // The plan the member already has, from the arguments. Choosing that plan again does not
        // count as a change.
        String sPlanId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID");

        // Continue is only enabled once a plan other than the current one is chosen
        boolean boolValid = false;
        // For example, if the current plan is "12", tapping "12" leaves Continue disabled and
        // tapping "15" enables it.
        if (selectedPlanId != null && !selectedPlanId.equals(sPlanId))
        {
            boolValid = true;
        }

        Drawable drawable;
        // The getDrawable form that takes a theme exists only from Lollipop on, so older devices
        // use the one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else
        {
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        if (boolValid)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else
            {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Style colors for the enabled button. They replace the enabled drawable only when
            // both contain "rgb".
            String sButtonEnabledColor1 = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");;
            String sButtonEnabledColor2 = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");;

            boolean boolColor1Valid = false;
            boolean boolColor2Valid = false;

            // A color counts only when it is non-null, not the text "null", non-empty, and
            // contains "rgb" somewhere.
            if (sButtonEnabledColor1 != null && !"null".equals(sButtonEnabledColor1) && !sButtonEnabledColor1.isEmpty() && sButtonEnabledColor1.indexOf("rgb") >= 0){boolColor1Valid = true;}
            if (sButtonEnabledColor2 != null && !"null".equals(sButtonEnabledColor2) && !sButtonEnabledColor2.isEmpty() && sButtonEnabledColor2.indexOf("rgb") >= 0){boolColor2Valid = true;}

            // Builds a top-to-bottom gradient with 8 dp rounded corners from the two style colors.
            if (boolColor1Valid && boolColor2Valid)
            {
                int gradientColor1 = AppManager.getInstance().getColorWithRGB(sButtonEnabledColor1);
                int gradientColor2 = AppManager.getInstance().getColorWithRGB(sButtonEnabledColor2);
                int[] gradientColors = new int[] {gradientColor1, gradientColor2};
                drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                ((GradientDrawable) drawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) drawable).setShape(GradientDrawable.RECTANGLE);
            }
        }

        // Enabled state and background are always set together, so the button's look matches
        // whether it can be tapped.
        continueButton.setEnabled(boolValid);
        continueButton.setBackground(drawable);

    } // END refreshMembershipPlans METHOD





    // ********************************************************
    // ****** WEB SERVICE METHODS                    **********
    // ********************************************************

    /**
     * Invokes the WebService
     */
    private void getCarWashMemberPlans()
    {
        Log.i("INFO", "Get Car Wash Membership Plans...");

        // Shows "Loading..." in place of the list until the response listener swaps them back.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmail = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS","");

        Bundle bundle = getArguments();
        HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        // Discount flag and location id come from the argument map and go into the query as they
        // are. Only the email is URL-encoded.
        String sDiscounted = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_DISCOUNTED_PLANS");
        String sLocationId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_LOCATION_ID");

        // The query carries the app id, the location, the user's email and the discount flag.
        String theURL = "https://api.washclub.example/ws/getcarwashmemberplans.php" + "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(userEmail) + "&discount=" + sDiscounted;

        // Response Listener for the Request
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray jsonCarWashMembershipPlans)
            {
                // Store Response as a Class Variable
                Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + jsonCarWashMembershipPlans.toString() + "]");
                // The callback parameter has the same name as the field, so the qualified this is
                // needed to store the response on the fragment.
                CarWashMemberClubUpdatePlanFragment.this.jsonCarWashMembershipPlans = jsonCarWashMembershipPlans;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                // Load the Membership Plans
                loadMembershipPlans();
            }
        };

        // Error Listener for the Request
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");
                // On failure the list stays hidden and the message changes from "Loading..." to an
                // error text. Nothing here retries the request.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // Create a JSONArray Request
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, theURL, null, listener, errorListener)
        {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                // Each request sends the access token from AppManager in a custom header.
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        // Caching is turned off so each visit fetches the plan list fresh, instead of Volley
        // serving a stored response.
        jsonArrayRequest.setShouldCache(false);

        // Add Request to the RequestQueue
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + theURL + "]");

    } // END getCarWashMemberPlans() METHOD





    // ********************************************************
    // ****** INNER CLASS - MembershipPlan           **********
    // ********************************************************

    public class MembershipPlan
    {
        /**
         * All values are kept as the strings read from JSON. Prices and colors are parsed only
         * when a row is drawn.
         */
        private String planId;
        private String planName;
        private String planMonthlyPrice;
        private String planDescription;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;
        private String applySalesTax;

        /**
         * Holds one plan exactly as loadMembershipPlans read it. Missing JSON fields arrive as
         * empty strings.
         */
        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription, String gradientTopColor, String gradientBottomColor, String textColor, String applySalesTax)
        {
            this.planId              = planId;
            this.planName            = planName;
            this.planMonthlyPrice    = planMonthlyPrice;
            this.planDescription     = planDescription;
            this.gradientTopColor    = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.textColor           = textColor;
            this.applySalesTax       = applySalesTax;
        }

        public String getPlanId()
        {
            return planId;
        }

        public String getPlanName()
        {
            return planName;
        }

        public String getPlanMonthlyPrice()
        {
            return planMonthlyPrice;
        }

        public String getPlanDescription()
        {
            return planDescription;
        }

        public String getGradientTopColor() { return gradientTopColor; }

        public String getGradientBottomColor() { return gradientBottomColor; }

        public String getTextColor() { return textColor; }

        public String getApplySalesTax() { return  applySalesTax; }

    } // END MembershipPlan INNER CLASS



    // ********************************************************
    // ****** CUSTOM ARRAY ADAPTER CLASS             **********
    // ********************************************************

    /**
     * Array Adapter class used to display the list of MembershipPlans.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan>
    {
        /**
         * May hold the AppManager instance rather than an activity when it was built after detach.
         */
        private final Context context;
        private final int resourceId;
        private final List<MembershipPlan> values;

        /**
         * Constructor for the Array Adapter.
         */
        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values)
        {
            super(context, resourceId, values);
            this.context    = context;
            this.resourceId = resourceId;
            this.values     = values;
        }

        /**
         * Retrieves the view for each list item.
         */
        @Override
        public View getView(int index, View view, ViewGroup parent)
        {
            // The adapter keeps the context it was built with. Should that be null, the host
            // activity, then the AppManager instance, stand in for it.
            Context mContext = context;
            // Falls back to the host activity, then to the AppManager instance, so inflation still
            // has a context.
            if (mContext == null)
            {
                if (getActivity() == null)
                {
                    mContext = AppManager.getInstance();
                }
                else
                {
                    mContext = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A fresh row is inflated on every call instead of reusing the recycled view passed
            // in, so each call builds its background and listener from scratch.
            view  = inflater.inflate(resourceId, parent, false);

            final MembershipPlan membershipPlan = values.get(index);
            final String sPlanId              = membershipPlan.getPlanId();
            final String sPlanName            = membershipPlan.getPlanName();
            final String sPlanMonthlyPrice    = membershipPlan.getPlanMonthlyPrice();
            final String sPlanDescription     = membershipPlan.getPlanDescription();
            final String sGradientTopColor    = membershipPlan.getGradientTopColor();
            final String sGradientBottomColor = membershipPlan.getGradientBottomColor();
            final String sTextColor           = membershipPlan.getTextColor();
            final String sApplySalesTax       = membershipPlan.getApplySalesTax();

            Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");

            boolean boolValid = false;
            int textColorInt = Color.rgb(255, 255, 255); // default to white;
            // Text color follows the same "rgb" validity check as the gradient colors. Anything
            // else keeps the white default for name, price, per-month text and description.
            if (sTextColor != null && !"null".equals(sTextColor) && !sTextColor.isEmpty() && sTextColor.indexOf("rgb") >= 0){boolValid = true;}
            if (boolValid){textColorInt = AppManager.getInstance().getColorWithRGB(sTextColor);}

            // Plan Name
            TextView textName = (TextView) view.findViewById(R.id.text_car_wash_program_name);
            textName.setText(sPlanName);
            textName.setTextColor(textColorInt);

            // Price
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            TextView textPrice = (TextView) view.findViewById(R.id.text_car_wash_member_price);
            // Every ".00" is removed from the price, so "19.00" shows as "19" after the currency
            // symbol, while "19.50" is shown unchanged.
            String text = currencySymbol + sPlanMonthlyPrice.replace(".00", "");
            textPrice.setText(text);
            textPrice.setTextColor(textColorInt);

            // Per Month Text
            String perMonthText = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_PER_MONTH");
            // A non-empty "washClubPerMonthText" style replaces the localized per-month label.
            String sPerMonthText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubPerMonthText");
            if (!sPerMonthText.isEmpty()){perMonthText = sPerMonthText;}
            TextView textPerMonth = (TextView) view.findViewById(R.id.text_car_wash_member_per_month);
            textPerMonth.setTextColor(textColorInt);
            textPerMonth.setText(perMonthText);

            // Plan Description
            TextView textDescription = (TextView) view.findViewById(R.id.text_car_wash_program_description);
            textDescription.setText(sPlanDescription);
            textDescription.setTextColor(textColorInt);

            Bundle bundle = getArguments();
            HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
            // The member's current plan id. The argument map must hold it, because it is compared
            // below before any row has been tapped.
            final String sOriginalPlanId = (String)parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID");

            // Set Selected Plan
            boolean isPlanSelected = false;
            // Before any tap, the row matching the current plan is marked. After a tap, only the
            // tapped row is. For example, with current "12" and a tap on "15", only row "15" is
            // marked.
            if (selectedPlanId == null && sOriginalPlanId.equals(sPlanId)) {isPlanSelected = true;}
            if (selectedPlanId != null && sPlanId.equals(selectedPlanId)) {isPlanSelected = true;}

            String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            int gradientColor1 = 0;
            int gradientColor2 = 0;
            boolean boolColor1Valid = false;
            boolean boolColor2Valid = false;
            Drawable drawable = null;
            GradientDrawable gradientDrawable = null;

            // The plan's own gradient wins. A single style button color is the fallback, and the
            // layout drawable is the last resort.
            if (sGradientTopColor    != null && !"null".equals(sGradientTopColor)    && !sGradientTopColor.isEmpty()    && sGradientTopColor.indexOf("rgb") >= 0){boolColor1Valid = true;}
            if (sGradientBottomColor != null && !"null".equals(sGradientBottomColor) && !sGradientBottomColor.isEmpty() && sGradientBottomColor.indexOf("rgb") >= 0){boolColor2Valid = true;}

            // Only this gradient branch draws the selection outline. Rows using the flat color or
            // the layout drawable look the same whether selected or not.
            if (boolColor1Valid && boolColor2Valid)
            {
                gradientColor1 = AppManager.getInstance().getColorWithRGB(sGradientTopColor);
                gradientColor2 = AppManager.getInstance().getColorWithRGB(sGradientBottomColor);
                int[] gradientColors = new int[] {gradientColor1, gradientColor2};
                gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                // A 5 dp black stroke marks the selected plan.
                if (isPlanSelected){gradientDrawable.setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), Color.rgb(0, 0, 0));}

                drawable = gradientDrawable;
            }
            else if (!buttonColor.isEmpty() && buttonColor.indexOf("rgb") >= 0)
            {
                // A flat rounded rectangle in the style's "carWashMembershipButtonColor", with the
                // same 8 dp corners as the gradient.
                int colorInt = AppManager.getInstance().getColorWithRGB(buttonColor);

                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(colorInt);
                drawable = shape;
            }
            else
            {
                // Uses the fragment's getContext, not the adapter's stored context.
                drawable = ContextCompat.getDrawable(getContext(),R.drawable.background_car_wash_membership_list_item);
            }
            view.setBackground(drawable);

            // The row itself is the tap target. Its captured plan values become the fragment-wide
            // selection.
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");
                    // All four selected fields are set together, so Continue always forwards the
                    // values of one plan.
                    selectedPlanId              = sPlanId;
                    selectedPlanName            = sPlanName;
                    selectedPlanMonthlyPrice    = sPlanMonthlyPrice;
                    selectedPlanApplySalesTax   = sApplySalesTax;

                    // Refreshing redraws all rows, so the outline moves, and then re-checks
                    // whether Continue can be enabled.
                    refreshMembershipPlans();
                }
            });

            return view;
        }
    } // END MembershipPlanArrayAdapter INNER CLASS

} // END CarWashMemberClubUpdatePlanFragment CLASS
