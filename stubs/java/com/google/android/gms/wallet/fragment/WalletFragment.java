// Stand-in for Google Play services' Wallet (Android Pay) com.google.android.gms.wallet.fragment.WalletFragment, not the real library:
// a billing stand-in. It shows nothing (no Android Pay button) and never starts a masked-wallet request.
package com.google.android.gms.wallet.fragment;

import android.app.Fragment;

public class WalletFragment extends Fragment {

    private WalletFragmentOptions options;
    private WalletFragmentInitParams initParams;

    public static WalletFragment newInstance(WalletFragmentOptions options) {
        WalletFragment walletFragment = new WalletFragment();
        walletFragment.options = options;
        return walletFragment;
    }

    public void initialize(WalletFragmentInitParams initParams) {
        this.initParams = initParams;
    }
}
