// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
  String getName();

  PluginDescriptionFile getDescription();

  File getDataFolder();

  FileConfiguration getConfig();

  Server getServer();

  Logger getLogger();

  boolean isEnabled();

  void onEnable();

  void onDisable();
}
