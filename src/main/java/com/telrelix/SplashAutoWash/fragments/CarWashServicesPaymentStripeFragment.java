/*
 * Runs checkout for one car wash purchase: it splits price plus tax into app balance, coupon and
 * card charge, takes payment through Stripe or the Google wallet, saves the order and opens the
 * next screen. refreshView recomputes the shared amount fields and redraws; card entry, code
 * checks, the Stripe customer broadcast and the service-status check all end in it. Pay goes
 * through executePayment to executeCharge or preAuthorizeCharge; the wallet reaches executeCharge
 * via onActivityResult. onStart and onStop repeat onViewCreated's redirect tests, so the client
 * and receiver are used only when set up.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.fragment.WalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.BaseActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.telrelix.SplashAutoWash.utilities.CarWashExtraItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.net.TokenParser;
import com.stripe.android.view.CardInputWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for the Google API client built in onViewCreated, so the three
 * connection callbacks below receive that client's events; they only log, and no payment step
 * waits on them.
 */
public class CarWashServicesPaymentStripeFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Passed to the WalletFragment as its masked wallet request code; onActivityResult compares
     * requestCode against this value to start the second, full-wallet step, so it must differ from
     * the full wallet code below.
     */
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    /**
     * Passed to Wallet.Payments.loadFullWallet; when the result comes back with this code,
     * onActivityResult reads the payment token and charges it. Any other request code falls
     * through to the superclass handler.
     */
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;
    /**
     * Tag under which createAndroidPayButton places the wallet fragment in the button container;
     * replace() with the same container means a second creation swaps out the first rather than
     * stacking a new one.
     */
    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";

    /**
     * Set by both onAttach overloads and cleared in onDetach. Dialog builders, Picasso, the Stripe
     * client and the Google API client builder all take it, and displayError returns early when it
     * is null.
     */
    Context context;
    /**
     * Built in onViewCreated only when neither redirect (the "nayax" activation method or a
     * missing required vehicle) fires; onStart and onStop test the same two conditions before
     * calling connect and disconnect, so they never touch it while it is still null.
     */
    GoogleApiClient googleApiClient;
    /**
     * Created and registered on the host activity in onStart, unregistered in onStop, under the
     * same redirect conditions that guard googleApiClient.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Stays null until validateReferralCode gets a success response; a non-null value is shown in
     * white instead of the prompt text and is reported to the server after a payment or
     * pre-authorization succeeds.
     */
    String referralCodeValue = null;
    /**
     * Stays null until validateCouponCode succeeds. Once set, refreshView shows it in white,
     * saveOrderDetails sends it as the coupon code, and processSuccessfulPayment reports it;
     * pre-authorization does not.
     */
    String couponCodeValue = null;

    FrameLayout frameLayout;
    FrameLayout androidPayButtonContainer;
    TextView programName;
    TextView paymentAmount;
    RelativeLayout vehicleRow;
    TextView vehicleDescription;
    ImageView selectVehicleButton;
    TextView referralCode;
    TextView couponCode;
    ImageView enterReferralCodeButton;
    ImageView enterCouponCodeButton;
    TextView cardTitle;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    CardInputWidget stripeCardInputWidget;
    RelativeLayout stripeCardInputWidgetContainer;
    TextView stripeCardInputCompleteButton;
    Button payButton;
    /**
     * Starts false and is reset to false at the top of the isReadyToPay callback, then set true
     * only when the wallet reports ready and the style override is not "Y". When true, refreshView
     * shows the wallet button container and hides the regular pay button and card row.
     */
    boolean androidPayEnabled;

    /**
     * Base price (or the discount price when KEY_APPLY_DISCOUNT is "Y") plus the summed extras
     * prices, excluding tax. refreshView recomputes it each time; saveOrderDetails sends it as the
     * order amount and validateCouponCode sends it as the total.
     */
    double programPriceDollars;
    /**
     * App wallet balance read from the "balance" section of the app content on every refresh; an
     * empty string leaves it at 0.00.
     */
    double accountBalanceDollars = 0.00;
    /**
     * Amount that goes to a card: price plus tax minus balance and coupon, but raised to the
     * minimum charge when it falls between zero and that minimum, and 0.00 when balance and coupon
     * cover everything. executeCharge converts it to cents; the wallet cart uses it as the total.
     */
    double creditCardChargeAmountDollars;
    /**
     * Balance left once this order is paid. Any difference from accountBalanceDollars is taken as
     * balance spent: the pay dialogs show the difference, and processSuccessfulPayment sends the
     * new value to updateAccountBalance.
     */
    double accountBalanceDollarsUpdated;
    /**
     * Set only from a successful coupon validation response ("amountOff") and never reset here, so
     * a later refresh keeps subtracting it. Any value above zero counts as a coupon applied in the
     * button title and amount text.
     */
    double couponCodeAmountOffDollars = 0.00;
    /**
     * Parameter tax amount (0.00 when the key is absent) plus the tax of each selected extra;
     * added to the price before balance and coupon are subtracted.
     */
    double salesTaxDollars = 0.00;
    /**
     * Starts false, so when KEY_CHECK_OUT_OF_SERVICE is "Y" the pay button stays disabled until
     * getCarWashOutOfServiceStatus receives washOpen "Y". When the check is not requested,
     * refreshView ignores this flag.
     */
    boolean carWashOpen = false;
    /**
     * True only while the automatic coupon check started in onViewCreated is pending. While it is
     * set, a server-side rejection shows no alert; every response path clears it, so later manual
     * entries report errors as usual.
     */
    boolean checkingCouponCodeAutoApply = false;

    /**
     * Replaced with a fresh lower-case UUID at each successful payment and sent as the
     * transactionid of processCouponCode, which runs right after it is set in
     * processSuccessfulPayment.
     */
    String sTransactionId = "";

    /**
     * Both attach overloads funnel into onAttachToContext, so whichever one the platform version
     * calls, context is set; when both are called they store the same host object.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Deprecated overload kept for platform versions that call only this one; it stores the
     * activity as the context.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreateView...");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_car_wash_services_payment_stripe, container, false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onViewCreated...");

        try {
            Bundle arguments = getArguments();
            // The map arrives serialized in the arguments under BUNDLE_PARAMETERS_MAP and is read
            // again by most methods here; the same map is passed on to the next fragment, and
            // selectVehicleButtonPressed and displayNextView add keys to it before doing so.
            HashMap<String, Object> parametersMap = (HashMap<String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
            final String selectedProgramName = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME");
            final String selectedProgramPrice = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_PRICE");
            final String activationMethod = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_ACTIVATION_METHOD");
            final String timeCharge = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_TIME_CHARGE");
            final String hidePrice = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_HIDE_PRICE");
            final String vehicleRequired = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_REQUIRED");
            final String vehicleId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID");

            Log.i("INFO", "Retrieved Payment Parameters for Program [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Activation Method [" + activationMethod + "]");

            // The "nayax" activation method is handed to a different payment fragment with the
            // same map, and the return skips building googleApiClient; onStart and onStop check
            // the same value so they do not touch the unbuilt client.
            if(activationMethod.equals("nayax")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesNayaxStripe", "", false, parametersMap);
                return;
            }

            // With a required vehicle missing, the screen goes straight to the vehicle picker
            // before any view is bound. A null vehicle id and an empty one are treated alike;
            // onStart, onStop and refreshView repeat this exact test.
            if(vehicleRequired.equals("Y") && (vehicleId == null || vehicleId.isEmpty())) {
                selectVehicleButtonPressed();
                return;
            }

            // The client is only built here; connect() is called in onStart, and disconnect() in
            // onStop.
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                            .setEnvironment(1)
                            .setTheme(1)
                            .build())
                    .build();

            IsReadyToPayRequest isReadyToPayRequest = IsReadyToPayRequest.newBuilder()
                    .addAllowedCardNetwork(4)
                    .addAllowedCardNetwork(5)
                    .addAllowedCardNetwork(1)
                    .addAllowedCardNetwork(2)
                    .addAllowedCardNetwork(3)
                    .addAllowedCardNetwork(6)
                    .build();

            // The result arrives later through the callback, not inline, so everything below runs
            // first and the callback's createAndroidPayButton and refreshView happen after the
            // initial refresh at the end of this method.
            Wallet.Payments.isReadyToPay(googleApiClient, isReadyToPayRequest)
                    .setResultCallback(new ResultCallback<BooleanResult>() {

                        @Override
                        public void onResult(BooleanResult booleanResult) {

                            Log.i("INFO", "Android Pay Check Complete...");

                            // Reset before checking so a failed status, a false result or the
                            // override all leave the wallet path off and the regular card pay
                            // button in use.
                            androidPayEnabled = false;

                            if(booleanResult.getStatus().isSuccess()) {
                                if(booleanResult.getValue()) {
                                    // A styles value of "Y" for androidPayDisabled keeps the card
                                    // flow even on devices whose wallet reports ready; any other
                                    // value, including an absent key, lets the wallet button
                                    // appear.
                                    String androidPayDisabledOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");
                                    boolean androidPayDisabledValueOverride = false;
                                    if(androidPayDisabledOverride != null) {
                                        if("Y".equals(androidPayDisabledOverride)) {
                                            androidPayDisabledValueOverride = true;
                                        }
                                    }
                                    Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabledValueOverride + "]");
                                    if(!androidPayDisabledValueOverride) {
                                        androidPayEnabled = true;
                                        // The wallet fragment is placed before refreshView makes
                                        // its container visible. Its masked wallet request
                                        // captures creditCardChargeAmountDollars as it stands now,
                                        // while onActivityResult later rebuilds the cart from the
                                        // value current at that time.
                                        createAndroidPayButton();
                                        refreshView();
                                    }
                                } else {
                                    Log.i("INFO", "Android Pay is NOT Enabled!");
                                }
                            }
                        }
                    });

            // An off-screen ImageView used only as Picasso's target; once loaded, its drawable
            // (blurred or not) becomes the background of the page's FrameLayout.
            final ImageView backgroundImage = new ImageView(view.getContext());
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_payment_container);
            // Picasso loads asynchronously and runs onSuccess on the main thread, so frameLayout,
            // assigned on the next line, is already set when the callback touches it.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    boolean applyBlur = false;
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // blur unless a value other than "Y" is configured
                    if(viewBackgroundImageBlur.isEmpty() || viewBackgroundImageBlur.equals("Y")) {
                        applyBlur = true;
                    }
                    if(applyBlur) {
                        try {
                            // The loaded drawable is a BitmapDrawable from Picasso. The blur runs
                            // on a quarter-size copy and is then scaled up by four; for a
                            // 1081x1920 image that is 270x480 before the blur and 1080x1920 after,
                            // since each cast to int drops the fraction.
                            Bitmap backgroundImageBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            int width = (int)(backgroundImageBitmap.getWidth() * 0.25);
                            int height = (int)(backgroundImageBitmap.getHeight() * 0.25);
                            Bitmap backgroundImageBitmapResized = Bitmap.createScaledBitmap(backgroundImageBitmap, width, height, false);
                            Bitmap backgroundImageBlurred = AppManager.getInstance().blurImage(backgroundImageBitmapResized);
                            width = (int)(backgroundImageBlurred.getWidth() * 4.0);
                            height = (int)(backgroundImageBlurred.getHeight() * 4.0);
                            Bitmap backgroundImageBlurredResized = Bitmap.createScaledBitmap(backgroundImageBlurred, width, height, false);
                            backgroundImage.setImageBitmap(backgroundImageBlurredResized);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch(OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    // On a load failure the page simply keeps its layout background; nothing
                    // retries.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");
            ImageView appLogo = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(appLogo);

            if(timeCharge.equals("Y")) {
                TextView overview = (TextView) view.findViewById(R.id.text_car_wash_services_payment_overview);
                overview.setText("Once you finish washing, show your paper ticket to the cashier and push the pay button below!");
            }

            programName = (TextView) view.findViewById(R.id.text_car_wash_services_item_description);
            paymentAmount = (TextView) view.findViewById(R.id.text_car_wash_services_payment_amount);
            vehicleRow = (RelativeLayout) view.findViewById(R.id.vehicle_row);
            RelativeLayout totalRow = (RelativeLayout) view.findViewById(R.id.car_wash_services_total_row);
            // Only the total row is hidden; refreshView still computes and fills the amounts, so
            // payment behaves the same with the price hidden.
            totalRow.setVisibility(hidePrice.equals("Y") ? View.GONE : View.VISIBLE);
            referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
            // The code text and the pencil icon beside it both open the same referral dialog; the
            // coupon pair below follows the same pattern.
            referralCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });
            enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
            // White tint for the icon; the same tint is applied to the coupon, vehicle and payment
            // method icons.
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });
            couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
            couponCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });
            enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
            enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });
            RelativeLayout couponCodeRow = (RelativeLayout) view.findViewById(R.id.coupon_code_row);
            String hideSingleWashCouponCodeEntry = AppManager.getInstance().appContent.getJSONObject("styles").optString("hideSingleWashCouponCodeEntry");
            // Hiding the coupon row only stops manual entry; the automatic coupon check below
            // still runs and can still apply a discount.
            couponCodeRow.setVisibility(hideSingleWashCouponCodeEntry.equals("Y") ? View.GONE : View.VISIBLE);
            String couponCodeAutoApplySingle = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplySingle");
            // A non-empty couponCodeAutoApplySingle value is validated once per view creation. If
            // the server accepts it, validateCouponCode stores it and refreshes like a typed code;
            // if it rejects it, no alert is shown.
            if(!couponCodeAutoApplySingle.isEmpty()) {
                Log.i("INFO", "Single Wash Coupon Code Auto Apply Validation Check for [" + couponCodeAutoApplySingle + "]");
                validateCouponCode(couponCodeAutoApplySingle);
                // Set after the request is queued, yet still before its response: Volley delivers
                // responses on the main thread, which is busy with this method until it returns,
                // so the listener always sees the flag.
                checkingCouponCodeAutoApply = true;
            }
            vehicleDescription = (TextView) view.findViewById(R.id.text_vehicle_description);
            vehicleDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });
            selectVehicleButton = (ImageView) view.findViewById(R.id.img_select_vehicle);
            selectVehicleButton.setColorFilter(Color.rgb(255, 255, 255));
            selectVehicleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });
            cardTitle = (TextView) view.findViewById(R.id.text_car_wash_services_card_title);
            cardName = (TextView) view.findViewById(R.id.text_car_wash_services_payment_method);
            cardName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Tapping the card name or its icon shows or hides the Stripe card entry area
                    // and then refreshes, so the pay button reflects any card now entered.
                    toggleStripeCardInputContainer();
                }
            });
            selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();
                }
            });
            stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
            // The card entry area starts hidden and is only opened by the two payment method
            // controls.
            stripeCardInputWidgetContainer.setVisibility(View.GONE);
            stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
            // Every focus change and every completed field updates the Done/Cancel label, so it
            // reads "save" as soon as the widget yields a complete card.
            stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
                @Override
                public void onFocusChange(String focusField) {
                    Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");
                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onCardComplete() {
                    Log.i("INFO", "Stripe Card Number Complete");
                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onExpirationComplete() {
                    Log.i("INFO", "Stripe Expiration Date Complete");
                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onCvcComplete() {
                    Log.i("INFO", "Stripe CVC Complete");
                    updateStripeCardInputCompleteButton();
                }
            });
            stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed DONE for Payment Method");
                    // The soft keyboard is hidden only when the activity exists and has a focused
                    // view, since hideSoftInputFromWindow needs that view's window token.
                    InputMethodManager input = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(getActivity() != null) {
                        if(getActivity().getCurrentFocus() != null) {
                            input.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                    stripeCardInputWidgetContainer.setVisibility(View.GONE);
                    if(stripeCardInputWidget.getCard() != null) {
                        // The widget card is copied into AppManager only when no card is stored
                        // there yet; a different card typed later still wins, because refreshView
                        // and executePayment check the widget's card before the stored one.
                        if(AppManager.getInstance().creditDebitCard == null) {
                            AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                        }
                    }
                    refreshView();
                }
            });
            // Sets the starting label from the widget's current state: Cancel in grey while no
            // complete card is present.
            updateStripeCardInputCompleteButton();
            androidPayButtonContainer = (FrameLayout) view.findViewById(R.id.android_pay_button_container);
            payButton = (Button) view.findViewById(R.id.button_car_wash_services_pay);
            // The handler shows "processing" and disables the button before any branch runs, so a
            // second tap cannot start another payment; every failure path calls refreshView, which
            // restores the title and enabled state.
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed Pay");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    payButton.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_PROCESSING"));
                    payButton.setEnabled(false);
                    String currencySymbol = AppManager.getInstance().getCurrencySymbol();
                    String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
                    // KEY_PRE_AUTHORIZATION_AMOUNT must hold a numeric string; Double.valueOf
                    // throws on null or text, and refreshView parses the same key.
                    String preAuthorizeAmount = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_PRE_AUTHORIZATION_AMOUNT");
                    double preAuthorizeAmountDouble = Double.valueOf(preAuthorizeAmount);
                    // Any amount above zero means pre-authorization: the notice dialog's OK runs
                    // executePayment(true) whatever the balance, coupon or charge amount.
                    if(preAuthorizeAmountDouble > 0) {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        String preAuthorizationTitle = "Pre-Authorization Notice";
                        alertDialog.setTitle(preAuthorizationTitle);
                        // With a symbol of "$" and an amount of "20.00" the text reads
                        // "...pre-authorized up to $20.00..."; the amount is shown exactly as
                        // stored in the map, unformatted.
                        String preAuthorizationMessage = "You will be pre-authorized up to " + currencySymbol + preAuthorizeAmount + " to use this service. Your total amount due will be based on the amount of time you used.";
                        alertDialog.setMessage(preAuthorizationMessage);
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                executePayment(true);
                            }
                        });
                        alertDialog.show();
                    } else {
                        // A card charge is due. When part of the balance was spent on the order,
                        // the user first sees how much, and OK runs executePayment(false);
                        // otherwise payment starts at once.
                        if(creditCardChargeAmountDollars > 0.00) {
                            if(accountBalanceDollars != accountBalanceDollarsUpdated) {
                                // Example: balance 5.00 and a remaining balance of 0.00 give 5.00
                                // used, with a charge of 8.00 on an order of 13.00.
                                double balanceUsed = accountBalanceDollars - accountBalanceDollarsUpdated;
                                String message = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", balanceUsed) + " from your app wallet to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " and your new wallet balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                                // Only the Italian language code swaps in a translated text; every
                                // other code keeps the English message.
                                if(languageCode.equals("it")) {
                                    message = "Abbiamo potuto prelevare " + currencySymbol + String.format(Locale.US, "%.2f", balanceUsed) + " dal saldo del tuo credito prepagato per quest'ordine. L'importo residuo da pagare e di " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " ed il nuovo saldo del credito prepagato e di " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                                }
                                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                String congratulationsMessage = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CONGRATULATIONS");
                                alertDialog.setTitle(congratulationsMessage);
                                alertDialog.setMessage(message);
                                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        executePayment(false);
                                    }
                                });
                                alertDialog.show();
                            } else {
                                executePayment(false);
                            }
                        } else {
                            // Balance and/or coupon cover the whole order, so no Stripe call is
                            // made; OK goes straight to processSuccessfulPayment with empty charge
                            // and balance transaction ids, which saveOrderDetails sends as they
                            // are.
                            boolean fullBalanceApplied = false;
                            if(accountBalanceDollars != accountBalanceDollarsUpdated) {
                                fullBalanceApplied = true;
                            }
                            boolean fullCouponApplied = false;
                            if(couponCodeAmountOffDollars > 0) {
                                fullCouponApplied = true;
                            }
                            // If neither flag is set (nothing spent from the balance and no
                            // coupon, as for an order costing 0.00) the message stays empty and
                            // the dialog shows only its title.
                            String message = "";
                            // Total including tax with two decimals, e.g. 12.00 plus 1.00 tax
                            // gives "13.00"; unlike the screen text in refreshView, ".00" is not
                            // stripped here.
                            String formattedPaymentAmount = String.format(Locale.US, "%.2f", programPriceDollars + salesTaxDollars);
                            if(fullBalanceApplied && fullCouponApplied) {
                                double balanceUsed = accountBalanceDollars - accountBalanceDollarsUpdated;
                                message = "The cost of this " + currencySymbol + formattedPaymentAmount + " order is fully covered by your " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " coupon and " + currencySymbol + String.format(Locale.US, "%.2f", balanceUsed) + " from your wallet balance, so no additional payment is needed.";
                            } else if(fullBalanceApplied) {
                                message = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " was enough to fully cover this " + currencySymbol + formattedPaymentAmount + " order, so no additional payment is needed. Your new app wallet balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                                if(languageCode.equals("it")) {
                                    message = "Il tuo credito prepagato di " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " e abbastanza per coprire l'ordine di " + currencySymbol + formattedPaymentAmount + " non e necessario un pagamento aggiuntivo. Il tuo nuovo saldo del credito prepagato e " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                                }
                            } else if(fullCouponApplied) {
                                message = "The cost of this " + currencySymbol + formattedPaymentAmount + " order is fully covered by your " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " coupon, so no additional payment is needed.";
                            }
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            String congratulationsMessage = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CONGRATULATIONS");
                            alertDialog.setTitle(congratulationsMessage);
                            alertDialog.setMessage(message);
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    processSuccessfulPayment("", "");
                                }
                            });
                            alertDialog.show();
                        }
                    }
                }
            });

            // First full render; it needs every view above bound, because refreshView dereferences
            // them all.
            refreshView();

            // animations
            Animation topInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation leftInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation bottomInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.car_wash_services_payment_bottom_container);
            TextView headerText = (TextView) view.findViewById(R.id.text_car_wash_services_payment_overview);
            // Logo slides in from the top, header from the left and the bottom block from the
            // bottom, each with a fade.
            appLogo.startAnimation(topInAnimation);
            headerText.startAnimation(leftInAnimation);
            bottomContainer.startAnimation(bottomInAnimation);

            TextView tvCardTitle = (TextView) view.findViewById(R.id.text_car_wash_services_card_title);
            TextView tvItemTitle = (TextView) view.findViewById(R.id.text_car_wash_services_item_title);
            TextView tvTotalTitle = (TextView) view.findViewById(R.id.text_car_wash_services_total_title);
            TextView tvReferralCodeTitle = (TextView) view.findViewById(R.id.text_referral_code_title);
            TextView tvCouponCodeTitle = (TextView) view.findViewById(R.id.text_coupon_code_title);
            TextView tvVehicleTitle = (TextView) view.findViewById(R.id.text_vehicle_title);

            // Row titles come from the localized string table rather than the layout.
            String fieldValue = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD");
            tvCardTitle.setText(fieldValue);

            fieldValue = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE");
            tvItemTitle.setText(fieldValue);

            fieldValue = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL");
            tvTotalTitle.setText(fieldValue);

            fieldValue = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE");
            tvReferralCodeTitle.setText(fieldValue);

            fieldValue = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE");
            tvCouponCodeTitle.setText(fieldValue);

            fieldValue = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE");
            tvVehicleTitle.setText(fieldValue);

            // Sets the same overview view that the timeCharge branch above fills, so this
            // localized text is the one shown.
            fieldValue = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW");
            headerText.setText(fieldValue);

            // Applies the app's action button font to the pay button.
            AppManager.getInstance().configureActionButtonFont(context, payButton);
        }
        catch(JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStart...");

        super.onStart();

        Bundle arguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String activationMethod = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_ACTIVATION_METHOD");
        final String vehicleRequired = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_REQUIRED");
        final String vehicleId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID");
        final String checkCarWashOutOfService = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_CHECK_OUT_OF_SERVICE");

        // Mirrors the redirect tests of onViewCreated; in those cases googleApiClient was never
        // built and no receiver is registered.
        if(vehicleRequired.equals("Y") && (vehicleId == null || vehicleId.isEmpty())) {
            // nothing to do
        } else {
            if(!activationMethod.equals("nayax")) {
                googleApiClient.connect();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.telrelix.SplashAutoWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
                // Registered on the activity, not the fragment, so it receives broadcasts the
                // activity's context delivers; onStop unregisters it under the same condition.
                broadcastReceiver = new CarWashServicesPaymentStripeFragmentReceiver(this);
                getActivity().registerReceiver(broadcastReceiver, intentFilter);

                ((BaseActivity) getActivity()).stripeGetCustomer();
            }
        }

        // Runs even on the redirect branches, so a required-vehicle redirect still triggers a
        // status request for this screen.
        if(checkCarWashOutOfService.equals("Y")) {
            getCarWashOutOfServiceStatus();
        }
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStop...");

        super.onStop();

        Bundle arguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String activationMethod = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_ACTIVATION_METHOD");
        final String vehicleRequired = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_REQUIRED");
        final String vehicleId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID");

        if(vehicleRequired.equals("Y") && (vehicleId == null || vehicleId.isEmpty())) {
            // nothing to do
        } else {
            if(!activationMethod.equals("nayax")) {
                googleApiClient.disconnect();
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        }
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onDetach...");

        super.onDetach();

        context = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");

        Bundle arguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedProgramName = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME");
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // Locale.US keeps a dot as decimal separator, e.g. 8.0 becomes "8.00" even on devices
        // whose locale uses a comma.
        String amount = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);

        if (requestCode == LOAD_MASKED_WALLET_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The masked wallet's Google transaction id links the full wallet request to the
                // method the user picked.
                MaskedWallet maskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                Cart.Builder builder = Cart.newBuilder();
                // One line item of quantity 1 whose unit and total price both equal the card
                // charge, matching the cart total set below.
                LineItem lineItem = LineItem.newBuilder()
                        .setCurrencyCode(currencyCode)
                        .setQuantity("1")
                        .setDescription(selectedProgramName)
                        .setTotalPrice(amount)
                        .setUnitPrice(amount)
                        .build();
                builder.addLineItem(lineItem);
                builder.setCurrencyCode(currencyCode);
                builder.setTotalPrice(amount);

                final FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder()
                        .setCart(builder.build())
                        .setGoogleTransactionId(maskedWallet.getGoogleTransactionId())
                        .build();

                Log.i("INFO", "Load Full Wallet... [" + fullWalletRequest.toString() + "]");

                // The result of this call comes back to onActivityResult with
                // LOAD_FULL_WALLET_REQUEST_CODE.
                Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, LOAD_FULL_WALLET_REQUEST_CODE);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");
            } else if (resultCode == 1) {
                Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");
                Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == LOAD_FULL_WALLET_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                FullWallet fullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");
                // The tokenization parameters in createAndroidPayButton name Stripe as gateway, so
                // the token JSON here is a Stripe token that TokenParser can read; its id is
                // charged like a card token.
                String tokenJSON = fullWallet.getPaymentMethodToken().getToken();
                Log.i("INFO", "Full Wallet... Got Token JSON [" + tokenJSON + "]");
                try {
                    Token token = TokenParser.parseToken(tokenJSON);
                    String tokenId = token.getId();
                    Log.i("INFO", "Got Stripe Token (Android Pay)... Token ID [" + tokenId + "]");
                    executeCharge(tokenId);
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        } else {
            // Any other request code belongs to something else and goes to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("", "Google API Client On Connected...");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("", "Google API Client On Connection Suspended...");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("", "Google API Client On Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
    }

    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        Bundle arguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String programName = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME");
        String programPrice = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_PRICE");
        String discountPrice = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_DISCOUNT_PRICE");
        String applyDiscount = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_APPLY_DISCOUNT");
        String perMinute = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_PER_MINUTE");
        String preAuthorizeAmount = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_PRE_AUTHORIZATION_AMOUNT");
        String vehicleId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID");
        String vehicleRequired = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_REQUIRED");
        String vehicleDescriptionValue = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_DESCRIPTION");
        final String checkCarWashOutOfService = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_CHECK_OUT_OF_SERVICE");
        String applySalesTax = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_APPLY_SALES_TAX");
        // Tax key may be absent, so it defaults to "0.00"; when present it must be numeric, as
        // Double.valueOf below parses it.
        String salesTaxAmount = "0.00";
        if(parametersMap.get("com.telrelix.SplashAutoWash.KEY_SALES_TAX_AMOUNT") != null) {
            salesTaxAmount = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SALES_TAX_AMOUNT");
        }

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        String actionLinkColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionLinkColor");
        // Links default to yellow; a configured actionLinkColor is used only if it is non-empty,
        // not the text "null", and contains "rgb".
        int actionLinkTextColor = Color.rgb(255, 255, 0);
        if(actionLinkColor != null && !"null".equals(actionLinkColor) && !actionLinkColor.isEmpty() && actionLinkColor.indexOf("rgb") >= 0) {
            actionLinkTextColor = AppManager.getInstance().getColorWithRGB(actionLinkColor);
        }

        String carWashExtra = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS");
        String carWashExtraName = "";
        double carWashExtraPrice = 0.00;
        double carWashExtraSalesTaxAmount = 0.00;
        List carWashExtraNames = null;
        // Extras come as one serialized string. Example: two extras priced "2.00" and "1.50" give
        // names "Wax, Dry" and carWashExtraPrice 3.50, so a program "Basic" shows as "Basic (+
        // Wax, Dry)".
        if(carWashExtra != null) {
            ArrayList<CarWashExtraItem> carWashExtras = AppManager.getInstance().deserializeCarWashExtras(carWashExtra);
            carWashExtraNames = new ArrayList();
            for(CarWashExtraItem item : carWashExtras) {
                carWashExtraNames.add(item.getExtraName());
                carWashExtraPrice += Double.valueOf(item.getPrice());
            }
            carWashExtraName = TextUtils.join(", ", carWashExtraNames);
        }
        if(!carWashExtraName.isEmpty()) {
            programName += " (+ " + carWashExtraName + ")";
        }
        this.programName.setText(programName);

        String selectVehicleButtonTitle = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE");
        String vehicleDescriptionText = selectVehicleButtonTitle;
        int vehicleDescriptionTextColor = actionLinkTextColor;
        // With a vehicle chosen its description shows in white; otherwise the localized
        // select-vehicle prompt shows in the link color.
        if(vehicleDescriptionValue != null) {
            vehicleDescriptionText = vehicleDescriptionValue;
            vehicleDescriptionTextColor = Color.rgb(255, 255, 255);
        }
        vehicleDescription.setText(vehicleDescriptionText);
        vehicleDescription.setTextColor(vehicleDescriptionTextColor);

        int vehicleRowVisibility = View.GONE;
        // The vehicle row is shown only when KEY_VEHICLE_REQUIRED is "Y", and that key must be
        // present since equals is called on it.
        if(vehicleRequired.equals("Y")) {
            vehicleRowVisibility = View.VISIBLE;
        }
        vehicleRow.setVisibility(vehicleRowVisibility);

        // Reread on every refresh, so a balance changed elsewhere in the app content shows up on
        // the next redraw.
        String accountBalance = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        accountBalanceDollars = 0.00;
        if(!accountBalance.isEmpty()) {
            accountBalanceDollars = Double.valueOf(accountBalance);
        }

        programPriceDollars = 0.00;
        if(programPrice != null && !programPrice.isEmpty()) {
            programPriceDollars = Double.valueOf(programPrice);
        }
        // The discount price replaces the program price outright when KEY_APPLY_DISCOUNT is "Y";
        // that key must be present, and the discount price must then be numeric.
        if(applyDiscount.equals("Y")) {
            programPriceDollars = Double.valueOf(discountPrice);
        }
        // Extras are added after any discount, so a 10.00 program discounted to 8.00 with 3.50 of
        // extras becomes 11.50.
        programPriceDollars += carWashExtraPrice;
        salesTaxDollars = Double.valueOf(salesTaxAmount);
        if(carWashExtra != null) {
            ArrayList<CarWashExtraItem> carWashExtras = AppManager.getInstance().deserializeCarWashExtras(carWashExtra);
            for(CarWashExtraItem item : carWashExtras) {
                // Each extra's tax is added to the parameter tax, e.g. 0.80 plus extras taxed 0.20
                // and 0.10 gives 1.10.
                carWashExtraSalesTaxAmount = Double.valueOf(item.getSalesTaxAmount());
                salesTaxDollars += carWashExtraSalesTaxAmount;
            }
        }
        Log.i("INFO", "Sales Tax Dollars [" + salesTaxDollars + "]");

        // Example: price 12.00, tax 1.00, balance 5.00, no coupon give 13.00 - 5.00 - 0.00 = 8.00.
        // The three branches below then settle the charge and remaining balance against the
        // minimum charge.
        creditCardChargeAmountDollars = (programPriceDollars + salesTaxDollars) - accountBalanceDollars - couponCodeAmountOffDollars;

        double minimumChargeAmount = AppManager.getInstance().getMinimumChargeAmount();
        // At or above the minimum the charge stands and the whole balance is treated as spent,
        // e.g. 8.00 against a minimum of 0.50 leaves a balance of 0.00.
        if(creditCardChargeAmountDollars >= minimumChargeAmount) {
            creditCardChargeAmountDollars = (programPriceDollars + salesTaxDollars) - accountBalanceDollars - couponCodeAmountOffDollars;
            accountBalanceDollarsUpdated = 0.00;
        } else if(creditCardChargeAmountDollars < minimumChargeAmount && creditCardChargeAmountDollars > 0.00) {
            creditCardChargeAmountDollars = minimumChargeAmount;
            accountBalanceDollarsUpdated = accountBalanceDollars - ((programPriceDollars + salesTaxDollars) - minimumChargeAmount - couponCodeAmountOffDollars);
            // Clamped so the remaining balance is never shown or saved below zero.
            accountBalanceDollarsUpdated = accountBalanceDollarsUpdated < 0 ? 0.00 : accountBalanceDollarsUpdated;
        } else {
            // Zero or negative means balance and coupon cover the order, so nothing is charged to
            // a card.
            creditCardChargeAmountDollars = 0.00;
            // Example: total 13.00 (12.00 plus 1.00 tax), balance 20.00, no coupon leaves a
            // balance of 7.00. The test compares price minus coupon without tax, so when the
            // coupon covers the price alone the balance is not touched.
            if((programPriceDollars - couponCodeAmountOffDollars) > 0.00) {
                accountBalanceDollarsUpdated = accountBalanceDollars - ((programPriceDollars + salesTaxDollars) - couponCodeAmountOffDollars);
                accountBalanceDollarsUpdated = accountBalanceDollarsUpdated < 0 ? 0.00 : accountBalanceDollarsUpdated;
            } else {
                // The coupon covers the pre-tax price on its own, e.g. a 15.00 coupon on a 12.00
                // program, so the balance keeps its full value.
                accountBalanceDollarsUpdated = accountBalanceDollars;
            }
        }
        Log.i("INFO", "Account Balance [" + accountBalance + "], Account Balance Updated [" + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + "], Program Price [" + programPrice + "], Credit Card Charge Amount [" + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + "], Coupon Amount Off [" + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + "], Sales Tax Amount [" + String.format(Locale.US, "%.2f", salesTaxDollars) + "]");
        // Despite the names, these flags only mean that some balance was spent and that any coupon
        // amount is applied; they choose the amount text, button title and pay dialog wording.
        boolean fullBalanceApplied = false;
        if(accountBalanceDollars != accountBalanceDollarsUpdated) {
            fullBalanceApplied = true;
        }
        boolean fullCouponApplied = false;
        if(couponCodeAmountOffDollars > 0) {
            fullCouponApplied = true;
        }

        // "13.00" becomes "13" for display, while "13.50" stays as is, since only the ".00"
        // sequence is removed.
        String formattedPaymentAmount = String.format(Locale.US, "%.2f", programPriceDollars + salesTaxDollars);
        formattedPaymentAmount = formattedPaymentAmount.replace(".00", "");
        if(perMinute.equals("Y")) {
            formattedPaymentAmount += " per minute";
        }

        String use = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_USE");
        String balance = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_BALANCE");
        String coupon = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_COUPON");
        // With pre-authorization the screen shows only the price, because the final charge depends
        // on usage and is not the balance/coupon split computed above.
        if(Double.valueOf(preAuthorizeAmount) > 0) {
            String msg = currencySymbol + formattedPaymentAmount;
            paymentAmount.setText(msg);
        } else {
            if(fullBalanceApplied && fullCouponApplied) {
                // Both balance and coupon applied: the line states the actual card charge, e.g.
                // "$13 (Actual Charge $0.50)".
                paymentAmount.setText(currencySymbol + formattedPaymentAmount + " (Actual Charge " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + ")");
            } else if(fullBalanceApplied) {
                // Example: balance 5.00 spent leaves "$13 (Use $5.00 Balance)", with the two words
                // taken from localized strings.
                double balanceUsed = accountBalanceDollars - accountBalanceDollarsUpdated;
                paymentAmount.setText(currencySymbol + formattedPaymentAmount + " (" + use + " " + currencySymbol + String.format(Locale.US, "%.2f", balanceUsed) + " " + balance + ")");
            } else if(fullCouponApplied) {
                paymentAmount.setText(currencySymbol + formattedPaymentAmount + " (" + use + " " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " " + coupon + ")");
            } else {
                paymentAmount.setText(currencySymbol + formattedPaymentAmount);
            }
        }
        // The tax note is appended to whichever text was chosen above, pre-authorization included,
        // e.g. "$13 (Includes $1.00 Tax)".
        if(salesTaxDollars > 0) {
            String includesTax = " (Includes " + currencySymbol + String.format(Locale.US, "%.2f", salesTaxDollars) + " Tax)";
            String paymentAmountValue = paymentAmount.getText().toString();
            paymentAmountValue += includesTax;
            paymentAmount.setText(paymentAmountValue);
        }

        String enterToSaveText = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE");
        // The referral and coupon rows show the localized enter-to-save prompt in the link color
        // until a code is accepted, then the code itself in white.
        String referralCodeText = enterToSaveText;
        int referralCodeTextColor = actionLinkTextColor;
        if(referralCodeValue != null) {
            referralCodeText = referralCodeValue;
            referralCodeTextColor = Color.rgb(255, 255, 255);
        }
        referralCode.setText(referralCodeText);
        referralCode.setTextColor(referralCodeTextColor);
        String couponCodeText = enterToSaveText;
        int couponCodeTextColor = actionLinkTextColor;
        if(couponCodeValue != null) {
            couponCodeText = couponCodeValue;
            couponCodeTextColor = Color.rgb(255, 255, 255);
        }
        couponCode.setText(couponCodeText);
        couponCode.setTextColor(couponCodeTextColor);

        // Defaults mean no payment method yet: prompt text, disabled background, yellow card text
        // and a disabled button. Only the branches below enable it.
        String cardNameText = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_PLEASE_SELECT_CARD");
        String buttonTitle = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_PAY");
        Drawable buttonBackground;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        int payButtonTextColor = Color.rgb(255, 255, 0);
        boolean paymentMethodButtonEnabled = false;
        String buttonEnabledBackgroundColorTopLeftValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRightValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        boolean validTopLeftColor = false;
        boolean validBottomRightColor = false;
        // Both gradient colors must be non-empty, not "null" and contain "rgb"; if either fails,
        // the single membership color or the drawable is used instead.
        if(buttonEnabledBackgroundColorTopLeftValue != null && !"null".equals(buttonEnabledBackgroundColorTopLeftValue) && !buttonEnabledBackgroundColorTopLeftValue.isEmpty() && buttonEnabledBackgroundColorTopLeftValue.indexOf("rgb") >= 0) {
            validTopLeftColor = true;
        }
        if(buttonEnabledBackgroundColorBottomRightValue != null && !"null".equals(buttonEnabledBackgroundColorBottomRightValue) && !buttonEnabledBackgroundColorBottomRightValue.isEmpty() && buttonEnabledBackgroundColorBottomRightValue.indexOf("rgb") >= 0) {
            validBottomRightColor = true;
        }
        String enterPaymentMethodButtonText = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_PAY_WITH");
        // A card is needed when a pre-authorization exceeds what balance and coupon cover, or when
        // a charge remains. Example: pre-authorization 20.00 with balance 5.00 needs a card; with
        // balance 25.00 and no charge it does not.
        if((Double.valueOf(preAuthorizeAmount) > 0 && Double.valueOf(preAuthorizeAmount) > (accountBalanceDollars + couponCodeAmountOffDollars)) || creditCardChargeAmountDollars > 0.00) {
            // Card source priority matches executePayment: the widget's card first, then the
            // stored card, and only when both are absent the Stripe customer's saved sources.
            if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {
                if (AppManager.getInstance().stripeCustomer != null) {
                    String defaultPaymentCardId = AppManager.getInstance().stripeCustomer.optString("default_source");
                    if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) {
                        if (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                            JSONArray sourcesArrayJSON = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                            String tempBrand = null;
                            String tempLast4 = null;
                            // use the default source, or the last one if none matches
                            for (int q = 0; q < sourcesArrayJSON.length(); q++) {
                                JSONObject sourceJSON = sourcesArrayJSON.optJSONObject(q);
                                String sourceBrand = sourceJSON.optString("brand");
                                String sourceLast4 = sourceJSON.optString("last4");
                                tempBrand = sourceBrand;
                                tempLast4 = sourceLast4;
                                if (sourceJSON.optString("id") != null && sourceJSON.optString("id").equals(defaultPaymentCardId)) {
                                    break;
                                }
                            }
                            // optString returns an empty string rather than null, so this holds
                            // whenever the sources list had at least one entry, and the last entry
                            // is used if none matches default_source.
                            if(tempBrand != null && tempLast4 != null) {
                                paymentMethodButtonEnabled = true;
                                cardNameText = tempBrand + " (**** " + tempLast4 + ")";
                                buttonTitle = enterPaymentMethodButtonText + cardNameText;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                                } else {
                                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                                }
                                // The enabled look is chosen in order: a two-color top-to-bottom
                                // gradient when both style colors are valid, else one solid
                                // membership color containing "rgb", else the enabled drawable.
                                // The same chain is repeated in the other enabled branches.
                                if (validTopLeftColor && validBottomRightColor) {
                                    int buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeftValue);
                                    int buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRightValue);
                                    int[] buttonEnabledBackgroundColors = new int[]{buttonEnabledBackgroundColorTopLeft, buttonEnabledBackgroundColorBottomRight};
                                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonEnabledBackgroundColors);
                                    // 8 dp corners, converted to pixels, so the gradient matches
                                    // the rounded shape of the drawable it replaces.
                                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                                    buttonBackground = gradientDrawable;
                                } else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                                    int actionButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
                                    GradientDrawable gradientDrawable = new GradientDrawable();
                                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                                    gradientDrawable.setColor(actionButtonColor);
                                    buttonBackground = gradientDrawable;
                                } else {
                                    // leave default
                                }
                                // The card name text turns white once a card is known; the same
                                // variable colors only the card name, not the button.
                                payButtonTextColor = Color.rgb(255, 255, 255);
                            }
                        }
                    }
                }
            } else {
                // The widget's card, when complete, takes precedence over the stored one, matching
                // the token creation in executePayment.
                String stripeCardInputWidgetCardBrand = null;
                String stripeCardInputWidgetCardNumber = null;
                if(stripeCardInputWidget.getCard() != null) {
                    stripeCardInputWidgetCardBrand = stripeCardInputWidget.getCard().getBrand();
                    stripeCardInputWidgetCardNumber = stripeCardInputWidget.getCard().getLast4();
                } else {
                    stripeCardInputWidgetCardBrand = AppManager.getInstance().creditDebitCard.getBrand();
                    stripeCardInputWidgetCardNumber = AppManager.getInstance().creditDebitCard.getLast4();
                }
                paymentMethodButtonEnabled = true;
                // Example: brand "Visa" with last4 "4242" gives "Visa (**** 4242)", and the button
                // reads the localized pay-with text followed by it.
                cardNameText = stripeCardInputWidgetCardBrand + " (**** " + stripeCardInputWidgetCardNumber + ")";
                buttonTitle = enterPaymentMethodButtonText + cardNameText;
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                } else {
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                }
                if(validTopLeftColor && validBottomRightColor) {
                    int buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeftValue);
                    int buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRightValue);
                    int[] buttonEnabledBackgroundColors = new int[] {buttonEnabledBackgroundColorTopLeft, buttonEnabledBackgroundColorBottomRight};
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonEnabledBackgroundColors);
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    buttonBackground = gradientDrawable;
                } else if(!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                    int actionButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(actionButtonColor);
                    buttonBackground = gradientDrawable;
                } else {
                    // leave default
                }
                payButtonTextColor = Color.rgb(255, 255, 255);
            }
        } else {
            // nothing left to charge to a card
            if(fullBalanceApplied && fullCouponApplied) {
                // When neither flag is set the title stays the localized pay text; the button is
                // enabled either way, since no card is required.
                buttonTitle = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_BUY_USING_BALANCE_COUPON");
            } else if(fullBalanceApplied) {
                buttonTitle = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_BUY_USING_BALANCE");
            } else if(fullCouponApplied) {
                buttonTitle = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_BUY_USING_COUPON");
            }
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
            if(validTopLeftColor && validBottomRightColor) {
                int buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeftValue);
                int buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRightValue);
                int[] buttonEnabledBackgroundColors = new int[] {buttonEnabledBackgroundColorTopLeft, buttonEnabledBackgroundColorBottomRight};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonEnabledBackgroundColors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonBackground = gradientDrawable;
            } else if(!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                int actionButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(actionButtonColor);
                buttonBackground = gradientDrawable;
            } else {
                // leave default
            }
            paymentMethodButtonEnabled = true;
        }

        // These two overrides run last so they win over every branch above: a missing required
        // vehicle or a site not confirmed open forces a disabled button, though its title is left
        // as computed.
        if(vehicleRequired.equals("Y") && (vehicleId == null || vehicleId.isEmpty())) {
            paymentMethodButtonEnabled = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            } else {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }
        }

        if(checkCarWashOutOfService.equals("Y") && !carWashOpen) {
            paymentMethodButtonEnabled = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            } else {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }
        }

        // cardName shows either the prompt or the chosen card; its color comes from the same
        // variable that a known card turns white.
        cardName.setText(cardNameText);
        cardName.setTextColor(payButtonTextColor);

        // In wallet mode the wallet fragment's button replaces the pay button and card row, so the
        // disabled/enabled state computed above is not applied to anything visible.
        if(androidPayEnabled) {
            androidPayButtonContainer.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.GONE);
            cardTitle.setVisibility(View.GONE);
            cardName.setVisibility(View.GONE);
            selectPaymentMethodButton.setVisibility(View.GONE);
        } else {
            androidPayButtonContainer.setVisibility(View.GONE);
            payButton.setVisibility(View.VISIBLE);
            int paymentMethodViewVisibility = View.GONE;
            // Same test as the card-needed branch above: the card row appears only when a card
            // must be charged or pre-authorized.
            if((Double.valueOf(preAuthorizeAmount) > 0 && Double.valueOf(preAuthorizeAmount) > (accountBalanceDollars + couponCodeAmountOffDollars)) || creditCardChargeAmountDollars > 0.00) {
                paymentMethodViewVisibility = View.VISIBLE;
            }
            cardTitle.setVisibility(paymentMethodViewVisibility);
            cardName.setVisibility(paymentMethodViewVisibility);
            selectPaymentMethodButton.setVisibility(paymentMethodViewVisibility);
            payButton.setText(buttonTitle);
            payButton.setEnabled(paymentMethodButtonEnabled);
            payButton.setBackground(buttonBackground);
        }
    }

    private void executePayment(boolean preAuthorize) {

        Log.i("INFO", "Execute Payment... Pre-Authorize [" + preAuthorize + "]");

        if(stripeCardInputWidget.getCard() == null &&
                AppManager.getInstance().creditDebitCard == null) {
            String defaultCardId = "";
            if(AppManager.getInstance().stripeCustomer != null) {
                // The customer's default_source id is used directly when set; otherwise the loop
                // below picks the id of the last listed source.
                defaultCardId = AppManager.getInstance().stripeCustomer.optString("default_source");
                if(defaultCardId.isEmpty()) {
                    if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) {
                        if (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                            JSONArray sourcesArrayJSON = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                            // without a default source, the last listed source is used
                            for (int q = 0; q < sourcesArrayJSON.length(); q++) {
                                JSONObject sourceJSON = sourcesArrayJSON.optJSONObject(q);
                                defaultCardId = sourceJSON.optString("id");
                            }
                        }
                    }
                }
                // A saved source id goes to the server in the same "source" field that otherwise
                // carries a fresh token id.
                if(preAuthorize) {
                    preAuthorizeCharge(defaultCardId);
                } else {
                    executeCharge(defaultCardId);
                }
            } else {
                // No typed card, no stored card and no Stripe customer loaded: there is nothing to
                // charge, so the user is asked to pick a method.
                displayError("Error", "Please select a payment method and try again.");
                refreshView();
            }
        } else {
            try {
                // Token creation needs the publishable key; the callbacks run later, and their
                // branch uses the preAuthorize value captured here.
                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                // Same priority as refreshView: the widget's complete card, otherwise the card
                // stored in AppManager.
                final Card tokenCard = (stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard);
                stripe.createToken(
                        tokenCard,
                        new TokenCallback() {
                            public void onSuccess(Token token) {
                                String tokenId = token.getId();
                                Log.i("INFO", "Got Stripe Token (Pay Button)... Token ID [" + tokenId + "]");
                                if(preAuthorize) {
                                    preAuthorizeCharge(tokenId);
                                } else {
                                    executeCharge(tokenId);
                                }
                            }
                            public void onError(Exception error) {
                                displayError("Error", "The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                refreshView();
                            }
                        }
                );
            } catch(Exception e) {
                displayError("Error", "An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                refreshView();
            }
        }
    }

    private void toggleStripeCardInputContainer() {

        int stripeCardInputWidgetContainerVisibility = stripeCardInputWidgetContainer.getVisibility();

        if(stripeCardInputWidgetContainerVisibility == View.GONE) {
            stripeCardInputWidgetContainerVisibility = View.VISIBLE;
        }
        else {
            stripeCardInputWidgetContainerVisibility = View.GONE;
        }
        stripeCardInputWidgetContainer.setVisibility(stripeCardInputWidgetContainerVisibility);

        refreshView();
    }

    private void updateStripeCardInputCompleteButton() {

        String buttonTitle = AppManager.getLocalizedString(stripeCardInputWidget.getCard() != null ? "com.telrelix.SplashAutoWash.STRING_SAVE_CARD" : "com.telrelix.SplashAutoWash.STRING_CANCEL");
        int buttonTextColor = stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);
        stripeCardInputCompleteButton.setText(buttonTitle);
        stripeCardInputCompleteButton.setTextColor(buttonTextColor);
    }

    private void enterReferralCodeButtonPressed() {

        Log.i("INFO", "Enter Referral Code Pressed");

        final View view = getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View alertDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(alertDialogView);

        TextView referralCodeTitle = (TextView) alertDialogView.findViewById(R.id.referral_code_title);
        String title = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE");
        referralCodeTitle.setText(title);
        TextView referralCodeMessage = (TextView) alertDialogView.findViewById(R.id.referral_code_message);
        String message = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY");
        referralCodeMessage.setText(message);

        final EditText referralCodeInput = (EditText) alertDialogView.findViewById(R.id.input_referral_code);
        String hintText = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_REFERRAL_CODE");
        referralCodeInput.setHint(hintText);

        Button referralCodeCancelButton = (Button) alertDialogView.findViewById(R.id.button_referral_code_cancel);
        String cancelButtonText = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CANCEL");
        referralCodeCancelButton.setText(cancelButtonText);
        referralCodeCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button referralCodeDoneButton = (Button) alertDialogView.findViewById(R.id.button_referral_code_done);
        String doneButtonText = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_DONE");
        referralCodeDoneButton.setText(doneButtonText);
        referralCodeDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Surrounding spaces are trimmed before the empty check, so "   " counts as
                // missing and "  ABC " is sent as "ABC".
                String referralCode = referralCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
                if(referralCode.isEmpty()) {
                    displayMissingReferralCodeAlert();
                } else {
                    validateReferralCode(referralCode);
                }
            }
        });
        alertDialog.show();
    }

    private void displayMissingReferralCodeAlert() {

        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        String alertMessageTitle = "Oops!";
        alertDialog.setTitle(alertMessageTitle);
        String message = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_REFERRAL_CODE_ERROR");
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void displayReferralCodeErrorAlert(String errorMessage) {

        Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        String alertMessageTitle = "Error";
        alertDialog.setTitle(alertMessageTitle);
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void selectVehicleButtonPressed() {

        Log.i("INFO", "Select Vehicle Pressed");

        Bundle arguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.telrelix.SplashAutoWash.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashServicesPaymentStripe");
        parametersMap.put("com.telrelix.SplashAutoWash.KEY_WASH_CLUB_VEHICLES", "N");
        ((TabsActivity) getActivity()).displayFragment("CarWashVehicles", "", false, parametersMap);
    }

    private void enterCouponCodeButtonPressed() {

        Log.i("INFO", "Enter Coupon Code Pressed");

        final View view = getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        final View promoCodeDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(promoCodeDialogView);

        TextView promoCodeTitle = (TextView) promoCodeDialogView.findViewById(R.id.coupon_code_title);
        String title = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE");
        promoCodeTitle.setText(title);
        TextView promoCodeMessage = (TextView) promoCodeDialogView.findViewById(R.id.coupon_code_message);
        String message = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY");
        promoCodeMessage.setText(message);

        Button promoCodeCancelButton = (Button) promoCodeDialogView.findViewById(R.id.button_coupon_code_cancel);
        String cancelButtonText = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CANCEL");
        promoCodeCancelButton.setText(cancelButtonText);
        promoCodeCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button promoCodeDoneButton = (Button) promoCodeDialogView.findViewById(R.id.button_coupon_code_done);
        String doneButtonText = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_DONE");
        promoCodeDoneButton.setText(doneButtonText);
        promoCodeDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText promoCodeInput = (EditText) promoCodeDialogView.findViewById(R.id.input_coupon_code);
                String promoCode = promoCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Coupon Code [" + promoCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
                if(promoCode.isEmpty()) {
                    displayMissingCouponCodeAlert();
                } else {
                    validateCouponCode(promoCode);
                }
            }
        });
        alertDialog.show();
    }

    private void displayMissingCouponCodeAlert() {

        Log.i("INFO", "Display Missing Coupon Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        String alertMessageTitle = "Oops!";
        alertDialog.setTitle(alertMessageTitle);
        String alertMessage = "Please be sure to enter a coupon code in order to save it.";
        alertDialog.setMessage(alertMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void displayCouponCodeErrorAlert(String errorMessage) {

        Log.i("INFO", "Display Coupon Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        String alertMessageTitle = "Error";
        alertDialog.setTitle(alertMessageTitle);
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void createAndroidPayButton() {

        Log.i("", "Create Android Pay Button...");

        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(5)
                .setBuyButtonAppearance(5)
                .setBuyButtonWidth(-1);

        WalletFragment walletFragment = WalletFragment.newInstance(
                WalletFragmentOptions.newBuilder()
                        .setEnvironment(1)
                        .setFragmentStyle(walletFragmentStyle)
                        .setTheme(1)
                        .setMode(1)
                        .build());

        String amount = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // Tokenization goes to the Stripe gateway with this app's publishable key, which is why
        // the full wallet token can be parsed as a Stripe token in onActivityResult.
        MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder()
                .setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(1)
                        .addParameter("gateway", "stripe")
                        .addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey())
                        .addParameter("stripe:version", "4.1.4")
                        .build())
                .setMerchantName("Example Merchant")
                .setShippingAddressRequired(false)
                .setPhoneNumberRequired(false)
                .setEstimatedTotalPrice(amount)
                .setCurrencyCode(currencyCode)
                .build();

        walletFragment.initialize(WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(maskedWalletRequest)
                .setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE)
                .setAccountName("Example Merchant")
                .build());

        int walletFragmentId = R.id.android_pay_button_container;
        // replace() swaps out any wallet fragment already in the container, so calling this twice
        // leaves one button.
        getFragmentManager().beginTransaction().replace(walletFragmentId, walletFragment, WALLET_FRAGMENT_TAG).commit();
    }

    private void processSuccessfulPayment(String stripeChargeId, String stripeBalanceTransactionId) {

        Log.i("INFO", "Process Successful Payment... Stripe Charge ID [" + stripeChargeId + "], Stripe Balance Transaction ID [" + stripeBalanceTransactionId + "]");

        // Must be set before processCouponCode below, which sends it as the transaction id.
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        // The balance is pushed only when some of it was spent, formatted to two decimals, e.g.
        // 0.30.
        if(accountBalanceDollars != accountBalanceDollarsUpdated) {
            ((BaseActivity) getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        }

        String successPaymentTitle = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_PAYMENT_SUCCESSFUL");
        payButton.setText(successPaymentTitle);

        // Removing the first hyphen leaves ten hex characters at the front. Example:
        // "3f2a9c1b-7d4e-..." becomes "3f2a9c1b7d4e-...", whose first ten characters give
        // "3F2A9C1B7D".
        String orderReferenceId = UUID.randomUUID().toString();
        orderReferenceId = orderReferenceId.replaceFirst("-", "");
        orderReferenceId = orderReferenceId.substring(0, 10).toUpperCase();
        int numberOfItems = 1;
        Bundle arguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String orderDescription = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME");
        String carWashExtra = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS");
        String carWashExtraIds = "";
        if(carWashExtra != null) {
            ArrayList<CarWashExtraItem> carWashExtras = AppManager.getInstance().deserializeCarWashExtras(carWashExtra);
            ArrayList carWashExtraIdsTemp = new ArrayList();
            ArrayList carWashExtraNames = new ArrayList();
            for(CarWashExtraItem item : carWashExtras) {
                carWashExtraIdsTemp.add(item.getExtraId());
                carWashExtraNames.add(item.getExtraName());
            }
            Log.i("INFO", "Unsorted Extra IDs [" + TextUtils.join(",", carWashExtraIdsTemp) + "]");
            // Extra ids are sorted case-insensitively before joining, e.g. "b7", "A3", "c1" become
            // "A3,b7,c1", so the same set of extras gives the same string in any selection order.
            Collections.sort(carWashExtraIdsTemp, String.CASE_INSENSITIVE_ORDER);
            carWashExtraIds = TextUtils.join(",", carWashExtraIdsTemp);
            Log.i("INFO", "Sorted Extra IDs [" + carWashExtraIds + "]");
            String carWashExtraNamesJoined = TextUtils.join(", ", carWashExtraNames);
            orderDescription += " (+ " + carWashExtraNamesJoined + ")";
        }

        // The referral and coupon requests below are queued right after this one without waiting
        // for the order to be saved; each runs on its own.
        saveOrderDetails(orderReferenceId, numberOfItems, orderDescription, carWashExtraIds, stripeChargeId, stripeBalanceTransactionId);

        if(referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }

        if(couponCodeValue != null) {
            // "Y" is sent as the processed flag together with the transaction id set above.
            processCouponCode(couponCodeValue, "Y");
        }
    }

    private void processSuccessfulPreAuthorization(String authorizationTransactionId) {

        Log.i("INFO", "Process Successful Pre Authorization... Transaction ID [" + authorizationTransactionId + "]");

        payButton.setText("Pre-Authorization Successful");

        if(referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }

        displayNextViewPreAuthorization(authorizationTransactionId);
    }

    private void displayOrderCompleteAlert(final String orderReferenceId) {

        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");

        String alertMessage = "Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".";

        Bundle arguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String activationMethod = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_ACTIVATION_METHOD");
        // For "attendant" and "lpr" the message comes from two localized parts placed around the
        // order id; other methods keep the English text built above.
        boolean attendant = activationMethod.equals("attendant") ? true : false;
        boolean lpr = activationMethod.equals("lpr") ? true : false;
        if(attendant || lpr) {
            String alertMessagePart0 = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1");
            String alertMessagePart1 = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2");
            alertMessage = alertMessagePart0 + orderReferenceId + alertMessagePart1;
        }

        String alertMessageTitle = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(alertMessageTitle);
        alertDialog.setMessage(alertMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayNextView(orderReferenceId);
            }
        });
        alertDialog.show();
    }

    private void displayNextView(String orderReferenceId) {

        Log.i("INFO", "Display Next View...");

        Bundle arguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.telrelix.SplashAutoWash.KEY_ORDER_REFERENCE_ID", orderReferenceId);
        // An empty transaction id marks a completed order rather than a pre-authorization;
        // displayNextViewPreAuthorization does the reverse.
        parametersMap.put("com.telrelix.SplashAutoWash.KEY_TRANSACTION_ID", "");
        final String activationMethod = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_ACTIVATION_METHOD");

        if(activationMethod.equals("attendant")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
            String speakTextSingleWashPurchaseAttendant = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseAttendant");
            if(!speakTextSingleWashPurchaseAttendant.isEmpty()) {
                AppManager.getInstance().speakText(speakTextSingleWashPurchaseAttendant);
            }
        } else if(activationMethod.equals("lpr")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
        } else if(activationMethod.equals("qrcodeautomatic")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
            String speakTextSingleWashPurchaseQrCodeAutomatic = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseQrCodeAutomatic");
            if(!speakTextSingleWashPurchaseQrCodeAutomatic.isEmpty()) {
                AppManager.getInstance().speakText(speakTextSingleWashPurchaseQrCodeAutomatic);
            }
        } else if(activationMethod.equals("qrcodetimer")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
        } else {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, parametersMap);
            String speakTextSingleWashPurchaseWashCode = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseWashCode");
            if(!speakTextSingleWashPurchaseWashCode.isEmpty()) {
                AppManager.getInstance().speakText(speakTextSingleWashPurchaseWashCode);
            }
        }
    }

    private void displayNextViewPreAuthorization(String authorizationTransactionId) {

        Log.i("INFO", "Display Next View Pre Authorization...");

        Bundle arguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.telrelix.SplashAutoWash.KEY_TRANSACTION_ID", authorizationTransactionId);
        parametersMap.put("com.telrelix.SplashAutoWash.KEY_ORDER_REFERENCE_ID", "");
        final String activationMethod = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_ACTIVATION_METHOD");

        if(activationMethod.equals("qrcodetimer")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
        } else {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, parametersMap);
        }
    }

    private void displayError(String title, String message) {

        Log.i("INFO", "Display Error... Title [" + title + "], Message [" + message + "]");

        // After onDetach context is null, so late network replies log their error but show no
        // dialog.
        if(context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void executeCharge(final String tokenId) {

        Log.i("INFO", "Execute Charge... Token ID [" + tokenId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // Rounding instead of truncation keeps cents exact: 19.99 * 100 is 1998.9999999999998 as a
        // double, which a plain cast would cut to 1998, while Math.round gives 1999.
        int amountCent = (int) Math.round(creditCardChargeAmountDollars * 100);

        Map params = new HashMap();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", userEmailAddress);
        params.put("source", tokenId);
        params.put("amount", String.valueOf(amountCent));
        params.put("currencycode", currencyCode);
        params.put("locationid", locationId);

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Execute Charge) = [" + response.toString() + "]");

                try {
                    // getBoolean and getString throw JSONException when a key is missing, so a
                    // reply without "error", "stripeChargeId" or "stripeBalanceTransactionId"
                    // lands in the catch below.
                    boolean error = response.getBoolean("error");
                    if(error) {
                        String errorMessageValue = response.getString("errorMessage");
                        displayError("Error", errorMessageValue);
                        refreshView();
                    } else {
                        String stripeChargeId = response.getString("stripeChargeId");
                        String stripeBalanceTransactionId = response.getString("stripeBalanceTransactionId");
                        processSuccessfulPayment(stripeChargeId, stripeBalanceTransactionId);
                    }
                }
                catch(JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + e.getMessage() + "]");
                    displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");
                displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        String url = "https://api.vendor.example/ws/mobile/stripechargecustomer.php";
        // Volley sends this request as a POST because a JSON body is given, with the app access
        // token as an extra header.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // No response caching and a negative retry count, so Volley sends the charge once and
        // reports the first failure instead of repeating the request.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    private void preAuthorizeCharge(final String tokenId) {

        Log.i("INFO", "Pre Authorize Charge... Token ID [" + tokenId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        Bundle arguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedProgramId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
        String preAuthorizeAmount = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_PRE_AUTHORIZATION_AMOUNT");
        String activationMethod = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_ACTIVATION_METHOD");

        Map params = new HashMap();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", userEmailAddress);
        params.put("source", tokenId);
        // Sent exactly as stored in the map, while balance and coupon use String.valueOf, e.g. 5.0
        // goes as "5.0" rather than "5.00".
        params.put("preauthamount", preAuthorizeAmount);
        params.put("balance", String.valueOf(accountBalanceDollars));
        params.put("couponamount", String.valueOf(couponCodeAmountOffDollars));
        params.put("currencycode", currencyCode);
        params.put("programid", selectedProgramId);
        params.put("activationmethod", activationMethod);

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Pre Authorize Charge) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    if(error) {
                        String errorMessageValue = response.getString("errorMessage");
                        displayError("Error", errorMessageValue);
                        refreshView();
                    } else {
                        String transactionId = response.getString("transactionId");
                        // Success skips saving an order; the id goes into the map for the next
                        // screen.
                        processSuccessfulPreAuthorization(transactionId);
                    }
                }
                catch(JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Pre Authorize Charge)... Message [" + e.getMessage() + "]");
                    displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Pre Authorize Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");
                displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        String url = "https://api.vendor.example/ws/mobile/stripechargecustomerpreauthorize.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    private void saveOrderDetails(String orderReferenceId, int numberOfItems, String description, String carWashExtraIds, String stripeChargeId, String stripeBalanceTransactionId) {

        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + numberOfItems + "], Order Description [" + description + "], Extra IDs [" + carWashExtraIds + "], Stripe Charge ID [" + stripeChargeId + "], Stripe Balance Transaction ID [" + stripeBalanceTransactionId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        String billingZipCode = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_BILLING_ZIP_CODE", "");

        Bundle arguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String programId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
        String vehicleId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID");
        String rainCheckEnabled = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_RAIN_CHECK_ENABLED");

        // Orders without a vehicle send an empty string rather than leaving the key's value null.
        if(vehicleId == null) {
            vehicleId = "";
        }
        String programPriceValue = String.format(Locale.US, "%.2f", programPriceDollars);
        String accountBalanceValue = String.format(Locale.US, "%.2f", accountBalanceDollars);
        String accountBalanceUpdatedValue = String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated);
        String couponAmountOffValue = String.format(Locale.US, "%.2f", couponCodeAmountOffDollars);
        String couponCodeValueUpdated = couponCodeValue;
        String salesTaxAmountValue = String.format(Locale.US, "%.2f", salesTaxDollars);

        if(couponCodeValueUpdated == null) {
            couponCodeValueUpdated = "";
        }

        Map params = new HashMap();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", userEmailAddress);
        params.put("orderid", orderReferenceId);
        // chargeamount is what went to the card; orderamount is the pre-tax program price with
        // extras, and tax, balance and coupon travel in their own fields.
        params.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        params.put("orderamount", programPriceValue);
        params.put("itemcount", String.valueOf(numberOfItems));
        params.put("description", description);
        params.put("locationid", locationId);
        params.put("programid", programId);
        params.put("extraids", carWashExtraIds);
        params.put("vehicleid", vehicleId);
        params.put("balanceamount", accountBalanceValue);
        params.put("balanceamountupdated", accountBalanceUpdatedValue);
        params.put("couponamount", couponAmountOffValue);
        params.put("couponcode", couponCodeValueUpdated);
        params.put("salestaxamount", salesTaxAmountValue);
        params.put("billingzipcode", billingZipCode);
        params.put("stripechargeid", stripeChargeId);
        params.put("stripebalancetransactionid", stripeBalanceTransactionId);
        params.put("raincheckenabled", rainCheckEnabled);

        // The item list is nested as JSON text, e.g. [{"itemquantity":"1","itemtitle":"Basic (+
        // Wax)"}] inside one string value of the outer body.
        JSONArray orderItemsArray = new JSONArray();
        Map itemMap = new HashMap();
        itemMap.put("itemquantity", String.valueOf(numberOfItems));
        itemMap.put("itemtitle", description);
        orderItemsArray.put(new JSONObject(itemMap));

        params.put("orderitems", orderItemsArray.toString());

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    // A server-side save error only shows the message; the pay button stays on its
                    // success text, since the charge before this call had already succeeded.
                    if(error) {
                        String errorMessageValue = response.getString("errorMessage");
                        displayError("Error", errorMessageValue);
                    } else {
                        // A "Y" here skips the confirmation dialog and opens the next screen
                        // directly. getJSONObject throws if "styles" is missing, which lands in
                        // the catch below.
                        String skipSingleWashPaymentConfirmation = AppManager.getInstance().appContent.getJSONObject("styles").optString("skipSingleWashPaymentConfirmation");
                        if(skipSingleWashPaymentConfirmation.equals("Y")) {
                            displayNextView(orderReferenceId);
                        } else {
                            displayOrderCompleteAlert(orderReferenceId);
                        }
                    }
                }
                catch(JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + e.getMessage() + "]");
                    // Parse and network errors name the order reference id so the order can be
                    // traced after the charge.
                    displayError("Error", "An unexpected error occurred when processing your payment. Please contact us at support@vendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                displayError("Error", "An unexpected error occurred when processing your payment. Please contact us at support@vendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                refreshView();
            }
        };

        String url = "https://api.vendor.example/ws/mobile/saveorderdetails.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    private void validateReferralCode(final String referralCode) {

        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://api.vendor.example/ws/mobile/validatereferralcode.php";
        url += "?appid=" + AppManager.getInstance().getAppId();
        url += "&email=" + Uri.encode(userEmailAddress);
        url += "&referralcode=" + Uri.encode(referralCode);

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    if(error) {
                        String errorMessageValue = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(errorMessageValue);
                    } else {
                        referralCodeValue = referralCode;
                        refreshView();
                    }
                }
                catch(JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    private void processReferralCode(String referralCode) {

        Log.i("INFO", "Process Referral Code [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://api.vendor.example/ws/mobile/processreferralcodepurchase.php";
        url += "?appid=" + AppManager.getInstance().getAppId();
        url += "&locationid=" + locationId;
        url += "&email=" + Uri.encode(userEmailAddress);
        url += "&referralcode=" + Uri.encode(referralCode);

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    private void validateCouponCode(final String couponCode) {

        Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        String programPriceValue = String.format(Locale.US, "%.2f", programPriceDollars);

        String url = "https://api.vendor.example/ws/mobile/validatecouponcode.php";
        url += "?appid=" + AppManager.getInstance().getAppId();
        url += "&locationid=" + locationId;
        url += "&email=" + Uri.encode(userEmailAddress);
        url += "&couponcode=" + Uri.encode(couponCode);
        url += "&total=" + programPriceValue;
        url += "&source=SINGLE";
        url += "&rfid=";

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    if(error) {
                        // auto-applied codes fail silently
                        if(!checkingCouponCodeAutoApply) {
                            String errorMessageValue = response.getString("errorMessage");
                            displayCouponCodeErrorAlert(errorMessageValue);
                        }
                    } else {
                        // The code and its amount off are stored together, so the refresh that
                        // follows subtracts the discount from the charge at once.
                        couponCodeValue = couponCode;
                        String couponCodeAmountOff = response.getString("amountOff");
                        couponCodeAmountOffDollars = Double.valueOf(couponCodeAmountOff);
                        refreshView();
                    }
                    // Cleared after any parsed reply, success or not, so only the first automatic
                    // check is ever silent.
                    checkingCouponCodeAutoApply = false;
                }
                catch(JSONException e) {
                    checkingCouponCodeAutoApply = false;
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
                checkingCouponCodeAutoApply = false;
                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    private void processCouponCode(String couponCode, String processed) {

        Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + processed + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://api.vendor.example/ws/mobile/processcouponcode.php";
        url += "?appid=" + AppManager.getInstance().getAppId();
        url += "&locationid=" + locationId;
        url += "&email=" + Uri.encode(userEmailAddress);
        url += "&couponcode=" + Uri.encode(couponCode);
        url += "&processed=" + processed;
        url += "&source=SINGLE";
        url += "&planid=";
        // Carries the transaction id set just before in processSuccessfulPayment.
        url += "&transactionid=" + sTransactionId;

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    private void getCarWashOutOfServiceStatus() {

        Log.i("INFO", "Get Car Wash Out of Service Status");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

        Map params = new HashMap();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Car Wash Out of Service Status) = [" + response.toString() + "]");

                try {
                    String washOpen = response.getString("washOpen");
                    // Only "Y" counts as open; any other value keeps or sets carWashOpen to false.
                    carWashOpen = washOpen.equals("Y") ? true : false;
                    if(carWashOpen) {
                        refreshView();
                    } else {
                        // refreshView is not called here, so the pay button keeps the state of the
                        // last refresh, which is disabled as long as carWashOpen has never been
                        // set true.
                        displayError("Oops!", "Sorry! The car wash machine(s) at this site are temporarily out of service. Please contact our support for more information.");
                    }
                }
                catch(JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Get Car Wash Out of Service Status)... Message [" + e.getMessage() + "]");
                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Out of Service Status)... Error Message [" + error.getMessage() + "]");
                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        String url = "https://api.vendor.example/ws/mobile/getcarwashoutofservicestatus.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    public class CarWashServicesPaymentStripeFragmentReceiver extends BroadcastReceiver {

        private CarWashServicesPaymentStripeFragment fragment = null;

        public CarWashServicesPaymentStripeFragmentReceiver(CarWashServicesPaymentStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "CarWashServicesPaymentStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only this action triggers a redraw; other actions are logged and ignored.
            if (intent.getAction().equals("com.telrelix.SplashAutoWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                fragment.refreshView();
            }
        }
    }
}
