/*
 * The PlaceholderAPI expansion %quanotor_<key>%: each value comes from QuanotorPlugin.placeholder,
 * which reads cached state only, so a placeholder never waits on the network. Loaded only when
 * PlaceholderAPI is on the server (see onEnable).
 */
package com.quanotor.mc;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

final class QuanotorExpansion extends PlaceholderExpansion {
  private final QuanotorPlugin plugin;

  QuanotorExpansion(QuanotorPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public String getIdentifier() {
    return "quanotor";
  }

  @Override
  public String getAuthor() {
    return "Quanotor";
  }

  @Override
  public String getVersion() {
    return plugin.getDescription().getVersion();
  }

  @Override
  public String onRequest(OfflinePlayer player, String params) {
    return player == null ? null : plugin.placeholder(player.getUniqueId(), params);
  }
}
