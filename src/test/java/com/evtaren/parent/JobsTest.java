package com.evtaren.parent;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static com.evtaren.parent.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> app;
    private View screen;

    @Before public void portal() throws Exception { PortalServer.start(); }

    private String signedIn() throws Exception {
        String token = new PortalApi().call("signIn", new JSONObject().put("email", "parent@conde.example").put("password", "school-2026")).getString("token");
        new SessionStore(context).save(token);
        return token;
    }

    private void launch() { app = Robolectric.buildActivity(MainActivity.class).setup(); screen = app.get().findViewById(android.R.id.content); }

    private String enabledBefore() throws Exception {
        signedIn();
        shadowOf(context).grantPermissions(POST_NOTIFICATIONS);
        NativePush.prefs(context).edit().putBoolean("enabled", true).apply();
        return NativePush.deviceId(context);
    }

    private String fcmToken() { return FirebaseMessaging.getInstance().getToken().getResult(); }

    @Test public void signInShowsThePortalErrorThenSavesTheSessionAndLoadsTheInbox() throws Exception {
        launch();
        find(screen, "Email").setText("parent@conde.example");
        find(screen, "Password").setText("wrong");
        find(screen, "Sign In").performClick();
        until(() -> text(screen).contains("The email or password is not correct."));
        assertEquals("", new SessionStore(context).load());
        find(screen, "Password").setText("school-2026");
        find(screen, "Sign In").performClick();
        until(() -> text(screen).contains("Inbox updated."));
        assertFalse(new SessionStore(context).load().isEmpty());
        assertTrue(text(screen).contains("Unread messages: 2\nTerm dates\n• Sports day\n• Fees received\n"));
        assertFalse(text(screen).contains("[Sign In]"));
    }

    @Test public void openInboxReloadsTheInbox() throws Exception {
        String token = signedIn();
        launch();
        until(() -> text(screen).contains("Unread messages: 2"));
        new PortalApi().call("markRead", new JSONObject().put("token", token).put("id", "m3"));
        app.newIntent(new Intent(context, MainActivity.class).putExtra("openInbox", true));
        until(() -> text(screen).contains("Unread messages: 1\nTerm dates\n• Sports day\nFees received\n"));
    }

    @Test public void openingAnUnreadMessageSendsItsReadReceipt() throws Exception {
        signedIn();
        launch();
        until(() -> text(screen).contains("• Sports day"));
        find(screen, "• Sports day").performClick();
        assertTrue(text(screen).contains("Unread messages: 1\nTerm dates\nSports day\n• Fees received\nSports day\n\nSports day is on Friday."));
        until(() -> text(screen).contains("Message marked as read."));
    }

    @Test public void anEndedSessionSignsOut() throws Exception {
        new SessionStore(context).save("ended-session");
        launch();
        until(() -> text(screen).contains("Your session has ended. Please sign in again.\n<Email: >"));
        assertEquals("", new SessionStore(context).load());
    }

    @Test public void enableAsksForThePermissionThenRegistersThisDevice() throws Exception {
        signedIn();
        launch();
        find(screen, "Enable Notifications").performClick();
        assertEquals(POST_NOTIFICATIONS, shadowOf(app.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(context).grantPermissions(POST_NOTIFICATIONS);
        app.get().onRequestPermissionsResult(1, new String[] {POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        until(() -> text(screen).contains("School phone notifications are enabled."));
        assertEquals(fcmToken(), PortalServer.devices.get(NativePush.deviceId(context)));
        assertTrue(NativePush.enabled(context));
    }

    @Test public void turnOffForgetsThisDevice() throws Exception {
        enabledBefore();
        launch();
        until(() -> text(screen).contains("School phone notifications are enabled."));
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

    @Test public void schoolAndPaymentAlertsAreShownAndOpenTheInbox() throws Exception {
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
        signedIn();
        launch();
        assertEquals(1, NativePush.prefs(context).getInt("promptCount", 0));
        assertTrue(NativePush.prefs(context).getLong("lastPromptAt", 0L) > 0L);
        NativePush.prefs(context).edit().putLong("lastPromptAt", 1L).apply();
        app.pause().resume();
        assertEquals(2, NativePush.prefs(context).getInt("promptCount", 0));
        dialog("School phone alerts").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(app.get()).getLastRequestedPermission() != null);
    }

    @Test public void aNewerVersionOffersItsDownload() throws Exception {
        launch();
        until(() -> dialog("Update available") != null);
        assertEquals("Conde Parent 1.1.0 is available.", shadowOf(dialog("Update available")).getMessage());
        dialog("Update available").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(app.get()).peekNextStartedActivity() != null);
        Intent download = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://parent-app.example/downloads/parent-android.apk", download.getDataString());
    }
}
