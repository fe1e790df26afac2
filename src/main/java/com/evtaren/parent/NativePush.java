/*
 * Manages this phone's school push alerts. Firebase is set up on demand from string resources, and
 * the school portal is told this device's ID and messaging token. Enabling checks setup and system
 * permission on the caller's thread, then checks availability, fetches the token and registers it
 * on one background thread, and reports each outcome to a Result on the main thread. The
 * preference flags enabled, registrationPending and explicitlyDisabled control later rebinding,
 * token rotation and whether incoming messages are shown.
 */
package com.evtaren.parent;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativePush {
    static final String CHANNEL = "conde_school_messages";
    /**
     * A single worker thread runs every queued network call in order, so portal availability
     * checks, registrations and removals never run concurrently.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("notification_preferences", Context.MODE_PRIVATE); }
    /**
     * Creates a random ID on first use and stores it, so registration and removal send the same
     * device ID until the preferences are cleared.
     */
    static String deviceId(Context context) { SharedPreferences preferences = prefs(context); String id = preferences.getString("deviceId", ""); if (id.isEmpty()) { id = UUID.randomUUID().toString(); preferences.edit().putString("deviceId", id).apply(); } return id; }
    static boolean configured(Context context) { return !context.getString(R.string.firebase_app_id).isEmpty() && !context.getString(R.string.firebase_project_id).isEmpty() && !context.getString(R.string.firebase_api_key).isEmpty() && !context.getString(R.string.firebase_sender_id).isEmpty(); }
    static void channels(Context context) { NotificationManager manager = context.getSystemService(NotificationManager.class); NotificationChannel channel = new NotificationChannel(CHANNEL, "School messages & payments", NotificationManager.IMPORTANCE_HIGH); channel.setDescription("Conde school announcements and payment confirmation alerts"); channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); manager.createNotificationChannel(channel); }
    /**
     * On Android 13 and later the runtime POST_NOTIFICATIONS permission is required. App-level
     * notifications must also be on, and the channel must not be set to no importance; a missing
     * channel counts as allowed.
     */
    static boolean systemAllowed(Context context) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false; NotificationManager manager = context.getSystemService(NotificationManager.class); NotificationChannel channel = manager.getNotificationChannel(CHANNEL); return manager.areNotificationsEnabled() && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE); }
    /**
     * True only when the user turned alerts on, the last registration was confirmed and the system
     * still allows posting.
     */
    static boolean enabled(Context context) { return prefs(context).getBoolean("enabled", false) && !prefs(context).getBoolean("registrationPending", false) && systemAllowed(context); }

    /**
     * Synchronized so two callers cannot both find no default app and both initialize one.
     * getInstance throws IllegalStateException when no default FirebaseApp exists, and that
     * triggers building one from the resource strings.
     */
    private static synchronized FirebaseMessaging messaging(Context context) {
        try { FirebaseApp.getInstance(); }
        catch (IllegalStateException missing) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(context.getString(R.string.firebase_app_id))
                .setProjectId(context.getString(R.string.firebase_project_id))
                .setApiKey(context.getString(R.string.firebase_api_key))
                .setGcmSenderId(context.getString(R.string.firebase_sender_id)).build();
            FirebaseApp.initializeApp(context.getApplicationContext(), options);
        }
        return FirebaseMessaging.getInstance();
    }

    interface Result { void done(boolean success, String message); }
    /**
     * Posted to the main looper so done can update UI whichever thread produced the result.
     */
    private static void respond(Result result, boolean success, String message) { new Handler(Looper.getMainLooper()).post(() -> result.done(success, message)); }

    /**
     * The token argument is the portal session token (rotated loads it from SessionStore), not the
     * messaging token fetched below. The checks run on the caller's thread and return early; the
     * network work is queued on IO.
     */
    static void enable(Context context, String token, Result result) {
        Context app = context.getApplicationContext(); channels(app);
        if (!configured(app)) { respond(result, false, "The school is completing phone-notification setup. Your school messages are available in the app."); return; }
        if (!systemAllowed(app)) { respond(result, false, "Allow Conde Parent notifications in Android settings, then tap Enable Notifications again."); return; }
        IO.execute(() -> {
            try {
                // A missing available field reads as false and ends the attempt before Firebase is
                // touched.
                if (!new PortalApi().call("pushStatus", new JSONObject().put("token", token)).optBoolean("available")) {
                    respond(result, false, "The school is completing phone-notification setup. Please try again later."); return;
                }
                messaging(app).setAutoInitEnabled(true);
                // Task listeners added without an executor run on the main thread, so register
                // queues its network call back onto IO.
                messaging(app).getToken().addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) { respond(result, false, "This phone could not connect to its notification service. Please check internet and Google Play services, then try again."); return; }
                    register(app, token, task.getResult(), result);
                });
            } catch (Exception unavailable) { respond(result, false, "Phone notifications could not be connected. Your messages remain available in the app. Please try again."); }
        });
    }

    private static void register(Context app, String token, String fcmToken, Result result) {
        IO.execute(() -> {
            try {
                JSONObject response = new PortalApi().call("pushRegister", new JSONObject()
                    .put("token", token).put("deviceId", deviceId(app)).put("fcmToken", fcmToken));
                if (!response.optBoolean("enabled")) throw new Exception("Registration not confirmed");
                prefs(app).edit().putBoolean("enabled", true).putBoolean("registrationPending", false).putBoolean("explicitlyDisabled", false).apply();
                respond(result, true, "School phone notifications are enabled.");
            } catch (Exception failed) {
                // Marks the registration unconfirmed, which keeps enabled() false until a later
                // register succeeds; the enabled flag itself is left unchanged.
                prefs(app).edit().putBoolean("registrationPending", true).apply();
                respond(result, false, "Android permission is allowed, but the school connection was not confirmed. Tap Enable Notifications to retry.");
            }
        });
    }

    static void rebind(Context context, String token, Result result) {
        // Only a device that was enabled before and can still receive alerts is re-registered;
        // otherwise it returns without calling result.
        if (!prefs(context).getBoolean("enabled", false) || !configured(context) || !systemAllowed(context)) return;
        enable(context, token, result);
    }

    static void rotated(Context context, String fcmToken) {
        // A new messaging token makes the stored registration stale, so it is marked pending
        // before re-registering with the saved session. With no saved session it stays pending.
        if (!prefs(context).getBoolean("enabled", false)) return; prefs(context).edit().putBoolean("registrationPending", true).apply();
        String token = new SessionStore(context).load(); if (!token.isEmpty()) register(context.getApplicationContext(), token, fcmToken, (ok, message) -> {});
    }

    static void disable(Context context, String token, Result result) {
        // Local flags are cleared before any network work, so alerts stop here even if the portal
        // removal fails. cancelAll also clears alerts already shown.
        Context app = context.getApplicationContext(); prefs(app).edit().putBoolean("enabled", false).putBoolean("explicitlyDisabled", true).apply();
        app.getSystemService(NotificationManager.class).cancelAll();
        IO.execute(() -> {
            try { new PortalApi().call("pushRemove", new JSONObject().put("token", token).put("deviceId", deviceId(app))); respond(result, true, "Phone alerts turned off on this device."); }
            catch (Exception offline) { respond(result, false, "Phone alerts are turned off here. Reconnect and retry to confirm removal at the school."); }
        });
    }

    static void show(Context context, String type) {
        if (!prefs(context).getBoolean("enabled", false) || prefs(context).getBoolean("explicitlyDisabled", false) || !systemAllowed(context)) return;
        channels(context);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one,
        // and the openInbox extra is passed along.
        Intent openIntent = new Intent(context, MainActivity.class).putExtra("openInbox", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Both types share request code 100, and FLAG_UPDATE_CURRENT refreshes its extras. An
        // explicit mutability flag is required on Android 12 and later.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 100, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String text = "payment".equals(type) ? "A payment update is available. Open the app to view it." : "You have a school message. Open the app to read it.";
        // Decodes the logo at half width and half height, which is a quarter of the pixels.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2;
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.school_logo, options);
        Notification notification = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.notification_icon).setLargeIcon(logo).setColor(0xFF0B5138)
            .setContentTitle("Conde Schools").setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(contentIntent).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(Notification.CATEGORY_MESSAGE).build();
        // One fixed ID per type (101 for payment, 102 for school), so a new alert replaces the
        // last one of the same type.
        context.getSystemService(NotificationManager.class).notify("payment".equals(type) ? 101 : 102, notification);
    }
}
