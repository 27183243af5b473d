// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.event;

/** Handlers are found by the stand-in plugin manager from @EventHandler methods alone. */
public abstract class Event {
}
