// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Set up by JavaPluginLoader right after the plugin's own constructor. */
public abstract class JavaPlugin implements Plugin {
  private Server server;
  private PluginDescriptionFile description;
  private File file, dataFolder;
  private Logger logger;
  private FileConfiguration config;
  private boolean enabled;

  final void init(Server server, PluginDescriptionFile description, File file, Logger logger) {
    this.server = server;
    this.description = description;
    this.file = file;
    this.logger = logger;
    this.dataFolder = new File(file.getParentFile(), description.getName());
  }

  final void setEnabled(boolean enabled) {
    if (this.enabled == enabled) return;
    this.enabled = enabled;
    if (enabled) onEnable();
    else onDisable();
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public final String getName() {
    return description.getName();
  }

  public final PluginDescriptionFile getDescription() {
    return description;
  }

  public final File getDataFolder() {
    return dataFolder;
  }

  protected final File getFile() {
    return file;
  }

  public final Server getServer() {
    return server;
  }

  /**
   * Bukkit returns a logger that prefixes each message with the plugin's name; this returns
   * whatever logger init was handed.
   */
  public Logger getLogger() {
    return logger;
  }

  public PluginCommand getCommand(String name) {
    PluginCommand command = server.getPluginCommand(name);
    // Bukkit, when this lookup fails or finds another plugin's command, tries again with the
    // lowercased plugin name, a colon and the name; here there is no such second try.
    return command != null && command.getPlugin() == this ? command : null;
  }

  public FileConfiguration getConfig() {
    if (config == null) reloadConfig();
    return config;
  }

  /** The bundled config.yml backs every key that the file on disk lacks. */
  public void reloadConfig() {
    config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    InputStream defaults = getResource("config.yml");
    if (defaults != null)
      config.setDefaults(YamlConfiguration.loadConfiguration(
          new java.io.InputStreamReader(defaults, java.nio.charset.StandardCharsets.UTF_8)));
  }

  public void saveDefaultConfig() {
    File target = new File(dataFolder, "config.yml");
    if (!target.exists()) saveResource("config.yml", false);
  }

  public void saveResource(String path, boolean replace) {
    File target = new File(dataFolder, path);
    InputStream in = getResource(path);
    if (in == null) throw new IllegalArgumentException("Ressource absente du jar : " + path);
    try {
      // Bukkit logs a warning that the file already exists when replace is false; here it returns
      // without a word.
      if (target.exists() && !replace) return;
      target.getParentFile().mkdirs();
      Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      logger.severe("Impossible d'écrire " + target + " : " + e);
    }
  }

  /** Read from this plugin's own jar, as every plugin shares one class loader here. */
  public InputStream getResource(String filename) {
    try (JarFile jar = new JarFile(file)) {
      ZipEntry entry = jar.getEntry(filename);
      if (entry == null) return null;
      InputStream in = jar.getInputStream(entry);
      byte[] bytes = new byte[(int) entry.getSize()];
      int off = 0, n;
      while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) off += n;
      return new ByteArrayInputStream(bytes, 0, off);
    } catch (IOException e) {
      return null;
    }
  }

  public void onEnable() {
  }

  public void onDisable() {
  }
}
