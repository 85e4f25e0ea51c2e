// Stand-in for Google Play services' Wallet (Android Pay) com.google.android.gms.wallet.fragment.WalletFragmentStyle, not the real
// library: how the wallet button would look.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentStyle {

    private int buyButtonText;
    private int buyButtonAppearance;
    private int buyButtonWidth;

    public WalletFragmentStyle setBuyButtonText(int buyButtonText) {
        this.buyButtonText = buyButtonText;
        return this;
    }

    public WalletFragmentStyle setBuyButtonAppearance(int buyButtonAppearance) {
        this.buyButtonAppearance = buyButtonAppearance;
        return this;
    }

    public WalletFragmentStyle setBuyButtonWidth(int buyButtonWidth) {
        this.buyButtonWidth = buyButtonWidth;
        return this;
    }
}
