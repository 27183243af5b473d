// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerJoinEvent extends Event {
  private final Player player;

  public PlayerJoinEvent(Player player, String joinMessage) {
    this.player = player;
  }

  public final Player getPlayer() {
    return player;
  }
}
