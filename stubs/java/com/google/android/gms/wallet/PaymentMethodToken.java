// Stand-in for Google Play services' Wallet (Android Pay) com.google.android.gms.wallet.PaymentMethodToken, not the real library:
// the gateway's token (JSON text) carried by a full wallet.
package com.google.android.gms.wallet;

public final class PaymentMethodToken {

    private final String token;

    public PaymentMethodToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
