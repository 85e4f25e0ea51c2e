package com.telrelix.SplashAutoWash.utilities;

public class Constants {

    public enum PaymentProcessor { STRIPE, REALEX, MONERIS }

    // Callers only compare it with ==, so it is left non-final for a test to switch processors.
    public static PaymentProcessor PAYMENT_PROCESSOR = PaymentProcessor.STRIPE;

    public static final int LOADING_PROGRESS_COLOR = 0xFF1E88E5;
    public static final int COLOR_WHITE = 0xFFFFFFFF;
}
