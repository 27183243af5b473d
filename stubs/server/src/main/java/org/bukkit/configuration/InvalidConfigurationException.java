// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
  public InvalidConfigurationException(String message) {
    super(message);
  }
}
