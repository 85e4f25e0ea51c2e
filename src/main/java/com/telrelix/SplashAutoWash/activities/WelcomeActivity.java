/*
 * Shows the localized welcome texts and a Get Started button. Pressing the button records
 * onboarding as done in shared preferences, opens TabsActivity and closes this screen.
 */
package com.telrelix.SplashAutoWash.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.utilities.AppManager;

/**
 * First-run screen that LoadingActivity opens while KEY_USER_COMPLETED_ONBOARDING is false.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_welcome);
        Log.i("INFO", "Inside WelcomeActivity onCreate...");

        TextView welcomeTitle = (TextView) findViewById(R.id.text_welcome_title);
        // Every text on this screen comes from AppManager.getLocalizedString by key, not from the
        // layout's own strings.
        welcomeTitle.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_WELCOME"));
        TextView greetingLine1 = (TextView) findViewById(R.id.text_welcome_greeting_line_1);
        greetingLine1.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_WELCOME_FRAGMENT_GREETING_LINE_1"));
        TextView greetingLine2 = (TextView) findViewById(R.id.text_welcome_greeting_line_2);
        greetingLine2.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_WELCOME_FRAGMENT_GREETING_LINE_2"));

        Button getStartedButton = (Button) findViewById(R.id.button_welcome_get_started);
        getStartedButton.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_WELCOME_FRAGMENT_GET_STARTED"));
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getStartedButtonPressed();
            }
        });
    }

    private void getStartedButtonPressed() {
        Log.i("INFO", "Get Started Button Pressed... Onboarding Completed");

        // Same preferences file and key that LoadingActivity checks; commit() writes
        // synchronously, so the flag is saved before the next screen starts.
        SharedPreferences preferences = this.getApplicationContext().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("com.telrelix.SplashAutoWash.KEY_USER_COMPLETED_ONBOARDING", true);
        preferencesEditor.commit();

        Intent intent = new Intent(WelcomeActivity.this, TabsActivity.class);
        startActivity(intent);
        // finish() takes this screen off the back stack, so pressing back in the tabs does not
        // return to the welcome screen.
        finish();
    }
}
