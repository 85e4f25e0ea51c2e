package com.telrelix.SplashAutoWash.utilities;

import android.app.Fragment;
import android.content.Context;

/**
 * The app-store rating flow, leading to the content's Yelp page instead of the store.
 */
public class YelpReviewManager extends AppStoreReviewManager {

    public YelpReviewManager(Fragment sourceFragment, Context context) {
        super(sourceFragment, context);
    }

    public void checkDisplayYelpRatingsPrompt() {
        checkDisplayAppStoreRatingsPrompt();
    }

    /** Advanced by the wash screens once for each completed wash. */
    @Override
    protected String interactionCountKey() {
        return "com.telrelix.SplashAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT";
    }

    @Override
    public void displayAppStoreReviewPage() {
        openReviewPage(AppManager.getInstance().appContent.optJSONObject("yelp").optString("yelpReviewUrl"), "Yelp");
    }
}
