/*
 * Builds one button per wash program of the location whose id is stored in shared preferences,
 * reading programs from the app content that AppManager holds. Each click copies the program's
 * fields into a fresh map, using the keys and fallbacks in PROGRAM_PARAMETERS, then adds the
 * location's POS and barcode types. It then asks TabsActivity to display the payment screen that
 * Constants.PAYMENT_PROCESSOR selects. The context saved on attach is what the buttons are built
 * with, and onDetach drops it.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.telrelix.SplashAutoWash.utilities.Constants;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the wash programs of the checked-in location. A tap hands the program on to the payment
 * screen of the payment processor, under the keys the payment screens read.
 */
public class CarWashServicesSelectServiceFragment extends Fragment {

    /** Map key (less "com.telrelix.SplashAutoWash.KEY_"), program field, value when the program has none. */
    static final String[][] PROGRAM_PARAMETERS = {
            {"SELECTED_PROGRAM_ID", "programId", ""},
            {"SELECTED_SERVICE_ID", "serviceId", ""},
            {"SELECTED_PROGRAM_NAME", "programName", ""},
            {"SELECTED_PROGRAM_PRICE", "programPrice", ""},
            {"ACTIVATION_METHOD", "activationMethod", ""},
            {"TIME_CHARGE", "timeCharge", "N"},
            {"HIDE_PRICE", "hidePrice", "N"},
            {"VEHICLE_REQUIRED", "vehicleRequired", "N"},
            {"PRE_AUTHORIZATION_AMOUNT", "preAuthorizationAmount", "0"},
            {"APPLY_DISCOUNT", "applyDiscount", "N"},
            {"DISCOUNT_PRICE", "discountPrice", ""},
            {"SELECTED_PROGRAM_PER_MINUTE", "perMinute", "N"},
            {"CHECK_OUT_OF_SERVICE", "checkOutOfService", "N"},
            {"APPLY_SALES_TAX", "applySalesTax", "N"},
            {"SALES_TAX_AMOUNT", "salesTaxAmount", "0.00"},
            {"RAIN_CHECK_ENABLED", "rainCheckEnabled", "N"}
    };

    /**
     * Set by either onAttach overload and cleared in onDetach. onViewCreated builds the program
     * buttons with it, so it must be set before the view is created, which the attach-before-view
     * lifecycle order provides.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Kept alongside the Context overload so the context is stored whichever overload the platform
     * calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_select_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onViewCreated...");

        // Precondition: the arguments hold a HashMap under BUNDLE_PARAMETERS_MAP. Only the
        // location name is read from it; the programs come from the app content, not from the map.
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        TextView locationNameText = (TextView) view.findViewById(R.id.text_car_wash_services_select_service_location_name);
        locationNameText.setText((String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_LOCATION_NAME"));

        LinearLayout programsContainer = (LinearLayout) view.findViewById(R.id.container_car_wash_services_programs);

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The location comes from the stored check-in id rather than from the arguments. When
        // nothing is stored, the default "" is what each locationId below is compared against.
        String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

        // Assumes the content holds a locations array. Every location is scanned, not just the
        // first match, so two locations sharing the id would both add their programs.
        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {

            // Final so the click listener created below can read this location's posType and
            // barcodeType.
            final JSONObject location = locations.optJSONObject(i);
            if (!location.optString("locationId").equals(locationId)) {
                continue;
            }

            JSONArray programs = location.optJSONArray("programs");
            // A location without a programs array adds no buttons; the null check sits in the loop
            // condition, so such a location is simply passed over.
            for (int j = 0; programs != null && j < programs.length(); j++) {

                final JSONObject program = programs.optJSONObject(j);

                Button programButton = new Button(context);
                // Label is the name, two spaces, the currency symbol and the price string as
                // stored, unformatted; e.g. Basic Wash at 8.00 with symbol $ reads "Basic Wash
                // $8.00".
                programButton.setText(program.optString("programName") + "  " + AppManager.getInstance().getCurrencySymbol() + program.optString("programPrice"));
                programButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed Program [" + program.optString("programId") + "]...");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // A new map per tap. Each key is the prefix plus the first column, and
                        // each value is the program field in the second column, or the third
                        // column when the program lacks it; e.g. a program without timeCharge
                        // gives KEY_TIME_CHARGE = "N".
                        HashMap extras = new HashMap();
                        for (String[] parameter : PROGRAM_PARAMETERS) {
                            extras.put("com.telrelix.SplashAutoWash.KEY_" + parameter[0], program.optString(parameter[1], parameter[2]));
                        }
                        extras.put("com.telrelix.SplashAutoWash.KEY_POS_TYPE", location.optString("posType"));
                        // Barcode type falls back to code39 when the location has none, while a
                        // missing posType becomes "".
                        extras.put("com.telrelix.SplashAutoWash.KEY_BARCODE_TYPE", location.optString("barcodeType", "code39"));

                        // Only REALEX picks the Realex screen; every other processor, MONERIS
                        // included, goes to the Stripe payment screen.
                        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
                            ((TabsActivity) getActivity()).displayFragment("CarWashServicesPaymentRealex", "", false, extras);
                        } else {
                            ((TabsActivity) getActivity()).displayFragment("CarWashServicesPaymentStripe", "", false, extras);
                        }
                    }
                });
                // Buttons are appended in the order of the programs array, so that order is the
                // on-screen order.
                programsContainer.addView(programButton);
            }
        }
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onDetach...");
        super.onDetach();

        // Dropped so the fragment keeps no reference to its host once detached; the next attach
        // sets it again.
        this.context = null;
    }
}
