// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
  public InvalidDescriptionException(String message) {
    super(message);
  }
}
