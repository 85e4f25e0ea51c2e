/*
 * Shows the screen where a member starts a club wash by scanning the kiosk's QR code, using a
 * parameters map passed in the fragment arguments. onViewCreated saves the discount-club selection
 * and any member-extras order reference to shared preferences, then writes the stored extras
 * reference back into the map. It fills the logo, program name and instructions from AppManager's
 * app content JSON, may give the scan button a two-color gradient, starts entry animations and may
 * speak a configured prompt. Pressing the button passes the map to TabsActivity to show the scan
 * fragment.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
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

@SuppressWarnings("unused")
public class CarWashMemberClubQrCodeAutomaticFragment extends Fragment {
    /**
     * Host context, set by both onAttach overloads and cleared in onDetach; Picasso and animation
     * loading in onViewCreated rely on it being set.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * Both attach overloads funnel into onAttachToContext, so the context is stored whichever one
     * the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onViewCreated...");

        // The arguments must hold a HashMap under BUNDLE_PARAMETERS_MAP; each value read below is
        // cast to String, so a value of another type throws ClassCastException.
        Bundle bundle = getArguments();

        HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String programId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
        final String programName = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME");
        String planId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PLAN_ID");
        String vehicleId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_VEHICLE_ID");
        String orderReferenceId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        String discountClub = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String posType = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE");
        // Defaults to empty so the isEmpty test below works when the arguments carry no extras
        // reference.
        String memberExtrasOrderReferenceId = "";

        if (parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null)
            memberExtrasOrderReferenceId = (String) parametersMap.get("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");

        // discountClub must be present, and only the exact value "Y" stores the selection; the
        // saved values outlive this fragment for later screens or launches.
        if (discountClub.equals("Y"))
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", programId);
            editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", programName);
            editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", planId);
            editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", vehicleId);
            editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", orderReferenceId);
            editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", posType);
            // commit writes synchronously, so the values are on disk before the screen continues.
            editor.commit();
        }

        // A non-empty reference overwrites the stored one; otherwise whatever an earlier visit
        // stored stays in place.
        if (!memberExtrasOrderReferenceId.isEmpty())
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", memberExtrasOrderReferenceId);
            editor.commit();
        }

        // Reads back the stored reference, so the map handed to the scan screen always has this
        // key: if the arguments lack it but an earlier visit stored "A1", the map gets "A1"; if
        // nothing was ever stored, it gets "".
        parametersMap.put("com.telrelix.SplashAutoWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", ""));

        // optString returns an empty string when the key is absent, which Picasso receives as the
        // URL.
        String logoImageURLString = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);

        // Picasso loads the image asynchronously and sets it on the view when ready.
        Picasso.with(context).load(logoImageURLString).into(appLogoImageView);

        TextView carWashMemberClubProgramNameTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);

        carWashMemberClubProgramNameTextView.setText(programName);

        // A final alias so the anonymous click listener can capture the map.
        final HashMap finalParametersMap = parametersMap;
        Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);

        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            // The host activity must be a TabsActivity or the cast throws; the map, including the
            // extras reference set above, goes on to the scan fragment.
            public void onClick(View view) {
                Log.i("INFO", "Pressed SCAN QR CODE...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomaticScan", "", false, finalParametersMap);
            }
        });

        String buttonEnabledBackgroundColorTopLeftString = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRightString = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // The gradient is used only when both style strings are non-empty, not the text "null"
        // (which optString can return for a JSON null), and contain "rgb". Example: top-left
        // "rgb(0,120,255)" with an empty bottom-right leaves this false, so the button keeps its
        // layout background.
        boolean setGradientBackgroundColors = false;

        if ((buttonEnabledBackgroundColorTopLeftString != null) && (!"null".equals(buttonEnabledBackgroundColorTopLeftString)) && (!buttonEnabledBackgroundColorTopLeftString.isEmpty())) {
            if (buttonEnabledBackgroundColorTopLeftString.indexOf("rgb") >= 0)
                setGradientBackgroundColors = true;
        }

        if (setGradientBackgroundColors)
        {
            if ((buttonEnabledBackgroundColorBottomRightString == null) || ("null".equals(buttonEnabledBackgroundColorBottomRightString)) || (buttonEnabledBackgroundColorBottomRightString.isEmpty()))
                setGradientBackgroundColors = false;
            else
            if (buttonEnabledBackgroundColorBottomRightString.indexOf("rgb") < 0)
                setGradientBackgroundColors = false;
        }

        if (setGradientBackgroundColors)
        {
            // The first color is the top-left style and the second the bottom-right; with
            // TOP_BOTTOM orientation the first color is drawn at the top.
            int[] colors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeftString), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRightString)};

            GradientDrawable colorsDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

            // An 8 dp radius converted to pixels by AppManager, so the rounding looks the same
            // across screen densities.
            colorsDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            colorsDrawable.setShape(GradientDrawable.RECTANGLE);

            scanQrCodeButton.setBackground(colorsDrawable);
        }

        // The slide-in-left animation object is shared by three text views below, so they animate
        // together.
        Animation animationSlideInTopAndFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation animationSlideInLeftAndFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation animationSlideInBottomAndFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView carWashMemberClubThankYouTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);
        TextView carWashMemberClubInstructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);

        String qrCodeActivationInstructionsString = AppManager.getInstance().appContent.optJSONObject("styles").optString("qrCodeActivationInstructionsWashClub");

        // Built-in instructions are used when the styles section has no
        // qrCodeActivationInstructionsWashClub text.
        if (qrCodeActivationInstructionsString.isEmpty())
            qrCodeActivationInstructionsString = "Ready to start your wash?\n\nJust press the button below\nwhen the wash is available\nand scan the QR code\non the payment kiosk";

        carWashMemberClubInstructionsTextView.setText(qrCodeActivationInstructionsString);

        appLogoImageView.startAnimation(animationSlideInTopAndFadeIn);
        carWashMemberClubThankYouTextView.startAnimation(animationSlideInLeftAndFadeIn);
        carWashMemberClubProgramNameTextView.startAnimation(animationSlideInLeftAndFadeIn);
        carWashMemberClubInstructionsTextView.startAnimation(animationSlideInLeftAndFadeIn);
        scanQrCodeButton.startAnimation(animationSlideInBottomAndFadeIn);

        // Speech is triggered only when the styles section supplies a non-empty prompt.
        String speakTextMemberWashRedemptionQrCodeAutomatic = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextMemberWashRedemptionQrCodeAutomatic");

        if (!speakTextMemberWashRedemptionQrCodeAutomatic.isEmpty())
            AppManager.getInstance().speakText(speakTextMemberWashRedemptionQrCodeAutomatic);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStop...");

        super.onStop();
    }

    /**
     * The context reference is dropped after detaching so the fragment does not hold on to the
     * departed host.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onDetach...");

        super.onDetach();

        context = null;
    }
}
