/*
 * Shows a disclaimer that the user must acknowledge with a switch before Continue can be used.
 * onViewCreated reads a parameter map from the fragment arguments and fills the disclaimer text
 * from the "styles" object of the shared app content. It then wires up the back button, the switch
 * and the Continue button. refreshView runs once during setup and again on every switch change,
 * setting the button's enabled state and background from the switch. Back returns to the fragment
 * id stored in the map, and Continue passes the same map on to plan selection.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;

import java.util.HashMap;

public class CarWashMemberClubDisclaimerFragment extends Fragment
{
    /**
     * Set by both onAttach overloads and cleared in onDetach.
     */
    Context context;
    TextView disclaimerText;
    Switch switchAcknowledge;
    Button continueButton;

    /**
     * Both attach overloads route into onAttachToContext, so the field is set whichever attach
     * callback the platform invokes.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onCreateView...");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_disclaimer, container, false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onViewCreated...");
        // The caller must supply arguments holding this map, because both click handlers
        // dereference it. It is final so the anonymous listeners can capture it.
        final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        ImageView backButtonImageView = view.findViewById(R.id.img_car_wash_member_club_disclaimer_back_button);
        backButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                Log.i("INFO", "Pressed BACK");
                button.playSoundEffect(SoundEffectConstants.CLICK);
                // Returns to whichever fragment id the caller recorded; CarWashMemberClubFragment
                // records "CarWashMemberClub".
                String previousFragmentId = parametersMap.get("com.telrelix.SplashAutoWash.KEY_PREVIOUS_FRAGMENT_ID");
                ((TabsActivity)getActivity()).displayFragment(previousFragmentId, "", false, null);
            }
        });

        disclaimerText = view.findViewById((R.id.text_wash_club_disclaimer));
        // optString yields "" for a missing key, so the layout's built-in disclaimer text stays
        // unless the style supplies a non-empty value.
        String disclaimerTextValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerText");
        if(!disclaimerTextValue.isEmpty()) {
            disclaimerText.setText(disclaimerTextValue);
        }

        switchAcknowledge = view.findViewById(R.id.switch_acknowledge);
        // This runs before the listener is attached, so it fires no callback; the view always
        // starts unacknowledged.
        switchAcknowledge.setChecked(false);
        switchAcknowledge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("INFO", "Switch Enabled [" + isChecked + "]");
                refreshView();

            }
        });

        continueButton = (Button)view.findViewById(R.id.button_wash_club_disclaimer_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                Log.i("INFO", "Pressed CONTINUE!");
                button.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
            }
        });

        // Needed because setChecked(false) above ran before the listener existed, so Continue
        // would otherwise keep its layout state.
        this.refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onDetach...");
        super.onDetach();

        this.context = null;
    }

    /**
     * Starts from the disabled drawable. When the switch is on, it uses a gradient from two style
     * colors, or the enabled drawable if either color is unusable. It then applies both the
     * enabled state and the background.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        boolean enableButton = switchAcknowledge.isChecked();
        // Below Lollipop the one-argument getDrawable is used, since the overload that takes a
        // theme exists only from API 21.
        Drawable drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        if(enableButton == true) {
            String topLeftColorCode = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String bottomRightColorCode = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // A color is usable only if it is non-null, not the literal text "null" that optString
            // returns for a JSON null, non-empty, and contains "rgb". For example,
            // "rgb(0,120,200)" passes while "#0078C8" falls back to the enabled drawable.
            boolean validTopLeftColorCode  = ((topLeftColorCode != null) && (!"null".equals(topLeftColorCode)) && (!topLeftColorCode.isEmpty()) && (topLeftColorCode.indexOf("rgb") >= 0)) ? true : false;
            boolean validBottomRightColorCode  = ((bottomRightColorCode != null) && (!"null".equals(bottomRightColorCode)) && (!bottomRightColorCode.isEmpty()) && (bottomRightColorCode.indexOf("rgb") >= 0)) ? true : false;
            if((validTopLeftColorCode == true) && (validBottomRightColorCode == true)) {
                int[] colors = new int[2];
                colors[0] = AppManager.getInstance().getColorWithRGB(topLeftColorCode);
                colors[1] = AppManager.getInstance().getColorWithRGB(bottomRightColorCode);

                // TOP_BOTTOM blends colors[0] at the top into colors[1] at the bottom, and the 8
                // dp corner radius is converted to pixels first.
                drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                ((GradientDrawable) drawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) drawable).setShape(GradientDrawable.RECTANGLE);
            } else {
                drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        // The enabled state tracks the switch exactly, so unchecking it later disables Continue
        // again and restores the disabled background.
        continueButton.setEnabled(enableButton);
        continueButton.setBackground(drawable);
    }
}
