// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.scheduler;

public interface BukkitTask {
  int getTaskId();
}
