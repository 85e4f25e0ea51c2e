/*
 * Charges a selected car wash program: it applies the stored account balance to the price first
 * and sends only the remainder to the Realex hosted payment page. onViewCreated reads the program
 * name and price from the arguments map and works out the card charge and the new balance under a
 * minimum charge rule. It then either finishes the order from the balance alone or opens the
 * payment page fragment, with an explanatory dialog first when part of the balance was used. The
 * HPP callbacks lead either to processSuccessfulPayment or to an error dialog followed by a fresh
 * payment page. processSuccessfulPayment makes an order reference id and posts the order details
 * with Volley. A successful reply shows a completion alert whose OK opens the wash code screen
 * with that id added. creditCardChargeAmountDollars and orderAmountDollars are set in
 * onViewCreated and read later when the card is charged and the order is saved.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManager;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.BaseActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.telrelix.SplashAutoWash.utilities.RealexConsumerResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesPaymentRealexFragment
        extends Fragment
{
    /**
     * Held between attach and detach; the dialogs are built with it, and displayOrderCompleteAlert
     * skips its dialog once it is null.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Card amount after the balance is applied: zero when the balance covers the price, otherwise
     * at least the minimum charge amount.
     */
    double creditCardChargeAmountDollars;
    /**
     * The full program price as two decimals, posted as orderamount whatever part of it the
     * balance covered.
     */
    String orderAmountDollars;

    //******************************************************************************************************
    @Override
    public void onAttach (Context context)
    {
        super.onAttach (context);

        Log.i ("INFO", "Inside CarWashServicesPaymentRealexFragment onAttach(Context)...");

        onAttachToContext (context);
    }

    //******************************************************************************************************
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach (Activity activity)
    {
        super.onAttach (activity);

        Log.i ("INFO", "Inside CarWashServicesPaymentRealexFragment onAttach(Activity)...");

        onAttachToContext (activity);
    }

    //******************************************************************************************************
    private void onAttachToContext (Context context)
    {
        this.context = context;
    }

    //******************************************************************************************************
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        Log.i ("INFO", "Inside CarWashServicesPaymentRealexFragment onCreate...");
    }

    //******************************************************************************************************
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i ("INFO", "Inside CarWashServicesPaymentRealexFragment onCreateView...");

        View view = inflater.inflate (R.layout.fragment_car_wash_services_payment_realex, container, false);

        return view;
    }

    //******************************************************************************************************
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        Log.i ("INFO", "Inside CarWashServicesPaymentRealexFragment onViewCreated...");

        // Retrieve Item Name and Price from Bundle
        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments ().getSerializable ("BUNDLE_PARAMETERS_MAP");

        String selectedProgramName = bundleParametersMap.get ("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME");
        String selectedProgramPrice = bundleParametersMap.get ("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_PRICE");

        double accountBalanceDollars;
        double updatedAccountBalanceDollars;
        double selectedProgramPriceDollars;

        Log.i ("INFO", "Retrieved Payment Parameters for Program [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Currency Code [" + AppManager.getInstance ().appContent.optJSONObject ("app").optString ("currencyCode") + "]");

        // Get Currency Symbol
        String currencySymbol = AppManager.getInstance ().getCurrencySymbol ();

        // Get Account Balance
        String strAccountBalance = AppManager.getInstance ().appContent.optJSONObject ("balance").optString ("balanceAmount");

        // An empty balance counts as zero; a non-numeric one makes Double.valueOf throw
        // NumberFormatException.
        if (strAccountBalance.isEmpty ())
            accountBalanceDollars = 0.00;
        else
            accountBalanceDollars = Double.valueOf (strAccountBalance);

        // Get Selected Program Price
        if ((selectedProgramPrice == null) || (selectedProgramPrice.isEmpty ()))
            selectedProgramPriceDollars = 0.00;
        else
            selectedProgramPriceDollars = Double.valueOf (selectedProgramPrice);

        // Calculate Updated Account Balance
        creditCardChargeAmountDollars = selectedProgramPriceDollars - accountBalanceDollars;

        double minimumChargeAmount = AppManager.getInstance ().getMinimumChargeAmount ();
        // With a minimum of 0.50 and a price of 10: a balance of 3 gives a charge of 7 and a
        // balance of 0; a balance of 9.80 gives a raw charge of 0.20, so 0.50 is charged and the
        // balance becomes 0.30; a balance of 12 gives a charge of 0 and a balance of 2.
        if (creditCardChargeAmountDollars >= minimumChargeAmount)
        {
            // The raw charge is at or above the minimum, so the whole balance is used up.
            updatedAccountBalanceDollars = 0.00;
        }
        else
        if ((creditCardChargeAmountDollars < minimumChargeAmount) && (creditCardChargeAmountDollars > 0.00))
        {
            // Raises a small positive remainder to the minimum, so the balance only has to cover
            // the price minus the minimum.
            creditCardChargeAmountDollars = minimumChargeAmount;
            updatedAccountBalanceDollars = accountBalanceDollars - (selectedProgramPriceDollars - minimumChargeAmount);
        }
        else
        {
            // Reached when the raw charge is zero or negative, meaning the balance pays the whole
            // price.
            creditCardChargeAmountDollars = 0.00;
            updatedAccountBalanceDollars = accountBalanceDollars - selectedProgramPriceDollars;
        }

        Log.i ("INFO", "Account Balance [" + strAccountBalance + "], Account Balance Updated [" + String.format (Locale.US, "%.2f", updatedAccountBalanceDollars) + "], Program Price [" + selectedProgramPrice + "], Credit Card Charge Amount [" + String.format (Locale.US, "%.2f", creditCardChargeAmountDollars) + "]");

        // Keep Program Price as Order Amount
        orderAmountDollars = String.format (Locale.US, "%.2f", selectedProgramPriceDollars);

        // Update Credit Card Charge Amount in Bundle Map
        bundleParametersMap.put ("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_PRICE", String.format (Locale.US, "%.2f", creditCardChargeAmountDollars));

        // Update Account Balance
        if (accountBalanceDollars != updatedAccountBalanceDollars)
            ((BaseActivity) getActivity ()).updateAccountBalance (String.format (Locale.US, "%.2f", updatedAccountBalanceDollars));

        // Check Balance and Charge Amounts
        if (creditCardChargeAmountDollars > 0.00)
        {
            // Part of the balance was used, so the dialog explains the split, and the payment page
            // opens only after OK.
            if (accountBalanceDollars != updatedAccountBalanceDollars)
            {
                // The amount taken from the balance; with a balance of 3 and a price of 10 this is
                // "3.00".
                String strAppliedBalanceDollars = String.format (Locale.US, "%.2f", accountBalanceDollars - updatedAccountBalanceDollars);

                AlertDialog alertDialog = new AlertDialog.Builder (context).create ();
                alertDialog.setTitle (AppManager.getLocalizedString ("com.telrelix.SplashAutoWash.STRING_CONGRATULATIONS"));
                alertDialog.setMessage ("We were able to apply " + currencySymbol + "" + strAppliedBalanceDollars + " from your account balance to this order. The remaining payment amount is " + currencySymbol + "" + String.format (Locale.US, "%.2f", creditCardChargeAmountDollars) + " and your new account balance is " + currencySymbol + "" + String.format (Locale.US, "%.2f", updatedAccountBalanceDollars) + ".");
                alertDialog.setButton (AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener ()
                        {
                            // The payment page is added from here, so it does not appear until the
                            // dialog is dismissed.
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss ();

                                // Display Realex HPP View
                                displayHostedPaymentPage ();
                            }
                        });
                alertDialog.show ();
            }
            else
            {
                // Display Realex HPP View
                displayHostedPaymentPage ();
            }
        }
        else
        {
            // No card charge: the balance covers everything and the order is saved without the
            // payment page. The message shows the balance and price strings as they were received,
            // without formatting.
            AlertDialog alertDialog = new AlertDialog.Builder (context).create ();
            alertDialog.setTitle (AppManager.getLocalizedString ("com.telrelix.SplashAutoWash.STRING_CONGRATULATIONS"));
            alertDialog.setMessage ("Your account balance of " + currencySymbol + "" + strAccountBalance + " was enough to fully cover this " + currencySymbol + "" + selectedProgramPrice + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + "" + String.format (Locale.US, "%.2f", updatedAccountBalanceDollars) + ".");
            alertDialog.setButton (AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener ()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss ();

                            // Invoke Order Processing
                            processSuccessfulPayment ();
                        }
                    });
            alertDialog.show ();
        }
    }

    //******************************************************************************************************
    @Override
    public void onDetach()
    {
        Log.i ("INFO", "Inside CarWashServicesPaymentRealexFragment onDetach...");

        super.onDetach ();

        context = null;
    }

    //******************************************************************************************************
    public void hppManagerCompletedWithResult (RealexConsumerResponse response)
    {
        // Called from outside this class when the hosted payment succeeds; it saves the order the
        // same way as a zero-charge order.
        Log.i ("INFO", "[CarWashServicesPaymentRealexFragment] Realex HPP Operation Succeeded! Response [" + response.toString () + "]");

        processSuccessfulPayment ();
    }

    //******************************************************************************************************
    public void hppManagerFailedWithError (HPPError hppError)
    {
        Log.i ("INFO", "[CarWashServicesPaymentRealexFragment] Realex HPP Operation Failed with Error... Error [" + hppError.getLocalizedMessage () + "]");

        // Display Error Message
        String errorMessage = "Your payment failed with the following error: " + hppError.getLocalizedMessage () + ". Please address the error and try again.";
        // Shows the error, then adds a new payment page so the user can try again.
        displayChargeProcessingError (errorMessage);

        // Display Credit Card Payment View
        displayHostedPaymentPage ();
    }

    //******************************************************************************************************
    public void hppManagerCancelled ()
    {
        Log.i ("INFO", "[CarWashServicesPaymentRealexFragment] Realex HPP Operation Was Cancelled");

        // Display Error Message
        String errorMessage = "Payment cancelled. Please try again in order to purchase this item.";
        // A cancelled payment is treated like a failure: a message, then a fresh payment page.
        displayChargeProcessingError (errorMessage);

        // Display Credit Card Payment View
        displayHostedPaymentPage ();
    }

    //******************************************************************************************************
    private void displayHostedPaymentPage ()
    {
        Log.i ("INFO", "Display Hosted Payment Page...");

        // A fresh manager is configured on each call, including retries after failure or
        // cancellation.
        HPPManager hppManager = new HPPManager ();

        // Retrieve Email Address and Location Id from Shared Preferences
        SharedPreferences sp = AppManager.getInstance ().getSharedPreferences ("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sp.getString ("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sp.getString ("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

        String currencyCode = AppManager.getInstance ().appContent.optJSONObject ("app").optString ("currencyCode");

        // Payment page endpoint, then the app server endpoints that produce the signed request and
        // consume the HPP response.
        hppManager.setHppURL ("https://pay.sandbox.realexpayments.com/pay");
        hppManager.setHppRequestProducerURL ("https://www.appvendor.example/ws/mobile/realexrequestproducer.php");
        hppManager.setHppResponseConsumerURL ("https://www.appvendor.example/ws/mobile/realexresponseconsumer.php");

        // Rounding avoids truncation: 0.29 * 100 is 28.999999999999996, which a plain int cast
        // would turn into 28 instead of 29.
        int creditCardChargeAmountCents = (int) Math.round (creditCardChargeAmountDollars * 100);

        // Set Realex Parameters
        hppManager.setMerchantId ("YOUR_MERCHANT_ID");
        hppManager.setAccount ("internet");
        // The amount goes to HPP as a string of minor units, such as "750" for 7.50.
        hppManager.setAmount (String.valueOf (creditCardChargeAmountCents));
        hppManager.setCurrency (currencyCode);

        // Sent as supplementary data so the order can be matched to this app, location and user.
        hppManager.setSupplementaryData ("appId", AppManager.getInstance ().getAppId ());
        hppManager.setSupplementaryData ("locationId", locationId);
        hppManager.setSupplementaryData ("emailAddress", userEmailAddress);

        // Generate a Fragment for Hosted Payment Page
        Fragment fragment = hppManager.newInstance();

        // Each call adds another HPP fragment to fragment_container_hpp; earlier ones are not
        // removed here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ft.add (R.id.fragment_container_hpp, fragment);
        ft.commit ();
    }

    //******************************************************************************************************
    private void processSuccessfulPayment ()
    {
        Log.i ("INFO", "Process Successful Payment...");

        // Removing only the first hyphen leaves the UUID's first 12 characters as hex, so the
        // 10-character substring is all hex and becomes uppercase.
        String transactionId = UUID.randomUUID ().toString ().replaceFirst ("-", "");
        String orderReferenceId = transactionId.substring (0, 10).toUpperCase ();
        // Each order here holds exactly one program.
        int itemCount = 1;

        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments ().getSerializable ("BUNDLE_PARAMETERS_MAP");
        // Reads the map again from the arguments, so it sees any changes onViewCreated made to it.
        String orderDescription = bundleParametersMap.get ("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME");

        // Save Order Details
        saveOrderDetails (orderReferenceId, itemCount, orderDescription);
    }

    //******************************************************************************************************
    private void displayOrderCompleteAlert (String orderReferenceId)
    {
        Log.i ("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");

        // The save reply can arrive after the fragment is detached; the dialog and navigation are
        // then skipped.
        if (context == null)
            return;

        AlertDialog alertDialog = new AlertDialog.Builder (context).create ();
        alertDialog.setTitle ("Order Complete!");
        alertDialog.setMessage ("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");
        alertDialog.setButton (AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener ()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss ();

                        // Display Next View
                        displayNextView (orderReferenceId);
                    }
                });
        alertDialog.show ();
    }

    //******************************************************************************************************
    private void displayNextView (String orderReferenceId)
    {
        Log.i ("INFO", "Display Next View...");

        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments ().getSerializable ("BUNDLE_PARAMETERS_MAP");
        // Adds the reference id to the arguments map that is passed on to the wash code fragment.
        bundleParametersMap.put ("com.telrelix.SplashAutoWash.KEY_ORDER_REFERENCE_ID", orderReferenceId);

        // Go to Wash Code Fragment
        ((TabsActivity) getActivity ()).displayFragment ("CarWashServicesWashCode", "", false, bundleParametersMap);
    }

    //******************************************************************************************************
    private void displayChargeProcessingError (String errorMessage)
    {
        Log.i ("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");

        // Used for HPP failures and save-order failures alike; the OK button only dismisses the
        // dialog.
        AlertDialog alertDialog = new AlertDialog.Builder (context).create ();
        alertDialog.setTitle ("Error");
        alertDialog.setMessage (errorMessage);
        alertDialog.setButton (AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener ()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss ();
                    }
                });
        alertDialog.show ();
    }

    //******************************************************************************************************
    private void saveOrderDetails (String orderReferenceId, int itemCount, String orderDescription)
    {
        Log.i ("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

        // Retrieve Email Address and Location Id from Shared Preferences
        SharedPreferences sp = AppManager.getInstance ().getSharedPreferences ("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Same preference keys as displayHostedPaymentPage, so the saved order carries the email
        // and location sent to the payment page.
        String userEmailAddress = sp.getString ("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sp.getString ("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

        // Define Web Service Response Listener
        Response.Listener<JSONObject> wsResponseListener =
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse (JSONObject response)
                    {
                        Log.i ("INFO", "Web Service Response (Save Order Details) = [" + response.toString () + "]");

                        try
                        {
                            // getBoolean throws JSONException if "error" is missing or not a
                            // boolean, which lands in the catch below.
                            boolean error = response.getBoolean ("error");

                            // Check if an Error Occurred
                            if (error)
                            {
                                // Display Response Error Message
                                String responseMessage = response.getString ("errorMessage");
                                // A server-side error reply shows the server's own message.
                                displayChargeProcessingError (responseMessage);
                            }
                            else
                            {
                                // Display Order Complete Alert
                                displayOrderCompleteAlert (orderReferenceId);
                            }
                        }
                        catch (JSONException jsonException)
                        {
                            Log.i ("INFO", "Error Parsing JSON (Execute Charge)... Message [" + jsonException.getMessage () + "]");

                            // Display Unexpected Error Message
                            String unexpectedErrorMessage = "An unexpected error occurred when processing your payment. Please contact us at support@appvendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".";
                            // Includes the order reference id, because payment may already have
                            // gone through even though the reply could not be read.
                            displayChargeProcessingError (unexpectedErrorMessage);
                        }
                    }
                };

        // Define Web Service Error Listener
        Response.ErrorListener wsErrorListener =
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse (VolleyError error)
                    {
                        Log.i ("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage () + "]");

                        // Display Unexpected Error Message
                        String unexpectedErrorMessage = "An unexpected error occurred when processing your payment. Please contact us at support@appvendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".";
                        // Network or HTTP failures show the same message with the reference id.
                        displayChargeProcessingError (unexpectedErrorMessage);
                    }
                };

        // Define Web Service Post Parameters
        Map<String, String> params = new HashMap<String, String>();
        // Web service fields; both amounts are strings with two decimals.
        params.put ("appid", AppManager.getInstance ().getAppId ());
        params.put ("email", userEmailAddress);
        params.put ("orderid", orderReferenceId);
        // The charge computed in onViewCreated, which can be 0.00 when the balance covered the
        // order.
        params.put ("chargeamount", String.format (Locale.US, "%.2f", creditCardChargeAmountDollars));
        params.put ("orderamount", orderAmountDollars);
        params.put ("itemcount", String.valueOf (itemCount));
        params.put ("description", orderDescription);
        params.put ("locationid", locationId);
        // No coupon is applied on this path.
        params.put ("couponcode", "");

        // A one-element array of the single program, quantity and title.
        JSONArray orderItemsArray = new JSONArray ();

        Map<String, String> orderItemParams = new HashMap<String, String>();
        orderItemParams.put ("itemquantity", String.valueOf (itemCount));
        orderItemParams.put ("itemtitle", orderDescription);

        JSONObject orderItem = new JSONObject (orderItemParams);
        orderItemsArray.put (orderItem);

        // The items array is added as a JSON string inside the body, not as a nested array.
        params.put ("orderitems", orderItemsArray.toString ());

        // Invoke Web Service
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest ("https://www.appvendor.example/ws/mobile/saveorderdetails.php", new JSONObject (params), wsResponseListener, wsErrorListener);
        // A non-null JSON body makes Volley send this request as a POST; caching is turned off for
        // it.
        jsonObjectRequest.setShouldCache (false);

        // Volley delivers the response and error listeners on the main thread, so they can show
        // dialogs directly.
        AppManager.getInstance ().httpRequestQueue.add (jsonObjectRequest);

        Log.i ("INFO", "Invoked Web Service at URL [https://www.appvendor.example/ws/mobile/saveorderdetails.php], Post Parameters [" + params.toString () + "]");
    }

    //******************************************************************************************************
}
