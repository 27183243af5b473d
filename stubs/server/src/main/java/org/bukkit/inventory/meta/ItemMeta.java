// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta {
  String getDisplayName();

  void setDisplayName(String name);

  List<String> getLore();

  void setLore(List<String> lore);
}
