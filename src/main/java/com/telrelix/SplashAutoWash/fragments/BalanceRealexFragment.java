/*
 * Shows the signed-in user's stored-value card balance and lets them pick a reload amount before
 * handing off to a payment page. When onViewCreated finds no logged-in flag in shared preferences,
 * it redirects to the account overview screen; otherwise it loads a blurred background, wires the
 * pay button and starts entry animations. On each start the fragment registers a receiver, clears
 * the selection, asks the host activity for fresh app content, and redraws through refreshView.
 * The receiver calls refreshView again when content tagged as a balance refresh arrives.
 * refreshView rebuilds the reload buttons from the "balance" JSON, and each button tap stores the
 * selection in two shared fields and redraws.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.BaseActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

public class BalanceRealexFragment extends Fragment {

    /**
     * Host context, set by either onAttach overload and cleared in onDetach; the credit alert, the
     * animations and the reload buttons built in refreshView all use it, so those paths only work
     * while attached.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * refreshView regenerates this row's buttons on every call. The row, paymentAmount, payButton
     * and virtualCardBalance are only assigned on the logged-in path of onViewCreated.
     */
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;
    TextView paymentAmount;
    Button payButton;
    /**
     * Selection state shared by the reload-button listeners, refreshView and the pay button: a
     * null reload amount means nothing is chosen, and an empty bonus means the chosen option
     * carries no bonus. onStart resets both.
     */
    String selectedReloadAmount = null, selectedBonusAmount = "";
    TextView virtualCardBalance;
    /**
     * Created fresh in each onStart and unregistered in onStop, so registration and unregistration
     * stay paired for each start/stop cycle.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Context)...");

        // Both overloads funnel into one helper, so the context field is set whichever overload
        // the platform calls.
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside BalanceRealexFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside BalanceRealexFragment onCreateView...");

        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        View resultView = inflater.inflate(R.layout.fragment_balance_realex, container, false);

        return resultView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        Log.i("INFO", "Inside BalanceRealexFragment onViewCreated...");

        try {

            /**
             * Restore Preferences
             */
            SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // Defaults to false, so a missing preference is treated as logged out.
            boolean userLoggedIn = settings.getBoolean("com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", false);

            /**
             * Read Arguments
             */
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            // These reads need the fragment to be created with an arguments bundle; a missing key
            // yields null for the strings and false for the flag.
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // On the logged-out path nothing in the layout is wired, so payButton stays null and
            // refreshView later returns at once.
            if (!userLoggedIn) {

                HashMap<String, String> argumentMap = new HashMap<String, String>();
                argumentMap.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                argumentMap.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                // The map carries only strings, so the back-button flag is encoded as "Y" or "N".
                argumentMap.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
                argumentMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                argumentMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                argumentMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                argumentMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                argumentMap.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, argumentMap);

            } else {

                // getJSONObject and getString throw JSONException when "styles" or the URL key is
                // absent. That jumps to the catch at the end and skips all remaining setup,
                // including the pay button.
                String viewBackgroundImageURL = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

                /**
                 * Setup Background Image
                 */
                ImageView backgroundImageView = new ImageView(view.getContext());

                // The ImageView built above is never added to the layout; it only serves as
                // Picasso's target, so its drawable can be copied onto this container's
                // background.
                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_balance_realex_container);
                final ImageView finalBackgroundImageView = backgroundImageView;

                // Loading is asynchronous: the rest of onViewCreated runs before onSuccess, and
                // onError leaves the container's background unchanged.
                Picasso.with(view.getContext())
                        .load(viewBackgroundImageURL)
                        .into(backgroundImageView, new Callback() {

                            @Override
                            public void onSuccess() {

                                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageURL + "]");


                                // The style value is copied only when non-empty; an absent or
                                // empty value leaves this string empty.
                                String viewBackgroundImageBlur = "";

                                if (!AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur").isEmpty())

                                    viewBackgroundImageBlur = (AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur").isEmpty()) ? "" : AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                                // Blurring happens when the value is empty or exactly "Y"; any
                                // other non-empty value, such as "N", keeps the sharp image.
                                if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                                    try {

                                        /**
                                         * Blur the image
                                         */
                                        Bitmap bitmapSmall = ((BitmapDrawable) finalBackgroundImageView.getDrawable()).getBitmap();
                                        // Each side is cut to a quarter before blurring, so the
                                        // blur works on a sixteenth of the pixels. For example,
                                        // 1000x600 becomes 250x150, and the blurred result is then
                                        // multiplied by four, back to 1000x600. Fractions are
                                        // truncated, so a width of 1001 gives 250 and returns as
                                        // 1000.
                                        int smallImageWidth = (int) ((double) bitmapSmall.getWidth() * 0.25);
                                        int smallImageHeight = (int) ((double) bitmapSmall.getHeight() * 0.25);
                                        Bitmap bitmapSmallScaled = Bitmap.createScaledBitmap(bitmapSmall, smallImageWidth, smallImageHeight, false);
                                        bitmapSmall = AppManager.getInstance().blurImage(bitmapSmallScaled);
                                        // The scale-up uses the size of the bitmap returned by
                                        // blurImage, not the original download's size.
                                        int largeImageWidth = (int) ((double) bitmapSmall.getWidth() * 4.0);
                                        int largeImageHeight = (int) ((double) bitmapSmall.getHeight() * 4.0);
                                        finalBackgroundImageView.setImageBitmap(Bitmap.createScaledBitmap(bitmapSmall, largeImageWidth, largeImageHeight, false));
                                        // The background receives the view's current drawable,
                                        // which is the upscaled blurred bitmap just set.
                                        frameLayout.setBackground(finalBackgroundImageView.getDrawable());

                                    } catch (OutOfMemoryError e) {

                                        // The steps before setImageBitmap leave the view
                                        // untouched, so an out-of-memory failure there keeps the
                                        // downloaded, unblurred image as the background.
                                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                                        frameLayout.setBackground(finalBackgroundImageView.getDrawable());
                                    }

                                } else {

                                    /**
                                     * Don't blur the image
                                     */
                                    frameLayout.setBackground(finalBackgroundImageView.getDrawable());

                                }
                            }

                            @Override
                            public void onError() {

                                Log.i("INFO", "Failed to Load Background Image with Picasso...");
                            }
                        });

                /**
                 * Setup Card Name
                 */
                String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");
                // The "balance" lookup above throws JSONException when that section or its card
                // name is missing, aborting the rest of setup the same way the styles lookup does.
                TextView virtualCardLabel = (TextView) view.findViewById(R.id.text_virtual_card_name);
                virtualCardLabel.setText(virtualCardName);

                /**
                 * Setup Variables
                 */
                virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);
                reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);

                /**
                 * Set Reload Amount for Balance Realex
                 */
                paymentAmount = (TextView) view.findViewById(R.id.text_balance_realex_payment_amount);

                /**
                 * Setup Process Payment Button
                 */
                payButton = (Button) view.findViewById(R.id.button_balance_realex_pay);
                payButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // refreshView keeps the pay button disabled until a selection exists, and
                        // the "0" defaults keep both values non-null in the map handed to the
                        // payment page.
                        String reloadAmount = (selectedReloadAmount != null) ? selectedReloadAmount : "0";
                        String bonusAmount = (!selectedBonusAmount.isEmpty()) ? selectedBonusAmount : "0";
                        // The hosted payment page receives the chosen amount and bonus as strings
                        // under these keys, with an empty title and no back button.
                        HashMap<String, String> fragmentData = new HashMap<>();
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_BALANCE_RELOAD_AMOUNT", reloadAmount);
                        fragmentData.put("com.telrelix.SplashAutoWash.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmount);

                        ((TabsActivity) getActivity()).displayFragment("BalanceRealexHostedPaymentPage", "", false, fragmentData);
                    }
                });

                // All three animations are loaded from the attached context. The left slide-in
                // instance is shared by the call-to-action text and the reload row, so the two
                // move together.
                Animation animationSlideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation animationSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation animationSlideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                RelativeLayout virtualCardContainer = (RelativeLayout) view.findViewById(R.id.virtual_card_container);
                RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.balance_realex_bottom_container);
                TextView cardActionTextView = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);

                virtualCardContainer.startAnimation(animationSlideInTopFadeIn);
                cardActionTextView.startAnimation(animationSlideInLeftFadeIn);
                reloadButtonScrollview.startAnimation(animationSlideInLeftFadeIn);
                bottomContainer.startAnimation(animationSlideInBottomFadeIn);
            }

        } catch (JSONException e) {

            // On the logged-in path, a missing JSON key ends setup here, and views assigned after
            // the failing lookup stay null. The payButton check in refreshView then keeps the
            // redraw from running.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside BalanceRealexFragment onStart...");

        super.onStart();

        /**
         * Register for the Broadcast from the Web Service
         */
        IntentFilter intentFilter = new IntentFilter();
        // Only app-content broadcasts are received; the receiver then filters further by source
        // tag.
        intentFilter.addAction("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new BalanceRealexFragmentReceiver(this);
        // Registered before the content request below is made, so any broadcast that request leads
        // to finds the receiver in place.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        /**
         * Set Default Selected Reload Amount and to no Bonus
         */
        selectedReloadAmount = null;
        // Each start clears the selection, so returning to the screen shows no amount chosen and a
        // disabled pay button.
        selectedBonusAmount = "";

        /**
         * Update App Content with the Web Service
         */
        ((BaseActivity) getActivity()).getAppContent("com.telrelix.SplashAutoWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        /**
         * See if the User is logged in
         */
        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The login state is read afresh on each start; when logged out, no redraw happens here.
        boolean userLoggedIn = settings.getBoolean("com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", false);

        if (userLoggedIn) {

            /**
             * Refresh the view
             */
            refreshView();
        }
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside BalanceRealexFragment onStop...");

        super.onStop();

        // Pairs with the registration in onStart; onStop follows a matching onStart, so the field
        // holds that start's receiver.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside BalanceRealexFragment onDetach...");

        super.onDetach();

        // Released so the fragment keeps no reference to the host after detaching.
        context = null;
    }

    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        // payButton is set only when onViewCreated got through the logged-in path as far as the
        // pay button. This guard therefore covers the logged-out layout and a JSON failure during
        // setup.
        if (payButton == null) {
            return;
        }

        /**
         * Setup Card Balance
         */
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The persisted flag keeps the download-credit alert to a single showing while it stays
        // stored, even though refreshView runs on every start, every button tap and every refresh
        // broadcast.
        boolean downloadCreditAlertDisplayed = settings.getBoolean("com.telrelix.SplashAutoWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        String downloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");

        // Example: a credit of "5" with the flag unset shows the alert and stores true, so the
        // next refreshView, such as the one after a reload tap, skips it. An empty credit string
        // skips the alert without parsing.
        if (!downloadCredit.isEmpty() && Double.valueOf(downloadCredit) > 0 && !downloadCreditAlertDisplayed) {

            String firstName = settings.getString("com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME", "");
            // With no stored first name, a localized generic title is used; otherwise the title
            // greets the user by name.
            String alertTitle = (firstName.isEmpty()) ? AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CONGRATULATIONS") : "Congratulations, " + firstName + "!";
            String alertMessage = "You just earned a FREE " + currencySymbol + downloadCredit + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(alertTitle);
            alertDialog.setMessage(alertMessage);

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });

            alertDialog.show();

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("com.telrelix.SplashAutoWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            // commit writes synchronously, so the flag is stored before the next refreshView
            // checks it.
            editor.commit();
        }

        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // The balance string is shown exactly as stored after the currency symbol, with no number
        // formatting.
        virtualCardBalance.setText(currencySymbol + balanceAmount);

        /**
         * Store Scroll Position of Horizontal ScrollView
         */
        int x = reloadButtonScrollview.getScrollX();

        /**
         * Remove previous Reload Buttons
         */
        reloadButtonContainer.removeAllViews();

        // Margin and padding are given in dp and converted to pixels, while the button width below
        // is a fixed 300 pixels.
        int buttonMargin = 5, buttonPadding = 10;
        buttonMargin = AppManager.getInstance().getPixelValueFromDpValue(buttonMargin);
        buttonPadding = AppManager.getInstance().getPixelValueFromDpValue(buttonPadding);

        // Doubled and tripled commas collapse to single ones before splitting. For example,
        // "10.00+2,,20.00,,,50.00+10" becomes "10.00+2,20.00,50.00+10", which splits into three
        // entries.
        String[] reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts").replace(",,,", ",").replace(",,", ",").split(",");

        for (String reloadAmount : reloadAmounts) {

            String bonusAmount = "";

            // The bonus is the text after the last "+", and only when something follows it:
            // "50.00+10" gives "10", while "20.00+" gives no bonus.
            if (reloadAmount.lastIndexOf("+") >= 0 && reloadAmount.lastIndexOf("+") + 1 < reloadAmount.length()) {
                bonusAmount = reloadAmount.substring(reloadAmount.lastIndexOf("+") + 1);
            }

            // The amount is the text before the first "+", so "50.00+10" becomes "50.00"; entries
            // without "+" are used whole.
            if (reloadAmount.indexOf("+") >= 0) {
                reloadAmount = reloadAmount.substring(0, reloadAmount.indexOf("+"));
            }

            // Copies captured by this button's click listener, so each button keeps its own
            // values.
            final String finalReloadAmount = reloadAmount;
            final String finalBonusAmount = bonusAmount;

            LinearLayout reloadAmountLinearLayout = new LinearLayout(context);
            reloadAmountLinearLayout.setOrientation(LinearLayout.VERTICAL);

            Drawable buttonBackgroundDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);

            // Highlighting compares amount strings only, so entries that share an amount, such as
            // "10.00" and "10.00+2", both highlight when either is chosen.
            if (selectedReloadAmount != null && reloadAmount.equals(selectedReloadAmount)) {
                buttonBackgroundDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);

            }

            // Fixed width of 300 pixels with weight 1 and full parent height; the horizontal
            // margins separate neighbouring buttons.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            params.setMargins(buttonMargin, 0, buttonMargin, 0);

            reloadAmountLinearLayout.setLayoutParams(params);
            reloadAmountLinearLayout.setBackground(buttonBackgroundDrawable);
            reloadAmountLinearLayout.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
            reloadAmountLinearLayout.setClickable(true);
            reloadAmountLinearLayout.setGravity(Gravity.CENTER);
            // A tap stores this button's amount and bonus and calls refreshView. That rebuilds
            // every button, highlights this one, enables the pay button and updates the summary
            // text.
            reloadAmountLinearLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Selected Reload Amount [" + finalReloadAmount + "], Bonus Amount [" + finalBonusAmount + "]");

                    selectedReloadAmount = finalReloadAmount;
                    selectedBonusAmount = finalBonusAmount;

                    refreshView();
                }
            });

            TextView reloadAmountTextView = new TextView(context);
            // ".00" is dropped for display, so "10.00" shows as "10" after the symbol while
            // "10.50" stays intact; the stored amount keeps its full text.
            reloadAmountTextView.setText(currencySymbol + reloadAmount.replace(".00", ""));
            reloadAmountTextView.setPadding(0, 0, 0, 0);
            reloadAmountTextView.setAllCaps(false);
            reloadAmountTextView.setGravity(Gravity.CENTER);
            reloadAmountTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            reloadAmountTextView.setTextSize(18);
            reloadAmountTextView.setTextColor(Color.rgb(255, 255, 255));
            reloadAmountTextView.setBackgroundColor(Color.TRANSPARENT);
            reloadAmountTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            reloadAmountLinearLayout.addView(reloadAmountTextView);

            // The second, smaller line appears only for entries that carry a bonus.
            if (!bonusAmount.isEmpty()) {

                TextView bonusAmountTextView = new TextView(context);
                bonusAmountTextView.setText("+ " + currencySymbol + bonusAmount + " BONUS");
                bonusAmountTextView.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                bonusAmountTextView.setAllCaps(false);
                bonusAmountTextView.setGravity(Gravity.CENTER);
                bonusAmountTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                bonusAmountTextView.setTextSize(11);
                bonusAmountTextView.setTextColor(Color.rgb(255, 255, 255));
                bonusAmountTextView.setBackgroundColor(Color.TRANSPARENT);
                bonusAmountTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                reloadAmountLinearLayout.addView(bonusAmountTextView);
            }

            // Buttons are appended in list order. After the loop, the saved scroll offset is
            // reapplied so rebuilding the row on a tap does not jump it back to the start.
            reloadButtonContainer.addView(reloadAmountLinearLayout);
        }

        /**
         * Restore Scroll Position of Horizontal ScrollView
         */
        reloadButtonScrollview.setScrollX(x);

        // The text is yellow while nothing is selected and white once an amount is chosen.
        int textColor = Color.rgb(255, 255, 0);
        boolean processPaymentButtonEnabled = false;

        if (selectedReloadAmount != null) {
            textColor = Color.rgb(255, 255, 255);
            processPaymentButtonEnabled = true;
        }

        /**
         * See if we will set the Product Amount with Bonus Amount
         */
        String paymentAmountString = "Select reload amount above";

        if (selectedReloadAmount != null) {

            // Example: a selection of "20.00" with bonus "5" reads as symbol + "20 (+ " + symbol +
            // "5 BONUS)"; with no bonus it is just symbol + "20".
            if (selectedBonusAmount.isEmpty()) {
                paymentAmountString = currencySymbol + selectedReloadAmount.replace(".00", "");
            } else {

                paymentAmountString = currencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " BONUS)";
            }
        }

        paymentAmount.setText(paymentAmountString);
        paymentAmount.setTextColor(textColor);

        /**
         * Setup Pay Button
         */
        Drawable buttonBackgroundDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        // The enabled state uses the membership action drawable; the disabled state uses the
        // disabled payment drawable.
        if (processPaymentButtonEnabled) {
            buttonBackgroundDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action, null);
        }

        // setEnabled keeps taps from reaching the pay listener until an amount is chosen.
        payButton.setEnabled(processPaymentButtonEnabled);
        payButton.setBackground(buttonBackgroundDrawable);
    }

    //------------------------------------------------------------------------------------------------------------------------

    public class BalanceRealexFragmentReceiver extends BroadcastReceiver {

        /**
         * Reference to the fragment whose view gets redrawn, set once in the constructor.
         */
        private BalanceRealexFragment fragment = null;

        public BalanceRealexFragmentReceiver(BalanceRealexFragment fragment) {

            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "BalanceRealexFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            if (intent.getAction().equals("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                // Only broadcasts whose source extra marks a balance refresh trigger a redraw;
                // other app-content updates are ignored here.
                String source = intent.getExtras().getString("com.telrelix.SplashAutoWash.SOURCE");

                if (source.equals("com.telrelix.SplashAutoWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")) {

                    // Redraws the fragment that registered this receiver; refreshView returns
                    // early if that fragment never built its logged-in view.
                    this.fragment.refreshView();

                }
            }
        }
    }
}
