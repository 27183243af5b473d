// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PlayerMoveEvent extends Event implements Cancellable {
  private final Player player;
  /**
   * Unlike Bukkit's event, which has setTo and setFrom, a handler cannot change these here.
   */
  private final Location from, to;
  private boolean cancel;

  public PlayerMoveEvent(Player player, Location from, Location to) {
    this.player = player;
    this.from = from;
    this.to = to;
  }

  public final Player getPlayer() {
    return player;
  }

  public Location getFrom() {
    return from;
  }

  public Location getTo() {
    return to;
  }

  public boolean isCancelled() {
    return cancel;
  }

  public void setCancelled(boolean cancel) {
    this.cancel = cancel;
  }
}
