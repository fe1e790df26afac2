package com.evtaren.parent;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static com.evtaren.parent.StartApp.dialog;
import static com.evtaren.parent.StartApp.find;
import static com.evtaren.parent.StartApp.text;
import static com.evtaren.parent.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneAlertsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private View screen;

    @Before public void signedIn() throws Exception { PortalServer.start(); MainActivityTest.signedIn(); }

    private void launch() { activity = Robolectric.buildActivity(MainActivity.class).setup().get(); screen = activity.findViewById(android.R.id.content); }

    /** A device that enabled alerts before, with the permission granted. */
    private String enabledBefore() {
        shadowOf(context).grantPermissions(POST_NOTIFICATIONS);
        NativePush.prefs(context).edit().putBoolean("enabled", true).apply();
        return NativePush.deviceId(context);
    }

    private String fcmToken() { return FirebaseMessaging.getInstance().getToken().getResult(); }

    @Test public void enableAsksForThePermissionThenRegistersThisDevice() throws Exception {
        launch();
        find(screen, "Enable Notifications").performClick();
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(context).grantPermissions(POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(1, new String[] {POST_NOTIFICATIONS}, new int[] {0});
        until(() -> text(screen).contains("School phone notifications are enabled."));
        assertEquals(fcmToken(), PortalServer.devices.get(NativePush.deviceId(context)));
        assertTrue(NativePush.enabled(context));
    }

    @Test public void turnOffForgetsThisDevice() throws Exception {
        PortalServer.devices.put(enabledBefore(), "fcm");
        launch();
        find(screen, "Turn Off Phone Alerts").performClick();
        until(() -> text(screen).contains("Phone alerts turned off on this device."));
        assertTrue(PortalServer.devices.isEmpty());
        assertFalse(NativePush.enabled(context));
    }

    @Test public void resumingRebindsADeviceEnabledBefore() throws Exception {
        String device = enabledBefore();
        launch();
        until(() -> fcmToken().equals(PortalServer.devices.get(device)));
    }

    @Test public void aNewTokenIsRegisteredAgain() throws Exception {
        String device = enabledBefore();
        Robolectric.setupService(CondeMessagingService.class).onNewToken("rotated-token");
        until(() -> "rotated-token".equals(PortalServer.devices.get(device)) && NativePush.enabled(context));
    }

    @Test public void schoolAndPaymentAlertsAreShownAndOpenTheInbox() {
        enabledBefore();
        CondeMessagingService service = Robolectric.setupService(CondeMessagingService.class);
        service.onMessageReceived(new RemoteMessage(Map.of("type", "payment")));
        service.onMessageReceived(new RemoteMessage(Map.of("type", "homework")));
        List<Notification> shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("A payment update is available. Open the app to view it.", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("openInbox", false));
    }

    @Test public void resumingPromptsAndItsEnableAsksForThePermission() throws Exception {
        launch();
        assertEquals(1, NativePush.prefs(context).getInt("promptCount", 0));
        assertTrue(NativePush.prefs(context).getLong("lastPromptAt", 0L) > 0L);
        dialog("School phone alerts").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void aNewerVersionOffersItsDownload() throws Exception {
        launch();
        until(() -> dialog("Update available") != null);
        assertEquals("Conde Parent 1.1.0 is available.", shadowOf(dialog("Update available")).getMessage());
        dialog("Update available").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://parent-app.example/downloads/parent-android.apk", download.getDataString());
    }
}
