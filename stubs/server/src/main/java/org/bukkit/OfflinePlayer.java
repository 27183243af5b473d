// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
  UUID getUniqueId();

  String getName();

  boolean isOnline();
}
