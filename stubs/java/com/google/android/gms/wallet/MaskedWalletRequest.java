// Stand-in for Google Play services' Wallet (Android Pay) com.google.android.gms.wallet.MaskedWalletRequest, not the real library:
// what the wallet button would ask the user's wallet for.
package com.google.android.gms.wallet;

public final class MaskedWalletRequest {

    private PaymentMethodTokenizationParameters paymentMethodTokenizationParameters;
    private String merchantName;
    private boolean shippingAddressRequired;
    private boolean phoneNumberRequired;
    private String estimatedTotalPrice;
    private String currencyCode;

    public static Builder newBuilder() {
        return new MaskedWalletRequest().new Builder();
    }

    public final class Builder {
        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            MaskedWalletRequest.this.paymentMethodTokenizationParameters = parameters;
            return this;
        }

        public Builder setMerchantName(String merchantName) {
            MaskedWalletRequest.this.merchantName = merchantName;
            return this;
        }

        public Builder setShippingAddressRequired(boolean shippingAddressRequired) {
            MaskedWalletRequest.this.shippingAddressRequired = shippingAddressRequired;
            return this;
        }

        public Builder setPhoneNumberRequired(boolean phoneNumberRequired) {
            MaskedWalletRequest.this.phoneNumberRequired = phoneNumberRequired;
            return this;
        }

        public Builder setEstimatedTotalPrice(String estimatedTotalPrice) {
            MaskedWalletRequest.this.estimatedTotalPrice = estimatedTotalPrice;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            MaskedWalletRequest.this.currencyCode = currencyCode;
            return this;
        }

        public MaskedWalletRequest build() {
            return MaskedWalletRequest.this;
        }
    }
}
