// Stand-in for the OneSignal Android SDK 3.x com.onesignal.OSNotificationOpenResult, not the real library: a
// push notification the user tapped.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
