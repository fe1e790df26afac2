package com.evtaren.parent;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.findViewById(android.R.id.content);
        until(() -> ShadowDialog.getLatestDialog() != null);
        print("Started", root);
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        EditText email = find(root, "Email"), password = find(root, "Password");
        email.setText("parent@conde.example"); password.setText("school-2026");
        ((Button) find(root, "Sign In")).performClick();
        until(() -> text(root).contains("Inbox updated."));
        print("Signed in as parent@conde.example", root);
    }

    static void print(String title, View root) {
        System.out.println("== " + title + " ==\n" + text(root));
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("[dialog] " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle() + ": " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        }
    }

    /** What the screen shows: each visible text, buttons in brackets and empty fields by their hint. */
    static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof ViewGroup) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
            return out.toString();
        }
        if (view instanceof EditText) return "<" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + ">\n";
        if (view instanceof Button) return "[" + ((Button) view).getText() + "]\n";
        return view instanceof TextView && ((TextView) view).length() > 0 ? ((TextView) view).getText() + "\n" : "";
    }

    @SuppressWarnings("unchecked")
    static <T extends TextView> T find(View view, String label) {
        if (view instanceof TextView && (label.contentEquals(((TextView) view).getText()) || label.equals(String.valueOf(((TextView) view).getHint())))) return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), label); if (found != null) return found;
        }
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
