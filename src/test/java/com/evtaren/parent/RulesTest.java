package com.evtaren.parent;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static com.evtaren.parent.NotificationPromptPolicy.*;
import static com.evtaren.parent.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

/** The rules and error paths the jobs rest on, against a portal that answers as each case sets. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String[] PATHS = {"/macros/s/YOUR_DEPLOYMENT_ID/exec", "/downloads/parent-android.json", "/t/"};
    private static int status;
    private static String location, body;
    private final Application context = RuntimeEnvironment.getApplication();

    @Before public void misbehave() throws Exception {
        PortalServer.start();
        for (String path : new String[] {PATHS[0], PATHS[1]}) PortalServer.server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Location", location); PortalServer.send(exchange, status, body);
        });
        // /t/loop redirects to itself; the rest of /t/ echoes the method and body length that reached it.
        PortalServer.server.createContext(PATHS[2], exchange -> {
            exchange.getResponseHeaders().set("Location", "/t/loop");
            PortalServer.send(exchange, exchange.getRequestURI().getPath().equals("/t/loop") ? 302 : 200,
                "{\"ok\":true,\"data\":{\"method\":\"" + exchange.getRequestMethod() + "\",\"length\":" + exchange.getRequestBody().readAllBytes().length + "}}");
        });
    }

    @After public void behave() { for (String path : PATHS) PortalServer.server.removeContext(path); }

    private static void portal(int code, String where, String text) { status = code; location = where; body = text; }

    private static String refusal() throws Exception {
        try { new PortalApi().call("inbox", new JSONObject()); } catch (PortalApi.ApiException refused) { return refused.code; }
        throw new AssertionError("Not refused");
    }

    @Test public void portalRedirects() throws Exception {
        portal(303, "/t/echo", "");
        assertEquals("{\"method\":\"GET\",\"length\":0}", new PortalApi().call("inbox", new JSONObject()).toString());
        for (String where : new String[] {"307 /t/echo", "308 /t/echo", "302 https://elsewhere.example/t/echo", "302 http://script.google.com/t/echo", "302 /t/loop"}) {
            portal(Integer.parseInt(where.substring(0, 3)), where.substring(4), "");
            assertEquals(where, "CONNECTION", refusal());
        }
    }

    @Test public void portalEnvelopes() throws Exception {
        portal(200, "", "<html>Sign in</html>");
        assertEquals("SETUP", refusal());
        portal(200, "", "{\"ok\":false,\"code\":\"BUSY\",\"error\":\"Try later.\"}");
        assertEquals("BUSY", refusal());
        portal(200, "", "{\"ok\":true,\"data\":{\"nativeError\":true,\"code\":\"AUTH\"}}");
        assertEquals("AUTH", refusal());
        portal(200, "", "{\"ok\":true,\"data\":\"{\\\"unread\\\":3}\"}");
        assertEquals(3, new PortalApi().call("inbox", new JSONObject()).getInt("unread"));
    }

    @Test public void updateMetadataLimits() throws Exception {
        String exactly = "{\"versionCode\":9,\"pad\":\"" + "x".repeat(16384 - 26) + "\"}";
        portal(200, "", exactly);
        assertEquals(9, AppUpdates.fetch().getInt("versionCode"));
        for (String[] bad : new String[][] {{"503", "{}"}, {"200", exactly + " "}}) {
            portal(Integer.parseInt(bad[0]), "", bad[1]);
            try { AppUpdates.fetch(); throw new AssertionError(bad[0]); } catch (java.io.IOException refused) { /* expected */ }
        }
    }

    @Test public void promptPolicy() {
        long now = 100_000_000L;
        assertFalse(shouldPrompt(true, false, false, 0L, 0, now) || shouldPrompt(false, true, false, 0L, 0, now));
        assertTrue(shouldPrompt(false, false, false, 0L, 0, now));
        assertFalse(shouldPrompt(false, false, false, 1L, 5, now) || shouldPrompt(false, false, false, now + 1, 1, now));
        assertTrue(shouldPrompt(false, false, false, now - REMINDER_PAUSE_MS, 1, now));
        assertFalse(shouldPrompt(false, false, true, now - REMINDER_PAUSE_MS, 4, now));
        assertTrue(shouldPrompt(false, false, true, now - BLOCKED_REMINDER_PAUSE_MS, 4, now));
    }

    @Test public void readReceipts() {
        ReadReceiptState receipts = new ReadReceiptState();
        assertFalse(receipts.begin(null, false) || receipts.begin("", false) || receipts.begin("a", true));
        assertTrue(receipts.begin("a", false) && receipts.begin("b", false) && !receipts.begin("a", false));
        receipts.complete("a"); receipts.fail("b");
        assertEquals(1, receipts.unread(2, Set.of("a", "b")));
        assertEquals(0, receipts.unread(0, Set.of("a")));
        receipts.reset();
        assertEquals(2, receipts.unread(2, Set.of("a", "b")));
    }

    @Test public void phoneAlertFailures() throws Exception {
        String[] said = new String[1];
        shadowOf(context).grantPermissions(POST_NOTIFICATIONS);
        portal(200, "", "{\"ok\":true,\"data\":{\"available\":false}}");
        NativePush.enable(context, "t", (ok, message) -> said[0] = message);
        until(() -> said[0] != null && said[0].endsWith("try again later."));
        portal(200, "", "{\"ok\":true,\"data\":{\"available\":true,\"enabled\":false}}");
        NativePush.enable(context, "t", (ok, message) -> said[0] = message);
        until(() -> said[0].contains("not confirmed"));
        assertTrue(NativePush.prefs(context).getBoolean("registrationPending", false));
        NativePush.prefs(context).edit().putBoolean("enabled", true).putBoolean("registrationPending", false).apply();
        NativePush.rotated(context, "rotated-token");
        assertFalse(NativePush.enabled(context));
        NativePush.prefs(context).edit().putBoolean("registrationPending", false).putBoolean("explicitlyDisabled", true).apply();
        NativePush.show(context, "school");
        assertTrue(shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        portal(503, "", "");
        NativePush.disable(context, "t", (ok, message) -> said[0] = message);
        until(() -> said[0].startsWith("Phone alerts are turned off here."));
        assertFalse(NativePush.enabled(context));
    }
}
