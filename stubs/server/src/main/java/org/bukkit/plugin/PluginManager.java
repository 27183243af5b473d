// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
  Plugin getPlugin(String name);

  void registerEvents(Listener listener, Plugin plugin);

  void callEvent(Event event);

  void disablePlugin(Plugin plugin);

  Permission getPermission(String name);

  void addPermission(Permission perm);
}
