/*
 * Holds one wash extra's fields as text, exactly as supplied, and lets only the price be replaced.
 * Equality and hashing depend only on extraId, so two items with the same id match even when their
 * other fields differ.
 */
package com.telrelix.SplashAutoWash.utilities;

public class CarWashExtraItem {

    /**
     * The only field that equals and hashCode read.
     */
    private String extraId;
    private String extraName;
    private String extraDescription;
    private String price;
    private String textColor;
    private String gradientTopColor;
    private String gradientBottomColor;
    private String downgrade;
    private String tagIds;
    private String applySalesTax;
    private String salesTaxAmount;

    /**
     * Values are stored without parsing or checks, so prices, tax flags and colors stay as text
     * for callers to interpret.
     */
    public CarWashExtraItem(String extraId, String extraName, String extraDescription, String price, String textColor, String gradientTopColor, String gradientBottomColor, String downgrade, String tagIds, String applySalesTax, String salesTaxAmount) {
        this.extraId = extraId;
        this.extraName = extraName;
        this.extraDescription = extraDescription;
        this.price = price;
        this.textColor = textColor;
        this.gradientTopColor = gradientTopColor;
        this.gradientBottomColor = gradientBottomColor;
        this.downgrade = downgrade;
        this.tagIds = tagIds;
        this.applySalesTax = applySalesTax;
        this.salesTaxAmount = salesTaxAmount;
    }

    public String getExtraId() {
        return extraId;
    }

    public String getExtraName() {
        return extraName;
    }

    public String getExtraDescription() {
        return extraDescription;
    }

    public String getPrice() {
        return price;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getGradientTopColor() {
        return gradientTopColor;
    }

    public String getGradientBottomColor() {
        return gradientBottomColor;
    }

    public String getDowngrade() {
        return downgrade;
    }

    public String getTagIds() {
        return tagIds;
    }

    public String getApplySalesTax() {
        return applySalesTax;
    }

    public String getSalesTaxAmount() {
        return salesTaxAmount;
    }

    /**
     * The only mutator. It does not change equality, because equals ignores price.
     */
    public void setPrice(String priceText) { price = priceText; }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        // isAssignableFrom also accepts subclasses, so a subclass instance can equal a base
        // instance with the same id.
        if (!CarWashExtraItem.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final CarWashExtraItem other = (CarWashExtraItem) obj;
        // A null id never matches anything, not even the same object, so x.equals(x) is false when
        // x has no id.
        if (this.extraId == null || other.getExtraId() == null) {
            return false;
        }
        return this.extraId.equals(other.getExtraId());
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which agrees with equals, since such items never compare equal.
        return this.extraId == null ? 0 : this.extraId.hashCode();
    }
}
