// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerQuitEvent extends Event {
  private final Player player;

  public PlayerQuitEvent(Player player, String quitMessage) {
    this.player = player;
  }

  public final Player getPlayer() {
    return player;
  }
}
