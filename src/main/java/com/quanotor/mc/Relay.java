/*
 * The format of the messages exchanged with the Quanotor proxy on the quanotor:main channel. A
 * message is the HMAC-SHA256 of its JSON text (32 bytes, made with the UTF-8 bytes of the 64-hex
 * server key that the proxy and every server of the network share), followed by that JSON text
 * in UTF-8. The text is one object: "t" holds the message type, the body's fields follow. A
 * message whose HMAC does not match was not made with this key and is dropped.
 */
package com.quanotor.mc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;

final class Relay {
  private static final Gson GSON = new Gson();
  private static final int MAC_BYTES = 32;

  static byte[] encode(String key, String type, Map<String, Object> body) {
    Map<String, Object> msg = new LinkedHashMap<>();
    msg.put("t", type);
    if (body != null) msg.putAll(body);
    byte[] json = GSON.toJson(msg).getBytes(StandardCharsets.UTF_8);
    byte[] raw = Arrays.copyOf(mac(key, json), MAC_BYTES + json.length);
    System.arraycopy(json, 0, raw, MAC_BYTES, json.length);
    return raw;
  }

  /** The message's fields, or null for bytes not made with this key or not holding an object. */
  Map<String, Object> decode(String key, byte[] raw) {
    if (raw == null || raw.length <= MAC_BYTES) return null;
    byte[] json = Arrays.copyOfRange(raw, MAC_BYTES, raw.length);
    // isEqual takes the same time wherever the bytes differ, so the HMAC cannot be guessed byte by
    // byte.
    if (!MessageDigest.isEqual(mac(key, json), Arrays.copyOf(raw, MAC_BYTES))) return null;
    try {
      return Json.cast(GSON.fromJson(new String(json, StandardCharsets.UTF_8), Object.class));
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** HMAC-SHA256 with the UTF-8 bytes of the key; Api signs its calls with it too. */
  static byte[] mac(String key, byte[] data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return mac.doFinal(data);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
