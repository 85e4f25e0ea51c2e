package com.telrelix.SplashAutoWash.fragments;

/**
 * The single-wash twin of CarWashMemberClubQrCodeTimerCountUpFragment: counts up a card-paid self-serve timer,
 * polled and stopped by its pre-authorization transaction id. It reads and clears the single-wash timer values that
 * CarWashServicesFragment resumes from, and returns to the Single Wash screen once the wash is over.
 */
public class CarWashServicesQrCodeTimerCountUpFragment extends CarWashMemberClubQrCodeTimerCountUpFragment {

    @Override
    protected String[] storedKeys() {
        return new String[] {
                "com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_PROGRAM_NAME",
                "com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID",
                "com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_COUNT_UP_STARTED",
                "com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_PROGRAM_ID",
                "com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID",
                "com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_POS_TYPE"};
    }

    @Override
    protected String nextFragmentId() {
        return "CarWashServices";
    }
}
