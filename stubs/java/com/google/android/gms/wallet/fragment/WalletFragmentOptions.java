// Stand-in for Google Play services' Wallet (Android Pay) com.google.android.gms.wallet.fragment.WalletFragmentOptions, not the real
// library: environment, theme, style and mode of a WalletFragment.
package com.google.android.gms.wallet.fragment;

/**
 * Keeps what its builder is given but, unlike the Wallet library's WalletFragmentOptions, has no
 * getters, so nothing reads these values back.
 */
public final class WalletFragmentOptions {

    private int environment;
    private WalletFragmentStyle fragmentStyle;
    private int theme;
    private int mode;

    public static Builder newBuilder() {
        return new WalletFragmentOptions().new Builder();
    }

    public final class Builder {
        public Builder setEnvironment(int environment) {
            WalletFragmentOptions.this.environment = environment;
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle fragmentStyle) {
            WalletFragmentOptions.this.fragmentStyle = fragmentStyle;
            return this;
        }

        public Builder setTheme(int theme) {
            WalletFragmentOptions.this.theme = theme;
            return this;
        }

        public Builder setMode(int mode) {
            WalletFragmentOptions.this.mode = mode;
            return this;
        }

        public WalletFragmentOptions build() {
            return WalletFragmentOptions.this;
        }
    }
}
