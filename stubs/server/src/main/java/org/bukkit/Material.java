// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit;

/** Only the materials that the plugins' default settings name. */
public enum Material {
  PAPER, SUNFLOWER, GRAY_STAINED_GLASS_PANE, DIAMOND;

  public static Material matchMaterial(String name) {
    String filtered = name.trim().toUpperCase(java.util.Locale.ROOT).replaceAll("^MINECRAFT:", "")
        .replaceAll("\\s+", "_");
    for (Material m : values())
      if (m.name().equals(filtered)) return m;
    return null;
  }
}
