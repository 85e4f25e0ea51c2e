/*
 * Runs the ask-for-a-rating flow: it decides when to prompt and then leads the user through a
 * short chain of dialogs. checkDisplayAppStoreRatingsPrompt reads a stored interaction count and a
 * "user responded" flag from the app's shared preferences, and it opens the first dialog only when
 * both allow it. "It's great" leads to a rating dialog that opens the store page, and "It's OK"
 * leads to a feedback dialog that opens a configured web address or an email chooser. The email
 * chooser, the store page and openReviewPage set the responded flag, which stops later prompts,
 * while "Not now" leaves the flag unset. The dialogs and toasts use the context, and the fragment
 * starts every outside activity.
 */
package com.telrelix.SplashAutoWash.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

public class AppStoreReviewManager {

    /**
     * Every outside intent (browser, store, email chooser) is started through this fragment.
     */
    Fragment fragment;
    /**
     * Hosts the dialogs and toasts, and supplies the package name for the store links.
     */
    Context context;

    public AppStoreReviewManager(Fragment sourceFragment, Context context) {
        Log.i("INFO", "Creating App Store Review Manager...");

        fragment = sourceFragment;

        // context used to display the ratings prompt dialogs
        this.context = context;
    }

    public void checkDisplayAppStoreRatingsPrompt() {

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing key reads as 0, which the check below rejects, so nothing is shown until some
        // other code advances the counter. Subclasses can point this at another counter through
        // interactionCountKey.
        final int appStoreReviewPromptInteractionCount = sharedPreferences.getInt(interactionCountKey(), 0);
        final boolean appStoreReviewPromptUserResponded = sharedPreferences.getBoolean("com.telrelix.SplashAutoWash.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", false);

        Log.i("INFO","Check Display App Store Ratings Prompt... " +
                "Current Interaction Count [" + appStoreReviewPromptInteractionCount + "], " +
                "Threshold [4], " +
                "User Responded [" + appStoreReviewPromptUserResponded + "]");

        // prompt on every 4th interaction until the user has responded
        if(     (appStoreReviewPromptInteractionCount > 0) &&
                ((appStoreReviewPromptInteractionCount % 4) == 0) &&
                (appStoreReviewPromptUserResponded == false)) {
            displayAppStoreRatingsPrompt();
        }
    }

    /** The stored counter the rule reads; the Google and Yelp managers read the counters the wash screens advance. */
    protected String interactionCountKey() {
        return "com.telrelix.SplashAutoWash.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT";
    }

    /**
     * Public and ungated: calling it directly shows the prompt whatever the count or flag.
     */
    public void displayAppStoreRatingsPrompt() {

        Log.i("INFO", "Display App Store Ratings Prompt...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // With no stored name the empty default picks the title without a name. A stored name N
        // gives the localized question followed by ", N?".
        String userFirstName = sharedPreferences.getString("com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME", "");

        String promptTitle = "";
        if(userFirstName.isEmpty()) {
            promptTitle = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_RATE_APP_HOW_DO_YOU_LIKE") + "?";
        } else {
            promptTitle = AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_RATE_APP_HOW_DO_YOU_LIKE") + ", " + userFirstName + "?";
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(promptTitle);

        // Each button dismisses its own dialog before opening the next one, so only one dialog is
        // on screen at a time.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ITS_OK"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayNegativeRatingPrompt();
                    }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ITS_GREAT"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayPositiveRatingPrompt();
                    }
        });

        alertDialog.show();
    }

    private void displayNegativeRatingPrompt() {

        Log.i("INFO", "Display Negative Rating Prompt...");

        // optString returns an empty string when the key is absent, and that sends the feedback
        // button to the email path.
        JSONObject appStyles = AppManager.getInstance().appContent.optJSONObject("styles");
        final String sAppStoreReviewFeedbackUrl = appStyles.optString("appStoreReviewFeedbackUrl");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_RATE_LOVE_TO_HEAR_MORE"));
        alertDialog.setMessage(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_NEGATIVE_RATING_PROMPT_BODY"));

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_NOT_NOW"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_GIVE_FEEDBACK"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(!sAppStoreReviewFeedbackUrl.isEmpty() && sAppStoreReviewFeedbackUrl.indexOf("http") >= 0) {
                            openWebAddressExternally(sAppStoreReviewFeedbackUrl);
                        } else {
                            displayFeedbackEmail();
                        }
                    }
                });

        alertDialog.show();
    }

    private void displayPositiveRatingPrompt() {

        Log.i("INFO", "Display Positive Rating Prompt...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_EXCELLENT") + "!");
        alertDialog.setMessage(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_POSITIVE_RATING_PROMPT_BODY"));

        // "Not now" only dismisses, leaving the flag unset, so the prompt comes back at the next
        // multiple of 4.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_NOT_NOW"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_GIVE_RATING"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayAppStoreReviewPage();
                    }
                });

        alertDialog.show();
    }

    private void displayFeedbackEmail() {

        Log.i("INFO", "Display Feedback Email...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // The flag is committed before the chooser opens, so the prompts stop even if the user
        // then cancels the email. commit writes synchronously.
        sharedPreferencesEditor.putBoolean("com.telrelix.SplashAutoWash.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", true);
        sharedPreferencesEditor.commit();

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/email");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{"support@company.example"});
        // The blank lines leave room above the divider for the user's own text. The footer adds
        // the device maker, model and OS release.
        String sBlankLines = "\n\n\n\n\n\n\n\n\n\n\n\n";
        String sDividerLine = "-------------------------------------\n";
        String sEmailBody = sBlankLines + sDividerLine + "To help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.9";
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sEmailBody);
        // createChooser lets the user choose which app sends the message.
        fragment.startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    private void openWebAddressExternally(String sWebAddress) {

        Log.i("INFO", "Open Web Address [" + sWebAddress + "]");

        Uri webAddress = Uri.parse(sWebAddress);
        Intent goToBrowserIntent = new Intent(Intent.ACTION_VIEW, webAddress);
        fragment.startActivity(goToBrowserIntent);
    }

    /**
     * Opens a review page of the content (Google reviews, Yelp) in place of the store; the flag is
     * committed once the page opens, as for the store.
     */
    void openReviewPage(String reviewPageUrl, String reviewPageName) {

        Log.i("INFO", "Display " + reviewPageName + " Page [" + reviewPageUrl + "]...");

        try {
            // The flag is written only after startActivity returns without throwing. When no app
            // can handle the address, the toast shows and the prompts stay on.
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reviewPageUrl)));

            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean("com.telrelix.SplashAutoWash.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", true).commit();
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Unable to open " + reviewPageName + ". Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    public void displayAppStoreReviewPage() {

        Log.i("INFO", "Display App Store Review Page...");

        // editor used to record that the user responded to the review prompt
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // This one editor is shared by both attempts below, and it is committed only by the
        // attempt that succeeds.
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        // attempt to launch Google Play store first, if app installed
        try {
            // The market: scheme is handled by the store app. When that app is absent,
            // ActivityNotFoundException hands control to the browser fallback.
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
            sharedPreferencesEditor.putBoolean("com.telrelix.SplashAutoWash.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", true);
            sharedPreferencesEditor.commit();
        }
        catch (ActivityNotFoundException anfe) {

            // open Google Play in the browser if the Google Play app not found
            try {
                // The web fallback. If this also has no handler, the toast shows and the flag
                // stays unset, so the prompt can return later.
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                sharedPreferencesEditor.putBoolean("com.telrelix.SplashAutoWash.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", true);
                sharedPreferencesEditor.commit();
            } catch (ActivityNotFoundException anfe_inner) {
                Toast.makeText(context, "Unable to access Google Play store. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
