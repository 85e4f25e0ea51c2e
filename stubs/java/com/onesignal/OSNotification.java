// Stand-in for the OneSignal Android SDK 3.x com.onesignal.OSNotification, not the real library: a push
// notification as handed to the received handler.
package com.onesignal;

public class OSNotification {
    public boolean isAppInFocus;
    public OSNotificationPayload payload;
}
