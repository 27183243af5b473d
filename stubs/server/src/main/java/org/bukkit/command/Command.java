// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
  private final String name;

  protected Command(String name) {
    this.name = name;
  }

  public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

  public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
    return new ArrayList<>();
  }

  public String getName() {
    return name;
  }
}
