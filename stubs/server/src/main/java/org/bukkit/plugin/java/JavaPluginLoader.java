// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Makes a plugin from its jar and turns it on and off; used by the stand-in server. */
public final class JavaPluginLoader {
  private final Server server;

  public JavaPluginLoader(Server server) {
    this.server = server;
  }

  public Plugin loadPlugin(File file, PluginDescriptionFile description, ClassLoader loader,
      Logger logger) throws Exception {
    JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
        .getDeclaredConstructor().newInstance();
    plugin.init(server, description, file, logger);
    return plugin;
  }

  public void enablePlugin(Plugin plugin) {
    ((JavaPlugin) plugin).setEnabled(true);
  }

  public void disablePlugin(Plugin plugin) {
    ((JavaPlugin) plugin).setEnabled(false);
  }
}
