// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {
  private final InventoryView view;
  private final HumanEntity who;
  private final int rawSlot;
  private boolean cancel;

  /**
   * Bukkit's constructor takes the view, slot type, slot, click and action, and reads the clicker
   * from the view.
   */
  public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot) {
    this.view = view;
    this.who = who;
    this.rawSlot = rawSlot;
  }

  public Inventory getInventory() {
    return view.getTopInventory();
  }

  public HumanEntity getWhoClicked() {
    return who;
  }

  public int getRawSlot() {
    return rawSlot;
  }

  public boolean isCancelled() {
    return cancel;
  }

  public void setCancelled(boolean cancel) {
    this.cancel = cancel;
  }
}
