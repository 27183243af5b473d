// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.permissions;

public class Permission {
  private final String name;
  private final PermissionDefault defaultValue;

  public Permission(String name, String description, PermissionDefault defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue == null ? PermissionDefault.OP : defaultValue;
  }

  public String getName() {
    return name;
  }

  public PermissionDefault getDefault() {
    return defaultValue;
  }
}
