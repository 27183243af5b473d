// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml, read the way the server reads it. */
public final class PluginDescriptionFile {
  private final Map<?, ?> map;

  public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
    Object o = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
    // Bukkit also rejects a missing version and a name with characters other than letters, digits,
    // space, underscore, dot and dash; here a missing version makes getVersion give "null".
    if (!(o instanceof Map) || ((Map<?, ?>) o).get("name") == null || ((Map<?, ?>) o).get("main") == null)
      throw new InvalidDescriptionException("plugin.yml sans name ou main");
    map = (Map<?, ?>) o;
  }

  public String getName() {
    return String.valueOf(map.get("name"));
  }

  public String getVersion() {
    return String.valueOf(map.get("version"));
  }

  public String getMain() {
    return String.valueOf(map.get("main"));
  }

  public List<String> getDepend() {
    return list("depend");
  }

  public List<String> getSoftDepend() {
    return list("softdepend");
  }

  @SuppressWarnings("unchecked")
  public Map<String, Map<String, Object>> getCommands() {
    Object o = map.get("commands");
    Map<String, Map<String, Object>> out = new LinkedHashMap<>();
    if (o instanceof Map)
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
        out.put(String.valueOf(e.getKey()), e.getValue() instanceof Map
            ? (Map<String, Object>) e.getValue() : new LinkedHashMap<String, Object>());
    return out;
  }

  public List<Permission> getPermissions() {
    List<Permission> out = new ArrayList<>();
    Object o = map.get("permissions");
    if (o instanceof Map)
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
        Map<?, ?> p = e.getValue() instanceof Map ? (Map<?, ?>) e.getValue() : Collections.emptyMap();
        Object d = p.get("default");
        // A permission's children and nested entries are ignored, unlike in Bukkit.
        out.add(new Permission(String.valueOf(e.getKey()), (String) p.get("description"),
            d == null ? null : PermissionDefault.getByName(String.valueOf(d))));
      }
    return out;
  }

  private List<String> list(String key) {
    List<String> out = new ArrayList<>();
    Object o = map.get(key);
    if (o instanceof List) for (Object x : (List<?>) o) out.add(String.valueOf(x));
    return out;
  }
}
