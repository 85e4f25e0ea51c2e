package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.BaseActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the stored-value card balance and a row of reload amounts built from app content. It hands
 * the chosen amount and bonus to the payment screen, and redirects logged-out users to the account
 * screen.
 */
public class BalanceMonerisFragment extends Fragment
{
    BroadcastReceiver           broadcastReceiver;

    Context                     context;

    FrameLayout                 frameLayout;

    TextView                    virtualCardBalance;
    HorizontalScrollView        reloadButtonScrollview;
    LinearLayout                reloadButtonContainer;
    TextView                    paymentAmount;
    Button                      selectPaymentMethodButton;

    /**
     * Null means no reload amount is selected. The payment button is enabled only when this is
     * non-null.
     */
    String selectedReloadAmount = null;
    /**
     * An empty string means the selected amount has no bonus.
     */
    String selectedBonusAmount  = "";

    public BalanceMonerisFragment()
    {
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // onAttach -- Fragment Life Cycle Method
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach( Context context )
    {
        final String METHOD_NAME = "onAttach(Context)";

        super.onAttach( context );

        Log.i( "INFO", "Inside BalanceMonerisFragment " + METHOD_NAME + "..." );

        onAttachToContext( context );
    }

    /**
     * Both onAttach overrides store the context, so it is set whichever one the platform calls.
     * When both run, the same value is simply assigned twice.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach( Activity activity )
    {
        final String METHOD_NAME = "onAttach(Activity)";

        super.onAttach( activity );

        Log.i( "INFO", "Inside BalanceMonerisFragment " + METHOD_NAME + "..." );

        onAttachToContext( activity );
    }

    private void onAttachToContext( Context context )
    {
        this.context = context;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // onCreate -- Fragment Life Cycle Method
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        final String METHOD_NAME = "onCreate";

        super.onCreate( savedInstanceState );

        Log.i( "INFO", "Inside BalanceMonerisFragment " + METHOD_NAME + "..." );
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // onCreateView -- Fragment Life Cycle Method
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView( LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState )
    {
        final String METHOD_NAME = "onCreateView";

        Log.i( "INFO", "Inside BalanceMonerisFragment " + METHOD_NAME + "..." );

        // attachToRoot is false because the fragment's container adds the returned view.
        return layoutInflater.inflate( R.layout.fragment_balance_moneris, viewGroup, false );
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // onViewCreated -- Fragment Life Cycle Method
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated( final View view, Bundle savedInstanceState )
    {
        final String METHOD_NAME = "onViewCreated";

        Log.i( "INFO", "Inside BalanceMonerisFragment " + METHOD_NAME + "..." );

        try
        {
            // Get the logged in flag from Shared Preferences...
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences( "com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
            boolean loggedIn = sharedPreferences.getBoolean( "com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", false );

            // Get the arguments passed in to the fragment...
            String fragmentId           = getArguments().getString( "FRAGMENT_ID" );
            String menuItemTitle        = getArguments().getString( "MENU_ITEM_TITLE" );
            boolean includeBackButton   = getArguments().getBoolean( "INCLUDE_BACK_BUTTON" );

            // If the user is NOT logged in, we should display the Account Overview fragment...
            if ( !loggedIn )
            {
                // Create a custom map for SOME pre-login (only) properties we wish to set
                // for the Account Overview fragment...
                HashMap customProperties = new HashMap();
                customProperties.put( "com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID",            fragmentId );
                customProperties.put( "com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE",        menuItemTitle );
                // The back-button flag is passed as the string "Y" or "N".
                customProperties.put( "com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON",    (includeBackButton) ? "Y" : "N" );
                customProperties.put( "com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE",           "Your Account Balance" );
                customProperties.put( "com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION",     "Create your account to make\npurchases within the app\nat your convenience." );
                customProperties.put( "com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE",    "Account Sign Up" );
                customProperties.put( "com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION",      "Just enter your info below so we\nknow where to send your rewards." );
                customProperties.put( "com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION",      "Just enter your login info below\nto access your rewards." );

                // Display the Account Overview fragment.  Note that we pass in the custom user defined
                // properties we wish to set...
                ((TabsActivity)getActivity()).displayFragment( "AccountOverview", "Welcome", includeBackButton, customProperties );

                // Return now so we don't continue to display...
                return;
            }

            // getJSONObject and getString throw JSONException when a key is missing. The catch
            // below then only logs, so the rest of this setup (bindings, listeners, animations) is
            // skipped.
            JSONObject jsonStyles           = AppManager.getInstance().appContent.getJSONObject( "styles" );
            final String backgroundImageUrl = jsonStyles.getString( "viewBackgroundImageUrl" );

            // Create an ImageView object, and use a callback to download the image
            // and set it as the background of the frame layout...
            final ImageView backgroundImage = new ImageView( view.getContext() );

            // Get the frame layout from the fragment XML layout...
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_balance_moneris_container);

            // Use Picasso to load the image for the CONTENT VIEW - for View Container Background Image...
            Picasso.with( view.getContext() ).load( backgroundImageUrl ).into( backgroundImage, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i( "INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]" );

                    // Slight performance enhancement; if we are going to blur the background image, we can
                    // dynamically resize the image because we will be scaling it back up after processing anyway...
                    // The background is blurred when the setting is empty or "Y"...
                    boolean shouldBlurBackground = false;
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "viewBackgroundImageBlur" );
                    // A missing or empty setting counts as "Y". Any other value turns the blur
                    // off.
                    if ( viewBackgroundImageBlur.isEmpty() || viewBackgroundImageBlur.equals( "Y" ) )
                    {
                        shouldBlurBackground = true;
                    }

                    // If we are going to blur the background image, perform the blur and set the background on
                    // the frame layout... otherwise, set the background directly...
                    if ( !shouldBlurBackground )
                    {
                        frameLayout.setBackground( backgroundImage.getDrawable() );
                    }
                    else
                    {
                        try
                        {
                            // The image is shrunk to a quarter before blurring and scaled by 4
                            // after it. For example, 1000x800 becomes 250x200 and then 1000x800
                            // again. Casts truncate, so 1001 wide ends up 1000.
                            double scaleFactor = 0.25;

                            // This relies on the drawable Picasso set into the ImageView being a
                            // BitmapDrawable.
                            Bitmap backgroundImageBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            int dimensionWidth   = (int) ( backgroundImageBitmap.getWidth()  * scaleFactor );
                            int dimensionHeight  = (int) ( backgroundImageBitmap.getHeight() * scaleFactor );
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap( backgroundImageBitmap, dimensionWidth, dimensionHeight, false );

                            scaledBitmap = AppManager.getInstance().blurImage( scaledBitmap );

                            dimensionWidth   = (int)( scaledBitmap.getWidth()  * ( 1 / scaleFactor ) );
                            dimensionHeight  = (int)( scaledBitmap.getHeight() * ( 1 / scaleFactor ) );
                            scaledBitmap = Bitmap.createScaledBitmap( scaledBitmap, dimensionWidth, dimensionHeight, false );

                            backgroundImage.setImageBitmap( scaledBitmap );

                            frameLayout.setBackground( backgroundImage.getDrawable() );
                        }
                        catch (OutOfMemoryError e)
                        {
                            Log.e( "ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]" );

                            // If memory runs out, the unblurred image that Picasso loaded is used
                            // as the background instead.
                            frameLayout.setBackground( backgroundImage.getDrawable() );
                        }
                    }
                }

                @Override
                public void onError()
                {
                    Log.i( "INFO", "Failed to Load Background Image with Picasso..." );
                }
            } );

            JSONObject jsonBalance      = AppManager.getInstance().appContent.getJSONObject( "balance" );
            String virtualCardName      = jsonBalance.getString( "virtualCardName" );

            // Set the virtual card name text...
            final TextView textVirtualCardName      = (TextView)view.findViewById(R.id.text_virtual_card_name);
            textVirtualCardName.setText( virtualCardName );

            // Set the rest of the view properties...
            virtualCardBalance          = (TextView)view.findViewById(R.id.text_virtual_card_balance);
            reloadButtonScrollview      = (HorizontalScrollView)view.findViewById(R.id.reload_buttons_scrollview);
            reloadButtonContainer       = (LinearLayout)view.findViewById(R.id.reload_buttons_container);
            paymentAmount               = (TextView)view.findViewById( R.id.text_balance_moneris_payment_amount );
            selectPaymentMethodButton   = (Button)view.findViewById( R.id.button_balance_moneris_select_payment_method );

            // Set the onClick method for the select payment method button...
            selectPaymentMethodButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    Log.i( "INFO", "Pressed SELECT PAYMENT METHOD" );

                    // Play a default sound effect...
                    view.playSoundEffect( SoundEffectConstants.CLICK );

                    // Default the amounts to zero when nothing was selected...
                    String amount       = ( selectedReloadAmount != null ) ? selectedReloadAmount : "0";
                    // The button is disabled until an amount is chosen, so "0" is a fallback. A
                    // missing bonus is sent as "0".
                    String bonusAmount  = ( !selectedBonusAmount.isEmpty() ) ? selectedBonusAmount  : "0";

                    // Create a custom map for the payment properties...
                    HashMap customProperties = new HashMap();
                    customProperties.put( "com.telrelix.SplashAutoWash.KEY_BALANCE_RELOAD_AMOUNT", amount );
                    customProperties.put( "com.telrelix.SplashAutoWash.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmount );

                    ((TabsActivity)getActivity()).displayFragment( "BalanceMonerisPayment", "Payment Details", true, customProperties );
                }
            } );

            Animation animSlideInTopFadeIn = AnimationUtils.loadAnimation( context, R.anim.slide_in_top_fade_in );
            Animation animSlideInLeftFadeIn = AnimationUtils.loadAnimation( context, R.anim.slide_in_left_fade_in );
            Animation animSlideInBottomFadeIn = AnimationUtils.loadAnimation( context, R.anim.slide_in_bottom_fade_in );

            RelativeLayout relativeVirtualCardContainer = (RelativeLayout) view.findViewById( R.id.virtual_card_container );
            RelativeLayout relativeBottomContainer = (RelativeLayout) view.findViewById( R.id.balance_moneris_bottom_container );
            TextView virtualCardCallToAction = (TextView) view.findViewById( R.id.text_virtual_card_call_to_action );

            relativeVirtualCardContainer.startAnimation( animSlideInTopFadeIn );
            // The same Animation instance drives this view and the scroll view on the next line,
            // so they share one timeline.
            virtualCardCallToAction.startAnimation( animSlideInLeftFadeIn );
            reloadButtonScrollview.startAnimation( animSlideInLeftFadeIn );
            relativeBottomContainer.startAnimation( animSlideInBottomFadeIn );
        }
        catch ( JSONException e )
        {
            Log.e( "ERROR", "Exception Occurred... Message [" + e.getMessage() + "]" );
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // onStart -- Fragment Life Cycle Method
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStart()
    {
        final String METHOD_NAME = "onStart";

        Log.i( "INFO", "Inside BalanceMonerisFragment " + METHOD_NAME + "..." );

        super.onStart();

        // Register Broadcast Receiver for the app content received events...
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED" );
        broadcastReceiver = new BalanceMonerisFragmentReceiver( BalanceMonerisFragment.this );
        // Registered here and unregistered in onStop, so each start and stop pair registers
        // exactly one receiver instance.
        getActivity().registerReceiver( broadcastReceiver, intentFilter );

        // The selection is reset on every start, so coming back from the payment screen shows
        // nothing selected and the payment button disabled.
        selectedReloadAmount = null;
        selectedBonusAmount = "";

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences( "com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
        boolean loggedIn = sharedPreferences.getBoolean( "com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", false );
        // The customer is fetched only when logged in and not already loaded.
        if (AppManager.getInstance().monerisCustomer == null && loggedIn)
        {
            // Fetch the Moneris customer if it hasn't been loaded yet...
            ((BaseActivity) getActivity()).monerisGetCustomer();
        }

        // Request the app content; the receiver refreshes the view when it arrives...
        ((BaseActivity) getActivity()).getAppContent( "com.telrelix.SplashAutoWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH" );

        // Refresh the view content...
        if ( loggedIn )
        {
            // This only runs when logged in because onViewCreated returns before binding the views
            // when logged out, and refreshView dereferences those fields.
            refreshView();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // onStop -- Fragment Life Cycle Method
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStop()
    {
        final String METHOD_NAME = "onStop";

        Log.i( "INFO", "Inside BalanceMonerisFragment " + METHOD_NAME + "..." );

        super.onStop();

        // Unregister the Broadcast Receiver...
        getActivity().unregisterReceiver( broadcastReceiver );
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // onDetach -- Fragment Life Cycle Method
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDetach()
    {
        final String METHOD_NAME = "onDetach";

        Log.i( "INFO", "Inside BalanceMonerisFragment " + METHOD_NAME + "..." );

        super.onDetach();

        // refreshView builds its views from context, so it must only run between attach and
        // detach.
        this.context = null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Refresh View
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("deprecation")
    private void refreshView()
    {
        Log.i( "INFO", "Refresh View..." );

        // The views are unbound when onViewCreated stopped early on missing content...
        if ( virtualCardBalance == null )
        {
            return;
        }

        boolean buttonEnabled = (selectedReloadAmount != null);
        // On Lollipop and later the theme-aware getDrawable overload is used. The single-argument
        // form is deprecated there, hence the annotation.
        Drawable backgroundDrawable = ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) ? AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_disabled ) : AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_disabled, null );
        if ( buttonEnabled )
        {
            backgroundDrawable = ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) ? AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_enabled ) : AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_enabled, null );
        }

        // Get the currency symbol...
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences( "com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
        boolean creditAlertDisplayed = sharedPreferences.getBoolean( "com.telrelix.SplashAutoWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false );

        String downloadCredit = AppManager.getInstance().appContent.optJSONObject( "balance" ).optString( "downloadCredit" );
        // downloadCredit must be a numeric string. optString gives an empty string when the key is
        // missing, and that case is skipped before Double.valueOf.
        if ( !downloadCredit.isEmpty() && Double.valueOf( downloadCredit ) > 0 && !creditAlertDisplayed )
        {
            String firstName = sharedPreferences.getString( "com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME", "" );
            // The greeting uses the stored first name when there is one and the localized string
            // otherwise.
            String alertTitle   = firstName.isEmpty() ? AppManager.getLocalizedString( "com.telrelix.SplashAutoWash.STRING_CONGRATULATIONS" ) : "Congratulations, " + firstName + "!";
            String alertMessage = "You just earned a FREE " + currencySymbol + downloadCredit + " credit on your " + AppManager.getInstance().appContent.optJSONObject( "balance" ).optString( "virtualCardName" ) + " for signing up and being a valued customer!";

            //create a alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder( context );
            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle( alertTitle );
            alertDialog.setMessage( alertMessage );
            alertDialog.setButton( DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which )
                {
                    dialog.dismiss();
                }
            } );

            // Show the dialog...
            alertDialog.show();

            // The flag is stored right after the dialog is shown, so the credit alert appears only
            // once for as long as these preferences are kept. commit writes synchronously.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean( "com.telrelix.SplashAutoWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true );
            editor.commit();
        }

        String balanceAmount = AppManager.getInstance().appContent.optJSONObject( "balance" ).optString( "balanceAmount" );

        // The balance is shown exactly as the content supplies it, with no formatting.
        virtualCardBalance.setText( currencySymbol + balanceAmount );

        // Get the horizontal scrollview's current position...
        int currentScrollViewPosition = reloadButtonScrollview.getScrollX();

        // Remove all of the existing views...
        reloadButtonContainer.removeAllViews();

        final int buttonMarginPadding = AppManager.getInstance().getPixelValueFromDpValue( 10 );
        // The leading zero makes 05 (and 02 further down) an octal literal. Values 0 to 7 equal their
        // decimal value.
        final int buttonMarginSpacing = AppManager.getInstance().getPixelValueFromDpValue( 05 );

        // Get the reload amounts from the JSON content (comma separated)...
        JSONObject jsonBalance = AppManager.getInstance().appContent.optJSONObject( "balance" );
        String strReloadAmounts = jsonBalance.optString( "reloadAmounts" );

        // The Replace calls collapse repeated commas before splitting...
        String[] arrReloadAmounts = strReloadAmounts.replace( ",,,", "," ).replace( ",,", "," ).split( "," );
        for ( String reloadAmount : arrReloadAmounts )
        {
            // Let's see if we have a bonus value for the reload amount button (e.g. $5.00 + $1.00)...
            String bonusAmount = "";

            // Extract the bonus value...
            int indexOfPlusSign = reloadAmount.lastIndexOf( "+" );
            // The bonus is taken after the last plus sign, while the amount above is taken before
            // the first one. So "10.00+1.00" gives amount "10.00" and bonus "1.00", "10.00+" gives
            // amount "10.00" with no bonus, and "5+1+2" gives amount "5" and bonus "2".
            if ( indexOfPlusSign >= 0 && ( indexOfPlusSign + 1 ) < reloadAmount.length() )
            {
                bonusAmount = reloadAmount.substring( indexOfPlusSign + 1 );
            }

            // Replace the reload amount with everything up to the plus sign...
            if ( reloadAmount.indexOf( "+" ) >= 0 )
            {
                reloadAmount = reloadAmount.substring( 0, reloadAmount.indexOf( "+" ) );
            }

            // Create the linear layout for in the horizontal scrollview container...
            final LinearLayout reloadButtonLinearLayout = new LinearLayout( context );
            reloadButtonLinearLayout.setOrientation( LinearLayout.VERTICAL );

            // Set the background image resource...
            Drawable reloadButtonLinearLayoutBackground = ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) ? AppManager.getInstance().getResources().getDrawable( R.drawable.button_scrollview_amount_disabled ) : AppManager.getInstance().getResources().getDrawable( R.drawable.button_scrollview_amount_disabled, null );
            // The selection is matched on the amount text only, so two entries with the same
            // amount but different bonuses are highlighted together.
            if ( selectedReloadAmount != null && reloadAmount.equals( selectedReloadAmount ) )
            {
                reloadButtonLinearLayoutBackground = ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) ? AppManager.getInstance().getResources().getDrawable( R.drawable.button_scrollview_amount_enabled ) : AppManager.getInstance().getResources().getDrawable( R.drawable.button_scrollview_amount_enabled, null );
            }

            // Set the layout parameters on the linear layout...
            LinearLayout.LayoutParams reloadButtonLayoutParams = new LinearLayout.LayoutParams( 300, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f );
            // With 5 dp on each side, adjacent buttons end up 10 dp apart. The 300 width in the
            // params above is in pixels, not dp.
            reloadButtonLayoutParams.setMargins( buttonMarginSpacing, 0, buttonMarginSpacing, 0 );

            // Add customizations to the layout object...
            reloadButtonLinearLayout.setLayoutParams( reloadButtonLayoutParams );
            reloadButtonLinearLayout.setBackground( reloadButtonLinearLayoutBackground );
            reloadButtonLinearLayout.setPadding( buttonMarginPadding, buttonMarginPadding, buttonMarginPadding, buttonMarginPadding );
            reloadButtonLinearLayout.setClickable( true );
            reloadButtonLinearLayout.setGravity( Gravity.CENTER );

            // Create an anonymous delegate for the click event...
            final String dynamicReloadAmount = reloadAmount;
            final String dynamicBonusAmount  = bonusAmount;

            reloadButtonLinearLayout.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    Log.i( "INFO", "Selected Reload Amount [" + dynamicReloadAmount + "], Bonus Amount [" + dynamicBonusAmount + "]" );

                    BalanceMonerisFragment.this.selectedReloadAmount = dynamicReloadAmount;
                    BalanceMonerisFragment.this.selectedBonusAmount = dynamicBonusAmount;
                    // The selection is kept as the amount text, and a full refresh redraws the
                    // highlight, the summary and the payment button.
                    refreshView();
                }
            } );

            // Create a text view programmatically...
            TextView textReloadAmount = new TextView( context );
            // Every ".00" is removed, so "10.00" shows as "$10" while "10.50" stays "$10.50".
            textReloadAmount.setText( currencySymbol + reloadAmount.replace( ".00", "" ) );
            textReloadAmount.setPadding( 0, 0, 0, 0 );
            textReloadAmount.setAllCaps( false );
            textReloadAmount.setGravity( Gravity.CENTER );
            textReloadAmount.setTypeface( Typeface.SANS_SERIF, Typeface.BOLD );
            textReloadAmount.setTextSize( 18.0f );
            textReloadAmount.setTextColor( Color.rgb( 255, 255, 255 ) );
            textReloadAmount.setBackgroundColor( Color.TRANSPARENT );

            // Add layout parameters to the text view which wrap its content (width/height)...
            textReloadAmount.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f ) );

            // Add the button text view to the linear layout...
            reloadButtonLinearLayout.addView( textReloadAmount );

            // If we detected a bonus text value, let's display it...
            if ( !bonusAmount.isEmpty() )
            {
                TextView textBonusAmount = new TextView( context );
                textBonusAmount.setText( "+ " + currencySymbol + bonusAmount + " FREE" );
                textBonusAmount.setPadding( 0, AppManager.getInstance().getPixelValueFromDpValue( 02 ), 0, 0 );
                textBonusAmount.setAllCaps( false );
                textBonusAmount.setGravity( Gravity.CENTER );
                textBonusAmount.setTypeface( Typeface.SANS_SERIF, Typeface.NORMAL );
                textBonusAmount.setTextSize( 11.0f );
                textBonusAmount.setTextColor( Color.rgb( 255, 255, 255 ) );
                textBonusAmount.setBackgroundColor( Color.TRANSPARENT );

                // Add layout parameters to the text view which wrap its content (width/height)...
                textBonusAmount.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f ) );

                // Add the button text view to the linear layout...
                reloadButtonLinearLayout.addView( textBonusAmount );
            }

            reloadButtonContainer.addView( reloadButtonLinearLayout );
        }

        // Restore the horizontal scrollview's previous position...
        reloadButtonScrollview.setScrollX( currentScrollViewPosition );

        // Determine the amount of money to be loaded onto the card...
        int selectedAmountTextColor = ( this.selectedReloadAmount != null ) ? Color.rgb( 255, 255, 255 ) : Color.rgb( 255, 255, 0 ) ;
        // Only the reload amount has ".00" stripped, not the bonus. For example, "10.00" with
        // bonus "1.00" and "$" shows "$10 (+ $1.00 FREE)".
        String selectedAmountDescription = ( this.selectedReloadAmount != null ) ? (selectedBonusAmount.isEmpty() ? currencySymbol + this.selectedReloadAmount.replace( ".00", "" ) : currencySymbol + this.selectedReloadAmount.replace( ".00", "" ) + " (" + "+ " + currencySymbol + selectedBonusAmount + " FREE)") : "Select reload amount above";
        paymentAmount.setText( selectedAmountDescription );
        paymentAmount.setTextColor( selectedAmountTextColor );

        // Enable / Disable the button (necessary here) and set the background...
        selectPaymentMethodButton.setEnabled( buttonEnabled );
        selectPaymentMethodButton.setBackground( backgroundDrawable );
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Custom Broadcast Receiver
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public class BalanceMonerisFragmentReceiver extends BroadcastReceiver
    {
        private BalanceMonerisFragment fragment = null;

        /**
         * Holds the fragment so that a content broadcast can refresh it.
         */
        public BalanceMonerisFragmentReceiver( BalanceMonerisFragment fragment )
        {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i( "", "BalanceMonerisFragmentReceiver Got Intent Action [" + intent.getAction() + "]" );

            // ------------------------------------------------------------------------------------------------------
            // ACTION = WEB_SERVICE_APP_CONTENT_RECEIVED
            // ------------------------------------------------------------------------------------------------------

            if ( intent.getAction().equals( "com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED" ) )
            {
                // The broadcast must carry a SOURCE extra, since it is dereferenced without a
                // check.
                Bundle extras = intent.getExtras();
                String source = extras.getString( "com.telrelix.SplashAutoWash.SOURCE" );

                // Only content requested with this fragment's source refreshes the view. Content
                // fetched for other sources is ignored.
                if ( source.equals( "com.telrelix.SplashAutoWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH" ) )
                {
                    // The app content for the balance refresh was received,
                    // so let's refresh our view with the new data...
                    fragment.refreshView();
                }
            }
        }
    }
}
