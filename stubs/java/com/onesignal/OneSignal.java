// Stand-in for the OneSignal Android SDK 3.x com.onesignal.OneSignal, not the real library: the push
// service. Once started it hands out a player id and a push token, made once per process, to every
// idsAvailable handler on the main looper, and keeps the tags sent (an empty value deletes a tag, as with
// OneSignal). It delivers no notifications. Tests read what it holds through getPlayerId(), getPushToken()
// and getKeptTags().
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class OneSignal {

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static class Builder {
        private NotificationReceivedHandler notificationReceivedHandler;
        private NotificationOpenedHandler notificationOpenedHandler;

        private Builder() {
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            notificationReceivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            notificationOpenedHandler = handler;
            return this;
        }

        public void init() {
            OneSignal.init(this);
        }
    }

    private static final String playerId = UUID.randomUUID().toString();
    private static final String pushToken = UUID.randomUUID().toString();
    private static final JSONObject keptTags = new JSONObject();
    private static final List<IdsAvailableHandler> waitingIdsAvailableHandlers = new ArrayList<>();
    private static Builder startedBuilder;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    private static synchronized void init(Builder builder) {
        startedBuilder = builder;
        for (IdsAvailableHandler handler : waitingIdsAvailableHandlers) {
            handOutIds(handler);
        }
        waitingIdsAvailableHandlers.clear();
    }

    // Before init() the handler waits until the service has started.
    public static synchronized void idsAvailable(IdsAvailableHandler handler) {
        if (startedBuilder == null) {
            waitingIdsAvailableHandlers.add(handler);
        } else {
            handOutIds(handler);
        }
    }

    private static void handOutIds(final IdsAvailableHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(playerId, pushToken);
            }
        });
    }

    public static void sendTags(JSONObject tags) {
        synchronized (keptTags) {
            Iterator<String> keys = tags.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = tags.opt(key);
                try {
                    if (value == null || value == JSONObject.NULL || "".equals(value.toString())) {
                        keptTags.remove(key);
                    } else {
                        keptTags.put(key, value.toString());
                    }
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
    }

    public static String getPlayerId() {
        return playerId;
    }

    public static String getPushToken() {
        return pushToken;
    }

    public static JSONObject getKeptTags() {
        synchronized (keptTags) {
            try {
                return new JSONObject(keptTags.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
