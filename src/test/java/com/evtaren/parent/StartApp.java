package com.evtaren.parent;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/** Starts the app as a user would (mvn -q test -Dtest=StartApp): the stand-in portal, then MainActivity, printing its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        PortalServer.start();
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        until(() -> dialog("Update available") != null);
        System.out.println("== Started ==\n" + text(screen) + "[dialog] " + shadowOf(dialog("Update available")).getMessage());
        dialog("Update available").dismiss();
        find(screen, "Email").setText("parent@conde.example");
        find(screen, "Password").setText("school-2026");
        find(screen, "Sign In").performClick();
        until(() -> text(screen).contains("Inbox updated."));
        System.out.println("== Signed in ==\n" + text(screen));
    }

    /** What the screen shows: each visible text, buttons in brackets and fields as <hint: text>. */
    static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof EditText) return "<" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + ">\n";
        if (view instanceof Button) return "[" + ((Button) view).getText() + "]\n";
        if (view instanceof TextView) return ((TextView) view).length() > 0 ? ((TextView) view).getText() + "\n" : "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** The view whose text or hint is the label. */
    static TextView find(View view, String label) {
        if (view instanceof TextView && (label.equals(((TextView) view).getText() + "") || label.equals(((TextView) view).getHint() + ""))) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), label); if (found != null) return found;
        }
        return null;
    }

    static AlertDialog dialog(String title) {
        for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown.isShowing() && title.equals(shadowOf((AlertDialog) shown).getTitle() + "")) return (AlertDialog) shown;
        return null;
    }

    /** Runs the main looper until the condition holds; background work answers through it. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
