package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipWashCodeFragment extends Fragment
{
    Context context;

    String sCarWashServiceId, sCarWashProgramId, sCarWashProgramName, sWashCode, sBarcodeValue;

    FrameLayout frameLayout;
    TextView programName, washCodeValue;
    ImageView barcodeImageView;
    Button finishedButton;

    float currentScreenBrightness;

    //Attach the current Context backing this Fragment to its parent Activity
    @Override
    public void onAttach(Context contextPK)
    {
        super.onAttach(contextPK);

        //Report Lifecycle Event and Save the Activity
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Context)...");

        onAttachToContext(contextPK);
    }

    //Attach the current Context backing this Fragment to its parent Activity
    @Override
    public void onAttach(Activity activityPK)
    {
        super.onAttach(activityPK);

        //Report Lifecycle Event and Save the Activity
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Activity)...");

        onAttachToContext(activityPK);
    }

    //Save the current Context backing this Fragment for later use
    private void onAttachToContext(Context contextPK)
    {
        //Save the Context Used to Back this Fragment
        this.context = contextPK;
    }

    //Create the Fragment
    @Override
    public void onCreate(Bundle savedInstanceStatePK)
    {
        super.onCreate(savedInstanceStatePK);

        //Report Lifecycle Event
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreate...");
    }

    //Return the View to be Used as the UI
    @Override
    public View onCreateView(LayoutInflater inflaterPK, ViewGroup containerPK, Bundle savedInstanceStatePK)
    {
        //Report Lifecycle Event
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreateView...");

        //Inflate the Layout for the Car Wash Membership Wash Code Fragment
        return inflaterPK.inflate(R.layout.fragment_car_wash_membership_wash_code, containerPK, false);
    }

    //Load Content into UI Once Defined
    @Override
    public void onViewCreated(View viewPK, Bundle savedInstanceStatePK)
    {
        //Report Lifecycle Event
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onViewCreated...");

        try
        {
            //Get the URL for the Background Image and Make It Accessible
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            final ImageView backgroundImage = new ImageView(viewPK.getContext());
            frameLayout = (FrameLayout)viewPK.findViewById(R.id.fragment_car_wash_membership_wash_code_container);

            //Use Picasso to Retrieve the Background Image
            Picasso.with(viewPK.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
            {
                //Apply Loaded Background Image Once Retrieved
                @Override
                public void onSuccess()
                {
                    //Report Successful Image Load
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    //Retrieve Blur Image Setting (If Provided) and Determine Course of Action
                    final String blurImageSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    if (blurImageSetting.isEmpty() == false && (blurImageSetting.isEmpty() || blurImageSetting.equals("Y") == false))
                    {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                    else
                    {
                        //Apply a Blur Effect to the Background Image (and Apply to Background of Fragment)
                        try
                        {
                            //Retrieve Bitmap from Background Image
                            Bitmap smallBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();

                            //Scale Down Bitmap
                            int width = (int)((double)smallBitmap.getWidth() * 0.25d);
                            int height = (int)((double)smallBitmap.getHeight() * 0.25d);
                            smallBitmap = Bitmap.createScaledBitmap(smallBitmap, width, height, false);

                            //Blur the Image
                            smallBitmap = AppManager.getInstance().blurImage(smallBitmap);

                            //Scale Up the Bitmap
                            width = (int)((double)smallBitmap.getWidth() * 4d);
                            height = (int)((double)smallBitmap.getHeight() * 4d);
                            smallBitmap = Bitmap.createScaledBitmap(smallBitmap, width, height, false);

                            //Replace Background Image with Blurred Image
                            backgroundImage.setImageBitmap(smallBitmap);

                            //Apply Background Image to Fragment Body
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError oomError)
                        {
                            //Report Error and Apply Background without Blur
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oomError.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }

                //Handle Image Load Failure
                @Override
                public void onError()
                {
                    //Report Image Load Error
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            //Get the URL for the Logo Image
            String logoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");

            //Get the Image View Object for the Logo Image
            ImageView appLogo = (ImageView)viewPK.findViewById(R.id.img_car_wash_membership_app_logo);

            //Load and Apply the Logo Image
            Picasso.with(context).load(logoImageUrl).into(appLogo);

            //Get a Reference to Other Main UI Elements on the View
            programName = (TextView)viewPK.findViewById(R.id.text_car_wash_membership_program_name);

            //Initialize Wash Code, and Barcode Value
            sWashCode = ".....";
            sBarcodeValue = "";

            //Retrieve the Car Wash Parameters Passed to this Fragment (If Provided)
            HashMap<String, Serializable> parameters = (HashMap<String, Serializable>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            if (parameters != null)
            {
                //Store the Selected Car Wash Service and Program Provided by the User
                sCarWashServiceId = (String)parameters.get("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID");
                sCarWashProgramId = (String)parameters.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
                sCarWashProgramName = (String)parameters.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME");
            }

            //Retrieve Existing/Restored Wash Code, Barcode Value, and Program Information (If Currently Available)
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            final String washCodePK = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_WASH_CODE", "");
            final String barcodeValuePK = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE", "");
            final String carWashServiceId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID", "");
            final String carWashProgramId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", "");
            final String carWashProgramName = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", "");

            //Determine Whether to Load an Existing Wash or Retrieve a New One Based on Stored Wash Code
            if (washCodePK.isEmpty() == false)
            {
                //Report Restoration of Existing Wash Code View
                Log.i("INFO", "Restoring Wash Code View... Wash Code [" + washCodePK + "], Program ID [" + carWashProgramId + "], Program Name [" + carWashProgramName + "]");

                //Load Existing Wash Code and Barcode
                sWashCode = washCodePK;
                sBarcodeValue = barcodeValuePK;
                sCarWashServiceId = carWashServiceId;
                sCarWashProgramId = carWashProgramId;
                sCarWashProgramName = carWashProgramName;
            }

            //Get References to Remaining UI Elements
            washCodeValue = (TextView)viewPK.findViewById(R.id.text_car_wash_membership_wash_code);
            barcodeImageView = (ImageView)viewPK.findViewById(R.id.img_car_wash_membership_barcode);
            finishedButton = (Button)viewPK.findViewById(R.id.button_car_wash_membership_finished);
            finishedButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View viewPK)
                {
                    //Report Button Press and Provide Button Click Feedback
                    Log.i("INFO", "Pressed FINISHED...");
                    viewPK.playSoundEffect(SoundEffectConstants.CLICK);

                    //Determine Whether User Can Immediately Return to Check-In Screen or Must Confirm First
                    if (sCarWashProgramId.equals("vacuum") == true)
                    {
                        //Clear Cached Parameters and Return to Car Wash Membership Check-In View
                        resetStoredParameters();
                        ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                    }
                    else
                    {
                        //Advise User to Ensure Wash Has Been Used and Get Permission to Return to Check-In Screen
                        final AlertDialog dialog = new AlertDialog.Builder(context).create();
                        dialog.setTitle("Finished Your Wash?");
                        dialog.setMessage("Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.");
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogPK, int which)
                            {
                                //Do Nothing and Dismiss
                                dialogPK.dismiss();
                            }
                        });
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogPK, int which)
                            {
                                //Dismiss Dialog, Clear Cached Parameters, and Return to Car Wash Membership Check-In View
                                dialogPK.dismiss();
                                resetStoredParameters();
                                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                            }
                        });
                        dialog.show();
                    }
                }
            });

            //Refresh View
            refreshView();

            //Retrieve Wash Code (If Applicable)
            if (washCodePK.isEmpty() == true)
            {
                //Obtain a New Wash Code from Backend Web Service for the Selected Program and Service
                getCarWashCode(sCarWashProgramId, sCarWashServiceId);
            }

            //Retrieve Label References
            TextView thankYouText = (TextView)viewPK.findViewById(R.id.text_car_wash_membership_thank_you);
            TextView instructionsText = (TextView)viewPK.findViewById(R.id.text_car_wash_membership_instructions);

            //Apply Formatting Settings (If Provided)
            String carWashTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashButtonBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            //Apply Text Color (If Provided)
            if (carWashTextColor.isEmpty() == false && carWashTextColor.indexOf("rgb") >= 0)
            {
                //Apply Text Color to Labels
                int textColor = AppManager.getInstance().getColorWithRGB(carWashTextColor);
                thankYouText.setTextColor(textColor);
                programName.setTextColor(textColor);
                instructionsText.setTextColor(textColor);
                washCodeValue.setTextColor(textColor);
            }

            //Apply Button Background Color (If Provided)
            if (carWashButtonBackgroundColor.isEmpty() == false && carWashButtonBackgroundColor.indexOf("rgb") >= 0)
            {
                //Apply Background Color to Button
                int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashButtonBackgroundColor);
                GradientDrawable backgroundDrawable = new GradientDrawable();
                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(backgroundColor);
                finishedButton.setBackground(backgroundDrawable);
            }

            //Load In Animations to Use to Introduce UI Elements
            Animation animationInFadeFromTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation animationInFadeFromLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation animationInFadeFromBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            //Apply In Animation to UI Elements
            appLogo.startAnimation(animationInFadeFromTop);
            thankYouText.startAnimation(animationInFadeFromLeft);
            programName.startAnimation(animationInFadeFromLeft);
            instructionsText.startAnimation(animationInFadeFromLeft);
            finishedButton.startAnimation(animationInFadeFromBottom);
        }
        catch (JSONException jsonException)
        {
            //Report Error
            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    //Automatically Increase Screen Brightness When Fragment Appears
    @Override
    public void onStart()
    {
        //Report Lifecycle Event
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStart...");

        //Invoke Super Implementation at Beginning
        super.onStart();

        //Get Current Screen Brightness
        WindowManager.LayoutParams windowLayoutParametersPK = getActivity().getWindow().getAttributes();
        currentScreenBrightness = windowLayoutParametersPK.screenBrightness;

        //Retrieve Setting for "Display Wash Barcode" and Determine Whether This Logic Should Be Executed
        final String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (displayWashBarcode.isEmpty() == false && displayWashBarcode.equals("Y") == true)
        {
            //Increase Screen Brightness and Apply Parameters to Application Window
            windowLayoutParametersPK.screenBrightness = 1F;
            getActivity().getWindow().setAttributes(windowLayoutParametersPK);
        }
    }

    //Restore Previous Screen Brightness When Fragment Disappears
    @Override
    public void onStop()
    {
        //Report Lifecycle Event
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStop...");

        //Invoke Super Implementation at Beginning
        super.onStop();

        //Restore Previous Brightness Level and Apply Parameters to Application Window
        WindowManager.LayoutParams windowLayoutParametersPK = getActivity().getWindow().getAttributes();
        windowLayoutParametersPK.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(windowLayoutParametersPK);
    }

    //Detach the Context Backing this Fragment
    @Override
    public void onDetach()
    {
        //Report Lifecycle Event and Invoke Super Implementation
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onDetach...");
        super.onDetach();

        //Clear Context Used By This Fragment
        context = null;
    }

    //Method to Reload Car Wash Membership Wash Code UI Elements Based on Class References
    private void refreshView()
    {
        //Report View Refresh and Apply Program Name and Wash Code Value
        Log.i("INFO", "Refresh View...");
        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        //Retrieve Setting for "Display Wash Barcode" and Confirm Barcode Value Has Been Provided
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (displayWashBarcode.isEmpty() == false && displayWashBarcode.equals("Y") == true && sBarcodeValue.isEmpty() == false)
        {
            //Construct Barcode Vendor URL Using Barcode Value and Assign to Image View
            String barcodeURL = "https://www.appvendor.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=code39&sizefactor=5";
            Picasso.with(context).load(barcodeURL).into(barcodeImageView);
        }

        //Report Display Barcode Setting and Barcode Value
        Log.i("INFO", "Display Barcode [" + displayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");
    }

    //Method to Clear Any Persisted Wash Code and Program Values
    private void resetStoredParameters()
    {
        //Report Method Invocation
        Log.i("INFO", "Reset Stored Parameters");

        //Clear Stored Wash Code Keys
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", "");
        editor.commit();
    }

    //Method to Show an Error Alert to the User Related to Failing to Retrieve Wash Code
    private void displayWashCodeErrorAlert(String alertMessage)
    {
        //Report Method Invocation
        Log.i("INFO", "Display Wash Code Error Alert [" + alertMessage + "]");

        //Determine Context for Dialog to Use
        if (getActivity() == null)
        {
            return;
        }
        Context dialogContext = getActivity();

        //Display an Alert With the Provided Message and Cancel/Call Support Options
        final AlertDialog dialog = new AlertDialog.Builder(dialogContext).create();
        dialog.setTitle("Oops!");
        dialog.setMessage(alertMessage);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogPK, int whichButtonPK)
            {
                //Dismiss Dialog and Return User to Car Wash Membership Check-In Fragment
                dialogPK.dismiss();
                if (getActivity() != null)
                {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogPK, int whichButtonPK)
            {
                //Dismiss Dialog and Invoke Platform's Phone Application
                dialogPK.dismiss();
                callSupport();
            }
        });
        dialog.show();
    }

    //Method to Call the Support Number
    private void callSupport()
    {
        //Report Method Invocation
        Log.i("INFO", "Call Support...");

        //Construct Intent to Launch Phone Application and Assign Support Number
        Intent operatingSystemIntent = new Intent(Intent.ACTION_DIAL);
        operatingSystemIntent.setData(Uri.parse("tel:555-555-0100"));

        //Start Intent
        startActivity(operatingSystemIntent);
    }

    //Method to Communicate with the Remote API Web Service to Retrieve a Wash Code for the Provided User Info
    private void getCarWashCode(String carWashProgramId, String carWashServiceId)
    {
        //Report Method Invocation
        Log.i("INFO", "Get Car Wash Code... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId + "]");

        //Retrieve User E-mail Address, Previously Captured Location ID, and Client Timestamp
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
        String clientTimestamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        //Construct Web Service URL and Invoke the Backend Web Service
        String methodName = "/ws/mobile/getcarwashcode.php";
        String parameters = "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(userEmailAddress) + "&programid=" + Uri.encode(carWashProgramId) + "&serviceid=" + Uri.encode(carWashServiceId) + "&localtime=" + clientTimestamp;
        String getCarWashCodeWebService = "https://www.appvendor.example" + methodName + parameters;

        //Define Callback for Success
        Response.Listener<JSONObject> getCarWashCodeWebServiceSuccessListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonObject)
            {
                //Report Success
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + jsonObject.toString() + "]");

                //Process Success Response
                try
                {
                    //Confirm Service Did Not Produce an Error
                    boolean isError = jsonObject.getBoolean("error");
                    if (isError == true)
                    {
                        //Show Error Message Provided by Server
                        final String errorMessage = jsonObject.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else
                    {
                        //Extract Wash Code and Barcode Value
                        final String washCode = jsonObject.getString("washCode");
                        final String barcodeValue = jsonObject.getString("barcodeValue");
                        if (getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    //Update UI with Wash Code Retrieved from Backend Web Service
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    refreshView();
                                }
                            });
                        }
                        else
                        {
                            //Update View Directly
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            refreshView();
                        }

                        //Persist Wash Code, Barcode Value, and Program Information
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE", washCode);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_WASH_BARCODE", barcodeValue);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        if (sCarWashProgramId.equals("vacuum") == false)
                        {
                            editor.putInt("com.telrelix.SplashAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", sharedPreferences.getInt("com.telrelix.SplashAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1);
                        }
                        editor.commit();
                    }
                }
                catch (JSONException jsonException)
                {
                    //Report Error
                    Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
                }
            }
        };

        //Define Callback for Failure
        Response.ErrorListener getCarWashCodeWebServiceFailureListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError errorPK)
            {
                //Report Error
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + errorPK.getMessage() + "]");

                //Display Error Alert to User
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        //Execute Web Service Call
        JsonObjectRequest getCarWashCodeRequest = new JsonObjectRequest(getCarWashCodeWebService, null, getCarWashCodeWebServiceSuccessListener, getCarWashCodeWebServiceFailureListener);
        getCarWashCodeRequest.setShouldCache(false);
        getCarWashCodeRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1F));
        AppManager.getInstance().httpRequestQueue.add(getCarWashCodeRequest);

        //Report Web Service Invocation
        Log.i("INFO", "Invoked Web Service at URL [" + getCarWashCodeWebService + "]");
    }
}
