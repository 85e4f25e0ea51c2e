/*
 * Lets a member cancel a food and drink club plan after proving which account email it belongs to.
 * Plan name and ids come from the map stored in the arguments bundle. The cancel button stays
 * disabled until an email typed into a dialog matches the email saved in shared preferences,
 * ignoring case, and the user confirms it. Pressing the button then posts a cancellation request
 * through the app's shared Volley queue. Response callbacks check the context field, set on attach
 * and cleared on detach, before touching the UI; success returns to the club screen, and failures
 * show an alert and call refreshView.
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
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.BaseActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in verifiedAccountEmail; refreshView turns it into the email label and the
 * cancel button's look and enabled state.
 */
public class FoodDrinkMemberClubCancelPlanFragment extends Fragment {

    /**
     * View fields are assigned in onViewCreated, and refreshView reads accountEmail and
     * cancelPlanButton, so they must be bound before it first runs.
     */
    ImageView accountEmailButton;
    TextView accountEmail;
    Button cancelPlanButton;
    /**
     * Non-null while attached and null after onDetach; the web service callbacks use null as the
     * sign that no dialog should be built.
     */
    Context context;

    /**
     * Stays null until the user confirms a matching email in the entry dialog; a non-null value is
     * what enables the cancel button.
     */
    String verifiedAccountEmail = null;


    /** Called when the fragment is associated with the parent activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onAttach(Context)...");

        // Both onAttach overloads route here, so whichever one the platform calls stores the same
        // context.
        onAttachToContext(context);
    }

    /** Called when the fragment is associated with the parent activity.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /** Common method called by onAttach to save the instance of the parent activity in a local instance of Context.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /** Called to do initial creation of the fragment. If this method is called, then
     * onAttach would have been called already.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onCreate...");
    }

    /** Called to have the fragment instantiate its user interface view. This usually involves
     * inflating a layout from an XML resource.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_food_drink_member_club_cancel_plan, container, false);
    }

    /** Called after onCreateView has returned the fragment's view. Wires up the buttons, refreshes
     * the view and starts the entry animations.
     */

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onViewCreated...");

        Bundle arguments = getArguments();
        // The arguments bundle must hold this map under this key, or the casts and lookups that
        // follow fail; the same map is passed back on navigation.
        final HashMap parametersMap = (HashMap) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String defaultFoodDrinkClubPlanName = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_FOOD_DRINK_CLUB_PLAN_NAME");

        // Add onClick handler for back button

        ImageView backButton = view.findViewById(R.id.img_food_drink_member_club_cancel_plan_back_button);

        // Back navigation reuses the incoming parameters map so the club screen gets its own data
        // again, along with the title it had before.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                String previousTitle = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_PREVIOUS_TOOLBAR_TITLE");
                ((TabsActivity) getActivity()).displayFragment("FoodDrinkMemberClub", previousTitle, false, parametersMap);
            }
        });

        TextView cancelPlanPlanName = view.findViewById(R.id.text_food_drink_membership_plan_name);
        cancelPlanPlanName.setText(defaultFoodDrinkClubPlanName);

        // Add onClick handler for account email button

        accountEmail = view.findViewById(R.id.text_food_drink_membership_email);
        // The email label and its chevron icon both open the same entry dialog.
        accountEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        accountEmailButton = view.findViewById(R.id.img_chevron_food_drink_membership_email);
        accountEmailButton.setColorFilter(Color.rgb(255, 255, 255));
        accountEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        // Add onClick handler for cancel plan button

        cancelPlanButton = view.findViewById(R.id.button_food_drink_member_club_cancel_plan);
        // This handler and the one below run once per press; the confirmation dialog they lead to
        // is built fresh each time.
        cancelPlanButton.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        cancelPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CANCEL PLAN");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Disabling the button and showing a processing label keeps a second press from
                // sending a second request while this one is in flight.
                cancelPlanButton.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_PROCESSING"));
                cancelPlanButton.setEnabled(false);

                FoodDrinkMemberClubCancelPlanFragment.this.cancelFoodDrinkPlan();
            }
        });

        // Must run after accountEmail and cancelPlanButton are bound above, since refreshView
        // writes to both.
        refreshView();

        // Add View animation for the page overview text and the bottom container

        Animation animationSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation animationSlideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        RelativeLayout bottomContainer = view.findViewById(R.id.food_drink_member_club_cancel_plan_bottom_container);
        TextView pageTitle = view.findViewById(R.id.text_food_drink_member_club_cancel_plan_overview);
        pageTitle.startAnimation(animationSlideInLeftFadeIn);
        bottomContainer.startAnimation(animationSlideInBottomFadeIn);
    }

    /** Called when the fragment is visible to the user and actively running. This is generally
     * tied to the parent activity's onStart method.
     *
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onStart() {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onStart...");

        super.onStart();
    }

    /** Called when the fragment is no longer started. This is generally tied to the parent
     * activity's onStop method.
     *
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onStop() {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onStop...");

        super.onStop();
    }

    /** Called immediately prior to the fragment no longer being associated with its activity.
     *
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onDetach...");

        super.onDetach();

        context = null;
    }

    /**
     * Rebuilds the email label and cancel button from verifiedAccountEmail; the response callbacks
     * call it to put the button back after a failed cancellation.
     */
    private void refreshView() {
        Log.i("", "Refresh View...");

        int accountColor = Color.rgb(255, 255, 255);        // White
        String accountString = verifiedAccountEmail;

        // With no verified email, the label shows a yellow prompt and the button gets the disabled
        // drawable and stays disabled.
        if (verifiedAccountEmail == null) {
            accountString = "Enter account email";
            accountColor = Color.rgb(255, 255, 0);          // Yellow
        }

        accountEmail.setText(accountString);
        accountEmail.setTextColor(accountColor);

        boolean isButtonEnabled = (verifiedAccountEmail != null);
        Drawable buttonDrawable = null;

        // The getDrawable overload that takes a theme exists only from Lollipop on; older devices
        // use the deprecated one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // The enabled look starts from the enabled drawable and is replaced by a two-colour
        // gradient when the app's style content supplies both colours.
        if (isButtonEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            String colorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String colorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // A colour counts as valid only if it is non-null, is not the text "null" (what
            // optString gives for a JSON null), is not empty and contains "rgb". For example,
            // "rgb(0,128,255)" passes, while "#0080FF" fails, so the enabled drawable is kept.
            boolean isValidColorTopLeft = ((colorTopLeft != null) && (!("null".equals(colorTopLeft))) && (!colorTopLeft.isEmpty()) && (colorTopLeft.indexOf("rgb") >= 0));
            boolean isValidColorBottomRight = ((colorBottomRight != null) && (!("null".equals(colorBottomRight))) && (!colorBottomRight.isEmpty()) && (colorBottomRight.indexOf("rgb") >= 0));

            if (isValidColorTopLeft && isValidColorBottomRight) {
                int[] colors = {
                        AppManager.getInstance().getColorWithRGB(colorTopLeft),
                        AppManager.getInstance().getColorWithRGB(colorBottomRight)
                };
                // Runs top to bottom from the top-left colour to the bottom-right colour, with 8dp
                // corners converted to pixels for the current display.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonDrawable = gradientDrawable;
            }
        }

        // Resets the label that the click handler changed to the processing text, so a refresh
        // after a failure restores the normal caption.
        cancelPlanButton.setText("Cancel My Plan");
        cancelPlanButton.setEnabled(isButtonEnabled);
        cancelPlanButton.setBackground(buttonDrawable);
    }

    /**
     * Opens a custom dialog to collect the account email; the dialog stays open until the user
     * cancels or confirms a matching address.
     */
    private void enterAccountEmailButtonPressed() {
        Log.i("INFO", "Enter Account Email Button Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = (new AlertDialog.Builder(context)).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_cancel_plan_member_email, null);
        alertDialog.setView(view);

        final EditText accountEmailInput = view.findViewById(R.id.input_cancel_plan_member_email);

        // Pre-fills the previous verified email, so reopening the dialog lets the user edit it
        // rather than retype it.
        if (verifiedAccountEmail != null) {
            accountEmailInput.setText(verifiedAccountEmail);
        }

        Button buttonCancel = view.findViewById(R.id.button_cancel_plan_member_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });
        Button buttonDone = view.findViewById(R.id.button_cancel_plan_member_done);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String sAccountEmail = accountEmailInput.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Account Email [" + sAccountEmail + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);


                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                String sSavedUserEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

                // Empty input or input that fails the activity's format check shows the
                // invalid-email alert on top of the entry dialog, which stays open for another
                // try.
                if (sAccountEmail.isEmpty() || (!(((BaseActivity)getActivity()).isValidEmail(sAccountEmail)))) {

                    FoodDrinkMemberClubCancelPlanFragment.this.displayInvalidAccountEmailAlert();

                } else if (!(sAccountEmail.toLowerCase().equals(sSavedUserEmailAddress.toLowerCase()))) {

                    FoodDrinkMemberClubCancelPlanFragment.this.displayInvalidAccountEmailAlert();

                } else {

                    String title = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_IS_THIS_EMAIL_CORRECT");
                    String message = "Please confirm that\n\n\"" + sAccountEmail + "\"\n\n" +
                            "is the correct email address under which this membership account is registered.";

                    // A second confirmation is needed before the email counts as verified;
                    // choosing No closes only this dialog and leaves the entry dialog open.
                    AlertDialog confirmDialog = new AlertDialog.Builder(FoodDrinkMemberClubCancelPlanFragment.this.context).create();
                    confirmDialog.setTitle(title);
                    confirmDialog.setMessage(message);

                    // Add No button

                    String sNo = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_NO");
                    confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, sNo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });


                    // Add Yes button

                    String sYes = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_YES");
                    confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, sYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes closes both dialogs, records the email and refreshes, which
                            // turns the cancel button on.
                            dialog.dismiss();
                            alertDialog.dismiss();

                            verifiedAccountEmail = sAccountEmail;
                            refreshView();
                        }
                    });

                    confirmDialog.show();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Used for both a badly formed email and one that does not match the saved account email, so
     * the user is not told which check failed.
     */
    private void displayInvalidAccountEmailAlert() {
        Log.i("INFO", "Display Invalid Account Email Alert");

        String title = "Oops!";
        String message = "Please enter the email address under which your plan was purchased. We will validate this email prior to cancelling your membership.";

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        String ok = "OK";

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Called on a successful response; the button keeps the disabled state set at press time and
     * only its label changes, so it cannot be pressed again.
     */
    private void displayCancelPlanSuccessAlert() {
        Log.i("INFO", "Display Cancel Plan Success Alert");

        cancelPlanButton.setText("Cancellation Successful");

        // Reads the plan name again from the arguments map to name the cancelled plan in the
        // message.
        Bundle arguments = getArguments();
        final HashMap parametersMap = (HashMap) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String defaultFoodDrinkClubPlanName = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_FOOD_DRINK_CLUB_PLAN_NAME");

        String title = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CANCELLATION_COMPLETE") + "!";
        String message = "Your " + defaultFoodDrinkClubPlanName + " plan is now cancelled and billing has stopped.";

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        String ok = "OK";

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Moving on after OK, rather than right away, lets the user read the confirmation
                // before the screen changes.
                FoodDrinkMemberClubCancelPlanFragment.this.displayNextView();
            }
        });

        alertDialog.show();
    }

    /**
     * Shows server-supplied or local error text; callers follow it with refreshView to re-enable
     * the button.
     */
    private void displayErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Error Alert... Message [" + errorMessage + "]");

        String title = "Error";

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(errorMessage);

        String ok = "OK";

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Returns to the club screen with an empty toolbar title and the same parameters map this
     * fragment received.
     */
    public void displayNextView() {
        Log.i("INFO", "Display Next View...");

        Bundle arguments = getArguments();
        HashMap parametersMap = (HashMap) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");

        ((TabsActivity)getActivity()).displayFragment("FoodDrinkMemberClub", "", false, parametersMap);
    }

    /**
     * Builds the request body from the saved preference email and the plan ids in the arguments
     * map, attaches an access token header and queues the request. The email sent is the saved
     * one, not the typed one, which may differ only in letter case.
     */
    private void cancelFoodDrinkPlan() {
        Log.i("INFO", "Cancel Food Drink Plan");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sSavedUserEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // Prepare parameters (appid, email, planid, fooddrinkplanid)

        Map<String, String> map = new HashMap<String, String>();

        // The two plan ids must be in the arguments map under these keys; they are cast to String
        // as they are read.
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String planId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_FOOD_DRINK_CLUB_PLAN_ID");
        String foodDrinkPlanId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_FOOD_DRINK_CLUB_FOOD_DRINK_PLAN_ID");

        map.put("appid", AppManager.getInstance().getAppId());
        map.put("email", sSavedUserEmailAddress);
        map.put("planid", planId);
        map.put("fooddrinkplanid", foodDrinkPlanId);

        // Instantiate success and error Response Listeners

        Response.Listener<JSONObject> cancelFoodDrinkPlanSuccessListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Cancel Food Drink Plan) = [" + jsonObject.toString() + "]");

                // A null context means the fragment was detached while the request ran, so the
                // response is dropped without building any dialog.
                if (FoodDrinkMemberClubCancelPlanFragment.this.context == null) {
                    return;
                }

                try {
                    // The response must carry a boolean "error"; if it is missing or of the wrong
                    // type, getBoolean throws and the catch block shows the generic message.
                    boolean error = jsonObject.getBoolean("error");

                    if (error) {
                        // When error is true, "errorMessage" is also required; if it is absent,
                        // the catch path handles that too.
                        String errorMessage = jsonObject.getString("errorMessage");
                        FoodDrinkMemberClubCancelPlanFragment.this.displayErrorAlert(errorMessage);
                        // The button is still verified at this point, so refreshView puts it back
                        // to enabled with its normal label.
                        FoodDrinkMemberClubCancelPlanFragment.this.refreshView();

                    } else {

                        FoodDrinkMemberClubCancelPlanFragment.this.displayCancelPlanSuccessAlert();
                    }

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Cancel Food Drink Plan)... Message [" + e.getMessage() + "]");

                    String errorMessage = "An unexpected error occurred when processing your request. Please contact us at support@vendor.example to resolve this issue.";
                    FoodDrinkMemberClubCancelPlanFragment.this.displayErrorAlert(errorMessage);
                    FoodDrinkMemberClubCancelPlanFragment.this.refreshView();
                }
            }
        };

        Response.ErrorListener cancelFoodDrinkPlanErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Cancel Food Drink Plan)... Error Message [" + volleyError.getMessage() + "]");
                // Transport failures show an alert while the screen is attached, and restore the
                // button.
                if (FoodDrinkMemberClubCancelPlanFragment.this.context != null) {
                    FoodDrinkMemberClubCancelPlanFragment.this.displayErrorAlert("Your cancellation request could not be completed. Please check your connection and try again.");
                }
                FoodDrinkMemberClubCancelPlanFragment.this.refreshView();
            }
        };

        // Instantiate the request, set the cache and retry policy on the request, then
        // add the request to the shared request queue

        String sWebServiceUrl = "https://api.vendor.example/ws/mobile/cancelfooddrinkplan.php";

        // Giving Volley a non-null JSON body makes this constructor send a POST with the four
        // parameters as a JSON object.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceUrl, new JSONObject(map),
                cancelFoodDrinkPlanSuccessListener, cancelFoodDrinkPlanErrorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is off so a cancellation is never answered from a stored response.
        jsonObjectRequest.setShouldCache(false);
        // With a retry limit of -1, DefaultRetryPolicy has no attempt left after the first
        // failure, so the cancellation is never re-sent automatically. The zero is passed as the
        // initial timeout.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Volley delivers the listener callbacks on the main thread by default, which lets them
        // show dialogs and change views directly.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceUrl + "], Post Parameters [" + map.toString() + "]");
    }
}
