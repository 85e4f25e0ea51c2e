/*
 * Shows a running member wash at the machine and polls a status web service every 1.5 seconds for
 * the transaction id stored in shared preferences, updating an elapsed-time label until the
 * service reports completion. onStart starts the Timer and onStop cancels it. Error dialogs from
 * polling stop it and restart it when the user taps OK, and startTimer does nothing while a Timer
 * is already held. The Stop button asks for confirmation, then posts a stop request. The screen
 * moves on only when a later poll reports the transaction complete: the stored timer keys are then
 * cleared and the screen from nextFragmentId is shown. Key names come from the protected
 * storedKeys.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubQrCodeTimerCountUpFragment extends Fragment {


    /**
     * Host context, set on attach and cleared on detach; used to build every dialog and to load
     * the animations and the logo.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Assigned in onViewCreated and written only inside runOnUiThread by updateDisplayTimer.
     */
    TextView timerLabel;
    /**
     * Disabled after a confirmed stop; re-enabled by each poll that finds the wash still running,
     * or by a stop reply that carries an error.
     */
    Button stopButton;
    /**
     * Non-null only while polling; startTimer and stopTimer use null to tell whether a Timer is
     * running, because a cancelled Timer cannot be scheduled again.
     */
    Timer timer;

    /*-------------*/
    /** Lifecycle **/
    /*-------------*/
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both onAttach overloads store the context the same way, so the field is set whichever one
     * the platform calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onCreateView...");
        return layoutInflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer_count_up, viewGroup, false); // Return the view used by the fragment.
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onViewCreated...");
        // The program name is read from the first stored key, which the pre-scan screen writes
        // under the same name; an empty label shows if nothing was saved.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String  programName = sharedPreferences.getString(storedKeys()[0], "");
        // The logo URL is read from the carwashmembership section of the app content each time the
        // view is created.
        String logoUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        // Display the Application Logo.
        ImageView imageView_AppLogo = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(logoUrl).into(imageView_AppLogo);

        // Display the selected program at the machine.
        TextView textView_ProgramName = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
        textView_ProgramName.setText(programName);

        // Reference the label showing the current count up time.
        timerLabel = (TextView) view.findViewById(R.id.text_car_wash_qr_code_count_up_timer);

        // Set-up the Stop Button.
        stopButton = (Button) view.findViewById(R.id.button_qr_code_count_up_timer_stop);
        // The stop request is sent only after the user confirms with Yes; No just closes the
        // dialog and changes nothing.
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view)  {
                Log.i("INFO", "Pressed STOP...");
                view.playSoundEffect(SoundEffectConstants.CLICK);   // play click sound effect
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Ready to Stop?");
                alertDialog.setMessage("Tap \"Yes\" to confirm you are ready to stop the machine.");
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Disabling first keeps a second tap from sending another stop request
                        // while this one is pending.
                        stopButton.setEnabled(false);
                        stopCountUpTransaction();
                    }
                });
                alertDialog.show();
            }
        });

        // Load animations.
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Reference the text fields.
        TextView textView_Thankyou = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);
        TextView textView_Instructions = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);

        // Start Animations
        imageView_AppLogo.startAnimation(slideInTopFadeInAnimation);
        // One left-slide Animation instance is shared by three views, so they slide in together.
        textView_Thankyou.startAnimation(slideInLeftFadeInAnimation);
        textView_ProgramName.startAnimation(slideInLeftFadeInAnimation);
        textView_Instructions.startAnimation(slideInLeftFadeInAnimation);
        stopButton.startAnimation(slideInBottomFadeInAnimation);

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onStart...");
        super.onStart();
        // Polling runs only between onStart and onStop, so it pauses while the fragment is stopped
        // and resumes with a fresh Timer.
        startTimer();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onStop...");
        super.onStop();
        stopTimer();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onDetach...");
        super.onDetach();
        context = null;  // Remove reference to context.
    }


    /*-------------------*/
    /** Private Methods **/
    /*-------------------*/
    private void startTimer() {
        Log.i("INFO","Start Timer");
        // The null check means repeated calls, from onStart or from dialog OK buttons, never start
        // a second Timer.
        if (this.timer == null) {
            this.timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    getQrCodeTimerTransactionStatus();
                }
            };
            // The first poll comes after 1.5 s, then one every 1.5 s on the Timer's own thread;
            // each tick sends a new request whether or not the previous one has answered.
            this.timer.schedule(timerTask, 1500, 1500);
        }
    }

    private void stopTimer() {
        Log.i("INFO","Stop Timer");
        if (this.timer != null) {
            this.timer.cancel();
            // Clearing the field lets the next startTimer build a new Timer, since cancel cannot
            // be undone.
            this.timer = null;
        }
    }

    /**
     * Posting through runOnUiThread keeps the label write on the UI thread whatever thread
     * delivered the response; the null check skips the update once the fragment has no activity.
     */
    private void updateDisplayTimer(final int timeElapsedSeconds) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Example: 125 seconds gives floor(125/60.0) = 2 minutes and 125 % 60 = 5,
                    // padded to "05", so the label reads 2:05. Minutes are neither padded nor
                    // capped, so 3600 seconds shows 60:00.
                    int timeElapsedMinutes = ((int)Math.floor(timeElapsedSeconds / 60.0));
                    int timeElapsedSecondsMod = (timeElapsedSeconds % 60);
                    String displayTimeMinutes = String.valueOf(timeElapsedMinutes);
                    String displayTimeSeconds = (timeElapsedSecondsMod < 10) ? "0" + String.valueOf(timeElapsedSecondsMod) : String.valueOf(timeElapsedSecondsMod);
                    timerLabel.setText(displayTimeMinutes + ":" + displayTimeSeconds);
                    Log.i("INFO","Update Display Timer [" + timerLabel.getText().toString() + "]");
                }
            });
        }
    }

    /**
     * Replaces this screen through the host TabsActivity with the screen named by nextFragmentId,
     * passing no parameters.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");
        ((TabsActivity)getActivity()).displayFragment(nextFragmentId(), "", false, null);
    }

    /**
     * The stored keys of the running timer, in this order: its program name, its transaction id, its count-up flag,
     * then its other values. The single-wash count-up keeps its timer under other keys.
     */
    protected String[] storedKeys() {
        // Other methods rely on these indices: 0 is read for the program name in onViewCreated, 1
        // is the transaction id sent in both requests, and 2 is the one boolean cleared by
        // resetStoredParameters.
        return new String[] {
                "com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME",
                "com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID",
                "com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED",
                "com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID",
                "com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID",
                "com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID",
                "com.telrelix.SplashAutoWash.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID"};
    }

    /** The screen shown once the wash is over. */
    protected String nextFragmentId() {
        return "CarWashMemberClubSummary";
    }

    /**
     * Sets the count-up flag at index 2 to false and every other key to an empty string, so its
     * indices must match the order of storedKeys. commit writes synchronously, so the keys are
     * cleared before the next screen opens.
     */
    private void resetStoredParameters()  {
        Log.i("INFO", "Reset Stored Parameters");
        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        String[] storedKeys = storedKeys();
        for (int i = 0; i < storedKeys.length; i++) {
            if (i == 2) {
                editor.putBoolean(storedKeys[i], false);
            } else {
                editor.putString(storedKeys[i], "");
            }
        }
        editor.commit();
    }

    /**
     * Only forwards to stopQrCodeTimer. The Timer keeps running during the stop request, so a
     * later status poll is what reports completion.
     */
    private void stopCountUpTransaction() {
        Log.i("INFO", "Stop Count Up Transaction");
        stopQrCodeTimer();
    }

    /**
     * Shows a polling error. Polling pauses while the dialog is open and resumes on OK.
     */
    private void displayPollingErrorAlert(final String message) {
        // Stopping first keeps further ticks from opening more error dialogs while this one is
        // open.
        stopTimer();
        displayErrorAlert(message, true);
    }

    /**
     * resumePollingOnOk is true for status-poll failures. It is false for stop-request failures,
     * which leave the running Timer as it is.
     */
    private void displayErrorAlert(final String message, final boolean resumePollingOnOk) {
        Log.i("INFO", "Display Error Alert ["+message+"]");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                if (resumePollingOnOk) {
                    startTimer();
                }
            }
        });
        alertDialog.show();
    }


    /*------------------*/
    /** Web Services **/
    /*-----------------*/
    private void getQrCodeTimerTransactionStatus() {
        // Runs on every Timer tick. The transaction id is read again on each call, so an empty id
        // is sent if the key was cleared or never saved.
        Log.i("INFO","Get QR Code Timer Transaction Status");
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String transactionId = sharedPreferences.getString(storedKeys()[1], "");
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", transactionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Get QR Code Timer Transaction Status) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    // transactionComplete is read before error is checked. Any reply that lacks
                    // it, even an error reply, goes to the JSONException branch and its generic
                    // alert.
                    final String sTransactionComplete = response.getString("transactionComplete");
                    // On an error reply, polling stops while the message shows. On OK, a complete
                    // transaction is cleared and left; otherwise polling resumes.
                    if (error) {
                        stopTimer();
                        String errorMessage = response.getString("errorMessage");
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Error Occurred");
                        alertDialog.setMessage(errorMessage);
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The comparison is exact and case-sensitive; any value other than
                                // "Y" counts as still running.
                                if (sTransactionComplete.equals("Y")) {
                                    resetStoredParameters();
                                    displayNextView();
                                } else {
                                    startTimer();
                                }
                            }
                        });
                        alertDialog.show();
                    } else if (sTransactionComplete.equals("Y")) {
                        resetStoredParameters();
                        stopTimer();
                        String userFirstName = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME", "");
                        // An empty stored first name gives the message without a name.
                        String messageString = (userFirstName.isEmpty() ? "Your member wash is now complete. Thank you for your visit!" : "Your member wash is now complete. Thank you for your visit, " + userFirstName + "!");
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(messageString);
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });
                        alertDialog.show();
                        stopButton.setText("Finished");
                    } else {
                         // Update the timer.
                        String timeElapsedSeconds = response.getString("timeElapsedSeconds");
                        // Still running: the elapsed seconds arrive as a string field and are
                        // parsed to an int for the label.
                        updateDisplayTimer(Integer.valueOf(timeElapsedSeconds));
                        // Re-enabling Stop on every in-progress tick undoes the disable from a
                        // confirmed stop while the machine keeps running.
                        stopButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Get QR Code Timer Transaction Status)... Message [" + e.getMessage() + "]");
                    // A malformed reply pauses polling until the user taps OK.
                    displayPollingErrorAlert("An unexpected error occurred when attempting to check the timer on your selected machine. Please try again or contact support if the error continues.");
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Get QR Code Timer Transaction Status)... Error Message [" + error.getMessage() + "]");
                // Network and HTTP failures take the same path as malformed replies.
                displayPollingErrorAlert("An unexpected error occurred when attempting to check the timer on your selected machine. Please try again or contact support if the error continues.");
            }
        };

        String url = "https://www.carwash-service.example/ws/iotdevice/timeractivation/gettransactionstatus.php";
        // With a non-null JSON body, this Volley constructor sends a POST whose body is {"id":
        // transactionId}.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, new JSONObject(parameters), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Headers are built when the request is sent, so the access token current at that
                // moment is used.
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        // Caching is off so every tick gets a fresh status from the server.
        jsonRequest.setShouldCache(false);
        // A retry count of -1 means Volley makes no retry; the next Timer tick serves as the next
        // attempt.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO","Invoked Web Service at URL ["+url+"], Post Parameters [" +parameters.toString()+ "]");

    }

    /**
     * Posts the same id to the stop endpoint. Only failures are handled here; completion is left
     * to the status poll.
     */
    private void stopQrCodeTimer() {
        Log.i("INFO","Stop QR Code Timer");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String transactionId = sharedPreferences.getString(storedKeys()[1], "");
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", transactionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Stop QR Code Timer) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    // A reply without error changes nothing on screen.
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Error Occurred");
                        alertDialog.setMessage(errorMessage);
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        // Re-enabled so the user can try the stop again after an error reply.
                        stopButton.setEnabled(true);
                    }
                 } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Stop QR Code Timer)... Message [" + e.getMessage() + "]");
                    // Stop failures show an alert without touching polling. The Stop button stays
                    // disabled until the next in-progress poll re-enables it.
                    displayErrorAlert("An unexpected error occurred when attempting to stop the timer on your selected machine. Please try again or contact support if the error continues.", false);
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Stop QR Code Timer)... Error Message [" + error.getMessage() + "]");
                // Same alert and handling as a malformed stop reply.
                displayErrorAlert("An unexpected error occurred when attempting to stop the timer on your selected machine. Please try again or contact support if the error continues.", false);
            }
        };

        String url = "https://www.carwash-service.example/ws/iotdevice/timeractivation/stoptimer.php";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, new JSONObject(parameters), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO","Invoked Web Service at URL ["+url+"], Post Parameters [" +parameters.toString()+ "]");

    }


}
