/*
 * Downloads a small JSON update description over HTTPS and parses it. The single static method
 * opens one connection, reads the body under a size cap and disconnects in the finally block,
 * whether the call succeeds or throws.
 */
package com.evtaren.parent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
    static JSONObject fetch() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://parent-app.example/downloads/parent-android.json").openConnection();
        // Redirects are not followed, so a redirect status fails the HTTP_OK check below and is
        // reported as unavailable.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(6000); connection.setReadTimeout(6000);
        connection.setUseCaches(false);
        try { if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Update check unavailable");
            try (InputStream stream = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048]; int read;
                while ((read = stream.read(buffer)) != -1) {
                    // Checked before writing, so the body never exceeds 16384 bytes; for example,
                    // 15000 bytes buffered plus a 2048-byte read throws.
                    if (output.size() + read > 16384) throw new IOException("Update metadata too large");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            }
        } finally { connection.disconnect(); }
    }
}
