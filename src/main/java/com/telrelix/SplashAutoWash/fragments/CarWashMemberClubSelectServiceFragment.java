/*
 * Builds one button per program that the checked-in location offers under the selected member
 * plan, taking the location id from shared preferences and the programs from
 * AppManager.appContent. Tapping a button writes the program's and the location's details into the
 * parameter map this screen received and passes that map on to the CarWashMemberClubPostCheckIn
 * screen.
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

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the wash programs of the checked-in location that the member's plan includes. A tap hands
 * the program on to the post check-in screen, which routes it by its activation method.
 */
public class CarWashMemberClubSelectServiceFragment extends Fragment
{
    /**
     * The context the program buttons are created with; set by the attach callbacks and cleared in
     * onDetach.
     */
    Context context;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Serves platform versions that do not call onAttach(Context); where both callbacks run, the
     * second one stores the same context again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_select_service, container, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onViewCreated...");

        // Every button's click writes into this one map object and forwards it, so each tap
        // overwrites the same keys an earlier tap set.
        final HashMap<String, String> parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedPlanId = parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID");

        TextView locationNameText = view.findViewById(R.id.text_car_wash_member_club_select_service_location_name);
        locationNameText.setText(parametersMap.get("com.telrelix.SplashAutoWash.KEY_LOCATION_NAME"));

        LinearLayout programsContainer = view.findViewById(R.id.container_car_wash_member_club_programs);

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Only a location whose id equals this saved value gets buttons; if none matches, the
        // container stays empty.
        String currentLocationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");

        JSONArray locationsJsonArray = AppManager.getInstance().appContent.optJSONArray("locations");

        for (int i = 0; i < locationsJsonArray.length(); i++)
        {
            final JSONObject location = locationsJsonArray.optJSONObject(i);

            // The loop does not stop at the first match, so each entry sharing the id adds its
            // programs.
            if (!location.optString("locationId").equals(currentLocationId))
            {
                continue;
            }

            JSONArray programsJsonArray = location.optJSONArray("programs");

            // A location without a programs array adds nothing, since the null check ends the loop
            // before any index is read.
            for (int j = 0; (programsJsonArray != null) && (j < programsJsonArray.length()); j++)
            {
                final JSONObject program = programsJsonArray.optJSONObject(j);

                JSONArray memberPlanIds = program.optJSONArray("memberPlanIds");

                boolean includedInPlan = false;

                // Example: with memberPlanIds ["P1","P3"] and selected plan "P3", the second entry
                // matches; a program without a memberPlanIds array is left out, and so is every
                // program when the selected plan id is null, because equals(null) is false.
                for (int k = 0; (memberPlanIds != null) && (k < memberPlanIds.length()); k++)
                {
                    if (memberPlanIds.optString(k).equals(selectedPlanId))
                    {
                        includedInPlan = true;
                    }
                }

                if (!includedInPlan)
                {
                    continue;
                }

                // Built with the stored context, which is set by this point because onViewCreated
                // runs while the fragment is attached.
                Button programButton = new Button(context);
                programButton.setText(program.optString("programName"));
                programButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed Program [" + program.optString("programId") + "]...");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // Values are read at tap time from the captured JSON objects; optString
                        // turns a missing field into an empty string.
                        parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", program.optString("programId"));
                        parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", program.optString("programName"));
                        parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID", program.optString("serviceId"));
                        parametersMap.put("com.telrelix.SplashAutoWash.KEY_ACTIVATION_METHOD", program.optString("activationMethod"));
                        parametersMap.put("com.telrelix.SplashAutoWash.KEY_POS_TYPE", location.optString("posType"));
                        parametersMap.put("com.telrelix.SplashAutoWash.KEY_BARCODE_TYPE", location.optString("barcodeType"));
                        // Fixed values mark a plain member wash, with no extras, discount club "N"
                        // and no order reference, overwriting whatever the map held under these
                        // keys.
                        parametersMap.put("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", "");
                        parametersMap.put("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");
                        parametersMap.put("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");

                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubPostCheckIn", "", false, parametersMap);
                    }
                });
                programsContainer.addView(programButton);
            }
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onDetach...");

        super.onDetach();

        context = null;
    }
}
