// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
  private final Material type;
  private String name;
  private List<String> lore;

  public ItemStack(Material type) {
    this.type = type;
  }

  public Material getType() {
    return type;
  }

  /** A copy, as on the real server: changes count only once handed back to setItemMeta. */
  public ItemMeta getItemMeta() {
    Meta meta = new Meta();
    meta.name = name;
    meta.lore = lore == null ? null : new ArrayList<>(lore);
    return meta;
  }

  public boolean setItemMeta(ItemMeta meta) {
    name = meta.getDisplayName();
    lore = meta.getLore() == null ? null : new ArrayList<>(meta.getLore());
    return true;
  }

  private static final class Meta implements ItemMeta {
    String name;
    List<String> lore;

    public String getDisplayName() {
      return name;
    }

    public void setDisplayName(String name) {
      this.name = name;
    }

    public List<String> getLore() {
      return lore;
    }

    public void setLore(List<String> lore) {
      this.lore = lore;
    }
  }
}
