package com.evtaren.parent;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the portal session token that signIn returned; "" when signed out. */
final class SessionStore {
    private final SharedPreferences prefs;

    SessionStore(Context context) { prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE); }

    String load() { return prefs.getString("token", ""); }

    void save(String token) { prefs.edit().putString("token", token).apply(); }

    void clear() { prefs.edit().remove("token").apply(); }
}
