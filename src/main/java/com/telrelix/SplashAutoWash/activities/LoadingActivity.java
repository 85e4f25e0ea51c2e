package com.telrelix.SplashAutoWash.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.lzyzsd.circleprogress.Utils;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.telrelix.SplashAutoWash.utilities.Constants;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {

    BroadcastReceiver broadcastReceiver;
    int loadingPercentComplete;
    DonutProgress donutProgressMeter;
    
    boolean loadingNetworkAppContent = false;
    boolean loadingAppContent = false;
    boolean loadingMenuItems = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call the super class onCreate to complete the creation of activity like
        // the view hierarchy
        super.onCreate(savedInstanceState);

        // Set the View Layer
        this.setContentView(R.layout.activity_loading);
        Log.i("INFO", "Inside LoadingActivity onCreate...");
        
        // Setup the Loading Progress Meter
        loadingPercentComplete = 0;
        donutProgressMeter = (DonutProgress) findViewById(R.id.donut_progress_loading);
        donutProgressMeter.setProgress(loadingPercentComplete);
        donutProgressMeter.setFinishedStrokeColor(Constants.LOADING_PROGRESS_COLOR);
        donutProgressMeter.setUnfinishedStrokeColor(Color.rgb(100,100,100));
        // Both stroke widths are 8dp converted to pixels for the screen density.
        donutProgressMeter.setFinishedStrokeWidth(Utils.dp2px(donutProgressMeter.getResources(), 8));
        donutProgressMeter.setUnfinishedStrokeWidth(Utils.dp2px(donutProgressMeter.getResources(), 8));
        donutProgressMeter.setTextColor(Color.rgb(135,135,135));
        
        // Check if the phone has NFC and whether it is enabled
        NfcAdapter nfcAdapter = null;
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // NFC state is only logged here. Loading continues whether or not NFC is present or
        // enabled.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            Log.i("INFO", "----------------------");
            Log.i("INFO", "NFC Is Enabled!");
            Log.i("INFO", "----------------------");
        }
        else {
            Log.i("INFO", "----------------------");
            Log.i("INFO", "NFC Is NOT Enabled!");
            Log.i("INFO", "----------------------");
        }
        
        // Hide the powered-by text and logo
        final TextView poweredByText = (TextView)this.findViewById(R.id.text_poweredby);
        final ImageView beaconLogoImage = (ImageView)this.findViewById(R.id.img_beaconmobilelogo);
        poweredByText.setVisibility(View.GONE);
        beaconLogoImage.setVisibility(View.GONE);
        // The reduced alpha only shows if these views are later made visible again.
        poweredByText.setAlpha(0.20f);
        beaconLogoImage.setAlpha(0.20f);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        Log.i("INFO", "Inside LoadingActivity onStart...");
        
        // Register a Broadcast Receiver for the Intents that will be broadcast when we are ready to display content
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telrelix.SplashAutoWash.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.telrelix.SplashAutoWash.WEB_SERVICE_MENU_ITEMS_RECEIVED");
        broadcastReceiver = new LoadingActivityReceiver(this);
        // Registration here pairs with unregistration in onStop. Broadcasts sent while the
        // activity is stopped are never received.
        registerReceiver(broadcastReceiver, intentFilter);
        
        // If nothing is loading yet, start the process by checking for latest content from the server
        if (!loadingAppContent && !loadingMenuItems) {
            loadingNetworkAppContent = true;
            loadingAppContent = true;
            loadingMenuItems = true;
            applicationDidBecomeActive("com.telrelix.SplashAutoWash.SOURCE_LOADING");
            getNetworkAppContent("com.telrelix.SplashAutoWash.SOURCE_LOADING");
        }
    }
    
    @Override
    protected void onResume() {
        // Let the super class perform the resume
        super.onResume();
        
        // Process the Tag (NFC)
        Log.i("INFO", "Inside LoadingActivity onResume...");
        // This runs on every resume with the activity's own intent. A tag intent that launched the
        // activity is therefore handled again each time it returns to the foreground.
        handleNfcIntent(this.getIntent());
    }
    
    @Override
    protected void onStop() {
        Log.i("INFO", "Inside LoadingActivity onStop...");
        
        // Unregister Broadcast Receiver
        unregisterReceiver(broadcastReceiver);
        // Answers that arrive while stopped are never received, so the next onStart loads again
        loadingAppContent = false;
        loadingMenuItems = false;
        
        // Let the super class perform the stop of the activity
        super.onStop();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        // Let the super class perform
        super.onNewIntent(intent);
                
        // Process the Tag (NFC)
        Log.i("INFO", "Inside LoadingActivity onNewIntent...");
        handleNfcIntent(intent);
    }
    
    private void handleNfcIntent(Intent intent) {
        Log.i("INFO", "Handle NFC Intent");
        
        // Get NFC Payload if available ...
        if (intent != null) {
            // Only NDEF_DISCOVERED intents carry the messages parsed here. Any other action, or a
            // null intent, is ignored.
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) { 
                Log.i("INFO", "Got NFC NDEF_DISCOVERED Intent!");
                // Get the Raw Messages
                Parcelable rawMessages[] = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                // Process the Raw Messages in the Array
                if (rawMessages != null) {
                    for (int intMessage = 0; intMessage < rawMessages.length; intMessage++) {
                        // Get the records in the message
                        NdefRecord[] records = ((NdefMessage)rawMessages[intMessage]).getRecords();
                        
                        // Process the records
                        for (NdefRecord record : records) {
                            byte[] payload = record.getPayload();
                            // Empty records have no status byte to read, so they are skipped.
                            if (payload == null || payload.length == 0) {
                                continue;
                            }
                            
                            // Get the Text Encoding
                            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                            
                            // Get the Language Code length
                            int languageCodeLength = payload[0] & 63;
                            // The first byte is the NDEF text status byte: bit 7 (128) selects
                            // UTF-16 over UTF-8, and the low six bits (63) give the language code
                            // length. This check keeps the language code inside the payload. When
                            // the code exactly fills the payload, the text is empty and is skipped
                            // below.
                            if (languageCodeLength + 1 > payload.length) {
                                Log.i("ERROR", "Error Parsing NFC NDEF Payload... Payload too short for Language Code length [" + languageCodeLength + "]");
                                continue;
                            }
                            
                            String languageCode = "";
                            String storedText = "";
                            
                            try {
                                // Get the Language Code and the stored text
                                languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
                                // Text starts right after the status byte and the language code.
                                // For a 10-byte payload with the 2-byte code "en", the text is
                                // bytes 3 to 9, which is 10 - 2 - 1 = 7 bytes.
                                storedText = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                                Log.i("INFO", "NDEF Payload [" + new String(payload) + "], Language Code [" + languageCode + "], NDEF Stored Text [" + storedText + "]");
                                
                                // Process the new string
                                if (!storedText.isEmpty()) {
                                    AppManager.getInstance().processNfcTag(storedText);
                                    // This leaves only the current message's record loop, so any
                                    // later message in the array can trigger another processNfcTag
                                    // call.
                                    break;
                                }
                            }
                            catch (UnsupportedEncodingException e) {
                                Log.i("ERROR", "Error Parsing NFC NDEF Payload... Message [" + e.getMessage() + "]");
                            }
                        }
                    }
                }
            }
        }
    }
    
    private void checkLoadingCompletion() {
        Log.i("INFO", "Check Loading Completion for LoadingActivity...");
        
        // Has all content been loaded ...
        JSONObject localJsonContent = AppManager.getInstance().networkAppContent;
        boolean appContentLoaded = AppManager.getInstance().appContent ==  null ? false : true;
        boolean menuItemsLoaded = AppManager.getInstance().menuItems ==  null ? false : true;
        
        // If we have all content, display the next view, else just keep waiting
        if (appContentLoaded && menuItemsLoaded && !loadingNetworkAppContent) {
            // A network app (its content arrived) starts at its summary; with none (the request
            // failed), the start goes on to the onboarding or the tabs.
            if (localJsonContent != null) {
                startActivity(new Intent(LoadingActivity.this, NetworkAppSummaryActivity.class));
                finish();
            }
            else {
                displayNextView();
            }
        } 
    }
    
    private void displayNextView() {
        Log.i("INFO", "Display Next View for LoadingActivity...");
        
        // Loading is completed ...
        // Has the user completed the Onboarding?  If not, take them to the onboarding screens, if so take them to the tabs content
        SharedPreferences preferences = this.getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        // A missing key reads as false, so a first run always goes to WelcomeActivity.
        boolean userCompletedOnboarding = preferences.getBoolean("com.telrelix.SplashAutoWash.KEY_USER_COMPLETED_ONBOARDING", false);
        if (userCompletedOnboarding) {
            Log.i("INFO", "Onboarding Completed");
            Intent intent = new Intent(LoadingActivity.this, TabsActivity.class);
            startActivity(intent);
            // Finishing removes the loading screen from the back stack, so Back does not return to
            // it.
            finish();
        }
        else {
            Log.i("INFO", "Onboarding Not Completed");
            Intent intent = new Intent(LoadingActivity.this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        }
    }
    
    public class LoadingActivityReceiver extends BroadcastReceiver {

        private LoadingActivity activity = null;
        
        public LoadingActivityReceiver(LoadingActivity loadingActivity)
        {
            activity = loadingActivity;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Log for Error Checking
            Log.i("INFO", "LoadingActivityReceiver Got Intent Action [" + intent.getAction() + "], Source [" + intent.getExtras().getString("com.telrelix.SplashAutoWash.SOURCE") + "]");
            
            // LOADING: "com.telrelix.SplashAutoWash.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED" Received?
            if(intent.getAction().equals("com.telrelix.SplashAutoWash.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED")) {
                // Network app content fills the meter on its own. The other two broadcasts add 50
                // each and reach 100 together. The clamp holds the value at 100 when several
                // arrive, e.g. 100 + 50 becomes 100.
                activity.loadingPercentComplete += 100;
                activity.loadingPercentComplete = activity.loadingPercentComplete > 100 ? 100 : activity.loadingPercentComplete;
                activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);
                Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete + "%]");
                
                // Reset loading flag
                activity.loadingNetworkAppContent = false;
                
                activity.checkLoadingCompletion();
            }
            
            // LOADING: "com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED" Received?
            if(intent.getAction().equals("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // Half of the meter, and the menu items broadcast supplies the other half.
                // Navigation still waits until both values are non-null in AppManager.
                activity.loadingPercentComplete += 50;
                activity.loadingPercentComplete = activity.loadingPercentComplete > 100 ? 100 : activity.loadingPercentComplete;
                activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);
                Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete + "%]");
                
                // Reset loading flag
                activity.loadingAppContent = false;
                
                activity.checkLoadingCompletion();
            }
            
            // LOADING: "com.telrelix.SplashAutoWash.WEB_SERVICE_MENU_ITEMS_RECEIVED" Received?
            if(intent.getAction().equals("com.telrelix.SplashAutoWash.WEB_SERVICE_MENU_ITEMS_RECEIVED")) {
                activity.loadingPercentComplete += 50;
                activity.loadingPercentComplete = activity.loadingPercentComplete > 100 ? 100 : activity.loadingPercentComplete;
                activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);
                Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete + "%]");
                
                // Reset loading flag
                activity.loadingMenuItems = false;
                
                activity.checkLoadingCompletion();
            }
        }
    }
}
