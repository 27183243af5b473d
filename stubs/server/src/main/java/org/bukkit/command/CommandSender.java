// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.command;

public interface CommandSender {
  void sendMessage(String message);

  boolean hasPermission(String name);

  String getName();
}
