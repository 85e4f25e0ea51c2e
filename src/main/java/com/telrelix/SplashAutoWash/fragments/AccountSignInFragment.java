package com.telrelix.SplashAutoWash.fragments;

/** "AccountSignIn" (CarWashFleetFragment's id) is the same sign-in screen, reached under its own id. */
public class AccountSignInFragment extends AccountOverviewFragment {
}
