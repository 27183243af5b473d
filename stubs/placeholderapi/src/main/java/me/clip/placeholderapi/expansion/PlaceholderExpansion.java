// Stand-in for PlaceholderAPI (stubs/placeholderapi): the base class of an expansion, which answers
// %<identifier>_<params>% for a player once registered.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

public abstract class PlaceholderExpansion {
  public abstract String getIdentifier();

  public abstract String getAuthor();

  public abstract String getVersion();

  public String onRequest(OfflinePlayer player, String params) {
    return player instanceof Player ? onPlaceholderRequest((Player) player, params) : null;
  }

  public String onPlaceholderRequest(Player player, String params) {
    return null;
  }

  /** False when another expansion already holds this identifier. */
  public boolean register() {
    return PlaceholderAPIPlugin.register(this);
  }
}
