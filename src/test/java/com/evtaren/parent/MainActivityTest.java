package com.evtaren.parent;

import static com.evtaren.parent.StartApp.find;
import static com.evtaren.parent.StartApp.text;
import static com.evtaren.parent.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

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
public class MainActivityTest {
    private ActivityController<MainActivity> app;
    private View screen;

    @Before public void portal() throws Exception { PortalServer.start(); }

    /** Signs in at the portal and saves the session, as a sign-in before this start would have. */
    static String signedIn() throws Exception {
        String token = new PortalApi().call("signIn", new JSONObject().put("email", "parent@conde.example").put("password", "school-2026")).getString("token");
        new SessionStore(RuntimeEnvironment.getApplication()).save(token);
        return token;
    }

    private void launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        screen = app.get().findViewById(android.R.id.content);
    }

    @Test public void signInShowsThePortalErrorThenSavesTheSessionAndLoadsTheInbox() throws Exception {
        launch();
        find(screen, "Email").setText("parent@conde.example");
        find(screen, "Password").setText("wrong");
        find(screen, "Sign In").performClick();
        until(() -> text(screen).contains("The email or password is not correct."));
        assertEquals("", new SessionStore(app.get()).load());
        find(screen, "Password").setText("school-2026");
        find(screen, "Sign In").performClick();
        until(() -> text(screen).contains("Inbox updated."));
        assertFalse(new SessionStore(app.get()).load().isEmpty());
        assertTrue(text(screen).contains("Unread messages: 2\nTerm dates\n• Sports day\n• Fees received\n"));
        assertFalse(text(screen).contains("[Sign In]"));
    }

    @Test public void openInboxReloadsTheInbox() throws Exception {
        String token = signedIn();
        launch();
        until(() -> text(screen).contains("Unread messages: 2"));
        new PortalApi().call("markRead", new JSONObject().put("token", token).put("id", "m3"));
        app.newIntent(new Intent(app.get(), MainActivity.class).putExtra("openInbox", true));
        until(() -> text(screen).contains("Unread messages: 1\nTerm dates\n• Sports day\nFees received\n"));
    }

    @Test public void openingAnUnreadMessageSendsItsReadReceipt() throws Exception {
        String token = signedIn();
        launch();
        until(() -> text(screen).contains("• Sports day"));
        find(screen, "• Sports day").performClick();
        assertTrue(text(screen).contains("Unread messages: 1\nTerm dates\nSports day\n• Fees received\nSports day\n\nSports day is on Friday."));
        until(() -> text(screen).contains("Message marked as read."));
        JSONObject inbox = new PortalApi().call("inbox", new JSONObject().put("token", token));
        assertEquals(1, inbox.getInt("unread"));
        assertTrue(inbox.getJSONArray("messages").getJSONObject(1).getBoolean("read"));
    }

    @Test public void anEndedSessionSignsOut() throws Exception {
        new SessionStore(RuntimeEnvironment.getApplication()).save("ended-session");
        launch();
        until(() -> text(screen).contains("Your session has ended. Please sign in again.\n<Email: >"));
        assertEquals("", new SessionStore(app.get()).load());
    }
}
