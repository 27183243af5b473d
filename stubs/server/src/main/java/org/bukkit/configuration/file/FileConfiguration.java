// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;

/**
 * A tree of sections addressed by dotted paths. As on the real server, getString(path) and
 * getStringList(path) fall back to the defaults (a plugin's bundled config.yml), while a getter
 * given its own default answers with that one.
 */
public abstract class FileConfiguration {
  protected Map<String, Object> root = new LinkedHashMap<>();
  private FileConfiguration defaults;

  public void setDefaults(FileConfiguration defaults) {
    this.defaults = defaults;
  }

  public Object get(String path) {
    Object v = get(path, null);
    return v == null && defaults != null ? defaults.get(path) : v;
  }

  /**
   * An empty path splits into one empty key, so it reads a child named "" and usually gives def,
   * whereas Bukkit's MemorySection.get returns the section itself for an empty path.
   */
  public Object get(String path, Object def) {
    Object node = root;
    for (String part : path.split("\\.")) {
      if (!(node instanceof Map)) return def;
      node = ((Map<?, ?>) node).get(part);
    }
    return node == null ? def : node;
  }

  public boolean contains(String path) {
    return get(path) != null;
  }

  public boolean isConfigurationSection(String path) {
    return get(path) instanceof Map;
  }

  public String getString(String path) {
    Object v = get(path);
    return v == null ? null : v.toString();
  }

  public String getString(String path, String def) {
    Object v = get(path, def);
    return v == null ? def : v.toString();
  }

  public boolean getBoolean(String path, boolean def) {
    Object v = get(path, def);
    return v instanceof Boolean ? (Boolean) v : def;
  }

  public int getInt(String path, int def) {
    Object v = get(path, def);
    return v instanceof Number ? ((Number) v).intValue() : def;
  }

  /**
   * Strings, numbers and booleans are kept, while Bukkit also keeps Character entries, which are
   * dropped here.
   */
  public List<String> getStringList(String path) {
    List<String> out = new ArrayList<>();
    Object v = get(path);
    if (v instanceof List)
      for (Object o : (List<?>) v)
        if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(String.valueOf(o));
    return out;
  }

  /** A null value removes the path; missing sections on the way are made. */
  @SuppressWarnings("unchecked")
  public void set(String path, Object value) {
    String[] parts = path.split("\\.");
    Map<String, Object> node = root;
    for (int i = 0; i < parts.length - 1; i++) {
      Object next = node.get(parts[i]);
      if (!(next instanceof Map)) {
        if (value == null) return;
        next = new LinkedHashMap<String, Object>();
        node.put(parts[i], next);
      }
      node = (Map<String, Object>) next;
    }
    if (value == null) node.remove(parts[parts.length - 1]);
    else node.put(parts[parts.length - 1], value instanceof List ? new ArrayList<>((List<?>) value) : value);
  }

  /**
   * Only this file's keys are returned; Bukkit adds the defaults' keys as well when
   * options().copyDefaults() is on, a setting this class lacks.
   */
  public Set<String> getKeys(boolean deep) {
    Set<String> out = new LinkedHashSet<>();
    keys(root, "", deep, out);
    return out;
  }

  private static void keys(Map<?, ?> node, String prefix, boolean deep, Set<String> out) {
    for (Map.Entry<?, ?> e : node.entrySet()) {
      String path = prefix + e.getKey();
      out.add(path);
      if (deep && e.getValue() instanceof Map) keys((Map<?, ?>) e.getValue(), path + ".", true, out);
    }
  }

  public void save(File file) throws IOException {
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir != null) dir.mkdirs();
    Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
  }

  public abstract String saveToString();

  public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
