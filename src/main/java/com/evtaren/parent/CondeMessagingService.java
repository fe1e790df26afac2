/*
 * Forwards push events: a new device token goes to NativePush for re-registration, and only data
 * messages typed school or payment raise a notification.
 */
package com.evtaren.parent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class CondeMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) { NativePush.rotated(this, token); }
    @Override public void onMessageReceived(RemoteMessage message) {
        String type = message.getData().get("type");
        if ("school".equals(type) || "payment".equals(type)) NativePush.show(this, type);
    }
}
