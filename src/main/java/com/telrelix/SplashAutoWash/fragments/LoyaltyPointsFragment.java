/*
 * Shows the signed-in user's loyalty points balance and a list of rewards, all read from the
 * shared app content JSON held by AppManager, and lets the user redeem a reward. Tapping a
 * reward's button opens either a shortfall dialog or a confirmation dialog; confirming sends a
 * Volley request through the shared request queue, and a success result asks the host activity to
 * fetch app content again, tagged with the loyalty refresh source. The inner receiver waits for
 * the content-received broadcast with that same source tag and rebuilds the list through
 * refreshView. The receiver is registered in onStart and unregistered in onStop, and refreshView
 * relies on the views that onViewCreated binds.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.BaseActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view references bound in onViewCreated, so every method that touches
 * loyaltyPointsBalance or listView depends on onViewCreated having finished the signed-in path
 * first.
 */
public class LoyaltyPointsFragment extends Fragment {

    /**
     * Created again in each onStart and kept in broadcastReceiver so that onStop can unregister
     * the same instance.
     */
    public class LoyaltyPointsFragmentReceiver extends BroadcastReceiver {
        /**
         * The fragment whose refreshView is called; it is passed in explicitly rather than reached
         * through the outer instance.
         */
        private LoyaltyPointsFragment fragment = null;

        public LoyaltyPointsFragmentReceiver(LoyaltyPointsFragment frag) {
            fragment = frag;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "LoyaltyPointsFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Other broadcasts that match the registered filter still reach this method, so any
            // action other than content-received is dropped here.
            if (!intent.getAction().equals("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                return;
            }

            String sSource = intent.getExtras().getString("com.telrelix.SplashAutoWash.SOURCE");

            // One content-received action serves several sources; only the refresh started by
            // processSuccessfulRedemption rebuilds this view.
            if (!sSource.equals("com.telrelix.SplashAutoWash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH")) {
                return;
            }

            // When an activity is attached, the refresh is posted to its UI thread; without one it
            // runs on the calling thread.
            if (getActivity() != null) {

                // Execute UI update in the UI Thread. (Runnable will be scheduled to run on the UI thread)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("INFO", "Execute on Main UI Thread");
                        fragment.refreshView();
                    }
                });

            } else {

                // Execute UI update in current thread
                this.fragment.refreshView();

            }

        }
    }

    /**
     * Set by either onAttach overload and cleared in onDetach, so any code that runs after
     * detaching sees null here.
     */
    Context context;

    ListView listView;
    /**
     * One list instance for the fragment's lifetime; refreshView empties and refills it, and the
     * adapter is built on it.
     */
    ArrayList<LoyaltyPointsRewardItem> rewardItems = new ArrayList<>();
    LoyaltyRewardItemArrayAdapter loyaltyRewardItemArrayAdapter;
    TextView loyaltyPointsBalance;

    /**
     * Registered in onStart and unregistered in onStop, so the two calls must stay paired.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Kept as a field because the Picasso callback sets its background after onViewCreated has
     * returned.
     */
    FrameLayout frameLayout;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside LoyaltyPointsFragment onAttach(Context)...");
        // Both overloads go through onAttachToContext, so the context is stored whichever one the
        // platform calls; if both run, the same reference is stored twice.
        onAttachToContext(context);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside LoyaltyPointsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    private void onAttachToContext(Context context) {
        this.context = context;
    }


    @Override
    public void onStart() {
        Log.i("INFO", "Inside LoyaltyPointsFragment onStart...");
        super.onStart();

        // Listens only for the content-received action; the source extra is checked later in the
        // receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        this.broadcastReceiver = new LoyaltyPointsFragmentReceiver(this);
        getActivity().registerReceiver(this.broadcastReceiver, intentFilter);
    }


    @Override
    public void onStop() {
        Log.i("INFO", "Inside LoyaltyPointsFragment onStop...");
        super.onStop();
        // Unregisters the instance created in the matching onStart.
        getActivity().unregisterReceiver(broadcastReceiver);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside LoyaltyPointsFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside LoyaltyPointsFragment onCreateView...");

        // Inflate the layout for this fragment
        View loyaltyPointView = inflater.inflate(R.layout.fragment_loyalty_points, container, false);

        return loyaltyPointView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside LoyaltyPointsFragment onViewCreated...");

        // A missing login flag counts as logged out.
        SharedPreferences sp =  AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean isUserLoggedIn = sp.getBoolean("com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", false);

        // These three arguments are needed on both paths, but the logged-out path uses them to
        // forward the user to the account screen.
        String sFragmentId = getArguments().getString("FRAGMENT_ID");
        String sMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // Logged out: the pre-login fragment id, title and back-button flag (as "Y" or "N") go to
        // the account overview along with its localized texts, so that screen has what it needs to
        // send the user back here after sign-in.
        if (!isUserLoggedIn) {
            HashMap<String, String> extrasHashMap = new HashMap<>();
            extrasHashMap.put( "com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", sFragmentId );
            extrasHashMap.put( "com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", sMenuItemTitle );
            extrasHashMap.put( "com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N") );
            extrasHashMap.put( "com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_YOUR_POINTS_BALANCE") );
            extrasHashMap.put( "com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS") );
            extrasHashMap.put( "com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_UP") );
            extrasHashMap.put( "com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE") );
            extrasHashMap.put( "com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS") );
            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, extrasHashMap);
            // Returning here leaves the balance view, list and background unbound, so refreshView
            // must not run for a logged-out user.
            return;
        }

        // optString yields an empty string when the style key is missing.
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        // This ImageView is never added to the layout; it only gives Picasso a target from which
        // the loaded drawable is taken for the container's background.
        final ImageView backgroundImage = new ImageView(view.getContext());

        frameLayout  = (FrameLayout) view.findViewById(R.id.fragment_loyalty_points_container);
        // Loading is asynchronous, so the background appears after onViewCreated returns, or never
        // if the load fails.
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                // Blur when the setting is absent or explicitly enabled
                if (sViewBackgroundImageBlur.isEmpty() || sViewBackgroundImageBlur.equals("Y"))
                {
                    // The blur runs on a copy shrunk to a quarter size and is then scaled back up
                    // by four, which lowers the cost of the blur. For example, a 1000x1600 image
                    // is blurred at 250x400 and shown at 1000x1600 when blurImage keeps the size
                    // it is given.
                    Bitmap unblurredBitmap, scaledInBitmap, blurredBitmap, scaledOutBitmap;
                    int scaledWidth;
                    int scaledHeight;
                    try {
                        unblurredBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                        // The casts truncate, so a 1001-pixel width becomes 250 here and 1000
                        // after scaling back.
                        scaledWidth = (int)( unblurredBitmap.getWidth() * 0.25 );
                        scaledHeight = (int)( unblurredBitmap.getHeight() * 0.25 );
                        scaledInBitmap = Bitmap.createScaledBitmap(unblurredBitmap, scaledWidth, scaledHeight, false);
                        blurredBitmap = AppManager.getInstance().blurImage(scaledInBitmap);
                        // The scale-up works from the blurred bitmap's own size, not from the
                        // original's.
                        scaledWidth = (int)( blurredBitmap.getWidth() * 4.00 );
                        scaledHeight = (int)( blurredBitmap.getHeight() * 4.00 );
                        scaledOutBitmap = Bitmap.createScaledBitmap(blurredBitmap, scaledWidth, scaledHeight, false);
                        backgroundImage.setImageBitmap(scaledOutBitmap);
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    } catch (OutOfMemoryError ome) {
                        // If memory runs out before setImageBitmap is reached, the ImageView still
                        // holds the unblurred image, so that image becomes the background.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ome.getMessage() + "]");
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                } else {
                    // Any blur setting other than empty or "Y" uses the loaded image unchanged.
                    frameLayout.setBackground(backgroundImage.getDrawable());
                }
            }
            @Override
            public void onError() {
                // On failure the container keeps the background it already had from the layout.
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        RelativeLayout loyaltyPointsContainer = (RelativeLayout) view.findViewById(R.id.loyalty_points_container);

        String sVirtualCardGradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
        String sVirtualCardGradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");
        // The gradient is applied only when both colors are present and both contain "rgb";
        // otherwise the container keeps its layout background.
        if (!sVirtualCardGradientTopColor.isEmpty() && sVirtualCardGradientTopColor.indexOf("rgb") >= 0 && !sVirtualCardGradientBottomColor.isEmpty() && sVirtualCardGradientBottomColor.indexOf("rgb") >= 0)
        {
            int iVirtualCardGradientTopColor = AppManager.getInstance().getColorWithRGB(sVirtualCardGradientTopColor);
            int iVirtualCardGradientBottomColor = AppManager.getInstance().getColorWithRGB(sVirtualCardGradientBottomColor);
            // Create a gradient drawable with the provided start and end colors.
            final int [] virtualCardGradientColors = {
                    iVirtualCardGradientTopColor
                    ,
                    iVirtualCardGradientBottomColor
            };
            final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, virtualCardGradientColors);
            // An 8dp corner radius, turned into pixels for the current screen density.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            loyaltyPointsContainer.setBackground(gradientDrawable);
        }

        loyaltyPointsBalance = (TextView) view.findViewById(R.id.text_loyalty_points_balance);

        listView = (ListView) view.findViewById(R.id.listview_loyalty_points_rewards);

        // Must come after loyaltyPointsBalance and listView are bound, because refreshView writes
        // to both.
        this.refreshView();

        // Uses the stored context, which onAttach set before the view was created.
        final Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_top_fade_in);
        final Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_left_fade_in);

        RelativeLayout chartContainer = (RelativeLayout) view.findViewById(R.id.loyalty_points_reward_chart_container);

        loyaltyPointsContainer.startAnimation(slideInTopFadeInAnimation);
        chartContainer.startAnimation(slideInLeftFadeInAnimation);

        TextView loyaltyPointsTitle = (TextView) view.findViewById(R.id.text_loyalty_points_title);
        TextView loyaltyPointsChartTitle = (TextView) view.findViewById(R.id.loyalty_points_reward_chart_title);

        loyaltyPointsTitle.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_TITLE"));
        loyaltyPointsChartTitle.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE"));

        // Applied after setText, so the header font covers the localized titles.
        AppManager.getInstance().configureHeaderFont(this.context, loyaltyPointsTitle);
        AppManager.getInstance().configureHeaderFont(this.context, loyaltyPointsChartTitle);

    }


    @Override
    public void onDetach() {

        Log.i("INFO", "Inside LoyaltyPointsFragment onDetach...");

        super.onDetach();

        // Cleared so the adapter and the alert methods can tell that the fragment is detached and
        // fall back to other contexts or stop.
        this.context = null;

    }


    /* Loyalty Points Fragment -- Methods */

    private void refreshView() {

        // Called during view setup and again when the receiver sees a loyalty refresh; each call
        // reads the current app content, so the screen matches whatever content was stored last.
        Log.i("INFO", "Refresh View...");

        // A missing balance key gives an empty string here, which is shown as it is.
        String sBalance = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");
        loyaltyPointsBalance.setText(sBalance);

        // Cleared first so that repeated refreshes replace the rows instead of adding more.
        rewardItems.clear();

        JSONArray arrRewards = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optJSONArray("rewards");

        // Each reward keeps the JSON order; missing fields become empty strings through optString.
        for (int ix = 0; ix < arrRewards.length(); ++ix)
        {
            JSONObject jsonObject = arrRewards.optJSONObject(ix);
            rewardItems.add(new LoyaltyPointsRewardItem(
                    jsonObject.optString("rewardId"),
                    jsonObject.optString("pointsRequired"),
                    jsonObject.optString("balanceReward"),
                    jsonObject.optString("balanceCreditAmount"),
                    jsonObject.optString("title"),
                    jsonObject.optString("imageUrl")
            ));
        }

        // A new adapter is set on every refresh; it holds the same rewardItems list, which has
        // just been refilled.
        loyaltyRewardItemArrayAdapter = new LoyaltyRewardItemArrayAdapter(this.context, R.layout.list_row_loyalty_points_reward_item, rewardItems);
        listView.setAdapter(loyaltyRewardItemArrayAdapter);

        loyaltyRewardItemArrayAdapter.notifyDataSetChanged();

    }


    /**
     * The four values come from the tapped row; confirming passes them unchanged to
     * redeemLoyaltyPointsReward.
     */
    private void displayRedeemConfirmAlert(final String sRewardItemId, final String sRewardItemTitle, final String sBalanceReward, final String sBalanceCreditAmount) {

        Log.i("INFO", "Display Redeem Confirm Alert... Reward ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "], Balance Reward [" + sBalanceReward + "], Credit Amount [" + sBalanceCreditAmount + "]");

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        String sMessage;
        String sMessageTitle = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM");
        String sMessage1 = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1");
        String sMessage2 = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2");

        // For a balance reward the message joins the two localized parts around the credit, so
        // with a symbol "$" and an amount "5" the text reads message1 + "$5" + message2; any other
        // reward gets the fixed hand-to-employee text with the title in quotes.
        if (sBalanceReward.equals("Y")) {
            sMessage = sMessage1 + currencySymbol + sBalanceCreditAmount + sMessage2;
        } else {
            sMessage = "Please hand your phone to an employee when you are ready to redeem your \"" + sRewardItemTitle + "\".";
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle(sMessageTitle);
        alertDialog.setMessage(sMessage);
        // Declining only closes the dialog and sends no request.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_NO"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // The network request starts only after the user confirms, and the dialog is closed before
        // it is sent.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_YES"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        LoyaltyPointsFragment.this.redeemLoyaltyPointsReward(sRewardItemId, sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
                    }
                });
        alertDialog.show();

    }


    /**
     * This may be called from a network callback after the fragment has detached. The context is
     * chosen in order: the attached context, then the activity. With neither, only the log entry is written.
     */
    private void displayRedeemRewardErrorAlert(String errorMessage) {

        Log.i("INFO", "Display Redeem Reward Error Alert [" + errorMessage + "]");

        String sTitle = "Error";

        Context context;

        if (this.context != null) {
            context = this.context;
        } else {
            context = getActivity();
        }

        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(sTitle);
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();

    }


    /**
     * Runs from the Volley response callback when the server reports no error, which can happen
     * after the user has left this screen.
     */
    private void processSuccessfulRedemption(String sRewardItemTitle, String sBalanceReward, String sBalanceCreditAmount) {

        Log.i("INFO", "Process Successful Redemption... Reward Item Title [" + sRewardItemTitle + "]");

        // Stops when detached, before the content refresh and the dialog, because both need the
        // activity and the stored context; when attached, the activity is asked to reload app
        // content under the loyalty refresh source, which the receiver uses to update the balance
        // and rows.
        if (getActivity() == null || this.context == null) {
            return;
        }

        ((BaseActivity)getActivity()).getAppContent( "com.telrelix.SplashAutoWash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH" );

        SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserFirstName = sp.getString("com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME", "");

        String sMessage;

        // With a stored first name the title becomes the comma form plus the name and "!"; with
        // none, the plain congratulations string.
        String sMessageTitle = (sUserFirstName.isEmpty() ? AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CONGRATULATIONS") : AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CONGRATULATIONS_COMMA") + sUserFirstName + "!");
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Only "it" selects the Italian text; any other code, an empty one included, uses the
        // English text.
        String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

        String sMessageDefault = "You just added " + currencySymbol + sBalanceCreditAmount + " to your account balance (wallet). Enjoy!";
        String sMessageDefaultIT = "Hai appena aggiunto " + currencySymbol + sBalanceCreditAmount + " al saldo del tuo account (Prepagato). Divertiti!";
        String sMessageDefaultEN = sMessageDefault;

        if (languageCode.equals("it")) {
            sMessageDefault = sMessageDefaultIT;
        } else {
            sMessageDefault = sMessageDefaultEN;
        }

        // The credit-amount message applies only to balance rewards; other rewards name the
        // redeemed title.
        if (sBalanceReward.equals("Y")) {
            sMessage = sMessageDefault;
        } else {
            sMessage = "You just redeemed your " + sRewardItemTitle + ". Enjoy!";
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle(sMessageTitle);
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();

    }


    /**
     * Builds the redemption request from the stored user email and location id plus the reward id,
     * then queues it; the listeners below handle the result once it arrives.
     */
    private void redeemLoyaltyPointsReward(final String sRewardItemId, final String sRewardItemTitle, final String sBalanceReward, final String sBalanceCreditAmount) {

        Log.i("INFO", "Redeem Loyalty Points Reward... Reward ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "]");

        SharedPreferences sp =  AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sp.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sp.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

        // The location, email and reward id are passed through Uri.encode so that characters like
        // "@" or "&" cannot break the query string.
        String requestUrl =  "https://mobile-api.example/ws/mobile/redeemloyaltypointsreward.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(sLocationId) + "&email=" + Uri.encode(sUserEmailAddress) + "&rewardid=" + Uri.encode(sRewardItemId);

        // Declared final because the request object built below holds it.
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Redeem Loyalty Points Reward) = [" + response.toString() + "]");

                try {

                    // getBoolean throws JSONException when "error" is missing or not a boolean,
                    // which sends control to the generic message below.
                    boolean error = response.getBoolean("error");

                    if (error) {

                        String errorMessage = response.getString("errorMessage");

                        LoyaltyPointsFragment.this.displayRedeemRewardErrorAlert(errorMessage);

                    } else {

                        LoyaltyPointsFragment.this.processSuccessfulRedemption(sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);

                    }

                } catch (JSONException je) {

                    // A response that cannot be read shows the same generic message as a network
                    // failure.
                    Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");
                    LoyaltyPointsFragment.this.displayRedeemRewardErrorAlert("An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.");
                }
            }
        };


        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {

                // Covers transport failures and HTTP error statuses reported by Volley.
                Log.i("INFO", "Error in Web Service Response (Redeem Loyalty Points Reward)... Error Message [" + error.getMessage() + "]");
                LoyaltyPointsFragment.this.displayRedeemRewardErrorAlert("An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.");
            }
        };

        // With a null request body Volley's JsonObjectRequest sends a GET.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestUrl, null, responseListener, errorListener){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                // getHeaders is called when the request is sent, so the access token is read at
                // that moment rather than when the request was built.
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }

        };

        // Caching is off so that each redemption reaches the server instead of being served from
        // an earlier stored response.
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + requestUrl + "]");

    }


    /**
     * Builds one row per reward with its image, title, required points and a redeem button whose
     * look and click action depend on whether the current balance covers the cost.
     */
    public class LoyaltyRewardItemArrayAdapter extends ArrayAdapter<LoyaltyPointsRewardItem> {

        private final Context context;
        private final int resourceId;
        private final List<LoyaltyPointsRewardItem> values;

        public LoyaltyRewardItemArrayAdapter(Context context, int resourceId, List<LoyaltyPointsRewardItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context context;

            // Picks the adapter's own context, then the fragment's activity, then AppManager
            // itself, so a layout inflater can still be found.
            if (this.context != null) {
                context = this.context;
            } else if (LoyaltyPointsFragment.this.getActivity() == null) {
                context = AppManager.getInstance();
            } else {
                context = LoyaltyPointsFragment.this.getActivity();
            }

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A row is inflated on every call; convertView is not used.
            View rowview = inflater.inflate(resourceId, parent, false);

            LoyaltyPointsRewardItem rewardItem = values.get(position);
            final String sRewardItemId = rewardItem.getRewardItemId();
            final String sRewardItemPointsRequired = rewardItem.getPointsRequired();
            final String sBalanceReward = rewardItem.getBalanceReward();
            final String sBalanceCreditAmount = rewardItem.getBalanceCreditAmount();
            final String sRewardItemTitle = rewardItem.getTitle();
            String sRewardItemImageUrl = rewardItem.getImageUrl();

            ImageView listViewImageView = (ImageView) rowview.findViewById(R.id.img_loyalty_points_reward_item_icon);
            listViewImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Rounds the image's corners by 5dp without making it oval.
            Transformation rivTransformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(5)
                    .oval(false)
                    .build();

            Picasso.with(this.context)
                    .load(sRewardItemImageUrl)
                    .transform(rivTransformation)
                    .into(listViewImageView);

            TextView listViewLabel = (TextView) rowview.findViewById(R.id.text_loyalty_points_reward_item_title);
            listViewLabel.setText(sRewardItemTitle);

            TextView listViewPointsRequired = (TextView) rowview.findViewById(R.id.text_loyalty_points_reward_item_points_required);
            listViewPointsRequired.setText(sRewardItemPointsRequired + " " + AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_POINTS"));

            // The balance is read again from app content for each row, so eligibility uses the
            // value stored when the row is drawn.
            final String sLoyaltyPointsBalance = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");

            // Both strings are parsed as integers; with a balance "120", a cost of "100" is
            // redeemable and a cost of "150" is not.
            boolean isReadyToBeRedeemed = (Integer.valueOf(sLoyaltyPointsBalance).intValue() >= Integer.valueOf(sRewardItemPointsRequired).intValue() ? true : false);

            // getDrawable with a theme argument exists only from Lollipop on, so older versions
            // use the one-argument form. The disabled look is the default.
            Drawable redeemButtonDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null) );

            // Get background color, if specified, for redeem button.
            if (isReadyToBeRedeemed) {
                redeemButtonDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes, null) );

                // When a redeem color containing "rgb" is configured, a solid 8dp rounded
                // rectangle in that color replaces the yes-button drawable, but only for rows that
                // can be redeemed.
                String sBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("loyaltyPointsRedeemButtonColor");
                if ( !sBackgroundColor.isEmpty() && sBackgroundColor.indexOf("rgb") >= 0 ) {
                    int backgroundColor = AppManager.getInstance().getColorWithRGB(sBackgroundColor);
                    GradientDrawable shape = new GradientDrawable();
                    shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    shape.setShape(GradientDrawable.RECTANGLE);
                    shape.setColor(backgroundColor);
                    redeemButtonDrawable = shape;
                }
            }

            // Copied into final locals so the click listener below can capture them.
            final boolean READY_TO_BE_REDEEMED = isReadyToBeRedeemed;
            final Drawable REDEEM_BUTTON_DRAWABLE = redeemButtonDrawable;

            Button buttonRedeem = (Button) rowview.findViewById(R.id.button_loyalty_points_reward_redeem);
            buttonRedeem.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM"));
            buttonRedeem.setBackground(REDEEM_BUTTON_DRAWABLE);

            // A custom font is used only when the style names one and getFontFileName returns a
            // file for it; the file is loaded from the assets "fonts" folder.
            String sFontFileName = null;
            String sFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("redeemLoyaltyPointsButtonFont");
            if (!sFont.isEmpty()) {
                sFontFileName = AppManager.getInstance().getFontFileName(sFont);
                if (sFontFileName != null) {
                    Typeface tf = Typeface.createFromAsset(this.context.getAssets(), "fonts/" + sFontFileName);
                    buttonRedeem.setTypeface(tf);
                }
            }

            buttonRedeem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed REDEEM for ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "]");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Eligibility was fixed when the row was drawn, so a balance change shows up
                    // only after the rows are rebuilt.
                    if (READY_TO_BE_REDEEMED) {

                        displayRedeemConfirmAlert(sRewardItemId, sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);

                    } else {

                        // The shortfall is the cost minus the balance, so a cost of 150 with a
                        // balance of 120 shows 30 between the two localized message parts.
                        Integer iNumPointsNeeded = Integer.valueOf(sRewardItemPointsRequired).intValue() - Integer.valueOf(sLoyaltyPointsBalance).intValue();
                        String sMessageTitle = "Oops!";
                        String sMessage1 = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1");
                        String sMessage2 = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2");
                        String sMessage = sMessage1 + iNumPointsNeeded + sMessage2;

                        // Uses the adapter's stored context, which is the one the fragment passed
                        // in at its last refresh.
                        AlertDialog alertDialog = new AlertDialog.Builder(LoyaltyRewardItemArrayAdapter.this.context).create();
                        alertDialog.setTitle(sMessageTitle);
                        alertDialog.setMessage(sMessage);
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                    }

                }
            });

            return rowview;
        }

    }


    /**
     * Holds one reward's fields exactly as read from the JSON, all as strings; numbers such as the
     * points required are parsed only when a row is drawn.
     */
    public class LoyaltyPointsRewardItem {

        private String rewardItemId;
        private String pointsRequired;
        private String balanceReward;
        private String balanceCreditAmount;
        private String title;
        private String imageUrl;

        /**
         * Takes values that are usually from optString, so missing JSON fields arrive as empty
         * strings rather than null.
         */
        public LoyaltyPointsRewardItem( String rewardItemId, String pointsRequired, String balanceReward, String balanceCreditAmount, String title, String imageUrl ) {

            this.rewardItemId = rewardItemId;
            this.pointsRequired = pointsRequired;
            this.balanceReward = balanceReward;
            this.balanceCreditAmount = balanceCreditAmount;
            this.title = title;
            this.imageUrl = imageUrl;

        }

        public String getRewardItemId() {
            return rewardItemId;
        }

        public String getPointsRequired() {
            return pointsRequired;
        }

        public String getBalanceReward() {
            return balanceReward;
        }

        public String getBalanceCreditAmount() {
            return balanceCreditAmount;
        }

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }

    }


    /* Loyalty Points Fragment -- End */

}
