package com.telrelix.SplashAutoWash.utilities;

import android.app.Fragment;
import android.content.Context;

/**
 * The app-store rating flow, leading to the content's Google reviews page instead of the store.
 */
public class GoogleReviewsManager extends AppStoreReviewManager {

    public GoogleReviewsManager(Fragment sourceFragment, Context context) {
        super(sourceFragment, context);
    }

    public void checkDisplayGoogleReviewsRatingsPrompt() {
        checkDisplayAppStoreRatingsPrompt();
    }

    /** Advanced by the wash screens once for each completed wash. */
    @Override
    protected String interactionCountKey() {
        return "com.telrelix.SplashAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT";
    }

    @Override
    public void displayAppStoreReviewPage() {
        openReviewPage(AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl"), "Google reviews");
    }
}
