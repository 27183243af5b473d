/*
 * Calls the Quanotor web service: POST <api-url>/<action> with a JSON object, answered by a JSON
 * object. Signed calls carry the server id, the time in seconds and an HMAC-SHA256 (made with the
 * UTF-8 bytes of the server key) of "action\nserver\ntime\nbody", so the service knows which
 * server speaks and that the body was not changed; it answers "clock" past 5 minutes of skew and
 * "unlinked" for an unknown or replaced key. Nothing here throws or returns null: any failure comes
 * back as {"ok":false,"error":"network"}, or "rate" when the service says to slow down (HTTP 429).
 */
package com.quanotor.mc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

final class Api {
  private static final Gson GSON = new Gson();

  private final String url;
  private final String userAgent;
  /* Replaced from a setup poll thread while other threads sign calls with them. */
  private volatile String server = "";
  private volatile String key = "";

  Api(String url, String userAgent) {
    this.url = url.replaceAll("/+$", "");
    this.userAgent = userAgent;
  }

  void credentials(String server, String key) {
    this.server = server == null ? "" : server;
    this.key = key == null ? "" : key;
  }

  boolean linked() {
    return !server.isEmpty() && !key.isEmpty();
  }

  String server() {
    return server;
  }

  Map<String, Object> signed(String action, Map<String, Object> body) {
    String server = this.server, key = this.key;
    if (server.isEmpty() || key.isEmpty()) return failure("unlinked");
    return call(action, body, server, key);
  }

  Map<String, Object> open(String action, Map<String, Object> body) {
    return call(action, body, null, null);
  }

  /**
   * A time from the service in epoch milliseconds: an ISO-8601 instant or a number of
   * milliseconds; anything else, null included, is 0, which reads as "now or past".
   */
  static long time(Object value) {
    if (value instanceof Number) return ((Number) value).longValue();
    try {
      return value instanceof String ? Instant.parse((String) value).toEpochMilli() : 0L;
    } catch (RuntimeException e) {
      return 0L;
    }
  }

  private Map<String, Object> call(String action, Map<String, Object> body, String server, String key) {
    HttpURLConnection c = null;
    try {
      String text = GSON.toJson(body == null ? new LinkedHashMap<String, Object>() : body);
      c = (HttpURLConnection) new URL(url + "/" + action).openConnection();
      c.setConnectTimeout(5000);
      c.setReadTimeout(10000);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      c.setRequestProperty("User-Agent", userAgent);
      if (server != null) {
        String time = String.valueOf(System.currentTimeMillis() / 1000L);
        c.setRequestProperty("X-Quanotor-Server", server);
        c.setRequestProperty("X-Quanotor-Time", time);
        c.setRequestProperty("X-Quanotor-Signature", hmac(key, action + "\n" + server + "\n" + time + "\n" + text));
      }
      OutputStream out = c.getOutputStream();
      try {
        out.write(text.getBytes(StandardCharsets.UTF_8));
      } finally {
        out.close();
      }
      int code = c.getResponseCode();
      if (code == 429) return failure("rate");
      // An error status may still carry the service's JSON answer, which says more than the status.
      InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
      if (in == null) return failure("network");
      Map<String, Object> r = Json.cast(GSON.fromJson(
          new String(Updater.readAll(in, 1 << 20), StandardCharsets.UTF_8), Object.class));
      return r != null ? r : failure("network");
    } catch (Exception e) {
      return failure("network");
    } finally {
      if (c != null) c.disconnect();
    }
  }

  private static Map<String, Object> failure(String error) {
    Map<String, Object> r = new LinkedHashMap<>();
    r.put("ok", Boolean.FALSE);
    r.put("error", error);
    return r;
  }

  private static String hmac(String key, String message) {
    StringBuilder sb = new StringBuilder();
    for (byte b : Relay.mac(key, message.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }
}
