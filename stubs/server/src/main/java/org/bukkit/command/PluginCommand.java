// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
  private final Plugin owner;
  private CommandExecutor executor;
  private TabCompleter completer;

  /** Public here so that the stand-in server, outside this package, can make the commands. */
  public PluginCommand(String name, Plugin owner) {
    super(name);
    this.owner = owner;
  }

  @Override
  public boolean execute(CommandSender sender, String commandLabel, String[] args) {
    // Like the real server: nothing runs while the plugin is disabled or has no executor.
    if (!owner.isEnabled() || executor == null) return false;
    return executor.onCommand(sender, this, commandLabel, args);
  }

  @Override
  public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
    if (completer == null && executor instanceof TabCompleter) completer = (TabCompleter) executor;
    return completer == null ? super.tabComplete(sender, alias, args)
        : completer.onTabComplete(sender, this, alias, args);
  }

  public Plugin getPlugin() {
    return owner;
  }

  public void setExecutor(CommandExecutor executor) {
    this.executor = executor;
  }

  public void setTabCompleter(TabCompleter completer) {
    this.completer = completer;
  }
}
