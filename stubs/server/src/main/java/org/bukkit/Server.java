// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
  String getName();

  String getBukkitVersion();

  Collection<? extends Player> getOnlinePlayers();

  Player getPlayer(UUID id);

  PluginManager getPluginManager();

  BukkitScheduler getScheduler();

  Messenger getMessenger();

  PluginCommand getPluginCommand(String name);

  Inventory createInventory(InventoryHolder owner, int size, String title);

  boolean dispatchCommand(CommandSender sender, String commandLine);

  ConsoleCommandSender getConsoleSender();

  File getUpdateFolderFile();

  boolean getOnlineMode();
}
