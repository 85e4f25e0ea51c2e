/*
 * Shows the member's selected program before the QR code scan and passes the wash parameters on.
 * onViewCreated takes the parameter map from the fragment arguments. It saves the program id,
 * name, plan id, vehicle id and discount club order reference under the member QR code timer keys
 * in shared preferences, and shows the program name with the logo. The scan button passes the same
 * map to the scan screen. The count-up screen reads these keys through storedKeys and clears them
 * when the wash ends; the transaction id and count-up flag are not written here.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class CarWashMemberClubQrCodeTimerFragment extends Fragment {


    /**
     * Host context, set on attach and cleared on detach; used to load the logo and the animations.
     */
    Context context;
    FrameLayout frameLayout;

    /*-------------*/
    /** Lifecycle **/
    /*-------------*/
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both onAttach overloads store the context the same way, so the field is set whichever one
     * the platform calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onCreateView...");
        return layoutInflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer, viewGroup, false); // Return the view used by the fragment.
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onViewCreated...");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The arguments must hold a HashMap under BUNDLE_PARAMETERS_MAP. The cast is unchecked, so
        // each value read below has to be a String.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String programId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
        String programName = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME");
        String planId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID");
        String vehicleId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID");
        // Only the discount club order reference is given a default. A missing entry becomes an
        // empty string, the same value the count-up screen writes when it clears these keys.
        String discountClubOrderReferenceId = (parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null ? "" : (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID"));

        // Save the selected parameters for subsequent views.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // These key names must match entries of the count-up screen's storedKeys, which reads the
        // program name back and clears them all after the wash.
        editor.putString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", programId);
        editor.putString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", programName);
        editor.putString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", planId);
        editor.putString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", vehicleId);
        editor.putString("com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", discountClubOrderReferenceId);
        // commit writes synchronously, so the values are saved before the user can move on to the
        // scan screen.
        editor.commit();
        String logoUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        // Display the Application Logo.
        ImageView imageView_AppLogo = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        // The logo URL comes from the carwashmembership section of the app content, and Picasso
        // loads it into the image view asynchronously.
        Picasso.with(context).load(logoUrl).into(imageView_AppLogo);

        // Display the selected program.
        TextView textView_ProgramName = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
        // The name shown here comes from the arguments, not from preferences.
        textView_ProgramName.setText(programName);

        // Set-up the Scan QR Code Button.
        Button button = (Button) view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);
        // The scan screen receives the full parameter map, not only the values saved above.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view)  {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);   // play click sound effect

                // Navigate the user to the QR Code Timer Scan view.
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimerScan", "", false, parametersMap);
            }
        });

        // Load animations.
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Reference the text fields.
        TextView textView_Thankyou = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);
        TextView textView_Instructions = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);

        // Start Animations.
        imageView_AppLogo.startAnimation(slideInTopFadeInAnimation);
        // One left-slide Animation instance is shared by three views, so they slide in together.
        textView_Thankyou.startAnimation(slideInLeftFadeInAnimation);
        textView_ProgramName.startAnimation(slideInLeftFadeInAnimation);
        textView_Instructions.startAnimation(slideInLeftFadeInAnimation);
        button.startAnimation(slideInBottomFadeInAnimation);

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onDetach...");
        super.onDetach();
        context = null;  // Remove reference to context.
    }


}
