// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority {
  LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
