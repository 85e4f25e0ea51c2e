// Stand-in for Google Play services' Wallet (Android Pay) com.google.android.gms.wallet.Wallet, not the real library:
// a billing stand-in. Android Pay is never ready to pay here, so no wallet is ever loaded and nothing is paid.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Wallet {

    public static final Api<WalletOptions> API = new Api<>("Wallet.API");

    public static final class WalletOptions implements Api.ApiOptions.HasOptions {
        private final int environment;
        private final int theme;

        private WalletOptions(Builder builder) {
            environment = builder.environment;
            theme = builder.theme;
        }

        public static final class Builder {
            private int environment;
            private int theme;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public Builder setTheme(int theme) {
                this.theme = theme;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(this);
            }
        }
    }

    public static final class Payments {

        // Answers success with the value false: the call worked and the user cannot pay with Android Pay.
        public static PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client, IsReadyToPayRequest request) {
            return new PendingResult<>(new BooleanResult(new Status(0), false));
        }

        // Never reached while isReadyToPay answers false; loads nothing.
        public static void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
        }
    }
}
