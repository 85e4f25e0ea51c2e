// Stand-in for Google Play services' Wallet (Android Pay) com.google.android.gms.wallet.Cart, not the real library:
// the line items and total of a full-wallet request.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public final class Cart {

    private final List<LineItem> lineItems = new ArrayList<>();
    private String currencyCode;
    private String totalPrice;

    public static Builder newBuilder() {
        return new Cart().new Builder();
    }

    public final class Builder {
        public Builder addLineItem(LineItem lineItem) {
            lineItems.add(lineItem);
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            Cart.this.currencyCode = currencyCode;
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            Cart.this.totalPrice = totalPrice;
            return this;
        }

        public Cart build() {
            return Cart.this;
        }
    }
}
