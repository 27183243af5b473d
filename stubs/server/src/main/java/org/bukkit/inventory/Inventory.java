// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.inventory;

public interface Inventory {
  void setItem(int index, ItemStack item);

  InventoryHolder getHolder();
}
