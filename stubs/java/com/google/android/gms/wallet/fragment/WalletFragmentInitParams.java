// Stand-in for Google Play services' Wallet (Android Pay) com.google.android.gms.wallet.fragment.WalletFragmentInitParams, not the
// real library: the masked-wallet request a WalletFragment would send when its button is pressed.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWalletRequest;

public final class WalletFragmentInitParams {

    private MaskedWalletRequest maskedWalletRequest;
    private int maskedWalletRequestCode;
    private String accountName;

    public static Builder newBuilder() {
        return new WalletFragmentInitParams().new Builder();
    }

    public final class Builder {
        public Builder setMaskedWalletRequest(MaskedWalletRequest maskedWalletRequest) {
            WalletFragmentInitParams.this.maskedWalletRequest = maskedWalletRequest;
            return this;
        }

        public Builder setMaskedWalletRequestCode(int maskedWalletRequestCode) {
            WalletFragmentInitParams.this.maskedWalletRequestCode = maskedWalletRequestCode;
            return this;
        }

        public Builder setAccountName(String accountName) {
            WalletFragmentInitParams.this.accountName = accountName;
            return this;
        }

        public WalletFragmentInitParams build() {
            return WalletFragmentInitParams.this;
        }
    }
}
