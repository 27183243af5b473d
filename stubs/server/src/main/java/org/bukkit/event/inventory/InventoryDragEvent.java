// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event implements Cancellable {
  private final InventoryView view;
  private boolean cancel;

  public InventoryDragEvent(InventoryView view) {
    this.view = view;
  }

  public Inventory getInventory() {
    return view.getTopInventory();
  }

  public boolean isCancelled() {
    return cancel;
  }

  public void setCancelled(boolean cancel) {
    this.cancel = cancel;
  }
}
