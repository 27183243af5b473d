// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.inventory;

public interface InventoryHolder {
  Inventory getInventory();
}
