// Stand-in for Google Play services' Wallet (Android Pay) com.google.android.gms.wallet.FullWalletRequest, not the real library:
// asks for the full wallet of a masked wallet's transaction.
package com.google.android.gms.wallet;

public final class FullWalletRequest {

    private Cart cart;
    private String googleTransactionId;

    public static Builder newBuilder() {
        return new FullWalletRequest().new Builder();
    }

    public final class Builder {
        public Builder setCart(Cart cart) {
            FullWalletRequest.this.cart = cart;
            return this;
        }

        public Builder setGoogleTransactionId(String googleTransactionId) {
            FullWalletRequest.this.googleTransactionId = googleTransactionId;
            return this;
        }

        public FullWalletRequest build() {
            return FullWalletRequest.this;
        }
    }
}
