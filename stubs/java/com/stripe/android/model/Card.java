// Stand-in for the Stripe Android SDK's com.stripe.android.model.Card, not the real library: the card a
// person entered, with the brand told from the number's prefix and the checks the real SDK makes before
// asking for a token (Luhn and length of the number, expiry month 1-12 and not past, CVC of 3-4 digits).
package com.stripe.android.model;

import java.util.Calendar;

/**
 * Cleans spaces and dashes from the number and checks the card on the device; unlike the Stripe
 * SDK, it knows no JCB or Diners Club brand, so a 14-digit Diners Club number fails the 16-digit
 * rule here.
 */
public class Card {

    public static final String AMERICAN_EXPRESS = "American Express";
    public static final String DISCOVER = "Discover";
    public static final String MASTERCARD = "MasterCard";
    public static final String VISA = "Visa";
    public static final String UNKNOWN = "Unknown";

    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    public String getBrand() {
        if (number == null || number.isEmpty()) {
            return UNKNOWN;
        }
        int prefixOfTwo = number.length() >= 2 ? Integer.parseInt(number.substring(0, 2)) : -1;
        int prefixOfFour = number.length() >= 4 ? Integer.parseInt(number.substring(0, 4)) : -1;
        if (number.startsWith("4")) {
            return VISA;
        } else if ((prefixOfTwo >= 51 && prefixOfTwo <= 55) || (prefixOfFour >= 2221 && prefixOfFour <= 2720)) {
            return MASTERCARD;
        } else if (prefixOfTwo == 34 || prefixOfTwo == 37) {
            return AMERICAN_EXPRESS;
        } else if (prefixOfFour == 6011 || prefixOfTwo == 65) {
            return DISCOVER;
        }
        return UNKNOWN;
    }

    public String getLast4() {
        if (number == null || number.length() < 4) {
            return null;
        }
        return number.substring(number.length() - 4);
    }

    public boolean validateNumber() {
        if (number == null || !number.matches("[0-9]+")) {
            return false;
        }
        int expectedLength = AMERICAN_EXPRESS.equals(getBrand()) ? 15 : 16;
        if (number.length() != expectedLength) {
            return false;
        }
        int sum = 0;
        for (int index = 0; index < number.length(); index++) {
            int digit = number.charAt(number.length() - 1 - index) - '0';
            if (index % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public boolean validateExpiryDate() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        return expYear > currentYear || (expYear == currentYear && expMonth >= currentMonth);
    }

    public boolean validateCVC() {
        // Any brand passes with 3 or 4 digits here, while Stripe asks 4 for American Express and 3
        // for the others.
        return cvc != null && cvc.matches("[0-9]{3,4}");
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCVC();
    }
}
