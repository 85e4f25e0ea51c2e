/*
 * Immutable holder for one chosen value of a menu item option. It keeps the ids of its category,
 * item, option and value with a title and a price, all strings set once by the constructor and
 * only read through getters.
 */
package com.telrelix.SplashAutoWash.utilities;

public class MenuItemOptionValue {

    private String categoryId;
    private String itemId;
    private String optionId;
    private String valueId;
    private String title;
    /**
     * Kept as the text given, not parsed into a number.
     */
    private String price;

    public MenuItemOptionValue(String categoryId, String itemId, String optionId, String valueId, String title, String price) {
        this.categoryId = categoryId;
        this.itemId = itemId;
        this.optionId = optionId;
        this.valueId = valueId;
        this.title = title;
        this.price = price;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getOptionId() {
        return optionId;
    }

    public String getValueId() {
        return valueId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
