/*
 * Sends one JSON operation to the school's script endpoint and returns the data object of the
 * reply. The body is POSTed once, then 301, 302 and 303 redirects are followed with GET for up to
 * five hops, each limited to HTTPS on the two script hosts. The reply envelope must have ok true
 * and a data object, and failures are raised as ApiException with a code.
 */
package com.evtaren.parent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PortalApi {
  private static final String ENDPOINT =
      "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec";

  interface Progress {
    default void phase(String label) {}
    void update(long transferred, long total);
  }
  static final class ApiException extends Exception {
    /**
     * A short category such as CONNECTION, SIZE, SETUP or a code sent by the portal, kept apart
     * from the user-facing message.
     */
    final String code;

    ApiException(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  JSONObject call(String operation, JSONObject payload) throws Exception {
    return call(operation, payload, null);
  }

  JSONObject call(String operation, JSONObject payload, Progress progress) throws Exception {
    byte[] body = new JSONObject().put("action", "native").put("input",
        new JSONObject().put("operation", operation).put("payload", payload)).toString().getBytes("UTF-8");
    URL url = new URL(ENDPOINT);
    boolean post = true;
    // Each pass is one HTTP hop; if all five passes redirect, the loop ends and the throw after it
    // runs.
    for (int redirects = 0; redirects < 5; redirects += 1) {
      if (!"https".equals(url.getProtocol()) || (!"script.google.com".equals(url.getHost())
          && !"script.googleusercontent.com".equals(url.getHost()))) {
        throw new ApiException("CONNECTION", "The school service returned an unexpected address.");
      }
      if (progress != null) progress.phase(post ? "Connecting to school…" : "Waiting for school response…");
      HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
      connection.setConnectTimeout(15000); connection.setReadTimeout(60000);
      connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cache-Control", "no-store");
      try {
        if (post) { connection.setRequestMethod("POST"); connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          try (OutputStream output = connection.getOutputStream()) { output.write(body); } }
        if (progress != null) progress.phase("School is preparing your records…");
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
          // 307 and 308 require the POST body to be sent again, which this loop does not do, so
          // they are refused.
          if (code == 307 || code == 308) throw new ApiException("CONNECTION", "The school service could not complete this connection.");
          String location = connection.getHeaderField("Location");
          if (location == null) throw new ApiException("CONNECTION", "Missing school response.");
          // Location may be relative, so it is resolved against the current URL. The next hop is a
          // GET without a body, and the host check at the top of the loop vets the new address.
          url = new URL(url, location); post = false; continue;
        }
        if (code != HttpURLConnection.HTTP_OK) throw new ApiException("CONNECTION", "The school service is unavailable. Please try again shortly.");
        if (progress != null) progress.phase("Receiving school records…");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // This is -1 when the server sends no length; progress then receives -1 as the total, and
        // only the time throttle triggers updates.
        long total = connection.getContentLengthLong();
        try (InputStream stream = connection.getInputStream()) { byte[] buffer = new byte[8192]; int read; long lastUpdate = 0L;
          while ((read = stream.read(buffer)) != -1) {
            // Caps the reply at 16 MiB before writing. For example, 16,770,000 bytes buffered plus
            // an 8192-byte read throws SIZE.
            if (output.size() + read > 16_777_216) throw new ApiException("SIZE", "This document is too large to open on this phone.");
            output.write(buffer, 0, read);
            // Reports at most about every 120 ms, plus once when the count reaches the declared
            // length, so the final total is sent.
            if (progress != null && (System.currentTimeMillis() - lastUpdate > 120 || output.size() == total)) {
              lastUpdate = System.currentTimeMillis();
              progress.update(output.size(), total);
            }
          } }
        if (progress != null) progress.phase("Opening your records…");
        JSONObject envelope;
        try { envelope = new JSONObject(output.toString("UTF-8")); }
        catch (Exception unavailable) { throw new ApiException("SETUP", "The Android connection is not available yet. Please use the existing parent portal for now."); }
        if (!envelope.optBoolean("ok")) throw new ApiException(envelope.optString("code", "REQUEST"), envelope.optString("error", "The request could not be completed."));
        Object data = envelope.opt("data");
        // Data may arrive as a JSON-encoded string; it is parsed so both forms end as a
        // JSONObject.
        if (data instanceof String) data = new JSONObject((String) data);
        if (!(data instanceof JSONObject)) throw new ApiException("SETUP", "The Android service needs a school update.");
        JSONObject result = (JSONObject) data;
        // A successful envelope can still carry an operation error flagged nativeError, which is
        // raised with its own code.
        if (result.optBoolean("nativeError")) throw new ApiException(result.optString("code", "REQUEST"), result.optString("error", "Please sign in again."));
        return result;
      } finally { connection.disconnect(); }
    }
    throw new ApiException("CONNECTION", "The school connection did not finish. Please try again.");
  }
}
