/*
 * Reads fields out of the JSON objects that the service and the proxy send, once Gson has turned
 * them into maps. Every reader takes a null map or a field of the wrong type and answers as if the
 * field were missing, so callers never check types themselves. Gson reads every number as a
 * Double, hence num goes through Number.
 */
package com.quanotor.mc;

import java.util.Map;

final class Json {
  private Json() {}

  /** True only for a real JSON true; "true" as text or 1 do not count. */
  static boolean bool(Map<String, Object> map, String key) {
    return map != null && Boolean.TRUE.equals(map.get(key));
  }

  static String str(Map<String, Object> map, String key) {
    Object v = map == null ? null : map.get(key);
    return v instanceof String ? (String) v : null;
  }

  static long num(Map<String, Object> map, String key, long def) {
    Object v = map == null ? null : map.get(key);
    return v instanceof Number ? ((Number) v).longValue() : def;
  }

  static Map<String, Object> sub(Map<String, Object> map, String key) {
    return cast(map == null ? null : map.get(key));
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> cast(Object o) {
    return o instanceof Map ? (Map<String, Object>) o : null;
  }
}
