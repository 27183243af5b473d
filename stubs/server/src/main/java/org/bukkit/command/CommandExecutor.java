// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.command;

public interface CommandExecutor {
  boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
