/*
 * Shows a sign-in form whose heading texts come from the caller's parameter map, checks the email
 * and password, and sends them to the sign-in web service through the shared Volley queue. On
 * success it saves the login state and access token in shared preferences, asks the activity to
 * reload app content, and waits for the matching content-received broadcast before showing the
 * screen named by the pre-login keys. The awaitingSignedInContent flag ties these steps together:
 * signedIn sets it, the receiver acts only while it is set, and returnToPreLoginScreen clears it.
 * The receiver exists only between onStart and onStop, so broadcasts are heard only while the
 * screen is started.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.BaseActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in and hands them back to the screen that sent them here (KEY_PRE_LOGIN_FRAGMENT_ID).
 * Callers pass the texts to show; the ones a caller leaves out are hidden.
 */
public class AccountOverviewFragment extends Fragment {

    /**
     * Stored by the attach callbacks and cleared in onDetach; it is the context used for error
     * dialogs.
     */
    Context context;
    EditText emailAddressInput, passwordInput;
    TextView signInMessageText;
    Button signInButton;
    BroadcastReceiver broadcastReceiver;
    /**
     * True only between a successful sign-in and the first matching content broadcast, so content
     * broadcasts that arrive at other times are ignored.
     */
    boolean awaitingSignedInContent = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside AccountOverviewFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * On newer platform versions the framework calls both attach callbacks for a single attach;
     * each only stores the context, so the second call changes nothing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside AccountOverviewFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside AccountOverviewFragment onStart...");
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new AccountOverviewFragmentReceiver(this);
        // Registered on the host activity, so onStop must unregister it from that same activity.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside AccountOverviewFragment onStop...");
        super.onStop();
        // A broadcast sent while the fragment is stopped is missed, and awaitingSignedInContent
        // stays set until a later matching broadcast arrives.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountOverviewFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_account_overview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountOverviewFragment onViewCreated...");

        // A text key missing from the map yields null, which displayText treats the same as an
        // empty string.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        displayText((TextView) view.findViewById(R.id.text_account_overview_title), parametersMap.get("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE"));
        displayText((TextView) view.findViewById(R.id.text_account_overview_description), parametersMap.get("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION"));
        displayText((TextView) view.findViewById(R.id.text_account_sign_in_description), parametersMap.get("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION"));

        emailAddressInput = (EditText) view.findViewById(R.id.input_account_sign_in_email_address);
        emailAddressInput.setHint(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_EMAIL_ADDRESS"));
        passwordInput = (EditText) view.findViewById(R.id.input_account_sign_in_password);
        passwordInput.setHint(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_PASSWORD"));
        signInMessageText = (TextView) view.findViewById(R.id.text_account_sign_in_message);

        signInButton = (Button) view.findViewById(R.id.button_account_sign_in);
        signInButton.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_SIGN_IN"));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                Log.i("INFO", "Pressed SIGN IN...");
                button.playSoundEffect(SoundEffectConstants.CLICK);
                signInButtonPressed();
            }
        });
    }

    private void displayText(TextView textView, String text) {
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
        }
    }

    private void signInButtonPressed() {
        // The email is trimmed before it is checked and sent, but the password is used exactly as
        // typed, so spaces at its ends are kept.
        String emailAddress = emailAddressInput.getText().toString().trim();
        String password = passwordInput.getText().toString();

        // Checks run in order and stop at the first failure, so an invalid email shows only the
        // email message even when the password is also empty.
        if (!((BaseActivity) getActivity()).isValidEmail(emailAddress)) {
            displaySignInMessage("Please enter a valid email address.");
            return;
        }
        if (password.isEmpty()) {
            displaySignInMessage("Please enter your password.");
            return;
        }
        // Hides any message left by an earlier refused attempt before the request goes out.
        signInMessageText.setVisibility(View.GONE);
        signIn(emailAddress, password);
    }

    private void displaySignInMessage(String message) {
        Log.i("INFO", "Sign In Refused... Message [" + message + "]");
        signInMessageText.setText(message);
        signInMessageText.setVisibility(View.VISIBLE);
    }

    private void signIn(final String emailAddress, String password) {
        HashMap<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("deviceid", AppManager.getInstance().getStoredDeviceId());
        postParameters.put("email", emailAddress);
        postParameters.put("password", password);

        String url = "https://ws.mobileservice.example/ws/mobile/signin.php";

        Response.Listener<JSONObject> signInRequestSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Sign In) = [" + response.toString() + "]");
                try {
                    // getBoolean throws when "error" is missing or not readable as a boolean,
                    // which lands in the catch and shows the generic alert; accessToken is
                    // required the same way, while a missing firstName becomes an empty string.
                    if (response.getBoolean("error")) {
                        displaySignInErrorAlert(response.getString("message"));
                    } else {
                        signedIn(emailAddress, response.optString("firstName"), response.getString("accessToken"));
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Sign In)... Message [" + e.getMessage() + "]");
                    displaySignInErrorAlert("An unexpected error occurred while signing you in. Please try again.");
                }
            }
        };

        Response.ErrorListener signInRequestError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and non-success HTTP statuses both end here with the same
                // generic alert.
                Log.i("INFO", "Error in Web Service Response (Sign In)... Error Message [" + error.getMessage() + "]");
                displaySignInErrorAlert("An unexpected error occurred while signing you in. Please try again.");
            }
        };

        // With a non-null JSON body this Volley constructor sends a POST of that body; caching is
        // turned off so each attempt reaches the server.
        JsonObjectRequest signInRequest = new JsonObjectRequest(url, new JSONObject(postParameters), signInRequestSuccess, signInRequestError);
        signInRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(signInRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Email [" + emailAddress + "]");
    }

    private void signedIn(String emailAddress, String firstName, String accessToken) {
        Log.i("INFO", "Signed In... Email [" + emailAddress + "]");
        // commit() writes synchronously, so the login state and token are stored before
        // getAppContent is called below.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", true);
        editor.putString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", emailAddress);
        editor.putString("com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME", firstName);
        editor.putString("com.telrelix.SplashAutoWash.KEY_ACCESS_TOKEN", accessToken);
        editor.commit();

        // A user who left this screen while the request ran stays signed in where they went.
        if (getActivity() == null) {
            return;
        }

        // The screen the user came from is shown once the content carries the member's figures.
        awaitingSignedInContent = true;
        ((BaseActivity) getActivity()).getAppContent("com.telrelix.SplashAutoWash.SOURCE_ACCOUNT_SIGN_IN_REFRESH");
    }

    private void returnToPreLoginScreen() {
        awaitingSignedInContent = false;
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String preLoginFragmentId = parametersMap.get("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID");
        String preLoginMenuItemTitle = parametersMap.get("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE");
        // Only the exact string "Y" turns the back button on; "y", "yes" or a missing key all give
        // false.
        boolean preLoginIncludeBackButton = "Y".equals(parametersMap.get("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON"));
        Log.i("INFO", "Return to Pre Login Screen [" + preLoginFragmentId + "]");
        ((TabsActivity) getActivity()).displayFragment(preLoginFragmentId, preLoginMenuItemTitle, preLoginIncludeBackButton, null);
    }

    private void displaySignInErrorAlert(String message) {
        Log.i("INFO", "Display Sign In Error Alert... Message [" + message + "]");
        // A response can arrive after onDetach cleared the context; the alert is then skipped,
        // because a dialog needs a live context.
        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside AccountOverviewFragment onDetach...");
        super.onDetach();

        context = null;
    }

    /**
     * Keeps the fragment it was built with and calls its private returnToPreLoginScreen, which a
     * nested class may do; it only hears the one action added to the filter in onStart.
     */
    public class AccountOverviewFragmentReceiver extends BroadcastReceiver {
        private AccountOverviewFragment fragment = null;

        public AccountOverviewFragmentReceiver(AccountOverviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("INFO", "AccountOverviewFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // The source extra names the request that produced the content; if the extra is absent
            // it is null, which matches neither accepted value.
            String source = intent.getStringExtra("com.telrelix.SplashAutoWash.SOURCE");
            // Content asked for on a device with no saved location comes back under the location refresh it leads to.
            if (fragment.awaitingSignedInContent && ("com.telrelix.SplashAutoWash.SOURCE_ACCOUNT_SIGN_IN_REFRESH".equals(source)
                    || "com.telrelix.SplashAutoWash.SOURCE_UPDATED_LOCATION_REFRESH".equals(source))) {
                fragment.returnToPreLoginScreen();
            }
        }
    }
}
