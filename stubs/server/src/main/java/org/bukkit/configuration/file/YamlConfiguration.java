// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** YAML through SnakeYAML, the library the real server reads it with (on/off are booleans). */
public class YamlConfiguration extends FileConfiguration {

  @Override
  public String saveToString() {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    options.setIndent(2);
    return root.isEmpty() ? "" : new Yaml(options).dump(root);
  }

  @Override
  public void loadFromString(String contents) throws InvalidConfigurationException {
    Object o;
    try {
      // Comments in the text are discarded here, so a later save writes the file without them,
      // whereas recent Bukkit's YamlConfiguration keeps them through a load and save.
      o = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
    } catch (RuntimeException e) {
      throw new InvalidConfigurationException(String.valueOf(e.getMessage()));
    }
    if (o != null && !(o instanceof Map)) throw new InvalidConfigurationException("pas une table YAML");
    root = o == null ? new LinkedHashMap<String, Object>() : section((Map<?, ?>) o);
  }

  /** Keys become text, as paths are text. */
  private static Map<String, Object> section(Map<?, ?> map) {
    Map<String, Object> out = new LinkedHashMap<>();
    for (Map.Entry<?, ?> e : map.entrySet())
      out.put(String.valueOf(e.getKey()), e.getValue() instanceof Map ? section((Map<?, ?>) e.getValue()) : e.getValue());
    return out;
  }

  /** A missing file gives an empty configuration; an unreadable one is logged and left empty. */
  public static YamlConfiguration loadConfiguration(File file) {
    YamlConfiguration config = new YamlConfiguration();
    try {
      if (file.isFile())
        config.loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    } catch (IOException | InvalidConfigurationException e) {
      Logger.getLogger("Minecraft").severe("Impossible de charger " + file + " : " + e.getMessage());
    }
    return config;
  }

  public static YamlConfiguration loadConfiguration(Reader reader) {
    YamlConfiguration config = new YamlConfiguration();
    try {
      StringBuilder sb = new StringBuilder();
      char[] buf = new char[4096];
      int n;
      while ((n = reader.read(buf)) > 0) sb.append(buf, 0, n);
      config.loadFromString(sb.toString());
    } catch (IOException | InvalidConfigurationException e) {
      Logger.getLogger("Minecraft").severe("Impossible de charger la configuration : " + e.getMessage());
    }
    return config;
  }
}
