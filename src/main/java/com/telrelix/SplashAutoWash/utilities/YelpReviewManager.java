package com.telrelix.SplashAutoWash.utilities;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/**
 * The app-store rating flow, leading to the content's Yelp page instead of the store.
 */
public class YelpReviewManager extends AppStoreReviewManager {

    public YelpReviewManager(Fragment sourceFragment, Context applicationInstance) {
        super(sourceFragment, applicationInstance);
    }

    public void checkDisplayYelpRatingsPrompt() {
        checkDisplayAppStoreRatingsPrompt();
    }

    @Override
    public void displayAppStoreReviewPage() {

        String yelpReviewUrl = AppManager.getInstance().appContent.optJSONObject("yelp").optString("yelpReviewUrl");
        Log.i("INFO", "Display Yelp Review Page [" + yelpReviewUrl + "]...");

        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(yelpReviewUrl)));

            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean("com.telrelix.SplashAutoWash.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", true).commit();
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Unable to open Yelp. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }
}
