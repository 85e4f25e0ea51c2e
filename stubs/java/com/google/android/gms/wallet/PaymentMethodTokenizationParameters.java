// Stand-in for Google Play services' Wallet (Android Pay) com.google.android.gms.wallet.PaymentMethodTokenizationParameters, not the real library:
// how the payment method is to be tokenised (gateway and its parameters).
package com.google.android.gms.wallet;

import android.os.Bundle;

public final class PaymentMethodTokenizationParameters {

    private int paymentMethodTokenizationType;
    private final Bundle parameters = new Bundle();

    public static Builder newBuilder() {
        return new PaymentMethodTokenizationParameters().new Builder();
    }

    public final class Builder {
        public Builder setPaymentMethodTokenizationType(int paymentMethodTokenizationType) {
            PaymentMethodTokenizationParameters.this.paymentMethodTokenizationType = paymentMethodTokenizationType;
            return this;
        }

        public Builder addParameter(String name, String value) {
            parameters.putString(name, value);
            return this;
        }

        public PaymentMethodTokenizationParameters build() {
            return PaymentMethodTokenizationParameters.this;
        }
    }
}
