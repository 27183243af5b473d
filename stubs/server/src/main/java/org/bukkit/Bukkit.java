// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
  private static Server server;

  private Bukkit() {}

  public static Server getServer() {
    return server;
  }

  /**
   * Replaces any server already set, unlike Bukkit, whose setServer throws once a server has been
   * set.
   */
  public static void setServer(Server s) {
    server = s;
  }

  public static String getName() {
    return server.getName();
  }

  public static String getBukkitVersion() {
    return server.getBukkitVersion();
  }

  public static Collection<? extends Player> getOnlinePlayers() {
    return server.getOnlinePlayers();
  }

  public static Player getPlayer(UUID id) {
    return server.getPlayer(id);
  }

  public static PluginManager getPluginManager() {
    return server.getPluginManager();
  }

  public static BukkitScheduler getScheduler() {
    return server.getScheduler();
  }

  public static Inventory createInventory(InventoryHolder owner, int size, String title) {
    return server.createInventory(owner, size, title);
  }

  public static boolean dispatchCommand(CommandSender sender, String commandLine) {
    return server.dispatchCommand(sender, commandLine);
  }

  public static ConsoleCommandSender getConsoleSender() {
    return server.getConsoleSender();
  }

  public static File getUpdateFolderFile() {
    return server.getUpdateFolderFile();
  }

  public static boolean getOnlineMode() {
    return server.getOnlineMode();
  }
}
