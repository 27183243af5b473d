// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.permissions;

public enum PermissionDefault {
  TRUE, FALSE, OP, NOT_OP;

  public boolean getValue(boolean op) {
    return this == TRUE || (this == OP && op) || (this == NOT_OP && !op);
  }

  /** plugin.yml spellings: true, false, op, not op (also "!op", "notop"). */
  public static PermissionDefault getByName(String name) {
    String n = name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z!]", "");
    if (n.equals("true")) return TRUE;
    if (n.equals("false")) return FALSE;
    if (n.equals("op") || n.equals("isop") || n.equals("operator")) return OP;
    if (n.equals("notop") || n.equals("!op") || n.equals("isnotop")) return NOT_OP;
    return null;
  }
}
