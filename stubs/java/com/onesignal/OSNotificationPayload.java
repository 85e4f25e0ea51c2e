// Stand-in for the OneSignal Android SDK 3.x com.onesignal.OSNotificationPayload, not the real library: the
// text of a push notification.
package com.onesignal;

public class OSNotificationPayload {
    public String body;
    public String rawPayload;
}
