// Stand-in for Google Play services' Wallet (Android Pay) com.google.android.gms.wallet.LineItem, not the real library:
// one line of a Cart.
package com.google.android.gms.wallet;

/**
 * Keeps what its builder is given but, unlike the Wallet library's LineItem, has no getters, so
 * nothing reads these values back.
 */
public final class LineItem {

    private String currencyCode;
    private String quantity;
    private String description;
    private String totalPrice;
    private String unitPrice;

    public static Builder newBuilder() {
        return new LineItem().new Builder();
    }

    public final class Builder {
        public Builder setCurrencyCode(String currencyCode) {
            LineItem.this.currencyCode = currencyCode;
            return this;
        }

        public Builder setQuantity(String quantity) {
            LineItem.this.quantity = quantity;
            return this;
        }

        public Builder setDescription(String description) {
            LineItem.this.description = description;
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            LineItem.this.totalPrice = totalPrice;
            return this;
        }

        public Builder setUnitPrice(String unitPrice) {
            LineItem.this.unitPrice = unitPrice;
            return this;
        }

        public LineItem build() {
            return LineItem.this;
        }
    }
}
