// Stand-in for the Stripe Android SDK's com.stripe.android.Stripe, not the real library: a billing stand-in.
// createToken makes a token (a "tok_" id) from the card entered and answers on the main looper; no money
// moves and nothing leaves the device. Charging a token is the web-service stand-in's business.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.security.SecureRandom;

public class Stripe {

    private static final SecureRandom random = new SecureRandom();

    public Stripe(Context context, String publishableKey) {
        if (publishableKey == null || publishableKey.isEmpty()) {
            throw new IllegalArgumentException("Invalid Publishable Key: You must use a valid publishable key to create a token.");
        }
        if (publishableKey.startsWith("sk_")) {
            throw new IllegalArgumentException("Invalid Publishable Key: You are using a secret key to create a token, instead of the publishable one.");
        }
    }

    public void createToken(final Card card, final TokenCallback callback) {
        if (callback == null) {
            throw new RuntimeException("Required Parameter: 'callback' is required to use the created token and handle errors");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String errorMessage = null;
                if (card == null || !card.validateNumber()) {
                    errorMessage = "Your card number is incorrect.";
                } else if (!card.validateExpiryDate()) {
                    errorMessage = "Your card's expiration date is invalid.";
                } else if (!card.validateCVC()) {
                    errorMessage = "Your card's security code is invalid.";
                }
                if (errorMessage != null) {
                    callback.onError(new Exception(errorMessage));
                } else {
                    callback.onSuccess(new Token("tok_" + randomHex(24)));
                }
            }
        });
    }

    private static String randomHex(int length) {
        StringBuilder hex = new StringBuilder();
        while (hex.length() < length) {
            hex.append(Integer.toHexString(random.nextInt(16)));
        }
        return hex.toString();
    }
}
