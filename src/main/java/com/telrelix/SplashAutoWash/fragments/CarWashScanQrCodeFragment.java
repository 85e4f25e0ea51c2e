/*
 * Shows a signed-in user the QR code they present at the car wash, or sends a signed-out user to
 * the account overview screen instead. For a signed-out user, onViewCreated passes the calling
 * fragment's id, title and back-button flag to that screen with its sign-up texts, and returns
 * before filling any view. Otherwise it fills the toolbar title, a welcome line, instructions from
 * the app content and a QR image fetched with Picasso from a URL built from the app id and the
 * user's email. Between onStart and onStop the window runs at full brightness and a receiver
 * listens for app content broadcasts. refreshView shows the user id. When the id is missing it
 * asks the activity to reload app content, and the receiver calls refreshView again when that
 * reload's broadcast arrives.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.BaseActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

public class CarWashScanQrCodeFragment extends Fragment
{
    /**
     * Set by either onAttach overload and cleared in onDetach; Picasso loads the QR image through
     * it.
     */
    Context context;
    /**
     * Assigned only on the signed-in path of onViewCreated; refreshView writes the user id into
     * it.
     */
    TextView qrCodeId;
    /**
     * A new instance is made in each onStart, and onStop unregisters that same instance.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Window brightness saved in onStart and written back in onStop; the platform's "no override"
     * value is restored as it was found.
     */
    float currentScreenBrightness;

    //******************************************************************************************************
    @Override
    public void onAttach (Context context)
    {
        super.onAttach (context);

        Log.i ("INFO", "Inside CarWashScanQrCodeFragment onAttach(Context)...");

        // Both overloads end here, so the stored context does not depend on which attach callback
        // the platform calls.
        onAttachToContext (context);
    }

    //******************************************************************************************************
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach (Activity activity)
    {
        super.onAttach (activity);

        Log.i ("INFO", "Inside CarWashScanQrCodeFragment onAttach(Activity)...");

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

        Log.i ("INFO", "Inside CarWashScanQrCodeFragment onCreate...");
    }

    //******************************************************************************************************
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i ("INFO", "Inside CarWashScanQrCodeFragment onCreateView...");

        View view = inflater.inflate (R.layout.fragment_car_wash_scan_qr_code, container, false);

        return view;
    }

    //******************************************************************************************************
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        Log.i ("INFO", "Inside CarWashScanQrCodeFragment onViewCreated...");

        // The same preferences supply the login flag, first name and email used further down.
        SharedPreferences sp = AppManager.getInstance ().getSharedPreferences ("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        boolean bUserIsLoggedIn = sp.getBoolean ("com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", false);
        // The arguments bundle is required here; a missing key gives null or false.
        String preLoginFragmentId = getArguments ().getString ("FRAGMENT_ID");
        String preLoginMenuItemTitle = getArguments ().getString ("MENU_ITEM_TITLE");
        boolean preLoginIncludesBackButton = getArguments ().getBoolean ("INCLUDE_BACK_BUTTON");

        // Signed-out path: hands the fragment id, title and back-button flag to the account
        // overview under the pre-login keys, with the texts that screen shows.
        if (!bUserIsLoggedIn)
        {
            HashMap<String, String> bundleParamsMap = new HashMap<> ();
            bundleParamsMap.put ("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            bundleParamsMap.put ("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            // The map holds only strings, so the boolean travels as "Y" or "N".
            bundleParamsMap.put ("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludesBackButton ? "Y" : "N");

            // Account Overview
            bundleParamsMap.put ("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            bundleParamsMap.put ("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
            bundleParamsMap.put ("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            bundleParamsMap.put ("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");
            bundleParamsMap.put ("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

            ((TabsActivity) getActivity ()).displayFragment ("AccountOverview", "Welcome", preLoginIncludesBackButton, bundleParamsMap);

            // Returning here leaves this fragment's views unfilled and qrCodeId unassigned.
            return;
        }

        // Update Toolbar Title
        TextView tvTitle = (TextView) view.findViewById (R.id.top_toolbar_car_wash_scan_qr_code_title);
        tvTitle.setText (getArguments ().getString ("MENU_ITEM_TITLE"));

        // Update Welcome Message Title
        String welcome = AppManager.getLocalizedString ("com.telrelix.SplashAutoWash.STRING_WELCOME");
        // An empty default makes a missing first name fall into the first branch below.
        String firstName = sp.getString ("com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME", "");

        // With a localized string of "Hello", an empty name gives "Hello!" and a name N gives
        // "Hello, N!".
        if (firstName.isEmpty ())
            welcome = welcome + "!";
        else
            welcome = welcome + ", " + firstName + "!";

        TextView tvWelcomeMessage = (TextView) view.findViewById (R.id.text_car_wash_scan_qr_code_welcome);
        tvWelcomeMessage.setText (welcome);
        
        // Update Instructions Text
        JSONObject carWashMembershipSectionObject = AppManager.getInstance ().appContent.optJSONObject ("carwashmembership");
        // optString returns an empty string when the key is absent, so the instructions view is
        // then blank.
        String carWashScanQrCodeInstructions = carWashMembershipSectionObject.optString ("carWashScanQrCodeInstructions");

        TextView tvInstructions = (TextView) view.findViewById (R.id.text_car_wash_scan_qr_code_instructions);
        tvInstructions.setText (carWashScanQrCodeInstructions);

        // Show QR Code Image
        String appId = AppManager.getInstance ().getAppId ();
        String userEmail = sp.getString ("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        // Uri.encode escapes the email so characters such as "@" or "+" keep their meaning inside
        // the query; the app id is appended as is.
        String qrUrl = "https://www.appvendor.example/ws/mobile/getqrcode.php" + "?appid=" + appId + "&email=" + Uri.encode (userEmail);

        ImageView imgCarWashScanQrCode = (ImageView) view.findViewById (R.id.img_car_wash_scan_qr_code);

        // Picasso downloads the image off the main thread and sets it into the ImageView when it
        // arrives.
        Picasso.with (context)
                .load (qrUrl)
                .into (imgCarWashScanQrCode);

        // Show QR Code ID
        qrCodeId = (TextView) view.findViewById (R.id.text_car_wash_scan_qr_code_id);
        // Must run after qrCodeId is assigned, because refreshView writes into it.
        refreshView ();
    }

    //******************************************************************************************************
    @Override
    public void onStart ()
    {
        Log.i ("INFO", "Inside CarWashScanQrCodeFragment onStart...");

        super.onStart ();

        // Increase Screen Brightness
        WindowManager.LayoutParams layout = getActivity ().getWindow ().getAttributes ();
        // The old value is kept before it is overwritten so onStop can put it back; 1F is full
        // brightness for this window only.
        currentScreenBrightness = layout.screenBrightness;
        layout.screenBrightness = 1F;
        getActivity ().getWindow ().setAttributes (layout);

        // Register Receiver for Catching App Content Updates
        IntentFilter filter = new IntentFilter ();
        filter.addAction ("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // The receiver holds this fragment so it can call refreshView when the user id update
        // arrives.
        broadcastReceiver = new CarWashScanQrCodeFragmentReceiver (this);
        getActivity ().registerReceiver (broadcastReceiver, filter);
    }

    //******************************************************************************************************
    @Override
    public void onStop ()
    {
        Log.i ("INFO", "Inside CarWashScanQrCodeFragment onStop...");

        super.onStop ();

        // Return Screen Brightness
        WindowManager.LayoutParams layout = getActivity ().getWindow ().getAttributes ();
        // Restores the brightness captured in the matching onStart.
        layout.screenBrightness = currentScreenBrightness;
        getActivity ().getWindow ().setAttributes (layout);

        // Cancel Registration for Receiver
        getActivity ().unregisterReceiver (broadcastReceiver);
    }

    //******************************************************************************************************
    @Override
    public void onDetach()
    {
        Log.i ("INFO", "Inside CarWashScanQrCodeFragment onDetach...");

        super.onDetach ();

        // Cleared so the fragment keeps no reference to the activity after it is detached.
        context = null;
    }

    //******************************************************************************************************
    private void refreshView ()
    {
        Log.i ("INFO", "Refresh Scan QR Code View...");

        // org.json's optString returns the text "null" for a JSON null, which is why that string
        // is checked below.
        String currentUserId = AppManager.getInstance ().appContent.optJSONObject ("settings").optString ("userId");

        // A missing id triggers an app content reload tagged SOURCE_UPDATED_USER_ID, and the view
        // shows blank text until the receiver's broadcast calls this method again.
        if ((currentUserId == null) || ("null".equals (currentUserId)))
        {
            ((BaseActivity) getActivity ()).getAppContent ("com.telrelix.SplashAutoWash.SOURCE_UPDATED_USER_ID");
            currentUserId = "";
        }

        qrCodeId.setText (currentUserId);
    }

    //******************************************************************************************************
    public void onBackPressed ()
    {
        Log.i ("INFO", "On Back Pressed... [" + this.toString () + "]");

        // Plays the click through the fragment's root view, which must exist when this is called.
        getView ().playSoundEffect (SoundEffectConstants.CLICK);

        // Go to Home Dashboard
        ((TabsActivity) getActivity ()).displayFragment ("HomeDashboard", "", false, null);
    }

    //******************************************************************************************************
    public class CarWashScanQrCodeFragmentReceiver
            extends BroadcastReceiver
    {
        /**
         * The fragment whose view this receiver refreshes.
         */
        private CarWashScanQrCodeFragment fragment = null;

        //**************************************************************************************************
        public CarWashScanQrCodeFragmentReceiver (CarWashScanQrCodeFragment fragment)
        {
            this.fragment = fragment;
        }

        //**************************************************************************************************
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();

            Log.i ("", "CarWashScanQrCodeFragmentReceiver Got Intent Action [" + action + "]");

            // Only this action is registered in onStart, but the check keeps other actions from
            // reaching the extras lookup.
            if (action.equals ("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED"))
            {
                Bundle bundle = intent.getExtras ();
                // The broadcast must carry a SOURCE extra; only SOURCE_UPDATED_USER_ID triggers a
                // refresh, and other sources are ignored.
                String source = bundle.getString ("com.telrelix.SplashAutoWash.SOURCE");
                if (source.equals ("com.telrelix.SplashAutoWash.SOURCE_UPDATED_USER_ID"))
                    fragment.refreshView ();
            }
        }
    }

    //******************************************************************************************************
}
