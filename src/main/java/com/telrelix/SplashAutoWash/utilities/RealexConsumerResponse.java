package com.telrelix.SplashAutoWash.utilities;

/**
 * Result type of the Realex hosted payment page: the HPP library fills it from the response
 * consumer's JSON and hands it to TabsActivity.hppManagerCompletedWithResult. The app only logs it.
 */
public class RealexConsumerResponse {
}
